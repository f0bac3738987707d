package com.lorsavia.webreader.view.data.response;

import java.util.List;

/**
 * Messages to show to the user (operation 9).
 */
public class MessageMetadata extends WSBase {

    private List<MessageData> messages;

    public MessageMetadata() {
    }

    public List<MessageData> getMessages() {
        return messages;
    }
}
