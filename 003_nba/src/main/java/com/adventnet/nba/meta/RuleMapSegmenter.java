/*
 * Tells RuleMapSet's SegmentedKeyMap how RuleMap keys split into segments, where a segment is an
 * Integer context id. Context c covers the range from c inclusive to c+1 exclusive, and
 * getSegmentList lists the segments the base segmenter has recorded.
 */
package com.adventnet.nba.meta;

import com.adventnet.nba.dstruct.KeySegmenter;

public class RuleMapSegmenter extends KeySegmenter
{
    public Integer getLowerBound(Comparable cntxt)
    {
        if ((cntxt == null) ||
            (! (cntxt instanceof Integer)) )
        {
            return null;
        }
        return ((Integer)cntxt);
    }

    public Integer getUpperBoundPlus(Comparable cntxt)
    {
        if ((cntxt == null) ||
            (! (cntxt instanceof Integer)) )
        {
            return null;
        }

        Integer ub = (Integer) cntxt;
        // Gives the exclusive bound, so context 5 yields 6 and the range holds only context 5.
        return new Integer( (ub.intValue()+1) );
    }

    public synchronized Integer[] getSegmentList()
    {
        // With no segments recorded this returns null, not an empty array.
        if (super.segments() == 0)
        {
            return null;
        }
        Object[] keys = super.getSegMap().keySet().toArray();
        Integer[] cntxtlist = new Integer[keys.length];
        System.arraycopy(keys,0,cntxtlist,0,keys.length);
        return cntxtlist;
    }
}
