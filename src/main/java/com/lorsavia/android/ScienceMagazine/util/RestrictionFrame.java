/*
 * One counting window for TimeRestriction: when it began, how many actions fell in it, its length
 * in milliseconds, the count that triggers it and a note. TimeRestriction updates the public start
 * and count fields directly. Only those two are externalized; length, threshold and note come from
 * the constructor.
 */
package com.lorsavia.android.ScienceMagazine.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RestrictionFrame implements Externalizable
{
    
    public long timeFrameStart;
    

    public int actionsTaken;

    int durationMillis;
    
    int minActions;

    String note;
    

    

    public RestrictionFrame(int durationSecs, int minActions, String note)
    {
        this.durationMillis = durationSecs * 1000;
        this.minActions = minActions;
        this.note = note;
    }

    public int getTimeRemaining()
    {
        long now = System.currentTimeMillis();
        // Returns whole seconds, truncated toward zero. With a 60 s duration and 59.5 s elapsed
        // this gives 0, and an unstarted frame (start 0) gives a large negative value.
        long remaining = durationMillis - (now - timeFrameStart);
        return (int)(remaining / 1000);
    }
    
    public int getActionsTaken()
    {
        return actionsTaken;
    }
    
    public String getNote()
    {
        return note;
    }
    
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeLong(timeFrameStart);
        out.writeInt(actionsTaken);
    }
    
    public void readExternal(ObjectInput in) throws IOException, 
                                                    ClassNotFoundException
    {
        timeFrameStart = in.readLong();
        actionsTaken = in.readInt();
    }
    
}
