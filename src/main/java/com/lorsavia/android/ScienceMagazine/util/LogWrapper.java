/*
 * Wraps android.util.Log so that the two-argument logging calls print only while the static
 * isDebug flag is true, with tags cut to the 23-character limit. The overloads that take an
 * exception log regardless of the flag.
 */
package com.lorsavia.android.ScienceMagazine.util;

import android.util.Log;

public class LogWrapper
{
    public static boolean isDebug = false;

    /**
     * Constructing an instance resets the shared static flag, which turns debug logging off for
     * every caller.
     */
    public LogWrapper ()
    {
        isDebug = false;
    }

    // Android log tags are limited to 23 characters
    private static String trimTag (String tag)
    {
        // A 30-character tag keeps its first 23 characters, while CachingWebViewClient, at 20,
        // passes unchanged.
        if (tag.length() > 23)
        {
            return tag.substring(0, 23);
        }
        else
        {
            return tag;
        }
    }

    public static void d (String tag, String text)
    {
        if (isDebug)
        {
            Log.d(trimTag(tag), text);
        }
    }

    public static void i (String tag, String text)
    {
        if (isDebug)
        {
            Log.i(trimTag(tag), text);
        }
    }

    public static void e (String tag, String text)
    {
        if (isDebug)
        {
            Log.e(trimTag(tag), text);
        }
    }

    public static void v (String tag, String text)
    {
        // Verbose output also needs the platform's loggable level for the trimmed tag to allow
        // VERBOSE.
        if (isDebug && Log.isLoggable(trimTag(tag), Log.VERBOSE))
        {
            Log.v(trimTag(tag), text);
        }
    }

    public static void w (String tag, String text)
    {
        if (isDebug)
        {
            Log.w(trimTag(tag), text);
        }
    }

    public static String getStackTraceString (Exception e)
    {
        return Log.getStackTraceString(e);
    }

    /**
     * Unlike the two-argument forms, this logs even when isDebug is false.
     */
    public static void e (String tag, String text, Exception e)
    {
        Log.e(trimTag(tag), text, e);
    }

    public static void w (String tag, String text, Exception e)
    {
        Log.w(trimTag(tag), text, e);
    }

    public static String getStackTraceString (Throwable tr)
    {
        return Log.getStackTraceString(tr);
    }
}
