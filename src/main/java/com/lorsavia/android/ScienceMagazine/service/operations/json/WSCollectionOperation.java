package com.lorsavia.android.ScienceMagazine.service.operations.json;

import android.content.Context;

import com.fasterxml.jackson.databind.type.MapType;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.handlers.JSONServiceHandler;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;

import java.util.Map;

/**
 * Fetches the publication's collection for the current subscriber (id 2, payload CollectionMetadata).
 * The answer carries the access rights, so its cache file is encrypted (secure operation).
 */
public class WSCollectionOperation extends JSONServiceOperation {

    private static final String TAG = "WSCollectionOperation";

    private WSCollectionOperation(LorsaviaService service) {
        super(service, COLLECTION_ID);
    }

    /**
     * Builds the collection request. It always asks the service; the cached answer is only used when
     * the request fails. Service and delegate may be null when only getDataFromCache is wanted.
     */
    public static WSCollectionOperation createCollectionOperation(Context context, LorsaviaService service,
            ServiceDelegate delegate) {
        WSCollectionOperation operation = new WSCollectionOperation(service);
        // Without a delegate there is nobody to answer, and run() then writes the cache itself.
        if (delegate != null) {
            operation.setHandler(new JSONServiceHandler(delegate, CollectionMetadata.class));
        }
        operation.setReadFromCache(false);
        operation.setSecure(true);
        operation.setUrl(createServiceUrl(context, "collection", null, operation.getParamMap()));
        return operation;
    }

    /**
     * Reads the collection that an earlier run of this request stored in its cache file.
     *
     * @return the cached collection, or null when there is none or it cannot be read
     */
    public CollectionMetadata getDataFromCache() {
        if (cacheFile == null) {
            cacheFile = getCacheFileName(getUrl(), getParamString());
        }
        String data = getCachedData();
        if (data == null) {
            return null;
        }
        data = data.trim();
        if (!data.startsWith("{") || !data.endsWith("}")) {
            return null;
        }
        try {
            // Parsed the same way JSONServiceHandler parses an answer.
            MapType mapType = JSONServiceHandler.mapper.getTypeFactory().constructMapType(Map.class, String.class,
                    CollectionMetadata.class);
            Map<String, CollectionMetadata> map = JSONServiceHandler.mapper.readValue(data.replaceAll("\\{\\}", "null"),
                    mapType);
            return map.get(CollectionMetadata.class.getSimpleName());
        } catch (Exception e) {
            LogWrapper.e(TAG, "Error parsing cached collection: " + e.getMessage());
            return null;
        }
    }
}
