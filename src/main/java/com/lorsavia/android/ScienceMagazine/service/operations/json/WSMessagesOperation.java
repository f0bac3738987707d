package com.lorsavia.android.ScienceMagazine.service.operations.json;

import android.content.Context;

import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.handlers.JSONServiceHandler;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.MessageMetadata;

/**
 * Fetches the messages to show to the user (id 9, payload MessageMetadata).
 */
public class WSMessagesOperation extends JSONServiceOperation {

    private WSMessagesOperation(LorsaviaService service) {
        super(service, MESSAGES_ID);
    }

    /**
     * Builds the messages request. It always asks the service; the cached answer is only used when
     * the request fails.
     */
    public static WSMessagesOperation createMessagesOperation(Context context, LorsaviaService service,
            ServiceDelegate delegate) {
        WSMessagesOperation operation = new WSMessagesOperation(service);
        operation.setHandler(new JSONServiceHandler(delegate, MessageMetadata.class));
        operation.setReadFromCache(false);
        operation.setUrl(createServiceUrl(context, "messages", null, operation.getParamMap()));
        return operation;
    }
}
