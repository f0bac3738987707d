/*
 * Drives SplashActivity through setup and, since the licence answer comes back asynchronously,
 * polls until an alert dialog appears, then checks the refusal message.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lorsavia.android.ScienceMagazine.AppTestCase;
import com.lorsavia.android.ScienceMagazine.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashTest extends AppTestCase {

    /** The licence server refuses: the launcher says so, opens no tabs, and OK closes it. */
    @Test
    public void refusedLicenceGoesNoFurther() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("licence answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.license_refused), shadowOf(dialog).getMessage().toString());
        // No started activity means the tabs were never opened.
        assertNull(shadowOf(splash).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing can follow the click asynchronously, so it is polled for.
        waitFor("closed", splash::isFinishing);
    }
}
