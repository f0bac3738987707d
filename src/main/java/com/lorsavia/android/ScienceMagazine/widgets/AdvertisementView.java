/*
 * Shows a banner ad image chosen from an advertisement list kept on the application object, and
 * opens its link in the browser when tapped. setupView records the screen size and, when a service
 * is present, queues a request for all advertisements with this view as delegate. A successful
 * reply stores the list in the application and calls getNewAdvertisement, which picks an ad and
 * loads its image link. When the image arrives, didFinishLoadingImage derives a scale factor that
 * is also stored in the application, applies it through scaleImage, shows the view and tracks the
 * view. The application object also holds the flag that records whether the list was fetched.
 */
package com.lorsavia.android.ScienceMagazine.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaTabActivity;
import com.lorsavia.android.ScienceMagazine.service.ImageServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.operations.ServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSAdvertisementOperation;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class AdvertisementView extends WSImageView implements ImageServiceDelegate,
        ServiceDelegate {

    private static final String TAG = "AdvertisementView";

    /**
     * Taken from the display metrics in setupView, so each rerun of setupView refreshes it; used
     * as the numerator of the ad scale factor.
     */
    private int screenWidth;

    private int screenHeight;

    private LorsaviaApplication app;

    private AdvertisementMetadata advertisement;

    private boolean autoLoadImage = true;

    private String adType = "In-App Banner";

    /**
     * Stays null until set by an activity; didFinishLoadingImage falls back to the library
     * location in that case.
     */
    private String adLocation;

    /**
     * Built once in initAdvertisementView and reused by later calls, so repeated initialisation
     * does not stack new listener objects.
     */
    private View.OnClickListener clickListener;

    public AdvertisementView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setupView();
    }

    /**
     * The service is stored before setupView so the all-advertisements request can be queued
     * straight away; the attribute constructor queues it only if getService already returns a
     * service.
     */
    public AdvertisementView(Context context, LorsaviaService service) {
        super(context);
        this.service = service;
        setupView();
    }

    /**
     * Runs from both constructors and again from getNewAdvertisement while the list has not been
     * fetched, so it must be safe to repeat.
     */
    private void setupView() {
        LogWrapper.d(TAG, "init");

        // get the screen size

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        Context context = getContext();

        this.app = (LorsaviaApplication) context.getApplicationContext();

        // want image to fit screen

        setScaleType(ImageView.ScaleType.FIT_CENTER);
        setDelegate(this);
        setAutoLoadImage(autoLoadImage);

        if (getService() != null) {
            // This view is passed as the delegate, so the reply arrives in
            // didFinishServiceOperation or didFailServiceOperation below.
            WSAdvertisementOperation newOperation = WSAdvertisementOperation
                    .createAllAdvertisementOperation(context, getService(), this);

            getService().addOperationToQueue(newOperation, getContext());
        }
    }

    public void initAdvertisementView(String adLocation, LorsaviaService service,
            final Context context) {
        setAdLocation(adLocation);
        setService(service);
        initialize(context, null);

        if (this.clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ad is read at click time, so the listener always follows whichever ad
                    // getNewAdvertisement picked last.
                    if (v != null && advertisement != null && advertisement.getUrl() != null) {
                        String url = ((AdvertisementView) v).getAdvertisement().getUrl();
                        Tracker.trackClickedAd(Tracker.AdType.INAPP_BANNER.value(),
                                AdvertisementView.this.adLocation, advertisement.getTrackingId(),
                                url);

                        // Tab-hosted screens open the browser through the tab activity. Any other
                        // host must be a LorsaviaActivity, or the cast fails.
                        if (context instanceof LorsaviaTabActivity) {
                            ((LorsaviaTabActivity) context).openBrowser(url);
                        }
                        else {
                            ((LorsaviaActivity) v.getContext()).openBrowser(url);
                        }
                    }
                }
            };
        }
        setOnClickListener(clickListener);
    }

    public void showAdvertisement(LorsaviaService service, final Context context) {
        getNewAdvertisement(service);
    }

    /**
     * ServiceDelegate methods
     */
    @Override
    public void serviceConnected() {
        LogWrapper.d(TAG, "serviceConnected");
        // Once the service connects, an ad can be picked or, if the list is not yet loaded,
        // requested through setupView.
        getNewAdvertisement();
    }

    @Override
    public void serviceDisconnected() {
        LogWrapper.d(TAG, "serviceDisconnected");
    }

    @Override
    public void didFailServiceOperation(WSBase response, int operationId) {
        LogWrapper.e(TAG, "service operation failed ");

        // ADVERTISEMENT_ID is the all-advertisements request. Leaving the flag false means the next
        // getNewAdvertisement call requests the list again.
        if (operationId == ServiceOperation.ADVERTISEMENT_ID) {
            // the 'all advertisement' request failed, so the advertisements are not initialized
            app.setAdvertisementInitialized(false);
        }
    }

    @Override
    public void didFinishServiceOperation(WSBase response, int operationId) {
        LogWrapper.d(TAG, "service operation finished " + operationId);

        if (operationId == ServiceOperation.ADVERTISEMENT_ID) {
            app.setAdvertisementInitialized(true);

            // If the reply is not AdvertisementMetadata, the flag is still set but no list is
            // stored and no ad is picked.
            if (response instanceof AdvertisementMetadata) {
                AdvertisementMetadata adResponse = (AdvertisementMetadata) response;

                app.setAdvertisements(adResponse.getAdvertisements());
                getNewAdvertisement();
            }
        }
    }

    public void getNewAdvertisement(LorsaviaService service) {
        this.service = service;
        getNewAdvertisement();
    }

    public void getNewAdvertisement() {
        LogWrapper.d(TAG, "getNewAdvertisement");

        // Exits only when both are null.
        if (app == null && getService() == null) {
            LogWrapper.e(TAG, "No appContext or service");
            return;
        }

        // try and get an advertisement
        advertisement = app.getAdvertisement();

        // None available and the list never fetched: hide the view and rerun setupView to queue
        // the request again; its reply calls back into this method.
        if (advertisement == null && !app.isAdvertisementInitialized()) {
            LogWrapper.w(TAG, "could not get advertisement, calling init");
            setVisibility(View.GONE);
            setupView();
        }
        else if (advertisement == null) {
            LogWrapper.w(TAG, "Looks like there are no ads configured.");
            setVisibility(View.GONE);
        }
        else {
            LogWrapper.d(TAG, "got new advertisement");

            setVisibility(View.VISIBLE);

            // if there's still an image in there remove it

            if (getImageView() != null) {
                getImageView().setImageBitmap(null);
            }

            // only load when the advertisement has an image link
            String link = advertisement.getImageLink();
            // A null or whitespace-only image link hides the view instead of loading.
            if (link != null && !link.trim().equals("")) {
                loadImage(advertisement.getImageLink(), true);
            }
            else {
                this.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void didFailLoadingImage(String imagePath, WSImageView imageView) {
        this.setVisibility(View.GONE);
        LogWrapper.e(TAG, "failed to load image: " + imagePath);
    }

    @Override
    public void didFinishLoadingImage(String imagePath, WSImageView imageView) {

        // try and scale the image

        if (imageView.getImageView() != null && imageView.getImageView().getDrawable() != null) {
            // The factor scales the intrinsic width up or down to the screen's width in portrait
            // or its height in landscape.
            int width = imageView.getImageView().getDrawable().getIntrinsicWidth();

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                LogWrapper.d(TAG, "Orientation is vertical");
                // For example, a 1080-pixel-wide portrait screen and a 540-pixel-wide image give a
                // factor of 2.0.
                app.setAdvertisementScaleFactor((float) screenWidth / (float) width);

            }
            else {
                String size = advertisement.getSize();
                // Ads whose size contains "landscape" leave the stored factor unchanged, so
                // scaleImage reuses whatever factor the application already holds.
                if (size == null || !size.contains("landscape")) {
                    app.setAdvertisementScaleFactor((float) screenHeight / (float) width);
                }
            }

            scaleImage();
        }

        // show the advertisement

        this.setVisibility(View.VISIBLE);

        // if it hasn't been set by an activity use default library ad location

        if (this.adLocation == null) {
            adLocation = Tracker.AdLocation.LIBRARY.value();
        }

        // A view is tracked on every successful image load, including reloads of the same ad.
        Tracker.trackViewedAd(Tracker.AdType.INAPP_BANNER.value(), adLocation,
                advertisement.getTrackingId(), advertisement.getUrl());

        LogWrapper.d(TAG, "finished loading image: " + imagePath);
    }

    /**
     * Sets the image's layout size to its intrinsic size times the stored factor; with factor 2.0
     * a 540 by 100 image gets 1080 by 200. A factor of zero or less leaves the layout unchanged.
     */
    public void scaleImage() {
        if (getImageView() != null && getImageView().getDrawable() != null
                && app.getAdvertisementScaleFactor() > 0.0f) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int) (getImageView().getDrawable().getIntrinsicWidth() * app
                            .getAdvertisementScaleFactor()),
                    (int) (getImageView().getDrawable().getIntrinsicHeight() * app
                            .getAdvertisementScaleFactor()));
            getImageView().setLayoutParams(params);
        }
        else {
            LogWrapper.w(TAG, "couldn't scaleImage");
        }
    }

    public AdvertisementMetadata getAdvertisement() {
        return advertisement;
    }

    public String getAdLocation() {
        return this.adLocation;
    }

    public void setAdLocation(String adLocation) {
        this.adLocation = adLocation;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }
}
