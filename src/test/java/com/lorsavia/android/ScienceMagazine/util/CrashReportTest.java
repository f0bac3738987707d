package com.lorsavia.android.ScienceMagazine.util;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.lorsavia.android.ScienceMagazine.AppTestCase;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaTabActivity;
import com.lorsavia.stub.publisher.PublisherServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Map;

public class CrashReportTest extends AppTestCase {

    private static final long HOUR = 3600 * 1000L;

    /**
     * As at an Android process start: the platform's last handler (it ends the process) is there
     * before the app registers its own; a bare JVM has none, Robolectric keeps no handler from
     * one test to the next, and a new process has no handler of the app's remembered.
     */
    @Before
    public void processStart() {
        ReflectionHelpers.setStaticField(ExceptionHandler.class, "defaultHandler", null);
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> { });
        ExceptionHandler.register(app);
    }

    /** Counters as a previous run of the app left them; the crash handler reads them as on a restart. */
    private void storedCounters(long dayStart, int dayCount, long weekStart, int weekCount) {
        SharedPreferences.Editor prefs = app.getSharedPreferences("timeRestrictions", 0).edit().putInt("VERSION", 1);
        prefs.putLong("timeFrameStart0", dayStart).putInt("actionsTaken0", dayCount);
        prefs.putLong("timeFrameStart1", weekStart).putInt("actionsTaken1", weekCount).commit();
        ExceptionHandler.restoreRestrictions();
    }

    private int crash() throws InterruptedException {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom", new IOException("disk full"));
        });
        worker.start();
        worker.join();
        return PublisherServer.getBugReports().size();
    }

    @Test
    public void uncaughtExceptionIsReportedButNotAThirdTimeADay() throws Exception {
        Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        storedCounters(0, 0, 0, 0);

        assertEquals(1, crash());
        Map<String, String> report = PublisherServer.getBugReports().get(0);
        assertEquals("class java.lang.IllegalStateException caused by class java.io.IOException", report.get("errorType"));
        assertEquals(app.getPackageName(), report.get("packageName"));
        assertEquals("EXCEPTION", report.get("bugType"));
        assertTrue(report.get("message").contains("disk full"));

        assertEquals(2, crash());
        assertEquals(2, crash());
    }

    @Test
    public void storedCountsLimitReportsByDayAndWeek() throws Exception {
        long now = System.currentTimeMillis();
        Robolectric.buildActivity(LorsaviaTabActivity.class).setup();

        storedCounters(now - HOUR, 2, now - HOUR, 2);
        assertEquals("two today already", 0, crash());

        storedCounters(now - 25 * HOUR, 2, now - 72 * HOUR, 3);
        assertEquals("yesterday's count is over", 1, crash());
        assertEquals("four this week", 1, crash());

        storedCounters(now - 8 * 24 * HOUR, 1, now - 8 * 24 * HOUR, 4);
        assertEquals("last week's count is over", 2, crash());
    }
}
