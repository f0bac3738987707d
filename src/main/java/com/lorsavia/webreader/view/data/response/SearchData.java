/*
 * Bean for one search result: the article and issue it points to, an HTML blurb and a thumbnail
 * url, all as strings.
 */
package com.lorsavia.webreader.view.data.response;

/**
 * One search result.
 */
public class SearchData {

    private String articleId;
    private String articleTitle;
    /** HTML */
    private String blurb;
    /** integer as text */
    private String documentId;
    private String thumbnailUrl;

    public SearchData() {
    }

    public String getArticleId() {
        return articleId;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public String getBlurb() {
        return blurb;
    }

    /**
     * Text, unlike DocumentMetadata's int documentId, so parse it before comparing the two.
     */
    public String getDocumentId() {
        return documentId;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
