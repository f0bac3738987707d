/*
 * Renders a throwable's stack trace into a string, or logs the current call stack as an error
 * under the tag "DUMP STACK".
 */
package com.lorsavia.android.ScienceMagazine.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTracePrinter
{
    
    private StackTracePrinter()
    {
    }

    public static String getStackTrace(Throwable throwable)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        pw.flush();
        sw.flush();
        return sw.toString();
    }
    
    public static void dumpStack()
    {
        try
        {
            // Throwing and catching captures the caller's stack, and its top frame is dumpStack
            // itself.
            throw new RuntimeException("Dump Stack");
        }
        catch (RuntimeException ex)
        {
            LogWrapper.e("DUMP STACK",
                    LogWrapper.getStackTraceString(ex));
        }
    }
    
}
