package com.landatix.bl.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.landatix.Config;
import com.landatix.bl.network.RequestExecutor;
import com.landatix.data.MediaElement;
import com.landatix.tools.HttpService;
import com.landatix.tools.UnsupportedFileException;
import com.landatix.tools.VideoResource;
import com.landatix.tools.WifiUtils;
import com.landatix.tools.actions.upload.CreateObject;
import com.garlavo.divxmobile2016.media.Media;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

import okio.BufferedSink;

import org.jupnp.android.AndroidUpnpService;
import com.landatix.tools.AndroidUpnpServiceImpl;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;

/**
 * Singleton that uploads MediaElements to a UPnP media server. It hosts each file through
 * HttpService and asks the server to pull it with a ContentDirectory ImportResource request.
 * Uploads run one at a time, each started only after the previous one's import request succeeds.
 */
public class DmsVideosUploader implements ServiceConnection {
    private static final String TAG = DmsVideosUploader.class.getSimpleName();

    // The class instance
    private static volatile DmsVideosUploader mInstance = null;

    // The context of the android app
    private final Context mContext;

    /**
     * Holds only one upload that waits for the UPnP service to bind. A second upload requested
     * before binding replaces the first.
     */
    private CreateObject mPendingCreateObject;

    // The upload queue
    private Stack<MediaElement> mUploadQueue;

    // The upnp service
    private AndroidUpnpService upnpService;

    // The device to upload to
    private Device device;

    // The directory to upload to
    private String dmsDirectoryPath;

    /**
     * Connection for HttpService, kept apart from this class's own connection, which handles only
     * the UPnP service.
     */
    private ServiceConnection serviceConnection;
    private HttpService httpService;

    /**
     * Private constructor - use the {@link DmsVideosUploader#getInstance(Context context)} method to
     * get an instance of this class
     *
     * @param context The context of the android app
     */
    private DmsVideosUploader(Context context) {

        // Only getInstance may construct, and it does so once.
        if (mInstance != null) {
            throw new IllegalStateException("Instance is already initialized.");
        }

        mContext = context;
        // Both binds are asynchronous, so upnpService and httpService stay null until their
        // callbacks run.
        context.bindService(new Intent(context, AndroidUpnpServiceImpl.class),
                this, Context.BIND_AUTO_CREATE);

        bindToHttpService();

        mUploadQueue = new Stack<>();
    }

    /**
     * Gets an instance of this class
     *
     * @param context The context of the android app
     * @return An instance of this class
     */
    public static DmsVideosUploader getInstance(Context context) {
        // Double-checked locking. It relies on mInstance being volatile so that another thread
        // never sees a partly built instance.
        DmsVideosUploader instance = mInstance;
        if (instance == null) {
            synchronized (DmsVideosUploader.class) {
                instance = mInstance;
                if (instance == null) {
                    mInstance = instance = new DmsVideosUploader(context);
                }
            }
        }
        return instance;
    }

    /**
     * Connects the video uploader to the {@link HttpService} to be able to host
     * the files to be uploaded
     */
    private void bindToHttpService() {
        Intent httpIntent = new Intent(mContext, HttpService.class);
        createHttpServiceConnection();
        mContext.bindService(httpIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    private void createHttpServiceConnection() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                HttpService.ServiceBinder binder = (HttpService.ServiceBinder) service;
                httpService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {

        // This connection is bound only to AndroidUpnpServiceImpl; the check just guards the cast.
        if (binder instanceof AndroidUpnpService) {
            upnpService = (AndroidUpnpService) binder;

            // If some video needed to be created
            // proceed with the calling it on the control point
            if (mPendingCreateObject != null) {
                // Starts the upload that was queued while the service was unbound.
                upnpService.getControlPoint().execute(mPendingCreateObject);
                mPendingCreateObject = null;
            }
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        upnpService = null;
    }

    /**
     * Set the device to upload to
     * @param device The device
     */
    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Uploads files to the set server
     *
     * @param videosToUpload The list of {@link MediaElement} that should be uploaded
     */
    public void uploadVideos(ArrayList<MediaElement> videosToUpload) {
        // The queue is a stack, so the list is uploaded in reverse. For [a, b, c], c goes first,
        // then b, then a.
        for (MediaElement mediaElement : videosToUpload) {
            mUploadQueue.push(mediaElement);
        }
        // An empty list leaves the stack empty here, and pop throws EmptyStackException.
        MediaElement mediaElement = mUploadQueue.pop();
        upload(device, dmsDirectoryPath, mediaElement);
    }

    /**
     * Uploads a file to the given directory path (in the dms server) on the given device
     * @param device The device to upload to
     * @param dmsOutputDirectoryPath The directory path to upload to
     * @param mediaElement The media element to upload
     */
    private void upload(final Device device, final String dmsOutputDirectoryPath, final MediaElement mediaElement) {

        Log.d(TAG, "upload() called with: device = [" + device + "], containerID = [" + dmsOutputDirectoryPath
                + "], mediaElement = [" + mediaElement + "]");

        // Find the content directory service
        final Service contentDirectoryService = device.findService(new ServiceType("schemas-upnp-org", "ContentDirectory"));

        // Create the id

        CreateObject co = new CreateObject(contentDirectoryService, dmsOutputDirectoryPath, mediaElement.getFileName()) {

            @Override
            public void onObjectCreated(String createdObjectID, String destinationPath) {

                Log.d(TAG, "Created object with id: " + createdObjectID);

                try {
                    // Add resource to be uploaded
                    final VideoResource resource = VideoResource.Resolver.resolve(mediaElement.getLocalUrl(),
                            WifiUtils.wifiIpAddress(mContext), Config.HTTP_SERVER_PORT);
                    // Registers the local file with the embedded HTTP server so the media server
                    // can fetch it from the phone's Wi-Fi address.
                    httpService.addResource(resource);

                    // Request the import of the hosted resource on the server
                    RequestBody body = new RequestBody() {
                        @Override
                        public MediaType contentType() {
                            return MediaType.parse("text/xml;charset=\"utf-8\"");
                        }

                        @Override
                        public void writeTo(BufferedSink bufferedSink) throws IOException {
                            String requestBody = "<s:Envelope " +
                                    "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
                                    "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                                    "<s:Body><u:ImportResource xmlns:u=\"urn:schemas-upnp-org:service:" +
                                    "ContentDirectory:1\"><SourceURI>" + resource.getNetworkUrl() +
                                    "</SourceURI><DestinationURI>" + destinationPath +
                                    "</DestinationURI></u:ImportResource></s:Body>" +
                                    "</s:Envelope>".trim().replace(Character.toString((char) 8232),"");

                            bufferedSink.write(requestBody.getBytes());
                        }
                    };

                    String uri ="http://" + ((RemoteService) contentDirectoryService).getDevice()
                            .getIdentity()
                            .getDescriptorURL()
                            .getAuthority() +
                            ((RemoteService) contentDirectoryService).getControlURI();
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.addHeader("SOAPACTION",
                            "\"urn:schemas-upnp-org:service:ContentDirectory:1#ImportResource\"")
                            .post(body)
                            .url(uri);
                    Request request = requestBuilder.build();
                    Response response = RequestExecutor.getInstance().execute(request);

                    // Anything other than 200 is thrown. It ends in the catch below, so the
                    // remaining queue is not uploaded.
                    if (response.code() != 200) {
                        throw new Exception("Request failed with [" + response.code() + "] " +
                                response.message());
                    }

                    String responseText = response.body().string();
                    Log.d(TAG, responseText);

                    // Extract the transfer ID
                    String startTag = "<TransferID>";
                    String endTag = "</TransferID>";
                    // For "<TransferID>42</TransferID>" this yields "42". If either tag is
                    // missing, indexOf returns -1 and substring throws, which also stops the
                    // chain.
                    int firstIndex = responseText.indexOf(startTag);
                    int lastIndex = responseText.indexOf(endTag);
                    String transferId = responseText.substring(firstIndex + startTag.length(),
                            lastIndex);
                    Log.d(TAG, "Transfer id = " + transferId);

                    // Start the actual upload using the data that we gathered
                    Uri fileUri;
                    // From Android N on, the file is exposed as a content URI. The authority
                    // "<package>.provider" must match the FileProvider declared for this app.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File file = new File(Uri.parse(mediaElement.getLocalUrl()).getPath());
                        fileUri = FileProvider.getUriForFile(mContext,
                                mContext.getPackageName() + ".provider",
                                file);
                    } else {
                        fileUri = Uri.parse(mediaElement.getLocalUrl());
                    }
                    Media.uploadToDivXDms(uri, fileUri, mediaElement.getContentType(),
                            transferId, mediaElement.getLocalUrl());

                    // The next upload is chained here, after this one has been handed to the
                    // server.
                    MediaElement media = mUploadQueue.empty() ? null : mUploadQueue.pop();
                    if (media != null) {
                        upload(device, dmsDirectoryPath, media);
                    }

                } catch (UnsupportedFileException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        };

        // Defer until onServiceConnected if the UPnP service is not bound yet.
        if (upnpService == null) {
            // The upload needs to take place when the service is bound so we save
            // this in a temp variable for when the binding has occurred.
            mPendingCreateObject = co;
        } else {
            // No need to wait, do the upload
            upnpService.getControlPoint().execute(co);
        }

    }

    /**
     * Sets the needed server configuration
     *
     * @param device The device to upload to
     * @param directoryPath The directory to upload to
     */
    public void setServerData(Device device, String directoryPath) {
        this.device = device;
        dmsDirectoryPath = directoryPath;
    }

    /**
     * Checks if the server config data was set
     *
     * @return Whether the the server config data was set
     */
    public boolean hasSetServerData() {
        // A path of only whitespace counts as not set.
        return device != null && dmsDirectoryPath != null &&
                dmsDirectoryPath.trim().length() > 0;
    }
}
