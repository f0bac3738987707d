package com.lorsavia.webreader.view.data.response;

/**
 * A media item or popup of a page or article.
 */
public class MediaData {

    /** video, h264, module or iframe */
    private String popupType;
    private String moduleType;
    private String url;
    private String title;
    private String folioPage;
    /** url of the popup icon */
    private String closeButtonImage;
    /** topright, bottomright or bottomleft */
    private String closeButtonPosition;
    /** popup centre */
    private float x;
    /** popup centre */
    private float y;
    private float w;
    private float h;
    /** iframe width */
    private float width;
    /** iframe height */
    private float height;

    public MediaData() {
    }

    public String getPopupType() {
        return popupType;
    }

    public String getModuleType() {
        return moduleType;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getFolioPage() {
        return folioPage;
    }

    public String getCloseButtonImage() {
        return closeButtonImage;
    }

    public String getCloseButtonPosition() {
        return closeButtonPosition;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getW() {
        return w;
    }

    public float getH() {
        return h;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
