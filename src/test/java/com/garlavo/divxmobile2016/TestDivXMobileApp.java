package com.garlavo.divxmobile2016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.landatix.tools.AndroidUpnpServiceImpl;
import com.landatix.tools.HttpService;

import org.eclipse.jetty.server.Server;
import org.jupnp.transport.impl.jetty.JettyServletContainer;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app as the phone runs it under Robolectric, which uses this class in place of DivXMobileApp.
 * It does for the app's bound services what the phone does on bindService: the service is created
 * and its binder handed to the caller (Robolectric alone hands over none). They are destroyed after
 * each test. Tests run in their own network namespace (tools/netns-test.sh), so UPnP stays there.
 */
public class TestDivXMobileApp extends DivXMobileApp implements TestLifecycleApplication {

    private final List<Service> mBindable = new ArrayList<>();
    private final List<ServiceController<?>> mServices = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Receivers named in the manifest are built (and may bind) before onCreate: the binders
        // are there from the start, the services are created in onCreate.
        bindable(new HttpService());
        bindable(new AndroidUpnpServiceImpl());
    }

    private void bindable(Service service) {
        mBindable.add(service);
        Intent intent = new Intent(this, service.getClass());
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, service.getClass()), service.onBind(intent));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        for (Service service : mBindable) {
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
        awaitUpnpStarted();
        Collections.reverse(mServices);
        for (ServiceController<?> controller : mServices) {
            controller.destroy();
        }
    }

    /**
     * jUPnP starts its HTTP server (one Jetty server for the process) on a thread of its own; a
     * service destroyed before that is done interrupts the start and leaves the server broken for
     * the next test's UPnP stack. So the start is let finish first (up to 5 s).
     */
    private static void awaitUpnpStarted() {
        try {
            Field server = JettyServletContainer.class.getDeclaredField("server");
            server.setAccessible(true);
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                Server jetty = (Server) server.get(JettyServletContainer.INSTANCE);
                if (jetty == null || jetty.isStarted() || jetty.isFailed()) {
                    return;
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
