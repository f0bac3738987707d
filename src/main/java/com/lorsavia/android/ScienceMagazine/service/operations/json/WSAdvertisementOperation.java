package com.lorsavia.android.ScienceMagazine.service.operations.json;

import android.content.Context;

import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.handlers.JSONServiceHandler;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;

/**
 * Fetches the publication's advertisements (id 1, payload AdvertisementMetadata).
 */
public class WSAdvertisementOperation extends JSONServiceOperation {

    private WSAdvertisementOperation(LorsaviaService service) {
        super(service, ADVERTISEMENT_ID);
    }

    /**
     * Builds the request for all advertisements. It always asks the service; the cached answer is
     * only used when the request fails.
     */
    public static WSAdvertisementOperation createAllAdvertisementOperation(Context context, LorsaviaService service,
            ServiceDelegate delegate) {
        WSAdvertisementOperation operation = new WSAdvertisementOperation(service);
        operation.setHandler(new JSONServiceHandler(delegate, AdvertisementMetadata.class));
        operation.setReadFromCache(false);
        operation.setUrl(createServiceUrl(context, "advertisements", null, operation.getParamMap()));
        return operation;
    }
}
