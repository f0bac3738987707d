/*
 * Keeps the last N values in a circular array and averages them. add overwrites the oldest slot
 * and average always divides by N, so slots not yet written count as 0, or as the value given to
 * reset.
 */
package com.lorsavia.android.ScienceMagazine.util;

public class RunningAverage
{
    private float[] history;
    private int historySize = 4;
    private int index = 0;

    public RunningAverage(int size)
    {
        this.historySize = size;
        history = new float[historySize];
    }

    public float average(float value)
    {
        add(value);
        return average();
    }

    public void add(float value)
    {
        history[index++] = value;
        if (index > history.length - 1) index = 0;
    }
    
    public void reset()
    {
        index = 0;
        for (int i = 0; i < history.length; i++)
        {
            history[i] = 0;
        }
    }

    public void reset(float defaultValue)
    {
        index = 0;
        for (int i = 0; i < history.length; i++)
        {
            history[i] = defaultValue;
        }
    }

    public float average()
    {
        float result = 0;
        for (float f : history)
        {
            result += f;
        }
        // For example, size 4 after a single add(2) gives (2+0+0+0)/4 = 0.5; a size of 0 gives NaN
        // here.
        return result / history.length;
    }

    public int getHistorySize()
    {
        return historySize;
    }
}
