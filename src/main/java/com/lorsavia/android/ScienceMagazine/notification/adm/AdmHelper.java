/*
 * Keeps the Amazon Device Messaging client and registration id in one process-wide instance, which
 * ADMIntentService shares. setup must run first, with an activity. It creates the ADM client,
 * reads any stored id and starts registration when there is none; the registration callback later
 * stores the id here. sendRegistrationIdToBackend depends on the activity that setup stored. It
 * records the id as the app's push token and queues a push-token operation at the front of the
 * service queue only when a subscriber id exists.
 */
package com.lorsavia.android.ScienceMagazine.notification.adm;

import android.content.Context;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSPushTokenOperation;

public class AdmHelper {
	
	Context context;
	private ADM admClient;
	String registrationId;
    LorsaviaActivity activity;
    /**
     * Created on the first getInstance call through the no-argument constructor, so context and
     * admClient stay null until setup runs.
     */
    private static AdmHelper instance;
 
	private static final String logTag = "AdmHelper";

	
	private AdmHelper(Context c) {
		this.context = c;
	}

	private AdmHelper(){}
	
	public static AdmHelper getInstance() {
        if (instance == null) {
            instance = new AdmHelper();

        }
        return instance;
    }
	
	public void setup(LorsaviaActivity activity) {
		this.context = activity.getLorsaviaApp().getApplicationContext();
		this.admClient = new ADM(context);
		registrationId = admClient.getRegistrationId();
		this.activity = activity;
		// A null or empty id means the device is not registered yet; startRegister completes
		// asynchronously, and its result arrives in ADMIntentService.onRegistered.
		if (registrationId == null || registrationId.isEmpty()) {
			Log.d(logTag, "No regid found - adm will startRegister.");
			admClient.startRegister();
		}


	}

	/**
	 * Probes for the ADM class by reflection; a ClassNotFoundException leaves the flag false, so
	 * callers can skip setup where the library is not present.
	 */
	public boolean checkAdmAvailable() {
		boolean frameworkAdmAvailable = false;
		try {
			Class.forName("com.amazon.device.messaging.ADM");
			frameworkAdmAvailable = true;
		} catch (ClassNotFoundException e) {		
		}
		
		return (frameworkAdmAvailable);
}
	
	public void sendRegistrationIdToBackend() {
		Log.d(logTag, "Found regid = " + registrationId);
		final String subscriberId = activity.getLorsaviaApp().getSubscriberId();
		// The push token is stored even when no subscriber id exists and nothing is queued.
		activity.getLorsaviaApp().setPushToken(registrationId);
		LorsaviaService service = activity.getLorsaviaService();
		if (subscriberId != null) {
			WSPushTokenOperation pushTokenOperation = WSPushTokenOperation
					.createPushTokenOperation(activity.getBaseContext(), service,	activity, null, registrationId);
			// The helper itself is the requester, so its toString becomes the key that
			// LorsaviaService.cancelRequests matches.
			service.addOperationToFrontOfQueue(pushTokenOperation, this);
		}
	}
	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}


}
