package com.lorsavia.webreader.view.data.response;

import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.DocumentDetails.LOGIN_TYPE;
import java.util.List;

/**
 * The publication's collection (operation 2): its documents, site-level login type, web page urls and
 * access settings. Also sent to the store web page as "WSCollection".
 */
public class CollectionMetadata extends WSBase {

    private List<DocumentMetadata> documents;
    /** site-level login type; null when not set */
    private LOGIN_TYPE authenticationType;
    /** integer as text */
    private String bpaAccessTimeout;
    /** collection id; the app url scheme is built from it */
    private String collection;
    private String feedsNavigationUrl;
    private DocumentDetails latestDocumentDetails;
    private String manageAccountUrl;
    /** url that already holds a query string */
    private String searchUrl;
    /** url that already holds a query string */
    private String storeUrl;
    private String subscribeUrl;
    /** milliseconds, 0 = off */
    private long subscriptionValidationFrequency;
    private String title;
    private boolean currentInAppSubscriber;
    private boolean mobileAppSharingEnabled;
    /** paging flag set by the app for the store web page */
    private boolean hasMore;

    public CollectionMetadata() {
    }

    public List<DocumentMetadata> getDocuments() {
        return documents;
    }

    public void setDocuments(List<DocumentMetadata> documents) {
        this.documents = documents;
    }

    public LOGIN_TYPE getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(LOGIN_TYPE authenticationType) {
        this.authenticationType = authenticationType;
    }

    public String getBpaAccessTimeout() {
        return bpaAccessTimeout;
    }

    public String getCollection() {
        return collection;
    }

    public String getFeedsNavigationUrl() {
        return feedsNavigationUrl;
    }

    public DocumentDetails getLatestDocumentDetails() {
        return latestDocumentDetails;
    }

    public String getManageAccountUrl() {
        return manageAccountUrl;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public String getSubscribeUrl() {
        return subscribeUrl;
    }

    public long getSubscriptionValidationFrequency() {
        return subscriptionValidationFrequency;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCurrentInAppSubscriber() {
        return currentInAppSubscriber;
    }

    public boolean isMobileAppSharingEnabled() {
        return mobileAppSharingEnabled;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
}
