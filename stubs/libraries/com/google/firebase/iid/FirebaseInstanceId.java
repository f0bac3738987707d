/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceId (com.google.firebase.iid): no served
 * firebase-iid still has the API the app uses (see BUILD-NOTES.md). Written from the app's
 * callers; not the vendor's code.
 *
 * No Firebase server is asked: the token is made on this device, once per install, and kept in
 * preferences, so it stays the same until the app's data is cleared.
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;

/**
 * Identity of this app install for push messaging.
 */
public class FirebaseInstanceId {

    private static final String TAG = "FirebaseInstanceId";
    private static final String PREFERENCES = "com.google.firebase.iid.standin";
    private static final String TOKEN_KEY = "token";

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * The instance of the running application; like the real library it needs no context
     * argument, so it asks the framework for the current application.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        Application application = currentApplication();
        if (instance == null || instance.context != application) {
            instance = new FirebaseInstanceId(application);
        }
        return instance;
    }

    /**
     * The push token of this install, made on first call (32 random bytes, URL-safe Base64) and
     * then kept; null only when no application is running.
     */
    public synchronized String getToken() {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN_KEY, null);
        if (token == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            prefs.edit().putString(TOKEN_KEY, token).apply();
        }
        return token;
    }

    /** ActivityThread.currentApplication() through reflection: it is not in the public SDK. */
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Log.w(TAG, "no current application", e);
            return null;
        }
    }
}
