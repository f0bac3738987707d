package com.lorsavia.android.ScienceMagazine.service.operations.json;

import android.content.Context;

import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.handlers.JSONServiceHandler;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * Fetches the details of one document (id 13, payload DocumentDetails). The answer carries the access
 * rights, so its cache file is encrypted (secure operation).
 */
public class WSDocumentOperation extends JSONServiceOperation {

    private WSDocumentOperation(LorsaviaService service) {
        super(service, DOCUMENT_ID);
    }

    /**
     * Builds the details request of a document. It always asks the service; the cached answer is
     * only used when the request fails.
     */
    public static WSDocumentOperation createDocumentOperation(Context context, LorsaviaService service,
            ServiceDelegate delegate, DocumentMetadata document) {
        WSDocumentOperation operation = new WSDocumentOperation(service);
        operation.setHandler(new JSONServiceHandler(delegate, DocumentDetails.class));
        operation.setReadFromCache(false);
        operation.setSecure(true);
        operation.getParamMap().put("documentId", String.valueOf(document.getDocumentId()));
        operation.setUrl(createServiceUrl(context, "document", null, operation.getParamMap()));
        return operation;
    }
}
