package com.lorsavia.android.ScienceMagazine.service.operations.json;

import android.content.Context;

import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;

import java.io.InputStream;

/**
 * Sends a crash report. It is never queued: the factory posts the report itself and waits for it,
 * since the process is about to end.
 */
public class WSBugReportOperation extends JSONServiceOperation {

    private static final String TAG = "WSBugReportOperation";
    /** longest wait for the report to be sent */
    private static final long SEND_TIMEOUT = 10000;

    public enum BugType {
        EXCEPTION
    }

    private WSBugReportOperation() {
        // No service id: the report answers nobody.
        super(null, -1);
        runAsPost = true;
        setHttpClient(LorsaviaService.getHttpClient());
    }

    /**
     * Builds the report and posts it. The post runs on its own thread (the crashing thread may be the
     * UI thread, where network access is refused) and this waits for it to end.
     */
    public static WSBugReportOperation createBugReportOperation(Context context, String packageName,
            String versionName, String osVersion, String errorType, String message, BugType bugType) {
        final WSBugReportOperation operation = new WSBugReportOperation();
        operation.getParamMap().put("packageName", packageName);
        operation.getParamMap().put("versionName", versionName);
        operation.getParamMap().put("osVersion", osVersion);
        operation.getParamMap().put("errorType", errorType);
        operation.getParamMap().put("message", message);
        operation.getParamMap().put("bugType", bugType.name());
        operation.setUrl(createServiceUrl(context, "bugreport", null, operation.getParamMap()));
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                operation.send();
            }
        });
        sender.start();
        try {
            sender.join(SEND_TIMEOUT);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return operation;
    }

    private void send() {
        try {
            InputStream in = getInputStream(url);
            if (in == null) {
                LogWrapper.e(TAG, "Bug report not sent to " + url);
            } else {
                LogWrapper.d(TAG, "Bug report answer: " + readInputStream(in));
            }
        } catch (Exception e) {
            LogWrapper.e(TAG, "Bug report failed: " + e.getMessage());
        }
    }
}
