/*
 * Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (com.amazon.device.messaging),
 * which only Fire devices provide and which is not to be had here (see BUILD-NOTES.md). Written
 * from the app's callers; not the vendor's code.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * Background service that turns the ADM broadcasts forwarded by an ADMMessageReceiver into calls:
 * a registration broadcast carries the new id (or an error, or the id that was dropped), a receive
 * broadcast carries a message.
 */
public abstract class ADMMessageHandlerBase extends IntentService {

    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_UNREGISTERED = "unregistered";

    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onMessage(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra(EXTRA_ERROR)) {
                onRegistrationError(intent.getStringExtra(EXTRA_ERROR));
            } else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
                onUnregistered(intent.getStringExtra(EXTRA_UNREGISTERED));
            } else {
                onRegistered(intent.getStringExtra(EXTRA_REGISTRATION_ID));
            }
        }
    }
}
