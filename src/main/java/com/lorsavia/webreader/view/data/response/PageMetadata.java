/*
 * Bean for one replica page inside PagesMetadata: the images and folio to display, the ids of its
 * articles, and separate link, media and popup lists for portrait and landscape. Only links has a
 * setter, so after parsing the app replaces nothing but a page's links.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.List;

/**
 * One replica page.
 */
public class PageMetadata {

    /** 1-based */
    private int pageNumber;
    /** printed page label */
    private String folio;
    /** absolute url of the page image */
    private String image;
    /** absolute url of the thumbnail */
    private String tnImage;
    private String[] articleIds;
    private boolean hasLinks;
    /**
     * Link rectangles are in pixels of the displayed page, so each orientation carries its own
     * list.
     */
    private List<LinkData> links;
    private List<LinkData> landscapeLinks;
    private List<MediaData> media;
    private List<MediaData> landscapeMedia;
    private List<MediaData> popups;
    private List<MediaData> landscapePopups;
    private String shareUrl;
    /** page numbers shown together in landscape */
    private Integer[] spread;

    public PageMetadata() {
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public String getFolio() {
        return folio;
    }

    public String getImage() {
        return image;
    }

    public String getTnImage() {
        return tnImage;
    }

    public String[] getArticleIds() {
        return articleIds;
    }

    /**
     * With the get prefix Jackson maps this getter to the property hasLinks.
     */
    public boolean getHasLinks() {
        return hasLinks;
    }

    public List<LinkData> getLinks() {
        return links;
    }

    public void setLinks(List<LinkData> links) {
        this.links = links;
    }

    public List<LinkData> getLandscapeLinks() {
        return landscapeLinks;
    }

    public List<MediaData> getMedia() {
        return media;
    }

    public List<MediaData> getLandscapeMedia() {
        return landscapeMedia;
    }

    public List<MediaData> getPopups() {
        return popups;
    }

    public List<MediaData> getLandscapePopups() {
        return landscapePopups;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    /**
     * Returns the array itself, so a caller's change to it shows in this bean.
     */
    public Integer[] getSpread() {
        return spread;
    }
}
