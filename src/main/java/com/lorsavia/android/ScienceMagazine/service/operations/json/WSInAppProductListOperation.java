package com.lorsavia.android.ScienceMagazine.service.operations.json;

import android.content.Context;

import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.handlers.JSONServiceHandler;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;

/**
 * Fetches the in-app products of the collection (id 11, payload InAppProductsMetadata).
 */
public class WSInAppProductListOperation extends JSONServiceOperation {

    private WSInAppProductListOperation(LorsaviaService service) {
        super(service, PRODUCT_LIST_ID);
    }

    /**
     * Builds the product list request. It always asks the service; the cached answer is only used
     * when the request fails.
     */
    public static WSInAppProductListOperation createProductListOperation(Context context, LorsaviaService service,
            ServiceDelegate delegate) {
        WSInAppProductListOperation operation = new WSInAppProductListOperation(service);
        operation.setHandler(new JSONServiceHandler(delegate, InAppProductsMetadata.class));
        operation.setReadFromCache(false);
        operation.setUrl(createServiceUrl(context, "products", null, operation.getParamMap()));
        return operation;
    }
}
