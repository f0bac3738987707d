package com.lorsavia.android.ScienceMagazine.service.operations.json;

import android.content.Context;
import android.os.Looper;

import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.handlers.JSONServiceHandler;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * Registers the push token (FCM, or ADM on Amazon) for a subscriber (id 15, payload WSBase). A POST
 * that is neither read from nor written to the cache.
 */
public class WSPushTokenOperation extends JSONServiceOperation {

    private WSPushTokenOperation(LorsaviaService service) {
        super(service, PUSH_TOKEN_ID);
        runAsPost = true;
    }

    /**
     * Builds the registration; a null subscriberId leaves the app's own subscriber id (a standard
     * argument) in place. Built on a thread without a Looper, the operation sends but answers nobody.
     */
    public static WSPushTokenOperation createPushTokenOperation(Context context, LorsaviaService service,
            ServiceDelegate delegate, String subscriberId, String token) {
        WSPushTokenOperation operation = new WSPushTokenOperation(service);
        if (Looper.myLooper() != null) {
            operation.setHandler(new JSONServiceHandler(delegate, WSBase.class));
        }
        operation.setReadFromCache(false);
        operation.setCacheData(false);
        operation.getParamMap().put("token", token);
        operation.getParamMap().put("marketplace", LorsaviaApplication.isAmazonApp() ? "amazon" : "google");
        AuthenticationHelper.getVerificationArgs(operation.getParamMap());
        operation.setUrl(createServiceUrl(context, "pushtoken", null, operation.getParamMap()));
        if (subscriberId != null) {
            operation.getParamMap().put("subscriberId", subscriberId);
        }
        return operation;
    }
}
