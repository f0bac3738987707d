/*
 * Receives Amazon Device Messaging callbacks for registration and incoming messages. A new
 * registration id is stored in the AdmHelper singleton. It is sent to the backend only after setup
 * has given the helper an activity. The extras of an incoming message go to the application's
 * sendNotification. The nested receiver ties ADM broadcasts to this handler class. Registration
 * errors and unregistration are ignored.
 */
package com.lorsavia.android.ScienceMagazine.notification.adm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;

public class ADMIntentService extends ADMMessageHandlerBase {
	
	private static final String TAG = "ADMIntentService";
    
    /**
     * Passes the class's fully qualified name to the base class as the handler name.
     */
    public ADMIntentService() {
        this(ADMIntentService.class.getName());
    }

    public ADMIntentService(String className) {
        super(className);
    }
    
    /**
     * Sending to the backend reads the activity stored by AdmHelper.setup(). Before setup has run
     * the id is only kept; the library sends it once its collection has loaded.
     */
    protected void onRegistered(String registrationId) {
    	Log.d(TAG, "adm returning registrationId");
    	AdmHelper admHelper = AdmHelper.getInstance();
    	admHelper.setRegistrationId(registrationId);
    	if (admHelper.activity != null) {
    		admHelper.sendRegistrationIdToBackend();
    	}
    }

    protected void onRegistrationError(String error) {
    	
    }

    protected void onUnregistered(String oldRegistrationId) {
    	
    }

    protected void onMessage(Intent intent) {
        final Bundle data = intent.getExtras();
        // Bundle.getString with a default returns the string resource when the "default" key is
        // absent.
        final String message = data.getString("default",
                getString(R.string.new_issue_default_message));

        if (message == null) {
            Log.w(TAG, "AdmIntentService:onMessage Unable to extract message data.");
        }
        
        // The notification is built from the full extras bundle, not only from the extracted
        // message.
        final LorsaviaApplication appContext = (LorsaviaApplication) LorsaviaApplication.getAppContext();
        appContext.sendNotification(data);
    }

    /**
     * Binds incoming ADM broadcasts to ADMIntentService by passing its class to the base receiver.
     */
    public static class ADMReceiver extends ADMMessageReceiver {
        public ADMReceiver() {
            super(ADMIntentService.class);
        }
    }

}
