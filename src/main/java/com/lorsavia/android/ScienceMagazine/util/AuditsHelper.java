package com.lorsavia.android.ScienceMagazine.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSAuditOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Records "issue viewed" audits (web-service id 10). Every audit is first kept in preferences and
 * stays there until the server has taken it: an online view is sent at once, an offline view (or
 * one whose sending failed) waits for uploadOfflineAudits(), which sends all that are kept.
 */
public class AuditsHelper {

    private static final String TAG = "AuditsHelper";

    private static final String PREFERENCES = "audits";
    /** Stored value: documentId;viewTimeMillis;offline */
    private static final String SEPARATOR = ";";

    /**
     * Audits on their way to the server, by preference key, with their delegates: the result
     * handler holds delegates only weakly, and a key in here is not sent twice.
     */
    private static final Map<String, ServiceDelegate> sending = new HashMap<String, ServiceDelegate>();

    private final Context context;
    private final LorsaviaService service;

    public AuditsHelper(Context context, LorsaviaService service) {
        this.context = context.getApplicationContext();
        this.service = service;
    }

    /**
     * Records a view of the document now; sends it unless the view happened offline.
     */
    public void sendAudit(DocumentMetadata document, boolean offline) {
        if (document == null) {
            LogWrapper.w(TAG, "sendAudit: no document");
            return;
        }
        String key = UUID.randomUUID().toString();
        long time = System.currentTimeMillis();
        getPreferences().edit()
                .putString(key, document.getDocumentId() + SEPARATOR + time + SEPARATOR + offline)
                .apply();
        LogWrapper.d(TAG, "audit of document " + document.getDocumentId() + " offline " + offline);
        if (!offline) {
            upload(key, document.getDocumentId(), time, false);
        }
    }

    /**
     * Sends every kept audit that is not already on its way.
     */
    public void uploadOfflineAudits() {
        Map<String, ?> audits = getPreferences().getAll();
        LogWrapper.d(TAG, audits.size() + " audits kept");
        for (Map.Entry<String, ?> audit : audits.entrySet()) {
            String[] parts = String.valueOf(audit.getValue()).split(SEPARATOR);
            try {
                upload(audit.getKey(), Integer.parseInt(parts[0]), Long.parseLong(parts[1]),
                       Boolean.parseBoolean(parts[2]));
            } catch (RuntimeException e) {
                LogWrapper.w(TAG, "dropping unreadable audit " + audit.getValue());
                getPreferences().edit().remove(audit.getKey()).apply();
            }
        }
    }

    /**
     * Called when the screen stops. Nothing is held open (each audit is written when it is made),
     * so the helper stays usable afterwards.
     */
    public void close() {
        LogWrapper.d(TAG, "close: " + sending.size() + " audits on their way");
    }

    private void upload(final String key, int documentId, long time, boolean offline) {
        if (service == null) {
            LogWrapper.w(TAG, "no service: audit " + key + " kept");
            return;
        }
        ServiceDelegate delegate = new ServiceDelegate() {
            @Override
            public void didFinishServiceOperation(WSBase response, int serviceId) {
                LogWrapper.d(TAG, "audit " + key + " sent");
                getPreferences().edit().remove(key).apply();
                synchronized (sending) {
                    sending.remove(key);
                }
            }

            @Override
            public void didFailServiceOperation(WSBase response, int serviceId) {
                LogWrapper.w(TAG, "audit " + key + " not sent, kept for later");
                synchronized (sending) {
                    sending.remove(key);
                }
            }

            @Override
            public void serviceConnected() {
            }

            @Override
            public void serviceDisconnected() {
            }
        };
        synchronized (sending) {
            if (sending.containsKey(key)) {
                return;
            }
            sending.put(key, delegate);
        }
        service.addOperationToQueue(WSAuditOperation.createAuditOperation(context, service, delegate,
                documentId, null, offline, new Date(time)), this);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
