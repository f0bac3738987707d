package com.lorsavia.webreader.view.data.response;

/**
 * A link rectangle on a page, in pixels of the displayed page.
 */
public class LinkData {

    private int linkId;
    /** target url; null for a link inside the document */
    private String link;
    private String alt;
    private int destPageNumber;
    private int x;
    private int y;
    private int x2;
    private int y2;
    private float adjW;
    private float adjH;

    public LinkData() {
    }

    public int getLinkId() {
        return linkId;
    }

    public String getLink() {
        return link;
    }

    public String getAlt() {
        return alt;
    }

    public int getDestPageNumber() {
        return destPageNumber;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getX2() {
        return x2;
    }

    public int getY2() {
        return y2;
    }

    public float getAdjW() {
        return adjW;
    }

    public float getAdjH() {
        return adjH;
    }
}
