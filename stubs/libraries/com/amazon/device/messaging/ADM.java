/*
 * Stand-in for Amazon Device Messaging's ADM client (com.amazon.device.messaging), which only
 * Fire devices provide and which is not to be had here (see BUILD-NOTES.md). Written from the
 * app's callers; not the vendor's code.
 *
 * There is no ADM service behind it: the app has no registration id, and a registration request
 * is never answered, so ADMMessageHandlerBase.onRegistered is not called.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.util.Log;

/**
 * Client of the device's push-messaging service. A registration id, when one is issued, reaches
 * the app's ADMMessageHandlerBase through its ADMMessageReceiver, not through this class.
 */
public class ADM {

    private static final String TAG = "ADM";

    private final String packageName;

    public ADM(Context context) {
        this.packageName = context.getPackageName();
    }

    /**
     * The id this app is registered with, or null when it is not registered: without an ADM
     * service no id is ever issued.
     */
    public String getRegistrationId() {
        return null;
    }

    /**
     * Asks for a registration id. Without an ADM service the request goes nowhere and no id
     * arrives.
     */
    public void startRegister() {
        Log.i(TAG, "no ADM service on this device: " + packageName + " stays unregistered");
    }
}
