/*
 * Singleton that connects the app to cast devices through Connect SDK and reflects the connection
 * state in the UI. startDiscovery sets up Connect SDK's DiscoveryManager and a separate Cast
 * discovery provider, and stopDiscovery tears both down. A connection starts from connectToDevice
 * or from the picker dialog, and each path registers this manager as the device's listener before
 * calling connect(). The SDK callbacks onDeviceReady and onDeviceDisconnected then set or clear
 * mConnectedDevice, update the casting indicator and notify every registered OnConnectionListener.
 * addHttpResource turns a MediaResource into a MediaInfo whose URL is registered with the app's
 * HTTP service.
 */
package com.garlavo.divxmobile2016.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.DevicePicker;
import com.connectsdk.device.PairingDialog;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.provider.CastDiscoveryProvider;
import com.connectsdk.service.AirPlayService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.landatix.Config;
import com.landatix.tools.UnsupportedFileException;
import com.landatix.tools.VideoResource;
import com.landatix.tools.WifiUtils;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.analytics.Tracking;
import com.garlavo.divxmobile2016.common.CallbackResult;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.ShowCastIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.SnackbarEvent;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.common.view.GeneralResult;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class ConnectManager implements ConnectableDeviceListener {

    private static final String TAG = ConnectManager.class.getSimpleName();
    /**
     * Created only in startDiscovery, so stopDiscovery must not run before startDiscovery has run
     * at least once.
     */
    private CastDiscoveryProvider mCastDiscoveryProvider;

    /**
     * volatile so that the double-checked locking in getInstance never hands out a reference to a
     * partly constructed object.
     */
    private static volatile ConnectManager mInstance = null;
    /**
     * The current device. It is set only in onDeviceReady and cleared only in
     * onDeviceDisconnected, and only when the disconnected object is this same instance.
     */
    private ConnectableDevice mConnectedDevice;
    /**
     * The most recent pairing dialog from onPairingRequired. It is kept so that a disconnect can
     * dismiss the dialog if it is still on screen.
     */
    private AlertDialog mPairingCodeDialog;

    public enum DevicePickerType {
        ACTION_SHEET, DIALOG
    }

    /**
     * Notified in registration order. addOnConnectListener keeps at most one entry per listener,
     * compared with equals.
     */
    private List<OnConnectionListener> mOnConnectionListeners = new ArrayList<>();

    private List<ConnectableDevice> mAvailableDevices = new ArrayList<>();

    private ConnectManager() {
    }

    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * lock, stops two threads that both passed the first check from each creating an instance.
     */
    public static ConnectManager getInstance() {
        if (mInstance == null) {
            synchronized (ConnectManager.class) {
                if (mInstance == null) {
                    mInstance = new ConnectManager();
                }
            }
        }

        return mInstance;
    }

    public void startDiscovery() {
        Log.d(TAG, "startDiscovery() called");

        // init must run before the first getInstance() call on DiscoveryManager, because the
        // following calls all go through that instance.
        DiscoveryManager.init(DivXMobileApp.getContext());
        DiscoveryManager.getInstance().setConnectableDeviceStore(null);
        DiscoveryManager.getInstance().registerDefaultDeviceTypes();

        // With pairing level OFF, discovery adds no pairing requirement. Pairing for AirPlay is
        // requested per device in connectToDevice and in the picker instead.
        DiscoveryManager.getInstance().setPairingLevel(DiscoveryManager.PairingLevel.OFF);
        DiscoveryManager.getInstance().start();

        mCastDiscoveryProvider = new CastDiscoveryProvider(DivXMobileApp.getContext());
        mCastDiscoveryProvider.start();
    }

    public void stopDiscovery() {
        Log.d(TAG, "stopDiscovery() called");
        // The Cast provider is stopped first, then DiscoveryManager.destroy() releases the manager
        // that startDiscovery initialised.
        mCastDiscoveryProvider.stop();
        DiscoveryManager.destroy();
    }

    public ConnectableDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    public boolean isConnected() {
        Log.d(TAG, "isConnected() called");
        // Returns true only after onDeviceReady has stored a device and while that device still
        // reports itself connected.
        return mConnectedDevice != null && mConnectedDevice.isConnected();
    }

    public boolean addOnConnectListener(OnConnectionListener listener) {
        // contains short-circuits the add, so a listener that is already registered returns false
        // and is not added a second time. Otherwise the method returns the result of add, which is
        // true for an ArrayList.
        return !mOnConnectionListeners.contains(listener)
                && mOnConnectionListeners.add(listener);
    }

    public boolean removeOnConnectListener(OnConnectionListener listener) {
        return mOnConnectionListeners.remove(listener);
    }

    public AlertDialog getDevicePickerDialog(final Activity activity) {
        return createDevicePickerDialog(activity);
    }

    /**
     * A null device and the picker's placeholder row (id "zomgwtfbbq") are ignored. While another
     * device is connected, no connection is opened; the device's service names are tracked and
     * onConnectionSuccess(null) is called on it directly.
     * AirPlay devices connect with PIN code pairing, all others with no pairing type.
     */
    public void connectToDevice(ConnectableDevice device) {
        if (device != null && !"zomgwtfbbq".equals(device.getId())) {
            if (isConnected()) {
                String str = "";
                // Builds a comma-separated list of the device's service names for the tracking
                // label. For example, services "DLNA" then "AirPlay" give "DLNA,AirPlay". No comma
                // comes before the first name, because str is still empty at that point.
                for (DeviceService service : device.getServices()) {
                    str += ((str.isEmpty()) ? "" : ",") + service.getServiceName();
                }

                new Tracking.Builder(DivXMobileApp.getContext())
                        .setCategory("android-ui-connect")
                        .setAction("android-ui-connect-context")
                        .setLabel(str)
                        .build().send();

                device.onConnectionSuccess(null);
            } else {
                if (device.getServiceByName("AirPlay") != null) {
                    // The listener is registered before connect() so that onDeviceReady,
                    // onPairingRequired and onConnectionFailed reach this manager.
                    device.addListener(this);
                    device.setPairingType(DeviceService.PairingType.PIN_CODE);
                    device.connect();
                } else {
                    device.addListener(this);
                    device.setPairingType(null);
                    device.connect();
                }
            }
        }
    }

    /**
     * Apple TV sockets are disconnected directly; other devices clean up the session first
     * and disconnect once that is done.
     */
    private void disconnect() {
        Log.d(TAG, "disconnect() called");
        if (isConnected()) {
            if (AirPlayService.sIsAppleTvSocket.get()) {
                if (mConnectedDevice != null && mConnectedDevice.isConnected()) {
                    mConnectedDevice.disconnect();
                }
            } else {
                // In this branch, the session gets to clean up before the device is disconnected.
                // When the callback runs it reads mConnectedDevice again and disconnects whichever
                // device is current at that moment, skipping the call if the field is null.
                SessionManager.getInstance().prepareForDisconnect(new CallbackResult<GeneralResult>() {
                    @Override
                    public void callback(GeneralResult result) {
                        if (mConnectedDevice != null) {
                            mConnectedDevice.disconnect();
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the SDK picker dialog. A row click follows the same steps as connectToDevice, with
     * three differences: tracking uses the "button" action, the indicator is switched to CASTING
     * before connecting, and pickDevice runs after connect(). Unlike connectToDevice, this path
     * does not check the clicked item for null.
     */
    private AlertDialog createDevicePickerDialog(final Activity activity) {

        final DevicePicker devicePicker = new DevicePicker(activity);
        AlertDialog pickerDialog = devicePicker.getPickerDialog(
                activity.getString(R.string.dialog_title_select_device),
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ConnectableDevice device = (ConnectableDevice) parent.getItemAtPosition(position);

                        // devices with this id are ignored
                        if (!"zomgwtfbbq".equals(device.getId())) {
                            if (isConnected()) {
                                String str = "";
                                for (DeviceService service : device.getServices()) {
                                    str += ((str.isEmpty()) ? "" : ",") + service.getServiceName();
                                }

                                new Tracking.Builder(DivXMobileApp.getContext())
                                        .setCategory("android-ui-connect")
                                        .setAction("android-ui-connect-button")
                                        .setLabel(str)
                                        .build().send();

                                device.onConnectionSuccess(null);
                            } else {
                                // Nothing is connected here, so showIndicator(true) selects
                                // CASTING. That state remains until onDeviceReady or
                                // onConnectionFailed calls showIndicator(false).
                                showIndicator(true);

                                device.addListener(ConnectManager.this);
                                if (device.getServiceByName("AirPlay") != null) {
                                    device.setPairingType(DeviceService.PairingType.PIN_CODE);
                                } else {
                                    device.setPairingType(null);
                                }

                                device.connect();

                                devicePicker.pickDevice(device);
                            }
                        }
                    }
                });

        return pickerDialog;
    }

    /**
     * Map ConnectSDK's on/off from connect and disconnect to our singular app event
     * for driving our UI state.
     */
    private void showIndicator(boolean show) {
        // A connected device always gives ON, whatever the value of show. With no connected
        // device, show = true gives CASTING and show = false gives OFF.
        if (show) {
            if (mConnectedDevice != null && mConnectedDevice.isConnected()) {
                Util.showCastingIndicator(ShowCastIndicatorEvent.CastState.ON);
            } else {
                Util.showCastingIndicator(ShowCastIndicatorEvent.CastState.CASTING);
            }
        } else {
            if (mConnectedDevice != null && mConnectedDevice.isConnected()) {
                Util.showCastingIndicator(ShowCastIndicatorEvent.CastState.ON);
            } else {
                Util.showCastingIndicator(ShowCastIndicatorEvent.CastState.OFF);
            }
        }
    }

    /**
     * Reads the current device's friendly name straight away, so call this only while a device is
     * connected. Confirming calls disconnect(), and the state itself is cleared later, when the
     * SDK reports onDeviceDisconnected.
     */
    public void showDisconnectDialog(final Activity activity) {
        String message = String.format(
                activity.getString(R.string.dialog_message_fmt_are_you_sure_you_want_to_disconnect_from),
                mConnectedDevice.getFriendlyName());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_title_confim_disconnect)
                .setMessage(message)
                .setPositiveButton(R.string.button_disconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disconnect();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //********************************************************************************************//
    // CONNECT DEVICE LISTENER IMPLEMENTATION                                                     //
    //********************************************************************************************//

    @Override
    public void onDeviceReady(ConnectableDevice device) {
        if ("dev".equals("prod")) {
            if (device != null && device.toString() != null) {
                Log.d(TAG, "onDeviceReady() called");
            }
        } else {
            Log.d(TAG, "onDeviceReady() called");
        }

        // Stored before showIndicator(false) and before listeners are notified. This way the
        // indicator sees a connected device and switches to ON, and listeners see isConnected() as
        // true if the device reports itself connected.
        mConnectedDevice = device;

        showIndicator(false);

        // notify connection listeners that we're ready
        for (OnConnectionListener listener : mOnConnectionListeners) {
            listener.onDeviceReady(device);
        }
    }

    @Override
    public void onDeviceDisconnected(ConnectableDevice device) {
        Log.d(TAG, "onDeviceDisconnected() called: disconnected from " + device.getFriendlyName());

        if (mPairingCodeDialog != null) {
            if (mPairingCodeDialog.isShowing()) {
                mPairingCodeDialog.dismiss();
            }
        }

        // A reference comparison. A disconnect reported by some older device leaves the current
        // device in place, but the indicator update and the listener notifications below still run
        // for it.
        if (mConnectedDevice == device) {
            // only clear it if this is the last device we dealt with.
            mConnectedDevice.removeListener(this);
            mConnectedDevice = null;
        }

        showIndicator(false);

        for (OnConnectionListener listener : mOnConnectionListeners) {
            listener.onDisconnected();
        }
    }

    @Override
    public void onPairingRequired(final ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
        Log.d(TAG, "onPairingRequired() called with: device = [" + device + "], service = [" + service + "], pairingType = [" + pairingType + "]");
        // A dialog is built for the current activity on every pairing request, but it is shown
        // only for PIN_CODE and MIXED. FIRST_SCREEN only logs. The reference is kept whatever the
        // type, so onDeviceDisconnected can dismiss the dialog.
        mPairingCodeDialog = new PairingDialog(DivXMobileApp.getInstance().getCurrentActivity(), device).getPairingDialog("Passcode");

        switch (pairingType) {
            case FIRST_SCREEN:
                Log.d(TAG, "First Screen");
                break;
            case PIN_CODE:
            case MIXED:
                Log.d(TAG, "Pin Code");
                mPairingCodeDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
        Log.d(TAG, "onCapabilityUpdated() called with: device = [" + device + "], added = [" + added + "], removed = [" + removed + "]");
    }

    @Override
    public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
        Log.d(TAG, "onConnectionFailed() called with: device = [" + device + "], error = [" + error + "]");
        if (device != null) {
            Log.d(TAG, "onConnectionFailed() failed to connect to " + device.getIpAddress());
            String message = "Failed to connect to [" + device.getIpAddress() + "] " + device.getFriendlyName() + ", " + error.getMessage();
            EventBus.getInstance().post(new SnackbarEvent(message));
        } else {
            EventBus.getInstance().post(new SnackbarEvent("Failed to connect to device, " + error.getMessage()));
        }

        // Reaches a disconnect only if some device is still connected. Either way the indicator
        // leaves the CASTING state set while connecting.
        disconnect();
        showIndicator(false);
    }

    /**
     * Maps a media resource whose public URL is known. The local URL is used as both the local URL
     * and the network path, and the thumbnail is left null.
     */
    private VideoResource toVideoResource(MediaResource mediaResource) {
        VideoResource videoResource = new VideoResource();
        videoResource.setLocalUrl(mediaResource.getLocalUrl());
        videoResource.setNetworkUrl(mediaResource.getPublicUrl());
        videoResource.setContentType(mediaResource.getMimeType());
        videoResource.setNetworkPath(mediaResource.getLocalUrl());
        videoResource.setThumbUrl(null);
        return videoResource;
    }

    /**
     * Returns null on any failure, so callers must handle null. With a public URL the resource is
     * mapped directly. Without one, the local URL is resolved against the phone's Wi-Fi IP address
     * and Config.HTTP_SERVER_PORT. In both cases the resource must be accepted by the HTTP service
     * before a MediaInfo is built.
     */
    public MediaInfo addHttpResource(MediaResource mediaResource) {
        Log.d(TAG, "addHttpResource() called with: mediaResource = [" + mediaResource + "]");
        VideoResource videoResource;

        try {

            if (mediaResource.getPublicUrl() != null) {
                videoResource = toVideoResource(mediaResource);
            } else {
                videoResource = VideoResource.Resolver.resolve(mediaResource.getLocalUrl(),
                        WifiUtils.wifiIpAddress(DivXMobileApp.getContext()),
                        Config.HTTP_SERVER_PORT);
            }


            // A resource the HTTP service refuses produces null, so no MediaInfo ever points at a
            // URL the service will not serve.
            if (!DivXMobileApp.getHttpServiceBinder(null).addResource(videoResource)) {
                Log.e(TAG, "failed to add resource to http service [" + videoResource.getLocalUrl() + "]");
                return null;
            }
        } catch (UnsupportedFileException ufe) {
            ufe.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The icon is null on the public-URL path, since toVideoResource sets no
        // thumbnail.
        return new MediaInfo.Builder(videoResource.getNetworkUrl(), videoResource.getContentType())
                .setTitle(mediaResource.getTitle())
                .setIcon(videoResource.getThumbUrl())
                .build();
    }

    @RequiresApi(api = 21)
    public class ConnectionStateMonitor extends ConnectivityManager.NetworkCallback {
    }

    /**
     * onDeviceReady fires after the device has become the current one. onDisconnected fires on
     * every disconnect callback, including one for a device that was not current, and no device is
     * passed to it.
     */
    public interface OnConnectionListener {
        void onDeviceReady(ConnectableDevice connectableDevice);

        void onDisconnected();
    }
}
