/*
 * Launcher screen: it shows the splash layout, then either runs the Google licence check or goes
 * straight on. The check answers through onAllowed or onDisallowed; both move to the UI thread and
 * do nothing once the activity is finishing. Allowed opens the tab host and closes the splash;
 * disallowed shows a dialog whose OK button closes it.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.util.GoogleLicensingHandler;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.Tracker;

/**
 * The launcher. Google Play builds (R.string.licensing "google") must pass the licence check
 * before the tab host opens; a refused licence ends the app here.
 */
public class SplashActivity extends Activity implements GoogleLicensingHandler.LicenseNotifier {

    private static final String TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // The match ignores case; any other value skips the check entirely.
        if ("google".equalsIgnoreCase(getString(R.string.licensing))) {
            new GoogleLicensingHandler(this, this).checkLicensing();
        } else {
            onAllowed();
        }
    }

    /** May come from the licence checker's thread. */
    @Override
    public void onAllowed() {
        runOnUiThread(() -> {
            // A late or repeated callback after finish() would otherwise start the tab host again.
            if (isFinishing()) {
                return;
            }
            Tracker.trackAppOpened();
            startActivity(new Intent(this, LorsaviaTabActivity.class));
            finish();
        });
    }

    @Override
    public void onDisallowed() {
        LogWrapper.w(TAG, "licence refused");
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            // Not cancelable, so Back cannot dismiss it; only OK finishes the activity.
            new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(R.string.license_refused)
                    .setCancelable(false).setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                    .show();
        });
    }
}
