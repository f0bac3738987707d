/*
 * Sends Firebase Cloud Messaging tokens to the backend as push-token operations placed at the
 * front of LorsaviaService's queue. onTokenRefresh reads the current token and sends it through
 * the service of the application's tab activity. It gives up without logging when the token, the
 * subscriber id or the tab activity is missing. The static overload works with any activity and
 * records the token as the app's push token before checking anything. It reports results to a
 * delegate that only logs. In both paths, exceptions from building or queuing the operation are
 * printed and swallowed.
 */
package com.lorsavia.android.ScienceMagazine.notification.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaTabActivity;
import com.lorsavia.android.ScienceMagazine.service.ServiceConnectionHelper;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSPushTokenOperation;
import com.lorsavia.webreader.view.data.response.WSBase;

public class FirebaseInstanceIdServiceImpl extends FirebaseInstanceIdService {

    private static final String logTag = "FirebaseIIDService";

    ServiceConnectionHelper connectionHelper;

    @Override
    public void onTokenRefresh() {
        // The token may be null here; sendRegistrationToServer then sends nothing.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(logTag, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Sends the token to the backend through the tab activity's service.
     * 
     * @param token
     *            The new token.
     */
    public void sendRegistrationToServer(String token) {

        Log.d(logTag, "Found regid = " + token);
        final LorsaviaApplication appContext = (LorsaviaApplication) getApplicationContext();
        final String subscriberId = appContext.getSubscriberId();
        LorsaviaTabActivity tabActivity = appContext.getTabActivity();

        // Any one missing value ends the call with nothing queued and nothing stored.
        if (subscriberId == null || tabActivity == null || token == null) {
            return;
        }
        try {

            // If the tab activity has no bound service yet, this is null and the queue call below
            // throws; the catch absorbs that.
            LorsaviaService service = tabActivity.getLorsaviaService();

            // The tab activity receives the operation's result callbacks; the subscriber argument
            // is passed as null here, unlike the static overload.
            WSPushTokenOperation pushTokenOperation = WSPushTokenOperation.createPushTokenOperation(
                    appContext.getApplicationContext(), service, tabActivity, null, token);
            // This service instance is the requester, so its toString is the cancellation key.
            service.addOperationToFrontOfQueue(pushTokenOperation, this);

            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Variant for callers that hold an activity; it uses that activity's bound service rather than
     * the tab activity's.
     */
    public static void sendRegistrationToServer(String token, LorsaviaActivity activity) {
        LorsaviaApplication appContext = activity.getLorsaviaApp();
        String subscriberId = appContext.getSubscriberId();
        // Stored before the null checks, so a null token also overwrites the saved push token.
        appContext.setPushToken(token);
        Log.i(logTag, "regid " + subscriberId + " " + token);

        if (token == null || subscriberId == null) {
            Log.w(logTag, "cannot send registration to server");
            return;
        }

        try {

            // The delegate only logs connection and completion events; nothing reaches the UI.
            final ServiceDelegate delegate = new ServiceDelegate() {
                @Override
                public void serviceDisconnected() {
                    Log.i(logTag, "disconnected");
                }

                @Override
                public void serviceConnected() {
                    Log.i(logTag, "connected");
                }

                @Override
                public void didFinishServiceOperation(WSBase response, int serviceId) {
                    Log.i(logTag, "finished");
                }

                @Override
                public void didFailServiceOperation(WSBase response, int serviceId) {
                    Log.i(logTag, "failed");
                }

            };

            final LorsaviaService service = activity.getLorsaviaService();
            WSPushTokenOperation op = WSPushTokenOperation.createPushTokenOperation(appContext
                    .getApplicationContext(), service, delegate, subscriberId, token);
            // The application object is the requester, so cancelling requests for an activity does
            // not cancel this operation.
            service.addOperationToFrontOfQueue(op, appContext);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
