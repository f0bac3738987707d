package com.lorsavia.android.ScienceMagazine.widgets;

import android.content.Context;
import android.widget.ImageView;

import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.handlers.CompoundImageServiceHandler;
import com.lorsavia.android.ScienceMagazine.service.operations.ImageServiceOperation;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;

import java.util.ArrayList;

/**
 * Shows several images (the pages of a landscape spread) side by side as one bitmap, combined at
 * the view's maximum size by a CompoundImageServiceHandler once every image has arrived.
 */
public class WSCompoundImageView extends WSImageView {

    private static final String TAG = "WSCompoundImageView";

    private ArrayList<String> imageUrls = new ArrayList<String>();

    public WSCompoundImageView(Context context, ArrayList<String> imageUrls, LorsaviaService service,
            boolean autoLoadImage, ImageView.ScaleType scaleType, int width, int height) {
        super(context, null, service, autoLoadImage, scaleType, width, height);
        setImageUrls(imageUrls);
    }

    /**
     * Queues one load per URL, all answering to the same handler, which draws the combined image.
     */
    public void loadImages() {
        if (imageUrls.isEmpty() || service == null) {
            LogWrapper.w(TAG, "nothing to load" + (service == null ? ": no service" : ""));
            return;
        }
        CompoundImageServiceHandler handler = new CompoundImageServiceHandler(this, getDelegate());
        ArrayList<ImageServiceOperation> operations =
                ImageServiceOperation.createCompoundImageOperations(this, service, imageUrls, getDelegate());
        for (ImageServiceOperation operation : operations) {
            operation.setHandler(handler);
            startLoading(operation);
        }
        // all operations share the handler, so the id given last is the one the view keeps
        for (ImageServiceOperation operation : operations) {
            service.addOperationToQueue(operation, getContext());
        }
    }

    /**
     * Never null: the handlers look results up in it. Empty after a reset.
     */
    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(ArrayList<String> imageUrls) {
        this.imageUrls = imageUrls != null ? new ArrayList<String>(imageUrls) : new ArrayList<String>();
    }

    @Override
    public void reset(boolean freeMemory) {
        if (freeMemory) {
            for (String url : imageUrls) {
                releaseUrl(url);
            }
        }
        imageUrls = new ArrayList<String>();
        super.reset(freeMemory);
    }

}
