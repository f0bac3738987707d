/*
 * Checks that the tab activity's AdvertisementView shows an ad chosen by screen configuration, and
 * that a tap opens BrowserActivity on the ad's link tagged with its tracking id. shownAd builds
 * the tab activity and polls until the ad is visible with its advertisement and image drawable in
 * place. The other tests rely on this before they check anything.
 */
package com.lorsavia.android.ScienceMagazine.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.lorsavia.android.ScienceMagazine.AppTestCase;
import com.lorsavia.android.ScienceMagazine.activities.BrowserActivity;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaTabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class AdvertisementViewTest extends AppTestCase {

    private AdvertisementView shownAd() {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        AdvertisementView ad = tabs.getAdView();
        // All four conditions must hold before the tests read the advertisement or tap it.
        waitFor("ad image", () -> ad.getVisibility() == View.VISIBLE && ad.getAdvertisement() != null
                && ad.getImageView() != null && ad.getImageView().getDrawable() != null);
        return ad;
    }

    @Test
    public void phoneAdIsShownAndItsTapOpensItsLink() {
        AdvertisementView ad = shownAd();
        assertEquals("ad-phone", ad.getAdvertisement().getTrackingId());

        // Clearing first makes getNextStartedActivity return the activity started by this click.
        shadowOf(app).clearNextStartedActivities();
        ad.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        // The URL is the ad's link with "?ad=" and its tracking id appended.
        assertEquals("http://127.0.0.1:18080/web/About.action?ad=ad-phone", app.getBrowserUrl());
    }

    @Test
    public void bannerSetUpByTheTabHostOnAnotherScreenOpensItsLink() {
        // This is called only so the tab host and its advertisement exist, and its result is
        // ignored.
        shownAd();
        LorsaviaTabActivity tabs = app.getTabActivity();
        AdvertisementView ad = new AdvertisementView(tabs.getCurrentActivity(), (AttributeSet) null);
        // The second view gets the tab activity's service and the tab host, with null as its first
        // argument.
        ad.initAdvertisementView(null, tabs.getLorsaviaService(), tabs);
        ad.getNewAdvertisement();
        ad.performClick();
        assertEquals("http://127.0.0.1:18080/web/About.action?ad=ad-phone", app.getBrowserUrl());
    }

    @Test
    @Config(qualifiers = "xlarge-port")
    public void largePortraitScreenGetsTheTabletAd() {
        assertEquals("ad-tablet", shownAd().getAdvertisement().getTrackingId());
    }
}
