package com.lorsavia.android.ScienceMagazine.service.operations;

import com.lorsavia.android.ScienceMagazine.util.LogWrapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * HTTP client shared by every service operation. It keeps no state between requests, so any number
 * of operation threads may use it at once.
 */
public class GtxcelHttpClient {

    private static final String TAG = "GtxcelHttpClient";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    public GtxcelHttpClient() {
    }

    /**
     * Sends a GET of url (which already holds its query string) or, when payload is not null, a POST
     * of the payload as JSON to url.
     *
     * @param url absolute url
     * @param payload JSON body of a POST, or null for a GET
     * @return the response body, or null when the request failed or the status was not 2xx
     */
    public InputStream execute(String url, JSONObject payload) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setInstanceFollowRedirects(true);
            if (payload != null) {
                byte[] body = payload.toString().getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                LogWrapper.e(TAG, "HTTP " + status + " for " + url);
                connection.disconnect();
                return null;
            }
            return connection.getInputStream();
        } catch (Exception e) {
            LogWrapper.e(TAG, "Request failed for " + url + ": " + e);
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }
}
