/*
 * Base handler that holds the shared status codes, the bundle keys, and an id that subclasses
 * compare with a view's id to drop stale results.
 */
package com.lorsavia.android.ScienceMagazine.service.handlers;

import android.os.Handler;

@SuppressWarnings("unused")
public class LorsaviaServiceHandler extends Handler {

    /**
     * Used both as the msg.what the handlers accept and as the status value inside the bundle.
     */
    public static final int SUCCESS = 0;
    public static final int ERROR = 1;

    public static final String STATUS_MESSAGE_KEY = "com.lorsavia.status";
    public static final String PAYLOAD_MESSAGE_KEY = "com.lorsavia.payload";
    public static final String URL_MESSAGE_KEY = "com.lorsavia.url";
    public static final String CACHE_DATA = "com.lorsavia.cacheData";
    public static final String CACHE_FILE_MESSAGE_KEY = "com.lorsavia.cachefile";
    public static final String ENCRYPT_DATA = "com.lorsavia.encryptData";
    public static final String ERROR_MESSAGE_KEY = "com.lorsavia.error";

    public long handlerId;

}
