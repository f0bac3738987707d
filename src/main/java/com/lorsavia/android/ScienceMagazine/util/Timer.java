package com.lorsavia.android.ScienceMagazine.util;

import java.util.Date;

/**
 * Times one session in seconds, starting at construction. elapsedSeconds stays 0 until finish()
 * runs.
 */
public class Timer
{
    
    private static final String TAG = "Timer";
    
    /** maximum number of seconds to count */
    public static long sessionMax = 1800; // 30 minutes
    
    Class    clazz;
    
    /** time this Timer was started */
    Long     startTime   = null;
    
    /** number of seconds since start time */
    float    elapsedSeconds;
    
    /** whether the timer is running or finished */
    boolean  running     = false;
    
    public Timer()
    {
        LogWrapper.d(TAG, "constructor");
        start();
    }
    
    public void start()
    {
        // log if timer is already running
        if (running)
        {
            // A repeated start is ignored, so the original start time is kept.
            LogWrapper.w(TAG, "start: timer is already running");
        }
        else
        {
            LogWrapper.d(TAG, "start " + this);
            running = true;
            elapsedSeconds = 0;
            startTime = (new Date()).getTime();
        }
    }
    
    protected void finish()
    {
        if (running)
        {
            LogWrapper.d(TAG, "finish " + this);
            running = false;
            if (startTime != null && startTime > 0)
            {
                long endTime = (new Date()).getTime();
                // Milliseconds to fractional seconds, e.g. 2500 becomes 2.5. The result is capped
                // at sessionMax, so 2700 seconds records 1800.
                elapsedSeconds = (endTime - startTime) / 1000.0F;
                if (elapsedSeconds > sessionMax) elapsedSeconds = sessionMax;
            }
            else
            {
                LogWrapper.e(TAG, "finish: missing start time");
                elapsedSeconds = 0;
            }
        }
        else
        {
            // Only the first finish() after a start has effect, and later calls leave
            // elapsedSeconds unchanged.
            LogWrapper.w(TAG, "finish: timer is not running");
        }
    }
}
