/*
 * Holds one article's ids, title, teaser, image, body, links, first replica page and media as a
 * plain bean with no logic. Getters return the stored references as they are, so getMedia hands
 * back the field's own list, which may be null.
 */
package com.lorsavia.cms.data;

import com.lorsavia.webreader.view.data.response.MediaData;
import java.util.List;

/**
 * One article; also built from the saved-articles table.
 */
public class ArticleData {

    private String articleId;
    /**
     * cmsId, articleBody, pagedArticleUrl, shareUrl and media have getters but no setters here, so
     * they stay null unless written without a setter.
     */
    private String cmsId;
    private String title;
    private String teaser;
    private String imageUrl;
    /** first replica page, 0 when none */
    private int firstPageNumber;
    /** HTML */
    private String articleBody;
    /** url that already holds a query string */
    private String pagedArticleUrl;
    private String shareUrl;
    private List<MediaData> media;

    /**
     * Leaves references null and firstPageNumber at 0.
     */
    public ArticleData() {
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getCmsId() {
        return cmsId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTeaser() {
        return teaser;
    }

    public void setTeaser(String teaser) {
        this.teaser = teaser;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getFirstPageNumber() {
        return firstPageNumber;
    }

    /**
     * Not checked; any int, negative included, is stored as given.
     */
    public void setFirstPageNumber(int firstPageNumber) {
        this.firstPageNumber = firstPageNumber;
    }

    public String getArticleBody() {
        return articleBody;
    }

    public String getPagedArticleUrl() {
        return pagedArticleUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public List<MediaData> getMedia() {
        return media;
    }
}
