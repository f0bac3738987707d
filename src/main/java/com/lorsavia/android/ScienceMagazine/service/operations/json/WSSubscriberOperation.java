/*
 * Builds the e-mail sign-in operation. The private constructor fixes the id and the POST mode, and
 * the single factory attaches a JSONServiceHandler that decodes SubscriberMetadata for the
 * delegate. The factory then turns off both cache directions and fills the parameter map. Only
 * after that does it build the URL from the map, so every parameter is in place when
 * createServiceUrl reads it.
 */
package com.lorsavia.android.ScienceMagazine.service.operations.json;

import android.content.Context;

import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.handlers.JSONServiceHandler;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;

/**
 * Signs a subscriber in by e-mail (id 8, payload SubscriberMetadata). A POST that is neither read
 * from nor written to the cache.
 */
public class WSSubscriberOperation extends JSONServiceOperation {

    private WSSubscriberOperation(LorsaviaService service) {
        super(service, SUBSCRIBER_ID);
        // runAsPost is an inherited field; setting it in the constructor makes every instance from
        // the factory a POST.
        runAsPost = true;
    }

    /**
     * Builds the sign-in request; a null password is left out.
     */
    public static WSSubscriberOperation createSubscriberOperation(Context context, LorsaviaService service,
            ServiceDelegate delegate, String email, String password) {
        WSSubscriberOperation operation = new WSSubscriberOperation(service);
        operation.setHandler(new JSONServiceHandler(delegate, SubscriberMetadata.class));
        operation.setReadFromCache(false);
        operation.setCacheData(false);
        // The email goes in unchecked; only the password gets a null check.
        operation.getParamMap().put("email", email);
        if (password != null) {
            operation.getParamMap().put("password", password);
        }
        // The verification arguments get the same map after the credentials and before setUrl, so
        // createServiceUrl sees them along with email and password.
        AuthenticationHelper.getVerificationArgs(operation.getParamMap());
        operation.setUrl(createServiceUrl(context, "subscriber", null, operation.getParamMap()));
        return operation;
    }
}
