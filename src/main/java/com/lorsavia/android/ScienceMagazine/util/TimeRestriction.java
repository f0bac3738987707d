/*
 * Rate limiting over several RestrictionFrame windows. doAction counts an action in every frame
 * and restarts frames that were never started or have run out. checkRestriction then returns the
 * active frame that has reached its minimum count and has the most time left, or null if there is
 * none.
 */
package com.lorsavia.android.ScienceMagazine.util;

public class TimeRestriction
{
    
    private RestrictionFrame[] frames;
    
    public TimeRestriction(RestrictionFrame[] frames)
    {
        this.frames = frames;
    }
    
    public RestrictionFrame doAction()
    {
        for (RestrictionFrame frame : frames)
        {
            frame.actionsTaken++;

            // Remaining time is in whole seconds, so a frame with under a second left is treated
            // as expired and restarted.
            long timeRemaining = frame.getTimeRemaining();

            // A restart discards the increment above, so the new window counts 1. For a 60 s frame
            // with minActions 3, three calls within 60 s make the third call return this frame.
            if (frame.timeFrameStart == 0 || timeRemaining <= 0)
            {
                frame.timeFrameStart = System.currentTimeMillis();
                frame.actionsTaken = 1;
            }            
        }
        
        return checkRestriction();
    }
    
    public RestrictionFrame checkRestriction()
    {
        long longestRemainingTime = 0;
        RestrictionFrame largestFrame = null;
        
        for (RestrictionFrame frame : frames)
        {
            long remaining = frame.getTimeRemaining();
            // The strict comparison against the running maximum means that when two frames tie,
            // the earlier one in the array wins.
            if (frame.timeFrameStart > 0
                && remaining > 0
                && frame.actionsTaken >= frame.minActions
                && remaining > longestRemainingTime)
            {
                longestRemainingTime = remaining;
                largestFrame = frame;
            }
        }
        
        return largestFrame;
    }
    
    public RestrictionFrame[] getTimeFrames()
    {
        return this.frames;
    }

}
