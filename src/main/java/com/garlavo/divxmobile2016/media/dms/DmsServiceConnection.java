/*
 * Holds the single binding to the UPnP Android service and runs ContentDirectory Browse actions on
 * media server devices. A caller binds with bindService, and onServiceConnected then stores the
 * service binder. browse may only be called after that, otherwise it throws IllegalStateException.
 * browse submits an asynchronous Browse of a container's direct children and returns at once.
 * Results arrive on the control point's thread through BrowseListener: first every container, then
 * every item, then onBrowseComplete. Status changes are turned into progress indicator events
 * posted on the UI thread.
 */
package com.garlavo.divxmobile2016.media.dms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.HideProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.ShowProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.util.Util;

import org.jupnp.android.AndroidUpnpService;
import com.landatix.tools.AndroidUpnpServiceImpl;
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

public class DmsServiceConnection implements ServiceConnection {
    private static final String TAG = DmsServiceConnection.class.getSimpleName();
    /**
     * volatile is needed for the double-checked locking in getInstance, so a thread that sees a
     * non-null reference also sees a fully built instance.
     */
    private static volatile DmsServiceConnection mInstance = null;
    private final ServiceType mServiceType;
    private AndroidUpnpService mUpnpService;

    private DmsServiceConnection() {
        // getInstance only constructs while mInstance is null, so this check refuses to build a
        // second instance once the singleton exists.
        if (mInstance != null) {
            throw new IllegalStateException("Instance is already initialized.");
        }
        // findService matches devices against this standard UPnP ContentDirectory type in the
        // schemas-upnp-org namespace.
        mServiceType = new ServiceType("schemas-upnp-org", "ContentDirectory");
    }

    public static DmsServiceConnection getInstance() {
        // Reading mInstance once into a local avoids a second volatile read. The lock is taken
        // only while no instance exists yet, and the null check is repeated inside it so two
        // racing threads create only one instance.
        DmsServiceConnection result = mInstance;
        if (result == null) {
            synchronized (DmsServiceConnection.class) {
                result = mInstance;
                if (result == null) {
                    mInstance = result = new DmsServiceConnection();
                }
            }
        }
        return result;
    }

    public boolean bindService(Context context) {
        Log.d(TAG, "bindService() called with: context = [" + context + "]");
        // BIND_AUTO_CREATE starts the service if it is not running. The returned value only says
        // the bind was requested; mUpnpService stays null until onServiceConnected runs.
        return context.bindService(new Intent(context, AndroidUpnpServiceImpl.class), this, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context context) {
        Log.d(TAG, "unbindService() called with: context = [" + context + "]");
        // Android throws IllegalArgumentException when unbinding a connection that is not bound.
        // That exception is caught and logged, so an extra unbind does no harm.
        try {
            context.unbindService(this);
        }
        catch (Exception e) {
            Log.e(TAG, "unbindService: caught exception: ", e);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "onServiceConnected() called with: name = [" + name + "], service = [" + service + "]");
        // The cast relies on the bound service's binder implementing AndroidUpnpService.
        mUpnpService = (AndroidUpnpService) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "onServiceDisconnected() called with: name = [" + name + "]");
        // Until the service reconnects, browse throws IllegalStateException.
        mUpnpService = null;
    }

    public boolean browse(final Device device, final String containerId, final BrowseListener browseListener) throws IllegalArgumentException, IllegalStateException {
        Log.d(TAG, "browse() called with: device = [" + device + "], containerId = [" + containerId + "], browseListener = [" + browseListener + "]");

        if (device == null) {
            throw new IllegalArgumentException("device cannot be null");
        }
        if (mUpnpService == null) {
            throw new IllegalStateException("browse: upnp service is not conected, did you call bindService()?");
        }

        Service<?, ?> service = device.findService(mServiceType);
        if (service == null) {
            // A device without a ContentDirectory service gets false and no listener callbacks, so
            // a caller must not wait for onBrowseComplete in that case.
            Log.w(TAG, "browse: service not available: " + mServiceType.toString());
            return false;
        }

        // execute queues the action and returns without waiting; received, updateStatus and
        // failure are called later on the control point's side.
        mUpnpService.getControlPoint().execute(new Browse(service, containerId, BrowseFlag.DIRECT_CHILDREN) {
            @Override
            public void received(ActionInvocation actionInvocation, DIDLContent didl) {
                Log.d(TAG, "received() called with: actionInvocation = [" + actionInvocation + "], didl = [" + didl + "]");
                for (Container container : didl.getContainers()) {
                    // A null listener is allowed; the browse still runs but its results are
                    // dropped.
                    if (browseListener != null) {
                        browseListener.onBrowseContainer(container);
                    }
                }
                for (Item item : didl.getItems()) {
                    if (browseListener != null) {
                        browseListener.onBrowseItem(item);
                    }
                }
                // On a successful response, onBrowseComplete is called once, after all containers
                // and items have been passed on.
                if (browseListener != null) {
                    browseListener.onBrowseComplete();
                }
            }

            @Override
            public void updateStatus(Status status) {
                Log.d(TAG, "updateStatus() called with: status = [" + status + "]");
                // The status is matched by name: LOADING shows the progress indicator, OK and
                // NO_CONTENT (an empty folder) hide it.
                if ("LOADING".equalsIgnoreCase(status.toString())) {
                    // The Browse callbacks run off the UI thread, so the event is posted through
                    // Util.runOnUiThread.
                    Util.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getInstance().post(new ShowProgressIndicatorEvent());
                        }
                    });
                }
                else if ("OK".equalsIgnoreCase(status.toString()) || "NO_CONTENT".equalsIgnoreCase(status.toString())) {
                    Util.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getInstance().post(new HideProgressIndicatorEvent());
                        }
                    });
                }
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.d(TAG, "failure() called with: invocation = [" + invocation + "], operation = [" + operation + "], defaultMsg = [" + defaultMsg + "]");
                // A failed browse ends like an empty one, so the progress goes and a waiting
                // scanner carries on.
                updateStatus(Status.NO_CONTENT);
                if (browseListener != null) {
                    browseListener.onBrowseComplete();
                }
            }
        });
        // true means only that the Browse was submitted; its outcome arrives later through
        // received or failure.
        return true;
    }

    /**
     * Logs only, with no other effect.
     */
    public static void dumpContainer(Container container) {
        Log.d(TAG, "dumpContainer(): title = [" + container.getTitle() + "]" +
                " id = [" + container.getId() + "]");
    }

    public static void dumpItem(Item item) {
        Log.d(TAG, "dumpItem(): title = [" + item.getTitle() + "]");
    }

    /**
     * Callbacks run on the control point's thread, not on the caller's thread. On success the
     * order is every container, then every item, then onBrowseComplete; on failure only
     * onBrowseComplete is called.
     */
    public interface BrowseListener {
        void onBrowseContainer(Container container);
        void onBrowseItem(Item item);
        void onBrowseComplete();
    }
}
