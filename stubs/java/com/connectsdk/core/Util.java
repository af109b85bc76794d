/* Stand-in replacement for ConnectSDK (not served): only the members this app calls, working against the stand-in TV devices of com.connectsdk.standin. */
package com.connectsdk.core;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

/**
 * Every answer and event reaches the app on the main thread, after the call that caused it has
 * returned.
 */
public final class Util {
    private static Handler sHandler;

    private Util() {
    }

    public static synchronized void runOnUI(Runnable runnable) {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        sHandler.post(runnable);
    }

    public static <T> void postSuccess(final ResponseListener<T> listener, final T value) {
        if (listener == null) return;
        runOnUI(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(value);
            }
        });
    }

    public static void postError(final ResponseListener<?> listener, final ServiceCommandError error) {
        if (listener == null) return;
        runOnUI(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }
}
