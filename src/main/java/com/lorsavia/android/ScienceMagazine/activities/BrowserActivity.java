/*
 * Runs an in-app web browser. The start URL is the application's saved browser URL. The intent's
 * data replaces it when, once decoded and stripped of the app's own scheme prefix, it is a mailto
 * or http(s) URL. Mailto targets go to an email client and the screen closes. Toolbar buttons move
 * through web view history, reload, close, or hand the current page to an external viewer.
 * UrlLoadingClient routes navigations: app URLs close the screen, audio and video files go to
 * external players, and tapped links load in place while being saved as the browser URL.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.util.BrowserWebChromeClient;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class BrowserActivity extends LorsaviaActivity {

    private static final String TAG = "BrowserActivity";

    private static final String MAILTO_SCHEME = "mailto:";

    private WebView browserView;
    
    /**
     * The currently loaded url, set from the WebViewClient.
     */
    public String currentUrl;

    private Pattern appUrlPattern;
    
    LorsaviaApplication app = null;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Window features must be requested before setContentView adds content, so this order is
        // required.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        setContentView(R.layout.browser);
        setProgressBarVisibility(true);

        app = (LorsaviaApplication) getApplicationContext();
        
        String browserUrl = app.getBrowserUrl();
     
        Uri uri = getIntent().getData();
        if (uri != null) {
            if(appUrlPattern == null) {
                appUrlPattern = Pattern.compile("^" + getString(R.string.app_browser) + "://");
            }
            String uriString = uri.toString();
            LogWrapper.d(TAG, "Raw url: " + uriString);
            // Decoding runs only when a '%' is present, and covers the whole string including the
            // prefix. If decoding throws, the raw string is kept. URLDecoder also turns '+' into a
            // space.
            if (uriString.contains("%")){
                try {
                    String decodedUrl = URLDecoder.decode(uriString, "UTF-8");
                    LogWrapper.d(TAG, "Unencoded url: " + decodedUrl);
                    uriString = decodedUrl;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Stripping the prefix turns an encoded http address after the app scheme into the
            // plain address. Data without the prefix passes through unchanged.
            String requestedUrl = appUrlPattern.matcher(uriString).replaceAll("");
            // URLs with any other scheme are dropped, and the saved browser URL stays the start
            // page.
            if (requestedUrl.startsWith(MAILTO_SCHEME) || isWebUrl(requestedUrl)) {
                browserUrl = requestedUrl;
            } else {
                LogWrapper.d(TAG, "Ignoring url with unsupported scheme: " + requestedUrl);
            }
        }

        //push
        String msg = app.getAndClearNotificationMsg(getIntent());
        Tracker.trackPushNotificationEngaged(msg);
        
        // Handled before any view is wired; finish and return stop the rest of setup.
        if(browserUrl != null && browserUrl.startsWith(MAILTO_SCHEME)){
            openEmailClient(browserUrl);
            finish();
            return;
        }
        
        ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (browserView.canGoBack()) {
                    browserView.goBack();
                }
            }
        });
        
        ImageButton forwardButton = (ImageButton) findViewById(R.id.forward_button);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (browserView.canGoForward()) {
                    browserView.goForward();
                }
            }
        });
        
        ImageButton reloadButton = (ImageButton) findViewById(R.id.reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads whatever the web view currently shows rather than the start URL.
                browserView.loadUrl(browserView.getUrl());
            }
        });
        
        Button closeButton = (Button) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        Button browserButton = (Button) findViewById(R.id.browser_button);
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentUrl == null){
                    return;
                }
                if(!currentUrl.startsWith("http://") && !currentUrl.startsWith("https://")){
                    currentUrl = "http://" + currentUrl;
                }
                app.setBrowserUrl(currentUrl);
                app.savePrefs();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                startActivity(intent);                
            }
        });
        
        browserView = (WebView) findViewById(R.id.browser_view);
        browserView.getSettings().setJavaScriptEnabled(true);
        browserView.getSettings().setLoadWithOverviewMode(true);
        browserView.getSettings().setUseWideViewPort(true);
        browserView.getSettings().setBuiltInZoomControls(true);
        browserView.getSettings().setDomStorageEnabled(true);
        browserView.setWebChromeClient(
            new BrowserWebChromeClient(TAG) {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    BrowserActivity.this.setTitle(view.getUrl());
                    // Window progress runs from 0 to 10000 while the web view reports 0 to 100; 45
                    // becomes 4500.
                    BrowserActivity.this.setProgress(progress * 100);
                }
            }
        );
        browserView.setWebViewClient(new UrlLoadingClient());
        browserView.loadUrl(browserUrl);
        browserView.requestFocus();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Calls the web view's no-argument onPause by reflection. Any exception, such as a
            // missing method, is swallowed, so pausing silently does nothing.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(browserView, (Object[]) null);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Same reflective call for onResume; failures are ignored.
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(browserView, (Object[]) null);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through page history; only with no history left does the screen handle
        // the key itself.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && browserView.canGoBack()) {
            browserView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void didFailServiceOperation(WSBase result, int operationType) {
    }

    @Override
    public void didFinishServiceOperation(WSBase result, int operationType) {
    }

    /**
     * Builds an html anchor that opens a link in the app's browser.
     */
    public static String buildAnchor(String url, String innerHtml) {

        // get current android version.
        String currentVersion = Build.VERSION.RELEASE;

        // The whole URL is encoded so it travels as one piece after the scheme prefix. If encoding
        // fails, the raw URL is used.
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            // Ignore this
        }

        String modifiedUrl;
        // A release string beginning with "2.1" gets the encoded URL without the app scheme
        // prefix; a null release gets the prefix.
        if(currentVersion == null || !currentVersion.startsWith("2.1")){
            // prefix with the app scheme.
            modifiedUrl = LorsaviaApplication.getAppContext().getString(R.string.app_browser) + "://" + url;
        }else{
            modifiedUrl = url;
        }

        return "<a href=\"" + modifiedUrl + "\">" + innerHtml + "</a>";
    }

    /**
     * Determine whether a URL uses the http or https scheme.
     */
    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url.trim()).getScheme();
        return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    /**
     * Determine whether a URL starts with the app url.
     */
    private boolean isAppUrl(String url) {
        String appUrl = getString(R.string.app_url);

        if (url != null && appUrl != null) {
            if (url.startsWith(appUrl.replaceAll("_", ""))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * This is the place to intercept urls loaded in the webView.
     */
    private class UrlLoadingClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The hit-test result is read first so the anchor branch can tell links the user
            // tapped from other navigations.
            WebView.HitTestResult hitTestResult = view.getHitTestResult();
            if (isAppUrl(url)) {
                // Returning false after finish lets the closing web view carry on with the load
                // itself.
                BrowserActivity.this.finish();
                return false;
            } else if(url.endsWith(".mp3")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "audio/*");
                view.getContext().startActivity(intent);
                return true;
            } else if(url.endsWith(".mp4") || url.endsWith(".3gp")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                view.getContext().startActivity(intent);
                return true;

            } else if (hitTestResult != null && (hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                       hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                
                if (url.startsWith(MAILTO_SCHEME)) {
                    openEmailClient(url);
                    BrowserActivity.this.finish();
                } else {
                    app.setBrowserUrl(url);
                    view.loadUrl(url);
                }
                return true;
            }
            // Navigations that are not tapped links, such as redirects, fall to the default
            // handling.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // currentUrl tracks each page as it starts loading, which is what the external browser
            // button opens.
            super.onPageStarted(view, url, favicon);
            // Set public reference to the loading page.
            currentUrl = url;
        } 
    }
    
}
