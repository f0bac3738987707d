/*
 * Tests LorsaviaTabActivity: service binding on start and unbinding on close, tab tags and order,
 * the ad view in portrait and its absence in landscape, and a long press on the library tab that
 * opens a code dialog. DeviceDialogs is a shadow of TabActivity installed only for the long-press
 * test through @Config; it keeps one dialog per id and runs create before onPrepareDialog on each
 * show. Long presses are simulated by dispatching touch events and advancing the main looper's
 * clock.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.app.Dialog;
import android.app.TabActivity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.lorsavia.android.ScienceMagazine.AppTestCase;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.RealTabs;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class TabsTest extends AppTestCase {

    /**
     * Robolectric's showDialog skips the dialog's onCreate before onPrepareDialog and prepares only
     * once; this does what Activity.showDialog does on a device.
     */
    @Implements(TabActivity.class)
    public static class DeviceDialogs extends RealTabs.RealTabActivity {
        /**
         * The shadowed activity, filled in by Robolectric, whose protected onCreateDialog and
         * onPrepareDialog are reached by reflection.
         */
        @RealObject
        private Activity activity;
        /**
         * One dialog per id for the life of this shadow: built on the first show, then reused on
         * every later one.
         */
        private final Map<Integer, Dialog> dialogs = new HashMap<>();

        @Implementation
        @Override
        protected void showDialog(int id) {
            // Forwards with null arguments so both overloads share the same cache.
            showDialog(id, null);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = dialogs.get(id);
            // On the first show of an id, create runs the dialog's own onCreate so its views exist
            // before onPrepareDialog looks them up.
            if (dialog == null) {
                dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ClassParameter.from(int.class, id));
                dialog.create();
                dialogs.put(id, dialog);
            }
            // Preparation runs on every show, not only the first.
            ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Dialog.class, dialog));
            dialog.show();
            return true;
        }
    }

    @Test
    public void tabsStartBindTheServiceAndShowTheAdInPortrait() {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        // Binding happens during setup itself, before anything is awaited.
        assertTrue(tabs.isServiceBound());
        // The fourth tab and the loaded ad both arrive later, so both are polled for.
        waitFor("feeds tab and ad", () -> tabs.getTabWidget().getTabCount() == 4
                && tabs.getAdView().isLoaded());
        assertEquals("library", tabs.getTabHost().getCurrentTabTag());
        tabs.getTabHost().setCurrentTab(3);
        assertEquals("feeds", tabs.getTabHost().getCurrentTabTag());
        tabs.getTabHost().setCurrentTab(1);
        assertEquals(View.VISIBLE, tabs.getAdView().getVisibility());
        assertEquals("ad-phone", tabs.getAdView().getAdvertisement().getTrackingId());
        // The application keeps a reference to the running tab activity.
        assertSame(tabs, app.getTabActivity());
    }

    @Test
    public void showSearchShowsTheSearchTabAndClosingUnbindsTheService() {
        ActivityController<LorsaviaTabActivity> controller = Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        LorsaviaTabActivity tabs = controller.get();
        // showSearch switches to the search tab, whose activity binds the service on its own, so
        // that binding is awaited before tearing down.
        tabs.showSearch();
        SearchActivity search = (SearchActivity) tabs.getCurrentActivity();
        waitFor("search bound", search::isServiceBound);
        // After full teardown neither the tabs nor the nested search activity may hold a bound
        // connection.
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    @Config(qualifiers = "land")
    public void noAdInLandscape() {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        assertNull(tabs.getAdView());
    }

    private static void touch(View view, int action) {
        // The event has down and event time 0, position (0, 0) and no meta state; only the action
        // varies.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    @Config(shadows = DeviceDialogs.class)
    public void holdingTheLibraryTabOpensTheCodeDialogWhichRefusesAWrongCode() {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        View libraryTab = tabs.getTabWidget().getChildTabViewAt(1);
        // Clears dialogs recorded during setup so getLatestDialog reflects only the long press.
        ShadowDialog.reset();

        // Hold 7 s, release, then idle 2 s more: 9 s pass after the press, yet no dialog appears
        // because the release came before the 8 s hold was reached.
        touch(libraryTab, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        touch(libraryTab, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull("released before 8 s", ShadowDialog.getLatestDialog());

        touch(libraryTab, MotionEvent.ACTION_DOWN);
        // An 8 s hold reaches the threshold, and the dialog shown goes through DeviceDialogs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.enter_code_edit)).setText("not a code");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's follow-up work so the toast is posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid password!", ShadowToast.getTextOfLatestToast());
        // A wrong code leaves the service operations off staging and the tabs open.
        assertFalse(JSONServiceOperation.isStaging());
        assertFalse(tabs.isFinishing());
    }
}
