package com.lorsavia.android.ScienceMagazine.util;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Web chrome client that writes the page's JavaScript console messages to the log under the tag
 * of the screen that shows the page.
 */
public class BrowserWebChromeClient extends WebChromeClient {

    private final String logTag;

    public BrowserWebChromeClient(String logTag) {
        this.logTag = logTag;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String text = consoleMessage.message() + " (" + consoleMessage.sourceId() + ":"
                + consoleMessage.lineNumber() + ")";
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            LogWrapper.e(logTag, text);
        } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
            LogWrapper.w(logTag, text);
        } else {
            LogWrapper.d(logTag, text);
        }
        return true;
    }
}
