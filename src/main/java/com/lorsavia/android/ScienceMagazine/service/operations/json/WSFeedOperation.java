package com.lorsavia.android.ScienceMagazine.service.operations.json;

import android.content.Context;

import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.handlers.JSONServiceHandler;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.FeedMetadata;

/**
 * Fetches the publication's feeds (id 3, payload FeedMetadata).
 */
public class WSFeedOperation extends JSONServiceOperation {

    private WSFeedOperation(LorsaviaService service) {
        super(service, FEED_ID);
    }

    /**
     * Builds the feeds request; batchSize is sent as the batchSize parameter. It always asks the
     * service; the cached answer is only used when the request fails.
     */
    public static WSFeedOperation createFeedOperationWithBatchSize(Context context, LorsaviaService service,
            ServiceDelegate delegate, int batchSize) {
        WSFeedOperation operation = new WSFeedOperation(service);
        operation.setHandler(new JSONServiceHandler(delegate, FeedMetadata.class));
        operation.setReadFromCache(false);
        operation.getParamMap().put("batchSize", String.valueOf(batchSize));
        operation.setUrl(createServiceUrl(context, "feeds", null, operation.getParamMap()));
        return operation;
    }
}
