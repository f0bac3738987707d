package com.lorsavia.android.ScienceMagazine.service.operations.json;

import android.content.Context;

import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.handlers.JSONServiceHandler;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Reports an in-app purchase, or restores one, for the current subscriber (id 12, payload
 * SubscriberMetadata). A POST that is neither read from nor written to the cache; null values are
 * left out.
 */
public class WSInAppPurchaseOperation extends JSONServiceOperation {

    private WSInAppPurchaseOperation(LorsaviaService service, ServiceDelegate delegate) {
        super(service, PURCHASE_ID);
        runAsPost = true;
        setHandler(new JSONServiceHandler(delegate, SubscriberMetadata.class));
        setReadFromCache(false);
        setCacheData(false);
    }

    /**
     * Builds the report of a purchase.
     *
     * @param purchaseToken store token of the purchase (Google Play), null for Amazon
     */
    public static WSInAppPurchaseOperation createPurchaseOperation(Context context, LorsaviaService service,
            ServiceDelegate delegate, String receiptId, String purchaseToken, String sku, String requestId,
            String userId, Date purchaseDate) {
        WSInAppPurchaseOperation operation = new WSInAppPurchaseOperation(service, delegate);
        Map<String, String> params = operation.getParamMap();
        put(params, "receiptId", receiptId);
        put(params, "purchaseToken", purchaseToken);
        put(params, "sku", sku);
        put(params, "requestId", requestId);
        put(params, "userId", userId);
        put(params, "purchaseDate", format(purchaseDate));
        return operation.prepare(context, "purchase");
    }

    /**
     * Builds the restore request of an earlier purchase.
     *
     * @param purchaseToken store token of the purchase (Google Play), null for Amazon
     * @param startDate start of the subscription, null for a single issue
     */
    public static WSInAppPurchaseOperation createRestoreOperation(Context context, LorsaviaService service,
            ServiceDelegate delegate, String receiptId, String purchaseToken, String sku, String requestId,
            Date startDate) {
        WSInAppPurchaseOperation operation = new WSInAppPurchaseOperation(service, delegate);
        Map<String, String> params = operation.getParamMap();
        put(params, "receiptId", receiptId);
        put(params, "purchaseToken", purchaseToken);
        put(params, "sku", sku);
        put(params, "requestId", requestId);
        put(params, "startDate", format(startDate));
        return operation.prepare(context, "restore");
    }

    private WSInAppPurchaseOperation prepare(Context context, String wsservice) {
        AuthenticationHelper.getVerificationArgs(getParamMap());
        setUrl(createServiceUrl(context, wsservice, null, getParamMap()));
        return this;
    }

    private static void put(Map<String, String> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    private static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
