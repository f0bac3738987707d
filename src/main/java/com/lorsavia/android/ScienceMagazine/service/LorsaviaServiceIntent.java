/*
 * An Intent subclass carrying a service request: an integer service id, the delegate to notify, an
 * operation type and three caching flags. Request parameters are stored as ordinary extras. The
 * flags start as true and change only through the six-argument constructor or the setters. Only
 * the three-argument constructor sets operationType; with every other constructor it stays 0,
 * which equals OPERATION_TYPE_JSON, unless setOperationType is called.
 */
package com.lorsavia.android.ScienceMagazine.service;

import android.content.Intent;
import android.os.Bundle;

public class LorsaviaServiceIntent extends Intent {
    public static final int OPERATION_TYPE_JSON = 0;
    public static final int OPERATION_TYPE_IMAGE = 1;

    public static final String LORSAVIA_EXTRA_URL = "lorsavia:url";

    /**
     * These fields live only on this Java object; an Intent's parcelled form carries its standard
     * parts and extras but not subclass fields.
     */
    private boolean cacheData = true;
    private boolean readFromCache = true;
    private boolean returnData = true;
    private int serviceId;
    private ServiceDelegate delegate;
    private int operationType;

    public LorsaviaServiceIntent(ServiceDelegate delegate, int serviceId, int operationType) {
        super();
        this.delegate = delegate;
        this.serviceId = serviceId;
        this.operationType = operationType;
    }

    public LorsaviaServiceIntent(int serviceId, ServiceDelegate delegate, Bundle bundle) {
        super();
        this.serviceId = serviceId;
        this.delegate = delegate;
        // Copies the bundle's mappings into the intent's extras.
        this.putExtras(bundle);
    }

    public LorsaviaServiceIntent(int serviceId, ServiceDelegate delegate) {
        super();
        this.serviceId = serviceId;
        this.delegate = delegate;
    }

    public LorsaviaServiceIntent(int serviceId, ServiceDelegate delegate, boolean cacheData,
            boolean readFromCache, boolean returnData, Bundle bundle) {
        // Builds through the bundle constructor and then overrides the three flags; operationType
        // keeps its default of 0.
        this(serviceId, delegate, bundle);
        this.cacheData = cacheData;
        this.readFromCache = readFromCache;
        this.returnData = returnData;
    }

    /**
     * Merges into the existing extras, and a key already present takes the new value.
     */
    public void addData(Bundle data) {
        this.putExtras(data);
    }

    public ServiceDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ServiceDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isCacheData() {
        return cacheData;
    }

    public void setCacheData(boolean cacheData) {
        this.cacheData = cacheData;
    }

    public boolean isReadFromCache() {
        return readFromCache;
    }

    public void setReadFromCache(boolean readFromCache) {
        this.readFromCache = readFromCache;
    }

    public boolean isReturnData() {
        return returnData;
    }

    public void setReturnData(boolean returnData) {
        this.returnData = returnData;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public int getOperationType() {
        return operationType;
    }
}
