/*
 * Payload of the feeds answer: Jackson fills the one feeds list, and WSBase supplies status and
 * message.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.FeedData;
import java.util.LinkedList;

/**
 * The publication's feeds (operation 3).
 */
public class FeedMetadata extends WSBase {

    private LinkedList<FeedData> feeds;

    public FeedMetadata() {
    }

    public LinkedList<FeedData> getFeeds() {
        return feeds;
    }
}
