/*
 * Asks a UPnP media server to transcode the current media on the fly, and hands a playable
 * MediaInfo back through a callback. The constructor binds a UPnP service and an HTTP service.
 * Until both are bound, requestTranscode only stores the request, and onServiceConnected replays
 * it later. To send a request, the code picks a server (showing a picker when several are known),
 * checks that it is reachable, runs a ContentDirectory CreateObject, and then browses the new
 * object's metadata. The browsed resources are filtered by a content type suited to the connected
 * playback device, by the DLNA.ORG_CI=1 flag, and by a quality preference scaled to the source
 * resolution. Request state lives in instance fields that each new request overwrites.
 */
package com.garlavo.divxmobile2016.transcode;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.landatix.bl.provider.DmsProvider;
import com.landatix.data.MediaElement;
import com.landatix.tools.HttpService;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.CallbackResult;
import com.garlavo.divxmobile2016.common.Result;
import com.garlavo.divxmobile2016.common.ResultCode;
import com.garlavo.divxmobile2016.common.Status;
import com.garlavo.divxmobile2016.common.event.AlertDialogEvent;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.HideProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.LaunchSettingsEvent;
import com.garlavo.divxmobile2016.common.event.ShowProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.ReachableCheck;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.connect.ConnectManager;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.dms.DivxDmsPicker;
import com.garlavo.divxmobile2016.media.dms.DmsListItem;
import com.garlavo.divxmobile2016.media.session.SessionManager;
import com.garlavo.divxmobile2016.settings.AppPrefs;
import com.garlavo.divxmobile2016.settings.TranscodePreference;
import com.garlavo.divxmobile2016.settings.TranscodePreferenceMedium;

import java.net.URL;
import java.util.List;

import org.jupnp.android.AndroidUpnpService;
import com.landatix.tools.AndroidUpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.Item;

public class DmsTranscodeService implements ServiceConnection
{
    private static final String TAG = DmsTranscodeService.class.getSimpleName();

    /**
     * Bound UPnP service whose control point sends CreateObject and Browse. It is null until
     * binding completes and again after a disconnect, and it is one half of the isConnected test.
     */
    private AndroidUpnpService mUpnpService;
    /**
     * Set when requestTranscode arrives before both bindings exist. makeRequest clears it as its
     * first step, so a replay from onServiceConnected runs at most once per deferred request.
     */
    private boolean mPendingRequest;
    /**
     * These four fields hold the media, resolution, duration and callback of the latest
     * requestTranscode call. The picker listener, makeRequest and the asynchronous UPnP callbacks
     * read them instead of taking parameters, so a new call replaces what a still-running request
     * will use.
     */
    private MediaInfo mMediaInfo;
    private String mResolution;
    private String mFormattedDuration;
    private CallbackResult<TranscodeResult> mResultCallback;
    /**
     * Bound HTTP service. Its getString supplies the alert text in onServiceConnected, and it is
     * the other half of isConnected.
     */
    private HttpService mService;
    /**
     * Snackbar prefix read once in the constructor. The media title is appended directly, with no
     * separator, when a deferred request is replayed.
     */
    private String mDefaultTranscodeMessage;

    /**
     * Handles a server tapped in the picker dialog that requestTranscode opens when more than one
     * server is known.
     */
    private AdapterView.OnItemClickListener mOnPickerItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long viewId)
        {
            try
            {
                // The adapter holds DmsListItem entries. The tapped server is made current in
                // DmsProvider and then read back, so later makeRequest calls reuse it as the
                // selected device.
                DmsListItem selectedItem = (DmsListItem)parent.getItemAtPosition(position);
                DmsProvider dmsProvider = DmsProvider.getInstance();
                dmsProvider.onDmsSelected(selectedItem.getDms());
                Device selectedDevice = dmsProvider.getCurrentDevice();
                // Sends the stored request to the chosen device after a reachability check. An
                // exception thrown in these steps is only logged, and no result is reported from
                // this listener.
                executeRequestIfReachable(selectedDevice, mMediaInfo.getTitle(), mMediaInfo.getUrl(), mMediaInfo.getMimeType(), mResolution, mFormattedDuration);
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Caught exception: ", ex);
            }
        }
    };

    /**
     * Fixed high-quality preference built from a 1920x1080 size and the value 1000000 passed to
     * TranscodePreference. received() substitutes it for a high-quality user setting when the
     * target device takes HLS, and getTranscodeMatch then compares resources against its
     * getHeight() and getBitrate().
     */
    private class HackHighQualityForHls extends TranscodePreference
    {
        public HackHighQualityForHls()
        {
            super(QualityLevel.High, "1920x1080", 1000000);
        }
    }

    /**
     * Runs when Android binds the UPnP service, and again when the HTTP connection re-enters it
     * after binding. The pending request is replayed only once isConnected sees both services.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        Log.d(TAG, "onServiceConnected() called with: name = [" + name + "], service = [" + service + "]");
        // Other binder types are ignored and leave the UPnP reference unchanged.
        if (service instanceof AndroidUpnpService) {
            mUpnpService = (AndroidUpnpService)service;
            // Replays the request deferred by requestTranscode once both services are bound.
            // makeRequest returns false only when no DivX server exists at all; it has already
            // queued the not-found alert and reported the request unavailable in that case.
            if (mPendingRequest && isConnected())
            {
                if (makeRequest())
                {
                    // Only deferred requests post this snackbar; the direct makeRequest call in
                    // requestTranscode posts none.
                    showSnackbar(mDefaultTranscodeMessage + (mMediaInfo != null ? mMediaInfo.getTitle() : ""));
                }
                else
                {
                    // On top of the not-found dialog and the unavailable result that makeRequest
                    // has already queued, an error alert event is posted. mService is non-null
                    // here because isConnected passed just before.
                    Util.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            EventBus.getInstance().post(new AlertDialogEvent(
                                    android.R.drawable.stat_notify_error,
                                    mService.getString(R.string.dialog_title_error),
                                    mService.getString(R.string.dialog_message_no_media_server_selected)));
                        }
                    });
                }
            }
        }
    }

    /**
     * Only the UPnP reference is cleared. New requests then wait in mPendingRequest until a new
     * binding arrives.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "onServiceDisconnected() called with: name = [" + name + "]");
        mUpnpService = null;
    }

    /**
     * The value given to the callback: media to play plus a Status. The media is the transcoded
     * MediaInfo on success, the original for a skip or when transcoding is disabled, and null on
     * the other unavailable paths.
     */
    public class TranscodeResult implements Result
    {
        private final MediaInfo mMediaInfo;
        private final Status mStatus;

        public TranscodeResult(MediaInfo mediaInfo, Status status)
        {
            mMediaInfo = mediaInfo;
            mStatus = status;
        }

        @Override
        public Status getStatus()
        {
            return mStatus;
        }

        public MediaInfo getMediaInfo()
        {
            return mMediaInfo;
        }
    }

    /**
     * Binds both services through the application context, and BIND_AUTO_CREATE starts them if
     * needed. Both bindings complete asynchronously, which is why requestTranscode may have to
     * defer a request.
     */
    public DmsTranscodeService()
    {
        Context ctx = DivXMobileApp.getContext();
        // bind to this service to get a UPnP service - we use it to send the CreateObject request
        // This will keep the service up and running
        ctx.bindService(new Intent(ctx, AndroidUpnpServiceImpl.class), this, Context.BIND_AUTO_CREATE);

        // also bind to the HTTP service
        ServiceConnection connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                Log.d(TAG, "onServiceConnected() called with: name = [" + name + "], service = [" + service + "]");
                // Casts the binder to HttpService.ServiceBinder and keeps its service, which
                // supplies the strings for the replay alert.
                HttpService.ServiceBinder binder = (HttpService.ServiceBinder)service;
                mService = binder.getService();
                // A request that waited for both bindings goes out when HTTP binds last.
                if (mUpnpService != null) {
                    // Example: UPnP binds first while HTTP is unbound, so isConnected fails and
                    // nothing is replayed. When HTTP binds later, this call re-enters with the
                    // stored UPnP binder, which passes the instanceof test, finds both services,
                    // and replays. If HTTP binds first, mUpnpService is null here and the replay
                    // waits for the UPnP callback instead.
                    DmsTranscodeService.this.onServiceConnected(name, (IBinder) mUpnpService);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                Log.d(TAG, "onServiceDisconnected() called with: name = [" + name + "]");
                // Clearing this makes isConnected false, so new requests are deferred until the
                // HTTP service binds again.
                mService = null;
            }
        };
        ctx.bindService(new Intent(ctx, HttpService.class), connection, Context.BIND_AUTO_CREATE);
        mDefaultTranscodeMessage = ctx.getString(R.string.info_requesting_transcode);
    }

    /**
     * True only when both bindings are live. requestTranscode decides between sending and
     * deferring on this, and onServiceConnected decides whether to replay.
     */
    private boolean isConnected()
    {
        return mUpnpService != null && mService != null;
    }

    /**
     * Result for the picker's skip button: the original media with a Status built from code 1 and
     * the skip button's label as its message.
     */
    private TranscodeResult makeSkipTranscodeResult(MediaInfo mediaInfo)
    {
        return new TranscodeResult(mediaInfo,
                new Status(1, DivXMobileApp.getContext().getString(R.string.button_skip_transcode)));
    }

    /**
     * Starts a transcode for mediaInfo and reports through callback. The steps run in order: the
     * preference gate, filling in a missing resolution and duration, storing the request state,
     * and then sending the request or deferring it.
     */
    public void requestTranscode(MediaInfo mediaInfo, String resolution, String formattedDuration,
                                 CallbackResult<TranscodeResult> callback)
    {
        if (!AppPrefs.isTranscodingEnabled())
        {
            // Reported at once on the calling thread with the original media, without going
            // through Util.runOnUiThread.
            callback.callback(new TranscodeResult(mediaInfo,
                    new Status(ResultCode.NOT_AVAILABLE, "service not enabled or not available")
            ));
            return;
        }

        if (resolution == null)
        {
            // no resolution was handed in, try to get it from the media session
            MediaResource mediaResource = SessionManager.getInstance().getMediaResource();
            // The duration is filled in from the session only inside this branch. A caller that
            // passes a resolution but no duration keeps a null duration.
            if (formattedDuration == null && mediaResource != null)
            {
                formattedDuration = mediaResource.getDuration();
            }

            // Only a MediaElement with metadata is parsed. The first resource of the first DIDL
            // item supplies the resolution string, for example "1280x720".
            if (mediaResource != null && mediaResource.getRawResource() instanceof MediaElement)
            {
                MediaElement mediaElement = (MediaElement) mediaResource.getRawResource();

                if (mediaElement.getMetadata() != null)
                {
                    try
                    {
                        DIDLParser parser = new DIDLParser();
                        DIDLContent didl = parser.parse(mediaElement.getMetadata());
                        Item item = didl.getItems().get(0);
                        Res resource = item.getResources().get(0);
                        resolution = resource.getResolution();
                    }
                    catch (Exception ex)
                    {
                        // Parse errors and empty item or resource lists end up here. The
                        // resolution stays null, and makeRequest later turns it into an empty
                        // string.
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Stored before the connection check so that a deferred replay and all later callbacks see
        // the same values.
        mMediaInfo = mediaInfo;
        mResolution = resolution;
        mFormattedDuration = formattedDuration;
        mResultCallback = callback;

        if (isConnected()) {
            List<Device> serverList = DmsProvider.getInstance().getDivxServers();
            // The number of known servers picks the route. With none, the not-found alert and an
            // unavailable result are queued. With one, makeRequest runs. With more than one, a
            // picker dialog opens on the UI thread.
            switch (serverList.size()) {
                case 0:
                    // fail.  tell user to open the settings and choose a divx media server
                    showDmsNotFoundAlert();
                    reportUnavailable();
                    break;

                case 1:
                    // With one server, makeRequest still prefers DmsProvider's current device when
                    // one is set, and falls back to the first listed server otherwise.
                    makeRequest();
                    break;

                default:
                    Util.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The picker is built on the current activity. A tapped server goes to
                            // mOnPickerItemClickListener, while the dialog button reports a skip
                            // result so the caller can play the original media.
                            new DivxDmsPicker(
                                    DivXMobileApp.getInstance().getCurrentActivity(),
                                    DmsProvider.getInstance(),
                                    mOnPickerItemClickListener,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mResultCallback.callback(makeSkipTranscodeResult(mMediaInfo));
                                        }
                                    }).show();
                        }
                    });
                    break;
            }
        } else {
            // No callback is made yet. onServiceConnected replays through makeRequest once both
            // bindings exist, which bypasses the server-count switch and the picker.
            mPendingRequest = true;
        }
    }

    /**
     * Chooses the device without a picker: DmsProvider's current device if set, otherwise the
     * first known server. For example, with servers [A, B] and no selection, A is used.
     */
    private boolean makeRequest() {
        mPendingRequest = false;
        Device selectedDevice = DmsProvider.getInstance().getCurrentDevice();
        if (selectedDevice == null) {
            List<Device> serverList = DmsProvider.getInstance().getDivxServers();
            if (serverList.isEmpty()) {
                showDmsNotFoundAlert();
                reportUnavailable();
                return false;
            }
            selectedDevice = serverList.get(0);
        }

        if (mResolution == null)
        {
            // default to an empty resolution
            mResolution = "";
        }
        // Reachability and the UPnP exchange finish asynchronously, so a true return only means
        // the request was passed on, not that a transcode exists.
        executeRequestIfReachable(selectedDevice, mMediaInfo.getTitle(), mMediaInfo.getUrl(),
                mMediaInfo.getMimeType(), mResolution, mFormattedDuration);
        return true;
    }

    /**
     * True when the connected device exposes any of three services looked up by name. received()
     * then asks for an HLS playlist and may swap in HackHighQualityForHls.
     */
    boolean deviceSupportsHls(ConnectableDevice device)
    {
        return device.getServiceByName("AirPlay") != null
                || device.getServiceByName("Roku") != null
                || device.getServiceByName("webOS TV") != null;
    }

    /**
     * Descriptor URL of a UPnP device, used as the target of the reachability check. It is null
     * for a null device or one with no identity; the identity is cast to RemoteDeviceIdentity, so
     * any other identity type throws ClassCastException.
     */
    static public URL getDmsUrlFromDevice(Device device)
    {
        return device != null && device.getIdentity() != null
                ? ((RemoteDeviceIdentity)device.getIdentity()).getDescriptorURL()
                : null;
    }

    /**
     * Queued on the UI thread. The dialog offers a dismiss button and a settings button that posts
     * LaunchSettingsEvent. It reports no result itself, so each caller pairs it with
     * reportUnavailable.
     */
    private void showDmsNotFoundAlert()
    {
        Util.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Context context = DivXMobileApp.getInstance().getCurrentActivity();
                // Without a current activity, no alert is shown.
                if (context != null)
                {
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setIcon(R.drawable.dms_icon)
                            .setTitle(DivXMobileApp.getContext().getString(R.string.pref_title_transcode_on_the_fly))
                            .setMessage(DivXMobileApp.getContext().getString(R.string.dialog_message_media_server_not_reachable))
                            .setNegativeButton(R.string.button_dismiss, null)
                            .setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    EventBus.getInstance().post(new LaunchSettingsEvent());
                                }
                            }).create();
                    dialog.show();
                }
            }
        });
    }

    /**
     * Checks the server's descriptor URL with ReachableCheck before any UPnP action is sent. The
     * answer arrives in isReachable, which either starts the CreateObject exchange or shows the
     * not-found alert and reports unavailable. The parameters are final so the anonymous callback
     * can capture them.
     */
    private void executeRequestIfReachable(final Device device, final String title, final String url,
                                           final String mimeType, final String resolution, final String duration)
    {
        ReachableCheck checker = new ReachableCheck(10000, new ReachableCheck.Result() {
            @Override
            public void isReachable(boolean reachable)
            {
                if (reachable)
                {
                    buildAndExecuteRequest(device, title, url, mimeType, resolution, duration);
                }
                else
                {
                    showDmsNotFoundAlert();
                    reportUnavailable();
                }
            }
        });
        checker.execute(getDmsUrlFromDevice(device));
    }

    /**
     * Creates a transcode object on the server with CreateObject, then browses it and picks the
     * resource to play. Every outcome reaches mResultCallback asynchronously from the UPnP
     * callbacks, or from the no-match dialog.
     */
    private void buildAndExecuteRequest(Device device, String title, String url, String mimeType, String resolution,
                                        String duration)
    {

        Log.d(TAG, "buildAndExecuteRequest() called with: " + "device = [" + device + "], title = [" + title + "], url = [" + url + "], mimeType = [" + mimeType + "]");
        //Find the ContentDirectory service of the selected device
        final Service service = device.findService(new ServiceType("schemas-upnp-org", "ContentDirectory"));
        // A device without a ContentDirectory service cannot take CreateObject, so the request
        // ends as unavailable before any action is sent.
        if (service == null) {
            reportUnavailable();
            return;
        }
        Log.d(TAG, "**** calling CreateObject on device: " + service.getDevice().getDisplayString());

        //Create and run the CreateObject action to create an object on the server
        String xml = DlnaUtil.getDmsTranscodeMetadata(title, mimeType, url, resolution, duration);
        ActionInvocation invocation;
        try
        {
             invocation =
                    new ActionInvocation(service.getAction("CreateObject"));
            // The object is created in container "101". Its Elements argument is the DIDL-Lite
            // that DlnaUtil builds from the title, MIME type, URL, resolution and duration.
            invocation.setInput("ContainerID", "101");
            invocation.setInput("Elements", xml);
        } catch (RuntimeException ex) {
            // A bad action or input ends the request here as unavailable, with no progress change.
            reportUnavailable();
            return;
        }

        // The callbacks run on the control point's threads. success chains a Browse of the created
        // object, and failure hides progress and reports unavailable.
        ActionCallback actionCallback = new ActionCallback(invocation) {
            //Action callback for success
            @Override
            public void success(ActionInvocation invocation) {
                Log.d(TAG, "success() called with: " + "invocation = [" + invocation + "]");
                //Response will contain the object id of the created object
                ActionArgumentValue output = invocation.getOutput("ObjectID");
                //Get the object id from output
                final String objectId = output.getValue().toString();

                //Get the result output
                output = invocation.getOutput("Result");

                //Browse the newly created object to get its resources for playback
                mUpnpService.getControlPoint().execute(new Browse(service, objectId, BrowseFlag.METADATA)
                {

                    @Override
                    public void received(ActionInvocation actionInvocation, DIDLContent didl)
                    {
                        Log.d(TAG, "received() called with: " + "actionInvocation = [" + actionInvocation + "], didl = [" + didl + "]");
                        // Only logged. The resources are taken below from the first output value
                        // and from the parsed didl.
                        ActionArgumentValue output = actionInvocation.getOutput("Result");
                        Log.d(TAG, output.getValue().toString());

                        // Starts from the user's quality setting and the MPEG type. Both may
                        // change below depending on the device and the source resolution.
                        TranscodePreference desiredQualityPreference = AppPrefs.getTranscodeQualitySetting();

                        String desiredContentType = "video/mpeg";

                        // The connected playback device picks the format. Devices passing
                        // deviceSupportsHls get HLS, and a high-quality setting is replaced by
                        // HackHighQualityForHls. A device with the named cast service gets MP4
                        // when the Util device check returns false. Any other device gets MPEG.
                        final ConnectableDevice cd = ConnectManager.getInstance().getConnectedDevice();
                        if (deviceSupportsHls(cd))
                        {
                            desiredContentType = "application/vnd.apple.mpegurl";
                            if (desiredQualityPreference.isHighQuality()) {
                                // use a 1080p high quality preference for HLS
                                desiredQualityPreference = new HackHighQualityForHls();
                            }
                        }
                        else if (!Util.isDeviceAndroidBasedSony(cd) && cd.getServiceByName("Chromecast") != null)
                        {
                            // Chromecast gets mp4
                            desiredContentType = "video/mp4";
                        }

                        Log.d(TAG, "**** transcode quality preference is: " + desiredQualityPreference);

                        // check to see the original media resolution:
                        DIDLObject current = didl.getItems().get(0);

                        // what is the resolution of the video we're going to transcode?  Make sure we don't upscale it!
                        int resWidth = current.getFirstResource().getResolutionX();
                        // The source size comes from the first resource of the first browsed item,
                        // which is the server's description of the original media.
                        int resHeight = current.getFirstResource().getResolutionY();

                        Log.d(TAG, "**** original media resolution is " + current.getFirstResource().getResolution());

                        // getOutput()[0] is the first Browse output, which in standard
                        // ContentDirectory order is the Result DIDL-Lite. Re-parsing it through
                        // getResourcesFromXML adds DLNA parameters to the HLS resources, which the
                        // already parsed didl does not get.
                        List<Res> resourceList = getResourcesFromXML((String) actionInvocation.getOutput()[0].getValue());

                        // if there's a parsing error, we get a null result, so use the browsed resources
                        if (resourceList == null) {
                            // Fallback after a parse error. Here HLS entries carry DLNA.ORG_CI=1
                            // only if the server sent it, and entries without it are not matched.
                            resourceList = current.getResources();
                        }

                        MediaInfo transcode = null;
                        // Example: 1920x1080 takes the first branch with the full preference.
                        // 1280x720 fails 1280 < 1280, so it falls into the 720p branch. 1024x576
                        // has both sides below the limits, so any transcoded resource of a
                        // device-chosen type is taken.
                        if (resWidth >= 1920 || resHeight >= 1080) {
                            // 1080p or higher resolution - use exact quality preference
                            transcode = getTranscodeMatch(resourceList, desiredContentType, desiredQualityPreference);

                        } else {
                            // 720p or lower resolution
                            if (resWidth < 1280 && resHeight < 720) {
                                // below 720p - match the content type to the device type
                                if(cd.getServiceByName("AirPlay") != null) {
                                    desiredContentType = "application/vnd.apple.mpegurl";
                                } else if (cd.getServiceByName("Roku") != null) {
                                    desiredContentType = "video/mpeg";
                                } else {
                                    // A device without either named service gets MP4 here, even
                                    // one that chose HLS through deviceSupportsHls earlier; the
                                    // rebuild after matching may change the type again.
                                    desiredContentType = "video/mp4";
                                }

                                // grab first transcode
                                transcode = getFirstTranscodeByFormat(resourceList, desiredContentType);
                            } else {
                                // 720p resolution - stick with low to medium quality
                                if (desiredQualityPreference.isHighQuality()) {
                                    // When the preference reports high quality, a 720p source is
                                    // matched against TranscodePreferenceMedium instead.
                                    transcode = getTranscodeMatch(resourceList, desiredContentType,
                                            new TranscodePreferenceMedium());

                                } else {
                                    // low to medium quality
                                    transcode = getTranscodeMatch(resourceList, desiredContentType,
                                            desiredQualityPreference);
                                }
                            }
                        }

                        if (transcode != null) {
                            // For two of the named services, the matched URL is rebuilt with the
                            // HLS MIME type, replacing whatever type the matcher returned
                            // (video/hls or MP4). The rebuilt MediaInfo carries only the URL and
                            // type until the title and duration are set.
                            if (cd.getServiceByName("AirPlay") != null
                                    || cd.getServiceByName("webOS TV") != null) {
                                desiredContentType = "application/vnd.apple.mpegurl";
                                transcode = new MediaInfo.Builder(transcode.getUrl(), desiredContentType).build();
                            }

                            // The title comes from the browsed object, and the duration comes from
                            // the stored request's MediaInfo rather than from the server.
                            transcode.setTitle(current.getTitle());

                            // use the duration of the original media
                            transcode.setDuration(mMediaInfo.getDuration());

                            com.garlavo.divxmobile2016.common.Status success =
                                    new com.garlavo.divxmobile2016.common.Status(ResultCode.OK, "transcode completed successfully.");
                            final TranscodeResult transcodeResult = new TranscodeResult(transcode, success);
                            // Delivered with ResultCode.OK through Util.runOnUiThread.
                            Util.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mResultCallback.callback(transcodeResult);
                                }
                            });
                        } else {
                            // No resource matched. An error dialog opens on the current activity,
                            // and the unavailable result reaches the callback only when the user
                            // taps dismiss.
                            Log.d(TAG, "**** no resource found matching quality preference!");
                            Log.d(TAG, "unable to parse DMS response url");
                            Util.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    AlertDialog dialog = new AlertDialog.Builder(DivXMobileApp.getInstance().getCurrentActivity())
                                            .setIcon(android.R.drawable.stat_notify_error)
                                            .setTitle(DivXMobileApp.getContext().getString(R.string.dialog_title_divx_media_server_error))
                                            .setMessage(DivXMobileApp.getContext().getString(R.string.dialog_message_transcode_service_unavailable))
                                            .setNegativeButton(R.string.button_dismiss, new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    com.garlavo.divxmobile2016.common.Status fail =
                                                            new com.garlavo.divxmobile2016.common.Status(ResultCode.NOT_AVAILABLE, "service not enabled or not available");
                                                    final TranscodeResult transcodeResult = new TranscodeResult(null, fail);
                                                    mResultCallback.callback(transcodeResult);
                                                }
                                            }).create();
                                    dialog.show();
                                    showProgress(false);
                                }
                            });
                        }
                    }

                    // Browse progress updates are only logged.
                    @Override
                    public void updateStatus(Status status)
                    {
                        Log.d(TAG, "updateStatus() called with: " + "status = [" + status + "]");

                    }

                    // A Browse failure is handled like a CreateObject failure: progress is hidden
                    // and unavailable is reported.
                    @Override
                    public void failure(ActionInvocation actionInvocation, UpnpResponse operation, String s)
                    {
                        Log.d(TAG, "failure() called with: " + "invocation = [" + actionInvocation + "], operation = [" + operation + "], defaultMsg = [" + s + "]");
                        showProgress(false);
                        reportUnavailable();
                    }
                });
            }

            // CreateObject failed on the server or in transport, so no Browse is attempted.
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.d(TAG, "failure() called with: " + "invocation = [" + invocation + "], operation = [" + operation + "], defaultMsg = [" + defaultMsg + "]");
                showProgress(false);
                reportUnavailable();
            }
        };

        //Send the call to the server
        mUpnpService.getControlPoint().execute(actionCallback);
    }

    /**
     * Reports status 3 (unavailable) on the UI thread, so the caller plays the original instead.
     */
    private void reportUnavailable()
    {
        final TranscodeResult result = new TranscodeResult(null,
                new com.garlavo.divxmobile2016.common.Status(ResultCode.NOT_AVAILABLE, "service not enabled or not available"));
        // Posted through Util.runOnUiThread. mResultCallback is read when the runnable runs, so
        // the result goes to the callback of the latest requestTranscode call.
        Util.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mResultCallback.callback(result);
            }
        });
    }

    /**
     * Returns the first resource, in list order, whose content format equals desiredType exactly
     * (case-sensitive) and whose extra info contains DLNA.ORG_CI=1; resolution and bitrate are
     * ignored. Example: for "video/mp4" and the list [mp4 without CI, mp4 with CI=1, mpeg with
     * CI=1], the second entry is returned. Returns null when nothing matches.
     */
    private MediaInfo getFirstTranscodeByFormat(List<Res> resList, String desiredType) {
        Log.d(TAG, "**** getting first transcode with content type " + desiredType);

        for (Res res : resList) {
            String contentType = res.getProtocolInfo().getContentFormat();
            if (contentType.equals(desiredType) && res.getProtocolInfo().getAdditionalInfo().contains("DLNA.ORG_CI=1")) {
                // only interested in transcoded results
                Log.d(TAG, "**** detected DLNA flag: DLNA.ORG_CI=1, found transcoded resource with content type " + desiredType);
                return new MediaInfo.Builder(res.getValue(), contentType).build();
            }
        }

        Log.d(TAG, "no matching resource found");
        return null;
    }

    /**
     * Reduces a TranscodePreference to its height and bitrate for the matcher below.
     */
    private MediaInfo getTranscodeMatch(List<Res> resList, String desiredType,
                                        TranscodePreference desiredQualityPreference)
    {
        return getTranscodeMatch(resList, desiredType,
                desiredQualityPreference.getHeight(), desiredQualityPreference.getBitrate());
    }

    /**
     * Returns the first resource, in list order, with the desired content type, DLNA.ORG_CI=1, a
     * resolution height equal to desiredResolutionY and a bitrate equal to desiredBitrate. Returns
     * null when no resource passes every test.
     */
    private MediaInfo getTranscodeMatch(List<Res> resList, String desiredType, int desiredResolutionY,
                                        int desiredBitrate) {
        for (Res res : resList) {
            String contentType = res.getProtocolInfo().getContentFormat();
            if (contentType.equals(desiredType) && res.getProtocolInfo().getAdditionalInfo().contains("DLNA.ORG_CI=1")) {
                // only interested in transcoded results
                Log.d(TAG, "**** detected DLNA flag: DLNA.ORG_CI=1, attempting to match transcoded resource to quality preference...");

                String resolution = res.getResolution();
                Log.d(TAG, "**** checking match for resolution: " + resolution + ", bitrate: " + desiredBitrate);
                // A match needs the exact height and the exact bitrate of the preference. With
                // HackHighQualityForHls that means height 1080 and bitrate 1000000, so a 1920x1080
                // resource at any other bitrate is skipped. Resources with no resolution or no
                // bitrate never match.
                if (resolution == null || res.getResolutionY() != desiredResolutionY) {
                    continue;
                }

                // A missing bitrate and a different bitrate both skip the resource, and the search
                // moves on to the next entry.
                if (res.getBitrate() == null || res.getBitrate() != desiredBitrate) {
                    Log.d(TAG, "**** found null bitrate field, this must be first transcode with original dimens, need to employ sloppy workaround");
                    continue;
                }

                Log.d(TAG, "**** found matching for target height " + desiredResolutionY + " and bitrate " + desiredBitrate);
                // HLS matches are returned as video/hls; received() may rebuild them with the HLS
                // MIME type for some devices.
                if ("application/vnd.apple.mpegurl".equalsIgnoreCase(contentType)) {
                    contentType = "video/hls";
                }
                return new MediaInfo.Builder(res.getValue(), contentType).build();
            }
        }

        return null;
    }

    /**
     * Rewrites the HLS protocol info before parsing, so HLS resources carry DLNA.ORG_CI=1 and can
     * pass both matchers. Every occurrence is replaced, and the text that followed the colon is
     * kept after the inserted parameters. Example: "http-get:*:application/vnd.apple.mpegurl:*"
     * gets the parameter string inserted before its final "*".
     */
    private List<Res> getResourcesFromXML(String xml) {
        String updatedMetaDataXml = xml;

        // add DLNA params to the HLS resources in the result xml
        updatedMetaDataXml = updatedMetaDataXml.replace("vnd.apple.mpegurl:",
                "vnd.apple.mpegurl:DLNA.ORG_PN=AVC_MP4_HP_HD_AAC;DLNA.ORG_OP=00;"
                        + "DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000");

        DIDLContent didl;
        try {
            DIDLParser parser = new DIDLParser();
            didl = parser.parse(updatedMetaDataXml);
        } catch (Exception e) {
            e.printStackTrace();
            // A null return tells received() to fall back to the browsed resources.
            return null;
        }

        // Only the first item is used, because the Browse asked for the metadata of a single
        // object.
        Item current = didl.getItems().get(0);

        return current.getResources();
    }

    /**
     * Posts a SnackbarEvent through Util.runOnUiThread; the event's receiver shows the text.
     */
    private void showSnackbar(final String msg)
    {
        Util.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                EventBus.getInstance().post(new SnackbarEvent(msg));
            }
        });
    }

    /**
     * Posts a show or hide progress event through Util.runOnUiThread. Within this class it is only
     * called with false, on the no-match and failure paths.
     */
    void showProgress(final boolean on)
    {
        Util.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (on)
                {
                    EventBus.getInstance().post(new ShowProgressIndicatorEvent());
                }
                else
                {
                    EventBus.getInstance().post(new HideProgressIndicatorEvent());
                }
            }
        });
    }
}
