/*
 * Stand-in for Amazon Device Messaging's ADMMessageReceiver (com.amazon.device.messaging), which
 * only Fire devices provide and which is not to be had here (see BUILD-NOTES.md). Written from the
 * app's callers; not the vendor's code.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the ADM broadcasts (registration, message) and hands each, unchanged, to the app's
 * handler service.
 */
public class ADMMessageReceiver extends BroadcastReceiver {

    private final Class<? extends ADMMessageHandlerBase> handlerClass;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
        this.handlerClass = handlerClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent forward = new Intent(intent);
        forward.setClass(context, handlerClass);
        context.startService(forward);
    }
}
