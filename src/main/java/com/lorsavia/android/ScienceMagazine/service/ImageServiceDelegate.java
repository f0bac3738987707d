/*
 * A callback pair telling a caller whether loading the image at a URL into a WSImageView succeeded
 * or failed.
 */
package com.lorsavia.android.ScienceMagazine.service;

import com.lorsavia.android.ScienceMagazine.widgets.WSImageView;

public interface ImageServiceDelegate {

    void didFinishLoadingImage(String url, WSImageView widget);

    void didFailLoadingImage(String url, WSImageView widget);

}
