package com.lorsavia.webreader.view.data.response;

import com.lorsavia.webreader.view.data.DocumentDetails.LOGIN_TYPE;

/**
 * One document (issue) of the collection.
 */
public class DocumentMetadata extends WSBase {

    private int documentId;
    /** document path, e.g. "/issue1" */
    private String url;
    private String shortTitle;
    private String digitalPublishDate;
    private LOGIN_TYPE loginType;
    /** url that already holds a query string */
    private String navigatorUrl;
    /** set only for documents behind a UAE login */
    private String uaeLoginUrl;
    /** absolute url of the cover image */
    private String coverImage;
    /** access granted to the current subscriber */
    private boolean authorized;
    private boolean hasArticles;
    private boolean nonReplica;
    private boolean replica;

    public DocumentMetadata() {
    }

    public int getDocumentId() {
        return documentId;
    }

    public String getUrl() {
        return url;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public String getDigitalPublishDate() {
        return digitalPublishDate;
    }

    public LOGIN_TYPE getLoginType() {
        return loginType;
    }

    public String getNavigatorUrl() {
        return navigatorUrl;
    }

    public String getUaeLoginUrl() {
        return uaeLoginUrl;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean isHasArticles() {
        return hasArticles;
    }

    public boolean isNonReplica() {
        return nonReplica;
    }

    public boolean isReplica() {
        return replica;
    }
}
