/*
 * Collects one bitmap per URL for a compound image view and, once every URL the view lists has
 * one, combines them into a single bitmap and shows it. Each SUCCESS message brings one URL with
 * its bitmap and status; bitmaps wait in a map keyed by URL until the map holds as many entries as
 * the view has URLs. The combined size comes from the width and height set here or, when those are
 * not positive, from the view's maximums. After one combine the map is dropped, so each handler
 * builds at most one compound image.
 */
package com.lorsavia.android.ScienceMagazine.service.handlers;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.ScienceMagazine.service.ImageServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.operations.ImageServiceOperation;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.widgets.WSCompoundImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class CompoundImageServiceHandler extends ImageServiceHandler {

    private static final String TAG = "CompoundImageServiceHandler";

    /**
     * Keyed by URL so that a repeat delivery for the same URL keeps the first bitmap and does not
     * raise the count.
     */
    private HashMap<String, Bitmap> bitmapsByUrl = new HashMap<String, Bitmap>();
    /**
     * Zero or negative means "use the view's maximum width" when the images are combined; set it
     * before the last bitmap arrives or it has no effect.
     */
    private int totalWidth;
    private int totalHeight;

    public CompoundImageServiceHandler(WSCompoundImageView wsImageView, ImageServiceDelegate delegate) {
        super(wsImageView, delegate);
    }

    @Override
    public void handleMessage(Message msg) {
        // Only msg.what equal to SUCCESS is handled; the load outcome itself is read from the
        // bundle's status further down.
        if (msg.what == SUCCESS) {
            Bundle data = msg.getData();
            if (data != null) {
                String url = data.getString(URL_MESSAGE_KEY);
                WSCompoundImageView cImageView = (WSCompoundImageView) wsImageView;
                ArrayList<String> imageUrls = cImageView.getImageUrls();
                // After the combined image is drawn the map is gone and later deliveries are dropped.
                if (bitmapsByUrl != null && imageUrls.contains(url)) {
                    // When both this handler and the view carry a positive id and the ids differ,
                    // the view now belongs to another request, so this delivery is ignored.
                    if (handlerId > 0 && wsImageView.handlerId > 0 && wsImageView.handlerId != handlerId) {
                        return;
                    }
                    Bitmap bitmap = (Bitmap) data.getParcelable(PAYLOAD_MESSAGE_KEY);
                    if (bitmap != null) {
                        int status = data.getInt(STATUS_MESSAGE_KEY);
                        // A bitmap that arrives with ERROR status is reported to the delegate but
                        // not stored, so it never counts toward completion.
                        if (status == ERROR) {
                            if (delegate != null && delegate.get() != null) {
                                delegate.get().didFailLoadingImage(data.getString(URL_MESSAGE_KEY), wsImageView);
                            }
                        }
                        else {
                            if (!bitmapsByUrl.containsKey(url)) {
                                bitmapsByUrl.put(url, bitmap);
                            }

                            // are there more to come?
                            if (bitmapsByUrl.size() >= imageUrls.size()) {
                                // we have all bitmaps
                                // redraw image now
                                ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
                                // Builds the list in the view's URL order, so the combined layout
                                // follows that order rather than arrival order.
                                for (String key : imageUrls) {
                                    bitmap = bitmapsByUrl.get(key);
                                    // A key can still be absent if the view's URL list changed
                                    // while loading: with A, B and C stored and the view now
                                    // listing A, B and D, the size test passes but D is missing,
                                    // so a failure is reported and the map is kept.
                                    if (bitmap == null) {
                                        LogWrapper.w(TAG, "image is missing:" + key);
                                        if (delegate != null && delegate.get() != null) {
                                            delegate.get().didFailLoadingImage(data.getString(URL_MESSAGE_KEY), wsImageView);
                                        }
                                        return;
                                    }
                                    bitmaps.add(bitmap);
                                }

                                if (wsImageView != null) {
                                    // Example: with totalWidth still 0 and a view maximum of 600,
                                    // the images are combined into a width of 600.
                                    if (totalWidth <= 0) {
                                        totalWidth = wsImageView.getMaxWidth();
                                    }
                                    if (totalHeight <= 0) {
                                        totalHeight = wsImageView.getMaxHeight();
                                    }
                                    bitmap = ImageServiceOperation.combineImages(bitmaps, totalWidth, totalHeight);
                                    // Cleared before the result is checked, so even a failed
                                    // combine ends collection for this handler.
                                    bitmapsByUrl.clear();
                                    bitmapsByUrl = null;
                                    if (bitmap == null) {
                                        wsImageView.addImageUnavailable();
                                    }
                                    else {
                                        // The cache flag comes from the message that completed the
                                        // set and defaults to true when it is absent.
                                        wsImageView.setImageBitmap(bitmap, data.getBoolean(ImageServiceOperation.USE_IMAGE_CACHE, true));
                                        // If the view still shows its first child, it advances
                                        // once to the next.
                                        if (wsImageView.getDisplayedChild() == 0) {
                                            wsImageView.showNext();
                                        }
                                    }
                                }

                                // Only a status equal to SUCCESS notifies; any other non-ERROR
                                // value draws the image without a callback, and the URL reported
                                // is the last one delivered.
                                if (status == SUCCESS) {
                                    if (delegate != null && delegate.get() != null) {
                                        delegate.get().didFinishLoadingImage(data.getString(URL_MESSAGE_KEY), wsImageView);
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // A missing bitmap only marks the view as unavailable; the delegate is not
                        // told.
                        if (wsImageView != null) {
                            wsImageView.addImageUnavailable();
                        }
                    }
                }
            }
        }
    }

    public int getTotalWidth() {
        return totalWidth;
    }

    public void setTotalWidth(int totalWidth) {
        this.totalWidth = totalWidth;
    }

    public int getTotalHeight() {
        return totalHeight;
    }

    public void setTotalHeight(int totalHeight) {
        this.totalHeight = totalHeight;
    }

}
