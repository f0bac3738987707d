package com.lorsavia.webreader.view.data.response;

/**
 * Answer to a subscriber sign-in (operation 8) or a purchase report (operation 12).
 */
public class SubscriberMetadata extends WSBase {

    private String subscriberId;
    /** false when the service knows no subscriber for the request */
    private boolean foundExistingSubscriber;

    public SubscriberMetadata() {
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public boolean foundExistingSubscriber() {
        return foundExistingSubscriber;
    }

    public void setFoundExistingSubscriber(boolean foundExistingSubscriber) {
        this.foundExistingSubscriber = foundExistingSubscriber;
    }
}
