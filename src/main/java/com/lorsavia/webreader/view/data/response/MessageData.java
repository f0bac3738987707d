package com.lorsavia.webreader.view.data.response;

/**
 * One message for the message dialog.
 */
public class MessageData {

    private int messageId;
    /** how many times it may be shown */
    private int numberViews;
    private String title;
    /** message text */
    private String message;

    public MessageData() {
    }

    public int getMessageId() {
        return messageId;
    }

    public int getNumberViews() {
        return numberViews;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
