package com.adventnet.nba.engine;

import com.adventnet.nba.data.Streamizable;

/**
 * To test whether any threshold is reached.
 */

public interface Thresholdlet
{
    /**
     * Values for the type argument of isCrossed.
     */
    public static final int LOWER = 0;
    
    public static final int UPPER = 1;

    public boolean isCrossed(Streamizable obj, int type);
}
