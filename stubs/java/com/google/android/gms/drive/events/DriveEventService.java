// Stand-in for Google Play services Drive events: the service that Drive's completion events are
// handed to. There is no Play services here to bind it and deliver them.
package com.google.android.gms.drive.events;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DriveEventService extends Service {
    private static final String TAG = DriveEventService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCompletion(CompletionEvent event) {
        Log.w(TAG, "onCompletion: unhandled event, status " + event.getStatus());
    }
}
