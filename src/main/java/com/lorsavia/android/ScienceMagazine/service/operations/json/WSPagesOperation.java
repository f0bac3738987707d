package com.lorsavia.android.ScienceMagazine.service.operations.json;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.handlers.JSONServiceHandler;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.util.Map;

/**
 * Fetches the pages of a document (id 4, payload PagesMetadata). An issue's pages do not change, so
 * once cached the answer is read from the cache (the default flags).
 */
public class WSPagesOperation extends JSONServiceOperation {

    private WSPagesOperation(LorsaviaService service) {
        super(service, PAGES_ID);
    }

    /**
     * Builds the pages request, sized for the activity's window.
     */
    public static WSPagesOperation createPagesOperation(Context context, LorsaviaService service,
            ServiceDelegate delegate, DocumentMetadata document, Activity activity) {
        WSPagesOperation operation = new WSPagesOperation(service);
        operation.setHandler(new JSONServiceHandler(delegate, PagesMetadata.class));
        operation.getParamMap().put("documentId", String.valueOf(document.getDocumentId()));
        appendWindowPageSizes(operation.getParamMap(), activity);
        operation.setUrl(createServiceUrl(context, "pages", null, operation.getParamMap()));
        return operation;
    }

    /**
     * Adds pageSize and landscapePageSize for pages shown in the activity's visible window (the
     * display when the window is not laid out yet).
     */
    static void appendWindowPageSizes(Map<String, String> params, Activity activity) {
        Rect rect = LorsaviaApplication.getWindowSize(activity);
        int width = rect.width();
        int height = rect.height();
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        // appendPageSizes takes the displayed page's height first and its width second.
        appendPageSizes(params, height, width, activity);
    }
}
