/*
 * Keeps a disk copy of what a WebView loads and serves that copy back when the activity reports
 * being offline. While online, navigation, page completion and each intercepted resource request
 * start a DownloadUrlTask. That task fetches the URL on a background thread and writes it to the
 * path ServiceOperationImpl.getCacheFileName gives for it, skipping files already present. While
 * offline, shouldInterceptRequest answers a resource from that file when the superclass gave no
 * response, and onReceivedError loads a cached page into the view in place of the error. The
 * overrides other than onPageFinished add nothing while the inherited activity is null.
 */
package com.lorsavia.android.ScienceMagazine.util;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.service.operations.ServiceOperationImpl;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class CachingWebViewClient extends BrowserWebViewClient
{
    private static final String LOG_TAG = "CachingWebViewClient";

    /**
     * Upper bound on the cache file's own name, not its whole path; DownloadUrlTask logs and skips
     * any URL whose name is longer, so a 300-character name is never written.
     */
    public static final int MAX_CACHE_FILENAME_LENGTH = 255;

    public CachingWebViewClient (DocumentMetadata metadata,
            String[] documentKeys, LorsaviaActivity activity)
    {
        super(metadata, documentKeys, activity);
    }

    public CachingWebViewClient ()
    {
        super();
    }

    public CachingWebViewClient (LorsaviaActivity activity)
    {
        super(activity);
    }

    /**
     * Each navigation is queued for caching and also handed to the superclass, whose return value
     * decides whether the WebView loads it.
     */
    @Override
    public boolean shouldOverrideUrlLoading (WebView view, String url)
    {
        if (activity != null)
        {
            downloadUrl(url);
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished (WebView view, String url)
    {
        super.onPageFinished(view, url);

        // Start a task to make sure the images were downloaded
        // The task skips any URL whose cache file already exists, so repeating it for a page
        // already cached costs only a file check.
        new DownloadUrlTask().execute(url);
    }

    @Override
    public void onReceivedError (WebView view, int errorCode,
            String description, String failingUrl)
    {
        // The error is replaced by the cached page only when offline with a copy on disk; online
        // failures and uncached ones get the superclass's handling.
        if (activity != null && activity.isOffline() && getCacheFile(failingUrl) != null)
        {
            loadFromCache(failingUrl, view);
        }
        else
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest (WebView view, String url)
    {
        // The superclass gets the first chance to answer, and a cached file only ever replaces a
        // null response.
        WebResourceResponse res = super.shouldInterceptRequest(view, url);

        if (activity != null)
        {
            WebResourceResponse localRes = loadResourceCache(view, url, res);
            if (localRes != null)
            {
                res = localRes;
            }
        }

        return res;
    }

    /**
     * Requires a non-null activity. Offline with no response yet, it wraps the cache file as the
     * response; online, it starts a background download and returns res unchanged. Offline with an
     * existing response, or with a missing or unopenable cache file, res comes back as passed.
     */
    public WebResourceResponse loadResourceCache (WebView view, String url,
            WebResourceResponse res)
    {
        if (activity.isOffline() && res == null)
        {
            // lets handle offline
            File cacheFile = getCacheFile(url);
            if (cacheFile != null)
            {
                try
                {
                    FileInputStream fis = new FileInputStream(cacheFile);
                    String fileNamePath = new URL(url).getFile();
                    // The MIME type is guessed from the extension in the URL path, e.g.
                    // /img/cover.png gives image/png; an extension it doesn't know yields null.
                    String mimeType = URLConnection.guessContentTypeFromName(fileNamePath);
                    // The open stream is handed to the response for the WebView to read, and UTF-8
                    // is declared for every file whatever its type.
                    res = new WebResourceResponse(mimeType, "UTF-8", fis);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if (!activity.isOffline())
        {
            // caching this resource in a background thread
            try
            {
                // A response's data stream is the WebView's to read, so the task fetches the body
                // itself.
                new DownloadUrlTask().execute(url);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return res;
    }

    public void downloadUrl (String url)
    {
        try
        {
            new DownloadUrlTask().execute(url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps a URL to its cache path with an empty parameter string, the same mapping
     * DownloadUrlTask writes under. It returns the file only if it exists; a missing file or any
     * exception gives null.
     */
    public File getCacheFile (String fullUrl)
    {
        try
        {
            String fileName = ServiceOperationImpl.getCacheFileName(fullUrl, "");
            File file = new File(fileName);

            if (file.exists())
            {
                return file;
            }
            else
            {
                Log.w(LOG_TAG, "cacheFile does not exist! " + fileName);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the whole cached file as text and loads it with the URL as both base and history URL,
     * so relative links in the page resolve against the original address. It returns false whether
     * or not the load succeeded.
     */
    public boolean loadFromCache (String url, WebView view)
    {
        try
        {
            File cacheFile = getCacheFile(url);
            String contents = ServiceOperationImpl.readFile(cacheFile);
            String fileNamePath = new URL(url).getFile();
            String mimeType = URLConnection.guessContentTypeFromName(fileNamePath);
            view.loadDataWithBaseURL(url, contents, mimeType, "UTF-8", url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Takes the URL as its first parameter and, optionally, an InputStream holding its body as the
     * second; any other parameter count does nothing.
     */
    public class DownloadUrlTask extends AsyncTask<Object, Void, Void>
    {
        @Override
        protected Void doInBackground (Object... params)
        {
            if (params.length != 2 && params.length != 1)
            {
                return null;
            }

            InputStream is = null;
            String url = (String) params[0];
            if (url != null)
            {
                try
                {
                    // startsWith("http") admits both http and https, so data:, file: and similar
                    // URLs are never cached.
                    if (url.startsWith("http") &&
                    // we don't want to cache the mixpanel tracking requests
                            !url.contains("api.mixpanel.com"))
                    {
                        String cacheFileName = ServiceOperationImpl.getCacheFileName(url, "");

                        File cacheFile = new File(cacheFileName);
                        String filename = cacheFile.getName();
                        // Check that the filename is no too long to reduce failures
                        if (filename.length() > MAX_CACHE_FILENAME_LENGTH)
                        {
                            LogWrapper.w(LOG_TAG, "cacheFileName too long (" + filename.length()
                                    + ") " + filename + " not caching url " + url);
                        }
                        else if (cacheFile.exists())
                        {
                            // File exists and should not be recached
                            LogWrapper.d(LOG_TAG, "already cached " + url);
                        }
                        else
                        {
                            // A supplied stream is written as is; otherwise the task opens its own
                            // connection to the URL.
                            if (params.length == 2)
                            {
                                is = (InputStream) params[1];
                            }
                            else
                            {
                                is = new URL(url).openConnection().getInputStream();
                            }
                            // first make sure the outer folder exists
                            cacheFile.getParentFile().mkdirs();
                            ServiceOperationImpl.writeStreamToFile(is, cacheFile.getAbsolutePath());
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Closing is attempted even when no stream was opened; any exception from it,
                    // including one from a null stream, is ignored.
                    try
                    {
                        is.close();
                    }
                    catch (Exception e1)
                    {
                    }
                }
            }

            return null;
        }
    }

}
