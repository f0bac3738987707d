/*
 * Turns a JSON service response carried in a message into a typed result and passes it to a weakly
 * held delegate, with msg.what used as the operation id. After a successful callback the JSON can
 * be written to a cache file, either plain or encrypted. The payload is parsed as a map from names
 * to payloadClass, and the entry named after the class's simple name is the result; verifyPayload
 * checks its type. A missing bundle, a non-SUCCESS status, non-object JSON, or an exception ends
 * in reportFailure, which builds a WSBase with ERROR status and a message.
 */
package com.lorsavia.android.ScienceMagazine.service.handlers;

import android.os.Bundle;
import android.os.Message;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.lorsavia.android.ScienceMagazine.auth.EncryptionHelper;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.operations.ServiceOperationImpl;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Map;

public class JSONServiceHandler extends LorsaviaServiceHandler {

    private static final String TAG = "JSONServiceHandler";

    protected WeakReference<ServiceDelegate> delegate;
    public final Class payloadClass;
    /**
     * Shared by every instance and set up once in the static block; unknown properties are ignored
     * so that extra server fields do not break parsing.
     */
    public static final ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S ZZZ"));
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public JSONServiceHandler(ServiceDelegate delegate, Class cls) {
        this.delegate = new WeakReference<ServiceDelegate>(delegate);
        payloadClass = cls;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        // Without a bundle the status stays ERROR, so the code goes straight to the failure
        // report.
        int status = ERROR;
        if (data != null) {
            status = data.getInt(STATUS_MESSAGE_KEY);
        }
        if (status == SUCCESS) {
            String json = data.getString(PAYLOAD_MESSAGE_KEY).trim();

            // Only a top-level object is accepted; an array or plain text is logged and then
            // reported as a failure.
            if (json != null && json.startsWith("{") && json.endsWith("}")) {
                try {
                    // Every literal "{}" becomes null before parsing, e.g. {"Article":{"tags":{}}}
                    // turns into {"Article":{"tags":null}}.
                    json = json.replaceAll("\\{\\}", "null");
                    WSBase result = populatePayload(json, mapper);
                    if (verifyPayload(result)) {
                        // Delegate exceptions are caught here, so the cache write below still
                        // happens.
                        if (result != null && delegate != null && delegate.get() != null) {
                            try {
                                delegate.get().didFinishServiceOperation(result, msg.what);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // save this to file cache
                        if (data.getBoolean(CACHE_DATA)) {
                            boolean encryptData = data.getBoolean(ENCRYPT_DATA);
                            if (encryptData) {
                                InputStream is = new ByteArrayInputStream(json.getBytes("UTF-8"));
                                OutputStream os = new FileOutputStream(data.getString(CACHE_FILE_MESSAGE_KEY));
                                EncryptionHelper.encryptFile(is, os, EncryptionHelper.getEncryptCipher());
                            }
                            else {
                                ServiceOperationImpl.writeStringToFile(json, data.getString(CACHE_FILE_MESSAGE_KEY));
                            }
                        }
                    }
                    else {
                        if (delegate != null && delegate.get() != null) {
                            // A result of the wrong type is logged and reported as a failure; no
                            // result under the expected name is passed on as a successful finish
                            // with null.
                            if (result != null) {
                                String errorMsg = "Wrong return from webservice, expecting " + this.payloadClass.getName()
                                        + " but got " + result.getClass().getName();
                                LogWrapper.e(TAG, errorMsg);
                                delegate.get().didFailServiceOperation(result, msg.what);
                            }
                            else {
                                delegate.get().didFinishServiceOperation(result, msg.what);
                            }
                        }
                    }
                    // Returning here keeps the generic failure report below from firing after a
                    // handled outcome.
                    return;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // A parse, callback-setup, or write error removes any file already at the
                    // cache path, then falls through to the failure report.
                    deleteCacheFile(data);
                }
            }
            else {
                LogWrapper.e(TAG, "invalid json data");
            }
        }

        // Reached for a non-SUCCESS status, non-object JSON, or a caught exception; the bundle's
        // error text is used when present.
        if (delegate != null) {
            String errorMsg = null;
            if (data != null) {
                errorMsg = data.getString(ERROR_MESSAGE_KEY);
                if (errorMsg == null || errorMsg.length() == 0) {
                    errorMsg = "JSONServiceHandler WS error";
                }
            }
            else {
                errorMsg = "JSONServiceHandler Message data is null";
            }
            reportFailure(msg, errorMsg);
        }
    }

    public boolean verifyPayload(WSBase result) {
        // isInstance returns false for null, so a missing result goes down the not-verified
        // branch.
        return this.payloadClass.isInstance(result);
    }

    private boolean deleteCacheFile(Bundle data) {
        try {
            String fileName = data.getString(CACHE_FILE_MESSAGE_KEY);
            if (fileName != null) {
                File f = new File(fileName);
                if (f.exists()) {
                    return f.delete();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void reportFailure(Message msg, String message) {
        WSBase result = new WSBase();
        // The status is stored as the string form of ERROR, "1".
        result.setStatus("" + ERROR);
        result.setMessage(message);
        if (delegate != null && delegate.get() != null) {
            delegate.get().didFailServiceOperation(result, msg.what);
        }
    }

    @SuppressWarnings("unchecked")
    public WSBase populatePayload(String json, ObjectMapper mapper) throws Exception {
        // Every top-level value must deserialize as payloadClass, or readValue throws and the
        // caller reports failure.
        MapType mapType = mapper.getTypeFactory().constructMapType(Map.class, String.class, this.payloadClass);
        Map<String, WSBase> map = mapper.readValue(json, mapType);
        String name = this.payloadClass.getName();
        // Example: for com.example.ArticleResponse the key becomes ArticleResponse, so
        // {"ArticleResponse":{...}} yields that object; a name with no dot is used whole.
        if (name.lastIndexOf('.') > 0) {
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        return map.get(name);
    }

    public ServiceDelegate getDelegate() {
        return (this.delegate != null ? this.delegate.get() : null);
    }

    public void setDelegate(ServiceDelegate delegate) {
        this.delegate = new WeakReference<ServiceDelegate>(delegate);
    }

}
