package com.lorsavia.android.ScienceMagazine.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.service.ImageServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.operations.ImageServiceOperation;
import com.lorsavia.android.ScienceMagazine.touch.ZoomTouchListener;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Shows a remote image. Child 0 is a loading indicator, shown while a load runs, and child 1 the
 * image (empty until one arrives); the image service handlers call setImageBitmap and then
 * showNext. Every load goes through ImageServiceOperation
 * (disk and memory cache, encrypted replica pages), queued on the LorsaviaService with the view's
 * context as requester, so an activity's cancelRequests(this) also stops its image loads.
 */
public class WSImageView extends ViewAnimator {

    private static final String TAG = "WSImageView";

    private static final AtomicLong HANDLER_IDS = new AtomicLong();

    /**
     * Id of the handler whose result this view accepts; the image handlers drop results of a
     * handler with another id. Every load and reset takes a new id.
     */
    public long handlerId;

    /** Size of the bitmap shown. */
    public int origImageWidth;
    public int origImageHeight;

    /** Size of the bitmap once fitted into the view (FIT_CENTER), and the fit scale. */
    public int imageWidth;
    public int imageHeight;
    public float scaleX = 1f;
    public float scaleY = 1f;

    protected LorsaviaService service;

    private ImageView imageView;
    private TextView unavailableView;
    private String imageUrl;
    private ImageServiceDelegate delegate;
    private ImageGallery gallery;
    private ZoomTouchListener zoomListener;
    private boolean zoomable;
    private boolean autoLoadImage;
    private boolean loaded;
    private boolean inImageCache;
    private Bitmap bitmap;
    private int maxWidth = -1;
    private int maxHeight = -1;

    public WSImageView(Context context) {
        super(context);
        init(new ImageView(context));
    }

    public WSImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(new ImageView(context));
    }

    /**
     * A view that loads at most width x height (also the size of a combined image). With
     * autoLoadImage and a URL, the load starts at once.
     */
    public WSImageView(Context context, String imageUrl, LorsaviaService service,
            boolean autoLoadImage, ImageView.ScaleType scaleType, int width, int height) {
        super(context);
        init(new ImageView(context));
        this.service = service;
        this.autoLoadImage = autoLoadImage;
        this.imageUrl = imageUrl;
        setScaleType(scaleType);
        setMaxWidth(width);
        setMaxHeight(height);
        if (autoLoadImage && imageUrl != null) {
            loadImage(imageUrl);
        }
    }

    /**
     * Wraps an ImageView that already holds a placeholder (which gives the view its size); the
     * image is loaded into it.
     */
    public WSImageView(Context context, ImageView imageView, String imageUrl, LorsaviaService service) {
        super(context);
        init(imageView);
        this.imageUrl = imageUrl;
        this.service = service;
    }

    private void init(ImageView image) {
        ProgressBar progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminate(true);
        addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        imageView = image;
        addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setDisplayedChild(1);
    }

    /**
     * Binds the view to a (new) URL, dropping the image of the previous one. With auto-loading on
     * and a service set, the load starts; an image already loaded from the same URL is kept.
     */
    public void initialize(Context context, String imageUrl) {
        if (loaded && imageUrl != null && imageUrl.equals(this.imageUrl)) {
            return;
        }
        reset();
        this.imageUrl = imageUrl;
        if (autoLoadImage && imageUrl != null && service != null) {
            loadImage(imageUrl);
        }
    }

    public void loadImage(String url) {
        loadImage(url, true);
    }

    /**
     * Queues the load of url; useImageCache keeps the decoded bitmap in the shared memory cache.
     */
    public void loadImage(String url, boolean useImageCache) {
        this.imageUrl = url;
        if (url == null || service == null) {
            LogWrapper.w(TAG, "cannot load " + url + (service == null ? ": no service" : ""));
            return;
        }
        ImageServiceOperation operation = ImageServiceOperation.createImageOperation(this, service, url, delegate);
        operation.useImageCache = useImageCache;
        startLoading(operation);
        service.addOperationToQueue(operation, getContext());
    }

    /**
     * Gives the operation this view's size limits and a new handler id, and shows the loading
     * indicator.
     */
    protected void startLoading(ImageServiceOperation operation) {
        handlerId = HANDLER_IDS.incrementAndGet();
        operation.imageMaxWidth = maxWidth;
        operation.imageMaxHeight = maxHeight;
        if (operation.getHandler() != null) {
            operation.getHandler().handlerId = handlerId;
        }
        loaded = false;
        setDisplayedChild(0);
    }

    /**
     * Shows the bitmap; fromImageCache tells whether it also sits in the shared memory cache.
     */
    public void setImageBitmap(Bitmap bitmap, boolean fromImageCache) {
        if (zoomListener != null) {
            zoomListener.reset();
        }
        this.bitmap = bitmap;
        this.inImageCache = fromImageCache;
        imageView.setImageBitmap(bitmap);
        loaded = bitmap != null;
        updateImageSize();
        setDisplayedChild(indexOfChild(imageView));
    }

    /** Shows the "image unavailable" text in place of the image. */
    public void addImageUnavailable() {
        if (unavailableView == null) {
            unavailableView = new TextView(getContext());
            unavailableView.setText(R.string.image_unavailable);
            unavailableView.setGravity(Gravity.CENTER);
            addView(unavailableView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        loaded = false;
        setDisplayedChild(indexOfChild(unavailableView));
    }

    public void reset() {
        reset(false);
    }

    /**
     * Drops the image and the URL (so the next bind reloads) and makes any pending result stale;
     * the view is left empty. With freeMemory the bitmap also leaves the memory cache and a pending load of the URL is
     * cancelled.
     */
    public void reset(boolean freeMemory) {
        if (freeMemory) {
            releaseUrl(imageUrl);
        }
        handlerId = HANDLER_IDS.incrementAndGet();
        if (zoomListener != null) {
            zoomListener.reset();
        }
        imageView.setImageBitmap(null);
        bitmap = null;
        inImageCache = false;
        loaded = false;
        imageUrl = null;
        updateImageSize();
        setDisplayedChild(indexOfChild(imageView));
    }

    /** Removes url's bitmap from the memory cache and cancels its pending loads. */
    protected void releaseUrl(String url) {
        if (url == null || service == null) {
            return;
        }
        if (inImageCache) {
            ImageServiceOperation.removeImageFromCache(url, service, maxWidth, maxHeight);
        }
        service.cancelImageRequests(url);
    }

    /** Frees the image and detaches the view from its delegate. */
    public void destroy() {
        reset(true);
        delegate = null;
    }

    private void updateImageSize() {
        if (bitmap == null) {
            origImageWidth = origImageHeight = imageWidth = imageHeight = 0;
            scaleX = scaleY = 1f;
            return;
        }
        origImageWidth = bitmap.getWidth();
        origImageHeight = bitmap.getHeight();
        int width = imageView.getWidth() > 0 ? imageView.getWidth() : maxWidth;
        int height = imageView.getHeight() > 0 ? imageView.getHeight() : maxHeight;
        float scale = 1f;
        if (width > 0 && height > 0 && origImageWidth > 0 && origImageHeight > 0) {
            scale = Math.min((float) width / origImageWidth, (float) height / origImageHeight);
        }
        scaleX = scaleY = scale;
        imageWidth = Math.round(origImageWidth * scale);
        imageHeight = Math.round(origImageHeight * scale);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageSize();
    }

    /**
     * A zoomable view pinch-zooms and pans its image; unzoomed touches go on to the gallery.
     */
    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        updateZoomListener();
    }

    public void setGallery(ImageGallery gallery) {
        this.gallery = gallery;
        if (zoomListener != null) {
            zoomListener.reset();
            zoomListener = null;
        }
        updateZoomListener();
    }

    private void updateZoomListener() {
        if (zoomable && zoomListener == null) {
            zoomListener = new ZoomTouchListener(imageView, gallery, gallery);
        }
        else if (!zoomable && zoomListener != null) {
            zoomListener.reset();
            zoomListener = null;
        }
        imageView.setOnTouchListener(zoomListener);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public Matrix getImageMatrix() {
        return imageView.getImageMatrix();
    }

    public ImageView getImageView() {
        return imageView;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    public LorsaviaService getService() {
        return service;
    }

    public void setService(LorsaviaService service) {
        this.service = service;
    }

    public ImageServiceDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ImageServiceDelegate delegate) {
        this.delegate = delegate;
    }

    public void setAutoLoadImage(boolean autoLoadImage) {
        this.autoLoadImage = autoLoadImage;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    /** Largest width loaded; a positive value also bounds the shown image. */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        if (maxWidth > 0) {
            imageView.setAdjustViewBounds(true);
            imageView.setMaxWidth(maxWidth);
        }
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        if (maxHeight > 0) {
            imageView.setAdjustViewBounds(true);
            imageView.setMaxHeight(maxHeight);
        }
    }

}
