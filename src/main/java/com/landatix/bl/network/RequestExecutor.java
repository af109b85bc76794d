/*
 * Gives the process one lazily created OkHttp client and runs requests through it synchronously.
 * Callers get the shared instance from getInstance and pass a built Request to execute, which
 * blocks the calling thread until a response or an error arrives.
 */
package com.landatix.bl.network;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class RequestExecutor {

    //============================================================================================
    // SINGLETON STUFF
    //============================================================================================

    private static volatile RequestExecutor mInstance = null;

    private RequestExecutor() {
        // Refuses a second construction once the singleton field is already set.
        if (mInstance != null) {
            throw new IllegalStateException("Instance is already initialized.");
        }
    }

    public static RequestExecutor getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first read see a fully
        // built instance, and the second check inside the lock stops two racing threads from each
        // creating one.
        if (mInstance == null) {
            synchronized (RequestExecutor.class) {
                if (mInstance == null) {
                    mInstance = new RequestExecutor();
                }
            }
        }
        return mInstance;
    }

    //============================================================================================
    // OK HTTPS LIB
    //============================================================================================

    private final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Blocks the calling thread until the server answers, so on Android it must not run on the
     * main thread.
     */
    public Response execute( Request request ) throws IOException {
        final Call call = okHttpClient.newCall( request );
        try {
            return call.execute();
        } catch ( IOException e ) {
            e.printStackTrace();
            throw e;
        } catch ( Exception e ) {
            e.printStackTrace();
            throw new RuntimeException( e );
        }
    }
}
