package com.lorsavia.webreader.view.data.response;

import java.util.List;

/**
 * The advertisements (operation 1); each one is also an AdvertisementMetadata.
 */
public class AdvertisementMetadata extends WSBase {

    private List<AdvertisementMetadata> advertisements;
    /** banner image url */
    private String imageLink;
    /** iphone, ipad, ipad-landscape or empty */
    private String size;
    private String trackingId;
    /** click-through url */
    private String url;

    public AdvertisementMetadata() {
    }

    public List<AdvertisementMetadata> getAdvertisements() {
        return advertisements;
    }

    public String getImageLink() {
        return imageLink;
    }

    public String getSize() {
        return size;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public String getUrl() {
        return url;
    }
}
