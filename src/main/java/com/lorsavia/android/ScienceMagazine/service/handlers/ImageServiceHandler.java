/*
 * Receives a single image-load result, shows it in an optional image view, and tells an optional,
 * weakly held delegate whether the load succeeded. A message counts only when msg.what is SUCCESS
 * and, if a view is attached, the bundle's URL equals the view's current URL. Once a message is
 * handled, the view and delegate references are cleared, so the handler acts once. The compound
 * subclass reuses both fields.
 */
package com.lorsavia.android.ScienceMagazine.service.handlers;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.ScienceMagazine.service.ImageServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.operations.ImageServiceOperation;
import com.lorsavia.android.ScienceMagazine.widgets.WSImageView;

import java.lang.ref.WeakReference;

public class ImageServiceHandler extends LorsaviaServiceHandler {

    private static final String TAG = "ImageServiceHandler";

    protected WSImageView wsImageView;
    /**
     * Held weakly so the delegate can be collected; get() may return null, which is checked before
     * every callback.
     */
    protected WeakReference<ImageServiceDelegate> delegate;

    /**
     * Without a view, the URL filter passes every message and the status is taken directly from
     * the bundle.
     */
    public ImageServiceHandler(WSImageView imageView) {
        super();
        this.wsImageView = imageView;
    }

    public ImageServiceHandler(ImageServiceDelegate delegate) {
        super();
        this.delegate = new WeakReference<ImageServiceDelegate>(delegate);
    }

    public ImageServiceHandler(WSImageView imageView, ImageServiceDelegate delegate) {
        super();
        this.wsImageView = imageView;
        this.delegate = new WeakReference<ImageServiceDelegate>(delegate);
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            if (msg.what == SUCCESS) {
                Bundle data = msg.getData();
                if (data != null) {
                    // If a view is attached and the bundle has no URL, equals on null throws; the
                    // outer catch prints it and nothing is reported.
                    if (wsImageView == null || data.getString(URL_MESSAGE_KEY).equals(wsImageView.getImageUrl())) {
                        // Starts as ERROR, so a missing bitmap or any exception while displaying
                        // is reported as a failure.
                        int status = ERROR;
                        try {
                            if (wsImageView != null) {
                                // Returning here also skips the clearing below, so the handler
                                // stays bound and can still take a later matching message.
                                if (handlerId > 0 && wsImageView.handlerId > 0 && wsImageView.handlerId != handlerId) {
                                    return;
                                }
                                Bitmap bitmap = (Bitmap) data.getParcelable(PAYLOAD_MESSAGE_KEY);
                                if (bitmap != null) {
                                    status = data.getInt(STATUS_MESSAGE_KEY);
                                }
                                if (wsImageView != null) {
                                    if (bitmap == null) {
                                        wsImageView.addImageUnavailable();
                                    }
                                    else {
                                        wsImageView.setImageBitmap(bitmap, data.getBoolean(ImageServiceOperation.USE_IMAGE_CACHE, true));
                                        if (wsImageView.getDisplayedChild() == 0) {
                                            wsImageView.showNext();
                                        }
                                    }
                                }
                            }
                            else {
                                status = data.getInt(STATUS_MESSAGE_KEY);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            // Any exception while setting the image is turned into a failure
                            // callback instead of escaping.
                            status = ERROR;
                        }

                        // A status that is neither SUCCESS nor ERROR sends no callback at all.
                        if (status == SUCCESS && delegate != null && delegate.get() != null) {
                            delegate.get().didFinishLoadingImage(data.getString(URL_MESSAGE_KEY), wsImageView);
                        }
                        else if (status == ERROR && delegate != null && delegate.get() != null) {
                            delegate.get().didFailLoadingImage(data.getString(URL_MESSAGE_KEY), wsImageView);
                        }
                        // Later messages then find no view and no delegate, so they have no
                        // visible effect.
                        this.wsImageView = null;
                        this.delegate = null;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    WSImageView getWsImageView() {
        return wsImageView;
    }

    /**
     * Replaces the delegate, which also works after handleMessage has cleared it.
     */
    public void setDelegate(ImageServiceDelegate delegate) {
        this.delegate = new WeakReference<ImageServiceDelegate>(delegate);
    }

    public ImageServiceDelegate getDelegate() {
        return (this.delegate != null ? this.delegate.get() : null);
    }

}
