package com.lorsavia.webreader.view.data;

import com.lorsavia.webreader.util.data.ImageSize;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * Details of one document (operation 13). Also sent to the store web page as "WSDocument".
 */
public class DocumentDetails extends DocumentMetadata {

    /** text shown when the document cannot be opened */
    private WSBase accessDeniedMsg;
    private ImageSize coverSize;
    /** page number to open first */
    private int initialPage;
    private int numPages;
    private String title;

    public DocumentDetails() {
    }

    public WSBase getAccessDeniedMsg() {
        return accessDeniedMsg;
    }

    public ImageSize getCoverSize() {
        return coverSize;
    }

    public int getInitialPage() {
        return initialPage;
    }

    public int getNumPages() {
        return numPages;
    }

    public String getTitle() {
        return title;
    }

    /**
     * How a document (or the whole site) is unlocked; JSON holds the constant name.
     */
    public enum LOGIN_TYPE {
        NO_LOGIN, REFERRER_LOGIN, SUBSCRIBER_LOGIN, ECOMMERCE_INAPP_LOGIN
    }
}
