/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceIdService (com.google.firebase.iid): no
 * served firebase-iid still has it (see BUILD-NOTES.md). Written from the app's callers; not the
 * vendor's code.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service the app subclasses to hear that the install's token changed. Each start of the service
 * (the manifest's com.google.firebase.INSTANCE_ID_EVENT) is one refresh: onTokenRefresh runs, then
 * the service stops.
 */
public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the token may have changed; read it with FirebaseInstanceId.getToken(). Nothing
     * to do here: subclasses send the token on.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
