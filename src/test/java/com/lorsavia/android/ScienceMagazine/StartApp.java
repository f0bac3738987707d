/*
 * Launch check with no assertion of its own: it builds SplashActivity through its full lifecycle
 * and runs the main looper until a dialog shows or the splash finishes, failing only on waitFor's
 * 20-second limit or an exception. It then gathers the visible texts of the splash window and,
 * when there is one, of the latest dialog, and prints them.
 */
package com.lorsavia.android.ScienceMagazine;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the host's part (publisher stand-in, service binding), launches the launcher
 * activity, lets it run and prints what the screen shows. Run it with
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Either event counts as the first screen; the time limit is the only way this wait fails.
        waitFor("the first screen", () -> ShadowDialog.getLatestDialog() != null || splash.isFinishing());
        StringBuilder screen = new StringBuilder();
        printTexts(splash.getWindow().getDecorView(), screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            printTexts(dialog.getWindow().getDecorView(), screen);
        }
        System.out.println("== " + splash.getClass().getSimpleName() + " shows:\n" + screen);
    }

    /**
     * Depth-first: a view that isn't VISIBLE is skipped with all its children, and each non-empty
     * TextView text is added on its own line, indented two spaces.
     */
    private static void printTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
