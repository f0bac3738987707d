/*
 * Holds one feed title, readable but with no setter here.
 */
package com.lorsavia.cms.data;

/**
 * One feed.
 */
public class FeedData {

    private String title;

    public FeedData() {
    }

    public String getTitle() {
        return title;
    }
}
