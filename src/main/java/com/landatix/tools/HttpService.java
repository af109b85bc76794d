package com.landatix.tools;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.landatix.Config;
import java.io.IOException;

/**
 * Bound service that keeps a VideoHttpServer on fixed port 6661 for the life of the service.
 */
public class HttpService extends Service {

    public class ServiceBinder extends Binder {
        public HttpService getService() {
            return HttpService.this;
        }

        public boolean addResource(VideoResource resource) {
            return HttpService.this.addResource(resource);
        }
    }

    private final IBinder binder = new ServiceBinder();

    private VideoHttpServer httpServer;

    @Override
    public void onCreate() {
        super.onCreate();
        httpServer = new VideoHttpServer(Config.HTTP_SERVER_PORT);
        Log.d("divxmobile", "Starting http server...");
        try {
            // A failed start is only logged. The service stays up, and addResource reports that
            // the server is not running.
            httpServer.start();
        } catch (IOException e) {
            Log.d("divxmobile", "Failed to start http server...", e);
        }
    }

    @Override
    public void onDestroy() {
        Log.d("divxmobile", "Stopping http server...");
        // stop is called only on a running server.
        if (httpServer.isAlive()) {
            httpServer.stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Registers the resource with the server; false when the server is not running to serve it.
     */
    public boolean addResource(VideoResource resource) {
        httpServer.addResource(resource);
        return httpServer.isAlive();
    }
}
