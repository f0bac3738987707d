package com.lorsavia.android.ScienceMagazine.service.operations.json;

import android.app.Activity;
import android.content.Context;

import com.lorsavia.android.ScienceMagazine.adapters.PageAdapter;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.handlers.JSONServiceHandler;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

/**
 * Fetches the links of a range of pages (id 7, payload PagesMetadata with those pages). The link
 * rectangles are in pixels of the displayed page, so the request carries the page sizes. Once cached
 * the answer is read from the cache (the default flags).
 */
public class WSPageLinksOperation extends JSONServiceOperation {

    private WSPageLinksOperation(LorsaviaService service, ServiceDelegate delegate) {
        super(service, PAGE_LINKS_ID);
        setHandler(new JSONServiceHandler(delegate, PagesMetadata.class));
    }

    /**
     * Builds the request for the links of one page shown by the adapter.
     */
    public static WSPageLinksOperation createPageLinksOperation(Context context, LorsaviaService service,
            ServiceDelegate delegate, DocumentMetadata document, int pageNumber, PageAdapter adapter) {
        WSPageLinksOperation operation = new WSPageLinksOperation(service, delegate);
        if (adapter != null) {
            // appendPageSizes takes the displayed page's height first and its width second.
            appendPageSizes(operation.getParamMap(), adapter.getViewHeight(), adapter.getViewWidth(), context);
        }
        return operation.prepare(context, document, pageNumber, pageNumber);
    }

    /**
     * Builds the request for the links of the pages firstPage to lastPage, sized for the activity's
     * window.
     */
    public static WSPageLinksOperation createPageLinksOperation(Context context, LorsaviaService service,
            ServiceDelegate delegate, DocumentMetadata document, int firstPage, int lastPage, Activity activity) {
        WSPageLinksOperation operation = new WSPageLinksOperation(service, delegate);
        WSPagesOperation.appendWindowPageSizes(operation.getParamMap(), activity);
        return operation.prepare(context, document, firstPage, lastPage);
    }

    private WSPageLinksOperation prepare(Context context, DocumentMetadata document, int firstPage, int lastPage) {
        getParamMap().put("documentId", String.valueOf(document.getDocumentId()));
        getParamMap().put("firstPage", String.valueOf(firstPage));
        getParamMap().put("lastPage", String.valueOf(lastPage));
        setUrl(createServiceUrl(context, "pagelinks", null, getParamMap()));
        return this;
    }
}
