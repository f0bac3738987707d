package com.lorsavia.android.ScienceMagazine.service.operations.json;

import android.content.Context;

import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.handlers.JSONServiceHandler;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records that a document (or one of its articles) was viewed (id 10, payload WSBase). Never read
 * from nor written to the cache, so a failure always reaches the delegate.
 */
public class WSAuditOperation extends JSONServiceOperation {

    private WSAuditOperation(LorsaviaService service) {
        super(service, AUDIT_ID);
    }

    /**
     * Builds the audit of a view.
     *
     * @param articleId viewed article, or null for the document
     * @param offline true when the view happened offline and is sent later
     * @param auditDate time of the view
     */
    public static WSAuditOperation createAuditOperation(Context context, LorsaviaService service,
            ServiceDelegate delegate, int documentId, String articleId, boolean offline, Date auditDate) {
        WSAuditOperation operation = new WSAuditOperation(service);
        operation.setHandler(new JSONServiceHandler(delegate, WSBase.class));
        operation.setReadFromCache(false);
        operation.setCacheData(false);
        operation.getParamMap().put("documentId", String.valueOf(documentId));
        if (articleId != null) {
            operation.getParamMap().put("articleId", articleId);
        }
        operation.getParamMap().put("offline", String.valueOf(offline));
        operation.getParamMap().put("auditDate",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(auditDate));
        operation.setUrl(createServiceUrl(context, "audit", null, operation.getParamMap()));
        return operation;
    }
}
