/*
 * Browses the selected media server's ContentDirectory one folder at a time and publishes that
 * folder's entries through the VideosProvider base class. The current folder is the top of a stack
 * of object IDs that starts at the root "0"; callers push and pop it while navigating and then
 * call getVideos. getVideos sends a Browse for direct children through the bound UPnP service, or
 * sets a flag so onServiceConnected runs it once the binding arrives. Results and failures reach
 * the base-class notifications through a Handler.
 */
package com.landatix.bl.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.landatix.bl.provider.base.VideosProvider;
import com.landatix.data.MediaElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.jupnp.android.AndroidUpnpService;
import com.landatix.tools.AndroidUpnpServiceImpl;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class DmsVideosProvider extends VideosProvider implements ServiceConnection {

    private static volatile DmsVideosProvider mInstance = null;
    /**
     * In the UPnP ContentDirectory standard the object ID "0" names the root container.
     */
    private static final String ROOT_DIRECTORY = "0";
    private static final String TAG = DmsVideosProvider.class.getCanonicalName();
    private List<MediaElement> mediaElements;
    private Device<?, ?, ?> currentServer;
    private AndroidUpnpService upnpService;
    /**
     * Its top is the object ID that getVideos browses; popping never goes below the root entry, so
     * the stack is never empty after construction or setCurrentServer.
     */
    private Stack<String> currentPath = new Stack<>();
    /**
     * Runs in step with currentPath but has no entry for the root, so it is always one shorter:
     * the root plus two folders gives sizes 3 and 2.
     */
    private Stack<MediaElement> currentMediaElementPath = new Stack<>();
    /**
     * Set when getVideos runs before the binding exists; onServiceConnected clears it and repeats
     * the request.
     */
    private boolean requestForMediaWhileNotConnected = false;
    /**
     * Bound to the Looper of the thread that first calls getInstance; list updates and
     * notifications run there.
     */
    private Handler handler;

    private DmsVideosProvider(Context context) {
        if (mInstance != null)
            throw new IllegalStateException("Instance is already initialized.");
        // BIND_AUTO_CREATE creates the service when needed, but the connection arrives later, so
        // upnpService is still null right after construction.
        context.bindService(new Intent(context, AndroidUpnpServiceImpl.class), this, Context.BIND_AUTO_CREATE);
        currentPath = new Stack<>();
        currentPath.add(ROOT_DIRECTORY);
        mediaElements = new ArrayList<>();
        handler = new Handler();
    }

    public static DmsVideosProvider getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DmsVideosProvider.class) {
                if (mInstance == null) {
                    mInstance = new DmsVideosProvider(context);
                }
            }
        }
        return mInstance;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        upnpService = (AndroidUpnpService) iBinder;
        // Replays one pending getVideos, using whatever server and path are current at this
        // moment.
        if (requestForMediaWhileNotConnected) {
            requestForMediaWhileNotConnected = false;
            getVideos();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        upnpService = null;
    }

    /**
     * Switching servers resets navigation to the root and does not fetch anything, so callers
     * still have to call getVideos.
     */
    public void setCurrentServer(Device<?, ?, ?> device) {
        this.currentServer = device;
        currentMediaElementPath.clear();
        currentPath.clear();
        currentPath.add(ROOT_DIRECTORY);
    }

    public String getCurrentServerId() {
        // The id is the hash of the server's friendly name as a string, or the hash of "unknown"
        // when the name is null or empty, so equal names give equal ids. A current server must be
        // set first.
        String id = "" + "unknown".hashCode();
        String name = currentServer.getDetails().getFriendlyName();
        if (name != null && !name.isEmpty()) {
            id = "" + name.hashCode();
        }
        return id;
    }

    public void pushToPathStack(String path, MediaElement mediaElement) {
        // The folder's object ID and its element are pushed together, keeping the two stacks the
        // same distance apart.
        currentPath.push(path);
        currentMediaElementPath.push(mediaElement);
    }

    public boolean popFromPathStack() {
        // Returns false at the root, where nothing is popped: with the root and one folder, the
        // first call pops back to the root and returns true, and a second call returns false.
        boolean canGoUp = true;
        if (currentPath.size() > 1) {
            currentPath.pop();
            currentMediaElementPath.pop();
        } else {
            canGoUp = false;
        }
        return canGoUp;
    }

    public MediaElement peekFromMediaElementPathStack() {
        // The element of the current folder, or null at the root.
        return currentMediaElementPath.size() > 0 ? currentMediaElementPath.peek() : null;
    }

    @Override
    public void getVideos() {
        // With no server set, nothing is fetched and no notification is sent.
        if (currentServer != null) {
            if (upnpService == null) {
                requestForMediaWhileNotConnected = true;
            } else {
                Service<?, ?> cds = currentServer.findService(new ServiceType("schemas-upnp-org", "ContentDirectory"));
                // A server without a ContentDirectory service gets an empty list and the usual
                // finished notification.
                if (cds == null) {
                    mediaElements.clear();
                    notifyMediaListChange();
                } else {
                    // Browses the direct children of the object ID on top of the path stack.
                    Browse browse = new Browse(cds,
                            currentPath.peek(),
                            BrowseFlag.DIRECT_CHILDREN) {

                        @Override
                        public void received(ActionInvocation actionInvocation, DIDLContent didl) {
                            // Containers become directory elements, while items go through
                            // createFromDIDL and are dropped when it returns null.
                            final List<MediaElement> found = new ArrayList<>();
                            for (Container container : didl.getContainers())
                                found.add(MediaElement.createForDmsDirectory(container));
                            for (Item item : didl.getItems()) {
                                MediaElement m = MediaElement.createFromDIDL(item);
                                if (m != null)
                                    found.add(m);
                            }

                            // The shared list is replaced on the handler's thread, before the
                            // notification posted below runs.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mediaElements.clear();
                                    mediaElements.addAll(found);
                                }
                            });
                            notifyMediaListChange();
                        }

                        @Override
                        public void updateStatus(Status status) {
                            Log.d(TAG, status.toString());
                        }

                        @Override
                        public void failure(ActionInvocation ai,
                                            UpnpResponse operation,
                                            String defaultMsg) {

                            // Logs the action's output and input arguments, then publishes an
                            // empty list.
                            Log.d(TAG, "failure: " + defaultMsg + "   " + ai);
                            StringBuilder sb = new StringBuilder();
                            sb.append("output: ");
                            for (ActionArgumentValue a : ai.getOutput())
                                sb.append(a.toString());
                            sb.append("\n");
                            sb.append("input: ");
                            for (ActionArgumentValue a : ai.getInput())
                                sb.append(a.toString());

                            Log.d(TAG, sb.toString());
                            mediaElements.clear();
                            notifyMediaListChange();
                        }
                    };
                    // execute runs the Browse asynchronously, and received or failure is called
                    // later on a UPnP thread.
                    upnpService.getControlPoint().execute(browse);
                }
            }
        }
    }

    private void notifyMediaListChange() {
        // Listeners get the provider's own list object, followed by the finished signal, both on
        // the handler's thread; the next browse clears and refills that same list.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyMediaListObtained(mediaElements);
                notifySearchingForVideosFinished();
            }
        });
    }
}
