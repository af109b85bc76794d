/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.device;

import com.connectsdk.core.Util;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A TV found by discovery, reached through one or more services. It is connected when all its
 * services are; its capabilities are those of its services.
 */
public class ConnectableDevice implements DeviceService.DeviceServiceListener {

    private String mId;
    private String mFriendlyName;
    private String mModelName;
    private String mIpAddress;
    private DeviceService.PairingType mPairingType;
    private final List<DeviceService> mServices = new ArrayList<>();
    private final List<ConnectableDeviceListener> mListeners = new CopyOnWriteArrayList<>();

    public ConnectableDevice() {
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    public void addService(DeviceService service) {
        service.setListener(this);
        // A second service with the same name stays beside the first in this list, whereas
        // ConnectSDK keys services by name, so there it would replace the first.
        mServices.add(service);
    }

    public Collection<DeviceService> getServices() {
        return Collections.unmodifiableList(mServices);
    }

    public DeviceService getServiceByName(String serviceName) {
        for (DeviceService service : mServices) {
            if (service.getServiceName().equals(serviceName)) return service;
        }
        return null;
    }

    /**
     * The description of the first service, or null for a device without services.
     */
    public ServiceDescription getServiceDescription() {
        return mServices.isEmpty() ? null : mServices.get(0).getServiceDescription();
    }

    public String getConnectedServiceNames() {
        String names = "";
        for (DeviceService service : mServices) {
            if (service.isConnected()) names += (names.isEmpty() ? "" : ", ") + service.getServiceName();
        }
        return names;
    }

    public boolean isConnected() {
        for (DeviceService service : mServices) {
            if (!service.isConnected()) return false;
        }
        // A device with no services counts as not connected here; ConnectSDK counts services that
        // need no connecting as connected and, with no services at all, answers true.
        return !mServices.isEmpty();
    }

    public boolean hasCapability(String capability) {
        for (DeviceService service : mServices) {
            if (service.hasCapability(capability)) return true;
        }
        return false;
    }

    public boolean hasCapabilities(String... capabilities) {
        for (String capability : capabilities) {
            if (!hasCapability(capability)) return false;
        }
        return true;
    }

    /**
     * The first service that gives the capability interface, or null.
     */
    public <T extends CapabilityMethods> T getCapability(Class<T> capability) {
        for (DeviceService service : mServices) {
            // This returns the first fitting service; ConnectSDK compares the services' priority
            // levels for the capability and returns the service with the highest.
            if (capability.isInstance(service) && service.supports(capability)) return capability.cast(service);
        }
        return null;
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeListener(ConnectableDeviceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Pairing asked of the services on the next connect(); null for none.
     */
    public void setPairingType(DeviceService.PairingType pairingType) {
        mPairingType = pairingType;
    }

    public void connect() {
        if (mServices.isEmpty()) {
            Util.runOnUI(new Runnable() {
                @Override
                public void run() {
                    onConnectionFailure(null, new ServiceCommandError(500, "device has no services"));
                }
            });
            return;
        }
        for (DeviceService service : mServices) {
            if (!service.isConnected()) {
                service.setPairingType(mPairingType);
                service.connect();
            }
        }
    }

    /**
     * Hands the code entered for pairing to the services still waiting for it.
     */
    public void sendPairingKey(String key) {
        for (DeviceService service : mServices) {
            if (!service.isConnected()) service.sendPairingKey(key);
        }
    }

    public void disconnect() {
        boolean wasConnected = false;
        for (DeviceService service : mServices) {
            wasConnected |= service.isConnected();
            service.disconnect();
        }
        if (!wasConnected) return;
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (ConnectableDeviceListener listener : mListeners) {
                    listener.onDeviceDisconnected(ConnectableDevice.this);
                }
            }
        });
    }

    /**
     * Tells the listeners the device is ready once every service is connected.
     */
    @Override
    public void onConnectionSuccess(DeviceService service) {
        if (!isConnected()) return;
        for (ConnectableDeviceListener listener : mListeners) {
            listener.onDeviceReady(this);
        }
    }

    @Override
    public void onConnectionFailure(DeviceService service, ServiceCommandError error) {
        for (ConnectableDeviceListener listener : mListeners) {
            listener.onConnectionFailed(this, error);
        }
    }

    @Override
    public void onPairingRequired(DeviceService service, DeviceService.PairingType pairingType, Object pairingData) {
        for (ConnectableDeviceListener listener : mListeners) {
            listener.onPairingRequired(this, service, pairingType);
        }
    }

    @Override
    public String toString() {
        return mFriendlyName + " (" + mModelName + ", " + mIpAddress + ")";
    }
}
