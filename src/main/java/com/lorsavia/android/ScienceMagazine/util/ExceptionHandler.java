package com.lorsavia.android.ScienceMagazine.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSBugReportOperation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Process-wide handler that sends a throttled bug report, then passes the exception to the
 * previously installed handler.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
    public static final String TAG = "ExceptionHandler";

    /**
     * Holds the handler installed before ours. register treats a non-null value as already
     * registered.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler = null;

    private static String preferencesName = "timeRestrictions";
    private static final String versionKey = "VERSION";
    private static final String timeFrameStartKey = "timeFrameStart";
    private static final String actionsTakenKey = "actionsTaken";

    private static String packageName;
    private static String versionName;
    private static String osVersion;

    /**
     * Change this when the frames change. restoreRestrictions wipes stored counters whose version
     * differs.
     */
    private static final int RESTRICTION_VERSION = 1;

    private static Map<String, String> deviceInfo = new HashMap<String, String>();

    /**
     * Timed restrictions to avoid spamming bug reports.
     * 
     * Right now defaults to two daily errors and four weekly errors.
     */
    private static TimeRestriction timeRestriction = new TimeRestriction(new RestrictionFrame[] {
            new RestrictionFrame(86400, 2, "Max 2 bugs a day."),
            new RestrictionFrame(604800, 4, "Max 4 bugs a week") });

    /**
     * Registering with the {@link Thread} class makes this handler a
     * {@linkplain Thread#getDefaultUncaughtExceptionHandler() default}
     * {@linkplain Thread.UncaughtExceptionHandler exception handler}.
     */
    public static boolean register (Context context)
    {
        if (defaultHandler != null)
        {
            // don't register again
            return false;
        }

        LogWrapper.d(TAG, "Register exception handler");

        // Capture the default exception handler
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Restore the restrictions from the shared preferences
        restoreRestrictions();

        // Install our handler
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        // pre populate the device info for bug reports

        PackageManager pm = context.getPackageManager();
        try
        {
            // If the lookup fails, the package and version fields stay null and reports still go
            // out with partial device info.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            packageName = pi.packageName;
            versionName = pi.versionName;
            osVersion = Build.VERSION.RELEASE;

            deviceInfo.put("pVersion", pi.versionName);
            deviceInfo.put("pName", pi.packageName);

            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("osVersion", Build.VERSION.RELEASE);

            // BUILD ROWS
            deviceInfo.put("board", Build.BOARD);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("device", Build.DEVICE);
            deviceInfo.put("display", Build.DISPLAY);
            deviceInfo.put("fingerprint", Build.FINGERPRINT);
            deviceInfo.put("host", Build.HOST);
            deviceInfo.put("id", Build.ID);
            deviceInfo.put("product", Build.PRODUCT);
            deviceInfo.put("tags", Build.TAGS);
            deviceInfo.put("time", "" + Build.TIME);
            deviceInfo.put("type", Build.TYPE);
            deviceInfo.put("user", Build.USER);

        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        LogWrapper.d(TAG, deviceInfo.toString());

        return true;
    }

    /**
     * Reports an uncaught exception as a bug report, within the time restrictions,
     * then passes it on to the default handler.
     * 
     * @param th
     *            the thread that cause the exception
     * @param ex
     *            the exception that was not caught
     */
    @Override
    public void uncaughtException (Thread th, Throwable ex)
    {
        try
        {
            LogWrapper.i(TAG, "Unhandled exception on " + th);
            LogWrapper.i(TAG, deviceInfo.toString());

            Context context = LorsaviaApplication.getAppContext();

            // determine if we are in dev profile, if a developer prefed issues don't report anything.
            String profile = context.getString(R.string.profile);
            // The "dev" profile, compared case-insensitively, suppresses all reports.
            if (!profile.equalsIgnoreCase("dev"))
            {
                // check time restrictions, if we can't report bugs don't construct or send the operation
                RestrictionFrame resFrame = timeRestriction.checkRestriction();
                if (resFrame == null)
                {
                    // you can send, construct and go for it
                    String errorMessage = StackTracePrinter.getStackTrace(ex);
                    // Try and make the error message make sense
                    String errorType; // Error type - class of the error or cause
                    Throwable chainedEx;
                    // Class.toString gives values like "class java.lang.RuntimeException caused by
                    // class java.io.IOException".
                    errorType = ex.getClass().toString();
                    chainedEx = ex.getCause();
                    if (chainedEx != null)
                    {
                        // If there was a chained exception, append its class
                        errorType += " caused by " + chainedEx.getClass().toString();
                    }
                    // The report text is the device info JSON, then " -> ", then the full stack
                    // trace.
                    WSBugReportOperation.createBugReportOperation(context, packageName,
                            versionName, osVersion, errorType, getDeviceInfo() + " -> "
                                    + errorMessage, WSBugReportOperation.BugType.EXCEPTION);
                    // Counted and saved at once, since the process is about to end.
                    timeRestriction.doAction();
                    saveRestrictions();
                }
                else
                {
                    // too many errors to send
                    LogWrapper.i(TAG, "Cannot send anymore crashes: " + resFrame.getNote());
                }
            }
            else
            {
                LogWrapper.d(TAG,
                        "Not sending exception to bug log because we are using the dev profile");
            }

        }
        catch (Exception e)
        {
            // Just print it out using the regular mechanisms
            LogWrapper.e(TAG, LogWrapper.getStackTraceString(ex));
        }
        finally
        {
            // Once we are done doing stuff call the default exception handler
            // even if we have caught the exception we still need to tell android about it
            defaultHandler.uncaughtException(th, ex);
        }// try-catch
    }

    /**
     * Store time frame and actions within each time restriction frame to the app preferences.
     */
    public static void saveRestrictions ()
    {

        Context context = LorsaviaApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(versionKey, RESTRICTION_VERSION);

        RestrictionFrame[] frames = timeRestriction.getTimeFrames();
        for (int i = 0; i < frames.length; ++i)
        {
            // Keys are suffixed with the frame index, e.g. timeFrameStart0 and actionsTaken1.
            // Reordering frames would misread stored values without a version change.
            editor.putLong(timeFrameStartKey + i, frames[i].timeFrameStart);
            editor.putInt(actionsTakenKey + i, frames[i].actionsTaken);
        }

        // Apply the changes
        editor.commit();
    }

    /**
     * Get the time restriction frames from shared preferences. Note if the current version of the restrictions are
     * different from the version in the prefs, the stored restrictions will be removed.
     */
    public static void restoreRestrictions ()
    {
        Context context = LorsaviaApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        RestrictionFrame[] frames = timeRestriction.getTimeFrames();

        // Check prefs for old version
        if (prefs.getInt(versionKey, 0) != RESTRICTION_VERSION)
        {
            LogWrapper.d(TAG, "Old restriction version, removing old time restrictions");
            SharedPreferences.Editor editor = prefs.edit();
            // Clears every key in this preferences file. The frames keep their in-memory values.
            editor.clear();
            editor.commit();
        }
        else
        {
            // Restore the restrictions
            for (int i = 0; i < frames.length; ++i)
            {
                // Absent keys read as 0.
                frames[i].timeFrameStart = prefs.getLong(timeFrameStartKey + i, 0L);
                frames[i].actionsTaken = prefs.getInt(actionsTakenKey + i, 0);
            }
        }
    }

    static public JSONObject getDeviceInfo ()
    {
        Context context = LorsaviaApplication.getAppContext();
        // If there is an app context from which to retrieve deviceId, add that to the map
        if (context != null && context instanceof LorsaviaApplication)
        {
            // Added on each call, so the map holds the latest device id.
            deviceInfo.put("deviceId", ((LorsaviaApplication) context).getDeviceId_2());
        }

        return new JSONObject(deviceInfo);
    }

}
