/*
 * Keeps a list of UPnP media servers that offer a ContentDirectory service and pushes that list to
 * registered callbacks. Once bound to the UPnP service, it adds a registry listener, feeds the
 * registry's existing devices through deviceAdded and sends a search, which a Handler also repeats
 * every ten minutes. Registry add and remove events update a map from Dms keys to devices, and
 * each change sends a fresh snapshot of the keys to every callback. The same map answers lookups
 * for the selected server and for servers whose manufacturer is DivX.
 */
package com.landatix.bl.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.landatix.data.Dms;
import com.garlavo.divxmobile2016.DivXMobileApp;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jupnp.android.AndroidUpnpService;
import com.landatix.tools.AndroidUpnpServiceImpl;
import org.jupnp.model.message.header.UDAServiceTypeHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.Registry;
import org.jupnp.registry.RegistryListener;

public class DmsProvider implements ServiceConnection {

    //============================================================================================
    // SINGLETON
    //============================================================================================

    private static final String TAG = DmsProvider.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile DmsProvider mInstance = null;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; search and the registry
     * cleanup in clearList skip their UPnP work while it is null.
     */
    private AndroidUpnpService mUpnpService;

    /**
     * Search target sent by search(): it asks for devices that advertise the UDA ContentDirectory
     * service type.
     */
    private UDAServiceTypeHeader udaCDTypeHeader = new UDAServiceTypeHeader(new UDAServiceType("ContentDirectory"));

    //============================================================================================
    // INSTANCE
    //============================================================================================

    protected final Set<DmsProviderCallback> providerCallbacks = new CopyOnWriteArraySet<>();
    /**
     * Keyed by a Dms built from each device, so Dms equality decides what counts as a duplicate;
     * adding, removing, clearing, snapshotting and the DivX lookup all lock on this map.
     */
    private final HashMap<Dms, Device> dmsMap;

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * that thread needs a Looper, and the periodic search runs on it.
     */
    Handler mSearchHandler = new Handler();
    /**
     * Searches and then reschedules itself 10*60*1000 = 600,000 ms later, so a search is repeated
     * every ten minutes; the shown code never removes this callback.
     */
    Runnable mSearchRunnable = new Runnable() {

        @Override
        public void run() {

            // Until the UPnP service is bound this does nothing, because search() skips its work
            // while mUpnpService is null.
            DmsProvider.this.search();

            mSearchHandler.postDelayed(mSearchRunnable, 10*60*1000);
        }
    };

    private DmsProvider( ) {

        if (mInstance != null) {
            throw new IllegalStateException("Instance is already initialized.");
        }

        dmsMap = new HashMap<Dms, Device>();

        // Posting instead of calling directly makes the first search run after the constructor has
        // returned, on the handler's loop.
        mSearchHandler.post(mSearchRunnable);
    }

    /**
     * Same double-checked locking as the constructor guard expects: at most one instance, created
     * on first use.
     */
    public static DmsProvider getInstance( ) {
        if (mInstance == null) {
            synchronized (DmsProvider.class) {
                if (mInstance == null) {
                    mInstance = new DmsProvider();
                }
            }
        }
        return mInstance;
    }

    /**
     * When not yet connected this only starts the UPnP service; the search then comes from
     * onServiceConnected once a binding made by bindToService connects. When already connected it
     * searches right away.
     */
    public void connectToService() {

        Log.d(TAG, "connectToService() called");

        if(mUpnpService == null) {

            Context context = DivXMobileApp.getContext();
            // The outer Intent is a copy of the inner one, so both name the same service
            // component.
            Intent serviceIntent = new Intent(new Intent(context, AndroidUpnpServiceImpl.class));
            Log.d(TAG, "connectToService: starting upnp service");
            context.startService(serviceIntent);
        }
        else{
            search();
        }
    }

    /**
     * Flags 0 means binding does not create the service, so onServiceConnected fires only once the
     * service is running, for example after connectToService has started it.
     */
    public void bindToService() {

        Log.d(TAG, "bindToService() called");

        Context context = DivXMobileApp.getContext();
        context.bindService(
                new Intent(context, AndroidUpnpServiceImpl.class),
                this,
                0
        );
    }

    //============================================================================================
    // END OF REGION
    //============================================================================================

    //============================================================================================
    // EVENT BUS REGISTRATION
    //============================================================================================

    public void register( DmsProviderCallback aProviderCallback ) {
        Log.d(TAG, "registerEventBus() called with: providerCallback = [" + aProviderCallback + "]");
        // Each registered callback gets the updates until it unregisters. The current list is
        // delivered at once.
        if (aProviderCallback != null) {
            providerCallbacks.add(aProviderCallback);
        }
        // Runs even when the argument is null, in which case the current list only goes to
        // callbacks that were already registered.
        updateList();
    }

    public void unregister(DmsProviderCallback aProviderCallback) {
        Log.d(TAG, "unregisterEventBus() called");
        // The callbacks sit in a CopyOnWriteArraySet, so removing one while updateList is
        // iterating is allowed; the loop already running keeps seeing the old set.
        providerCallbacks.remove(aProviderCallback);
    }

    //============================================================================================
    // END OF REGION
    //============================================================================================

    //============================================================================================
    // SERVICE HOOKS VIA NATIVE ONSERVICE HOOKS AND PROVIDER HOOKS
    //============================================================================================

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

        Log.d(TAG, "onServiceConnected() called with: name = [" + className + "], service = [" + service + "]");

        // Binders that are not the local UPnP service are ignored and mUpnpService stays null.
        if (service instanceof AndroidUpnpService) {
            mUpnpService = (AndroidUpnpService) service;
            // The listener is attached before the existing devices are walked, so a device
            // registered in between is reported by an event; a device that shows up both ways is
            // stored once thanks to the map check in deviceAdded.
            mUpnpService.getRegistry().addListener(new RegistryListenerImpl());

            // Devices already in the registry produce no add events for a listener attached after
            // them, so they are passed to deviceAdded here.
            for (Device<?, ?, ?> d : mUpnpService.getControlPoint().getRegistry().getDevices()) {
                deviceAdded(d);
            }
            search();
        }
    }

    /**
     * Sends the search and returns at once; servers that answer arrive later as registry add
     * events handled by the listener, not as a return value.
     */
    public void search() {

        Log.d(TAG, "search() called");

        if(mUpnpService != null) {
            mUpnpService.getControlPoint().search(udaCDTypeHeader);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {

        Log.d(TAG, "onServiceDisconnected() called with: name = [" + className + "]");
        // Only the service reference is dropped and the map keeps its entries, so searches and the
        // registry cleanup in clearList stop until a new connection.
        mUpnpService = null;
    }

    /**
     * Stores a device when one of its service types is exactly "ContentDirectory" and its Dms key
     * is new, then pushes the list. For example, a device listing ConnectionManager and
     * ContentDirectory is stored on the second entry; a device listing ContentDirectory twice is
     * stored once because the second pass finds the key. updateList runs while the map lock is
     * still held, so callbacks are invoked under that lock.
     */
    private void deviceAdded(Device d){

        Log.d(TAG, "deviceAdded() called with: device = [" + d + "]");

        try {
            ServiceType[] st = d.findServiceTypes();
            for (int i=0; i<st.length; i++){
                if(st[i].getType().contentEquals("ContentDirectory")){
                    Dms dms = Dms.createFromDevice(d);
                    synchronized (dmsMap){
                        if (dmsMap.get(dms) == null){
                            Log.d(TAG, "deviceAdded: adding DMS"+dms.getTitle());
                            dmsMap.put(dms, d);
                            updateList();
                        }
                    }
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Log.e(TAG, "deviceAdded: caught exception: "+e.getMessage());
        }catch (Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds the Dms key from the device and relies on Dms equality to find the stored entry; if
     * the device now yields a different key, nothing is removed. Unlike deviceAdded, every failure
     * here is only logged.
     */
    private void deviceRemoved(Device d){

        Log.d(TAG, "deviceRemoved() called with: device = [" + d + "]");

        try {
            Dms dms = Dms.createFromDevice(d);
            synchronized (dmsMap) {
                if (dmsMap.get(dms) != null) {
                    Log.d(TAG, "deviceRemoved: removing DMS " + dms.getTitle());
                    dmsMap.remove(dms);
                    updateList();
                }
            }
        } catch (URISyntaxException e) {
            Log.e(TAG, "deviceRemoved: URISyntaxException: "+e.getMessage() );
        }catch (Exception e) {
            Log.d(TAG, "deviceRemoved: caught exception: "+e.getMessage() );
        }
    }

    //============================================================================================
    // END OF REGION
    //============================================================================================

    //============================================================================================
    // DMS LIST
    //============================================================================================

    public void clearList() {

        // Empties the map and sends an empty list to every callback, then drops all devices from
        // the UPnP registry so later searches find them again from scratch. Any remove events
        // these drops trigger find the map already empty and send no further update.
        Log.d(TAG, "clearList() called");

        synchronized (dmsMap) {
            dmsMap.clear();
        }
        for (DmsProviderCallback callback : providerCallbacks) {
            // Collections.emptyList is immutable, so callbacks must not try to modify the list
            // they receive.
            callback.onDmsListUpdated(Collections.<Dms>emptyList());
        }

        if (mUpnpService != null) {
            mUpnpService.getRegistry().removeAllLocalDevices();
            mUpnpService.getRegistry().removeAllRemoteDevices();
        }
    }

    public void updateList() {

        // Copies the keys under the lock and notifies after its own synchronized block, so every
        // callback gets the same new list, which later map changes do not touch. The order follows
        // HashMap iteration and is not stable between calls.
        Log.d(TAG, "updateList() called");

        final List<Dms> dmsList = new ArrayList<>();

        synchronized ( dmsMap ) {

            for ( Dms item: dmsMap.keySet() ) {
                dmsList.add( item );
            }
        }

        for (DmsProviderCallback callback : providerCallbacks) {
            callback.onDmsListUpdated(dmsList);
        }
    }

    //============================================================================================
    // END OF REGION
    //============================================================================================

    //============================================================================================
    // INNER STUFF: CALLBACK
    //============================================================================================

    public interface DmsProviderCallback {

        /**
         * Always receives the full current list, never a delta, on whichever thread caused the
         * update, because nothing here posts to a handler.
         */
        void onDmsListUpdated( List<Dms> aDmsList );
    }

    private boolean isNetworkAvailable() {

        Log.d(TAG, "isNetworkAvailable() called");

        ConnectivityManager connectivityManager =
                (ConnectivityManager) DivXMobileApp.getContext().getSystemService( Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public List<Device> getDivxServers() {

        Log.d(TAG, "getDivxServers() called");

        // Returns a new list built under the map lock, so the caller may keep or change it freely.
        List<Device> divxServers = new ArrayList<>();

        synchronized (dmsMap) {
            for (Device d : dmsMap.values()) {
                if(isDivx(d)){
                    divxServers.add(d);
                }
            }
        }

        Log.d(TAG, "getDivxServers: returning "+divxServers);
        return divxServers;
    }

    public boolean isDivx(Device device){
        Log.d(TAG, "isDivx() called with: device = [" + device + "]");

        // Matches the manufacturer against "DivX" ignoring case: "DIVX" matches, "DivX Inc" does
        // not. A null device, missing details or a null manufacturer all throw a
        // NullPointerException, which is caught, so the result is false.
        boolean divx = false;

        try {
            String manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();
            if("DivX".compareToIgnoreCase(manufacturer) == 0){
                divx = true;
            }
        }catch (NullPointerException ex){
            // missing details or manufacturer: not a DivX server
        }

        return divx;
    }

    //============================================================================================
    // END OF REGION
    //============================================================================================

    //============================================================================================
    // CURRENT DEVICE
    //============================================================================================

    private Device currentDevice;
    public Device getCurrentDevice() {
        Log.d(TAG, "getCurrentDevice() called");
        // Null until onDmsSelected has run.
        return currentDevice;
    }

    //============================================================================================
    // DMS ON SELECTED
    //============================================================================================

    private Dms mCurrentDms;
    public void onDmsSelected( Dms dms ) {

        Log.d(TAG, "onDmsSelected() called with: dms = [" + dms + "]");
        mCurrentDms = dms;
        // The device is looked up once, at selection time; if the Dms is not in the map,
        // currentDevice becomes null while mCurrentDms still holds the selection.
        currentDevice = dmsMap.get(dms);
    }

    //============================================================================================
    // DEVICE FROM DMS
    //============================================================================================

    public Device getDeviceFromDms(Dms dms){

        Log.d(TAG, "getDeviceFromDms() called with: dms = [" + dms + "]");
        // Null for a Dms that is not stored.
        return dmsMap.get(dms);
    }

    //============================================================================================
    // CURRENT DMS
    //============================================================================================

    public Dms getCurrentDms( ) {

        Log.d(TAG, "getCurrentDms() called");
        return mCurrentDms;
    }

    //============================================================================================
    // INNER STUFF: REGISTRY LISTENER IMPL
    //============================================================================================

    private class RegistryListenerImpl implements RegistryListener {

        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {

            Log.d(getClass().getSimpleName(), "RegistryListenerImpl.remoteDeviceDiscoveryStarted() called with: registry = [" + registry + "], device = [" + device + "]");
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {

            Log.w(getClass().getSimpleName(), "RegistryListenerImpl.Remote device discovery failed", ex);
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {

            Log.d(getClass().getSimpleName(), "RegistryListenerImpl.remoteDeviceAdded() called with: registry = [" + registry + "], device = [" + device + "]");
            // Remote and local additions both go through deviceAdded, which keeps only
            // ContentDirectory servers.
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {

            // Updates are only logged, so a stored entry keeps the Dms key it was created with.
            Log.d(getClass().getSimpleName(), "remoteDeviceUpdated() called with: registry = [" + registry + "], device = [" + device + "]");
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {

            Log.d(getClass().getSimpleName(), "RegistryListenerImpl.remoteDeviceRemoved() called with: registry = [" + registry + "], device = [" + device + "]");
            // Removals mirror additions and go through deviceRemoved.
            deviceRemoved(device);
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {

            Log.d(getClass().getSimpleName(), "RegistryListenerImpl.localDeviceAdded() called with: registry = [" + registry + "], device = [" + device + "]");
            deviceAdded(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {

            Log.d(getClass().getSimpleName(), "RegistryListenerImpl.localDeviceRemoved() called with: registry = [" + registry + "], device = [" + device + "]");
            deviceRemoved(device);
        }

        @Override
        public void beforeShutdown(Registry registry) {

            // Shutdown is only logged; the map and the callbacks keep their state.
            Log.d(getClass().getSimpleName(), "RegistryListenerImpl.beforeShutdown() called with: registry = [" + registry + "]");
        }

        @Override
        public void afterShutdown() {

            Log.d(getClass().getSimpleName(), "RegistryListenerImpl.afterShutdown() called");
        }
    }
}
