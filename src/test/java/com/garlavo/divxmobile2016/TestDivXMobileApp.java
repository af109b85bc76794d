/*
 * Extends the app class so that, under Robolectric, bindService on the app's services returns real
 * binders. attachBaseContext clears the app's singletons and registers each service's binder with
 * the application shadow. onCreate then creates the services marked bindable through
 * ServiceControllers. After each test, afterTest destroys every created service except the shared
 * UPnP one, empties the UPnP registry and clears FileProvider's cached roots. The calls run in the
 * order attachBaseContext, onCreate, test, afterTest, and each test gets a new instance of this
 * class.
 */
package com.garlavo.divxmobile2016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.garlavo.divxmobile2016.connect.ConnectManager;
import com.garlavo.divxmobile2016.database.MediaDbHelper;
import com.garlavo.divxmobile2016.media.session.SessionManager;
import com.landatix.bl.provider.DmsProvider;
import com.landatix.bl.provider.DmsVideosUploader;
import com.landatix.tools.AndroidUpnpServiceImpl;
import com.landatix.tools.HttpService;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.registry.Registry;
import org.jupnp.registry.RegistryListener;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The app as the phone runs it under Robolectric, which uses this class in place of DivXMobileApp.
 * It does for the app's bound services what the phone does on bindService: the service is created
 * and its binder handed to the caller (Robolectric alone hands over none). The HTTP service is
 * destroyed after each test. The UPnP service is created once per Robolectric sandbox and only
 * emptied between tests (listeners and found devices), as stopping and restarting jUPnP's Jetty
 * within one JVM can hang. Tests run in their own network namespace (tools/netns-test.sh), so UPnP
 * stays there.
 */
public class TestDivXMobileApp extends DivXMobileApp implements TestLifecycleApplication {

    /**
     * Static, so it survives from one test's application to the next within a sandbox; it is null
     * only while the first test's app attaches.
     */
    private static AndroidUpnpServiceImpl sUpnpService;
    /**
     * Services whose creation this app drives in onCreate; both additions happen in
     * attachBaseContext.
     */
    private final List<Service> mBindable = new ArrayList<>();
    /**
     * Controllers of the services created in onCreate, in creation order, so afterTest can destroy
     * them.
     */
    private final List<ServiceController<?>> mServices = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Each test's app is a new process: the media-server, session and connection singletons
        // start afresh (discover their servers, bind this app's services, start unconnected), and
        // the media database helper opens this app's database. Before the manifest's receivers
        // are built, since NowPlayingController's keeps the SessionManager it finds.
        try {
            // Each class's static mInstance is set to null through reflection. A missing field
            // becomes an AssertionError, so the test fails at once instead of running with stale
            // state.
            for (Class<?> singleton : new Class<?>[]{DmsProvider.class, DmsVideosUploader.class,
                    SessionManager.class, ConnectManager.class}) {
                Field field = singleton.getDeclaredField("mInstance");
                field.setAccessible(true);
                field.set(null, null);
            }
            Field db = MediaDbHelper.class.getDeclaredField("sInstance");
            db.setAccessible(true);
            db.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Receivers named in the manifest are built (and may bind) before onCreate: the binders
        // are there from the start, the services are created in onCreate.
        bindable(new HttpService());
        // The first test's app creates the UPnP service and marks it for creation. Later apps only
        // register its existing binder with their own application, so it is created once per
        // sandbox.
        if (sUpnpService == null) {
            sUpnpService = new AndroidUpnpServiceImpl();
            bindable(sUpnpService);
        } else {
            register(sUpnpService);
        }
    }

    /**
     * Marks the service to be created in onCreate and makes its binder available now.
     */
    private void bindable(Service service) {
        mBindable.add(service);
        register(service);
    }

    private void register(Service service) {
        // Binds to an intent naming the service class, which is what the app's bindService calls
        // are expected to match. onBind runs before the service has been created.
        Intent intent = new Intent(this, service.getClass());
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, service.getClass()), service.onBind(intent));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        for (Service service : mBindable) {
            // create() runs the service's onCreate. A UPnP service that was only registered is not
            // in mBindable, so it is never created twice.
            mServices.add(ServiceController.of(service, new Intent(this, service.getClass())).create());
        }
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // Reverses in place so services are destroyed in the reverse of their creation order.
        Collections.reverse(mServices);
        for (ServiceController<?> controller : mServices) {
            // An identity check skips the shared UPnP service, so its server keeps running into
            // the next test.
            if (controller.get() != sUpnpService) {
                controller.destroy();
            }
        }
        // The binder is cast to AndroidUpnpService to reach its registry. The listeners are copied
        // first so removing them does not change the collection being iterated.
        Registry registry = ((AndroidUpnpService) sUpnpService.onBind(null)).getRegistry();
        for (RegistryListener listener : new ArrayList<>(registry.getListeners())) {
            registry.removeListener(listener);
        }
        // Clears the remote devices found during this test, so the next test starts with an empty
        // registry.
        registry.removeAllRemoteDevices();
        // The phone's process would end here; Robolectric keeps static state for the next test.
        // FileProvider's roots name this test's storage folders: they go with the process.
        try {
            // Clears FileProvider's static sCache map, so the next test builds its roots again
            // from its own storage folders.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
