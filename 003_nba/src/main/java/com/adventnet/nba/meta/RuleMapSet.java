/*
 * Stores RuleMap keys in a SegmentedKeyMap, mapping each key to its stream id and grouping keys by
 * context segment. add and remove keep the RuleMapSegmenter's per-segment counts in step with the
 * map. A count moves only when the map size really grows, or when a removal returns a previous
 * value. Lookups by context (value lists, sub-maps, first and last key) go straight to the map.
 * Segment counts and the segment list come from the segmenter, and toString summarizes the size of
 * each non-empty segment.
 */
package com.adventnet.nba.meta;

import com.adventnet.nba.dstruct.SegmentedKeyMap;

import java.math.BigInteger;
import java.util.SortedMap;

public class RuleMapSet
{
    /**
     * Maps each RuleMap key to the Integer stream id that add stores.
     */
    private SegmentedKeyMap rmap = null;

    public RuleMapSet()
    {
        // Both the bare prototype key and the segmenter are created once here and shared by every
        // later call.
        rmap = new SegmentedKeyMap((new RuleMap()),
                                   (new RuleMapSegmenter()));
    }

    public int segments()
    {
        RuleMapSegmenter rmapsegr = (RuleMapSegmenter) rmap.getSegmenter();
        return rmapsegr.segments();
    }

    public int size()
    {
        return (rmap == null) ? 0 : rmap.size() ;
    }

    public int size(Integer cnxt)
    {
        RuleMapSegmenter rmapsegr = (RuleMapSegmenter) rmap.getSegmenter();
        return rmapsegr.size(cnxt);
    }

    public Integer[] getSegmentList()
    {
        RuleMapSegmenter rmapsegr = (RuleMapSegmenter) rmap.getSegmenter();
        return rmapsegr.getSegmentList();
    }

    public Integer[] getList(Integer cnxt)
    {
        // The values are the stream ids that add stored, so copying them into an Integer array
        // holds; an empty segment gives null.
        Object[] values = rmap.getList(cnxt);
        if ((values == null) || (values.length == 0))
        {
            return null;
        }
        Integer[] strmlist = new Integer[values.length];
        System.arraycopy(values,0,strmlist,0,values.length);
        return strmlist;
    }

    public RuleMap[] getKeyList(Integer cnxt)
    {
        // The keys of the context's sub-map are RuleMap instances, which is why the copy below can
        // target a RuleMap array.
        SortedMap qmap = getSubMap(cnxt);
        if ((qmap == null) || (qmap.size() == 0))
        {
            return null;
        }
        Object[] keys = qmap.keySet().toArray();
        RuleMap[] rmaplist = new RuleMap[keys.length];
        System.arraycopy(keys,0,rmaplist,0,keys.length);
        return rmaplist;
    }

    public SortedMap getSubMap(Integer cnxt)
    {
        return rmap.getSubMap(cnxt);
    }

    public RuleMap getFirstKey(Integer cnxt)
    {
        return ((RuleMap) rmap.getFirstKey(cnxt));
    }

    public RuleMap getLastKey(Integer cnxt)
    {
        return ((RuleMap) rmap.getLastKey(cnxt));
    }

    public boolean contains(Integer cnxt)
    {
        RuleMapSegmenter rmapsegr = (RuleMapSegmenter) rmap.getSegmenter();
        return rmapsegr.contains(cnxt);
    }

    public boolean contains(RuleMap r)
    {
        return rmap.contains(r);
    }

    public boolean contains(BigInteger r)
    {
        return rmap.contains(r);
    }

    public Integer get(RuleMap r)
    {
        return ((Integer) rmap.get(r));
    }

    public Integer get(BigInteger r)
    {
        return ((Integer) rmap.get(r));
    }

    public void add(RuleMap r)
    {
        // Invalid keys, null included, are dropped silently.
        if (!RuleMap.isValid(r))
        {
            return;
        }

        // Re-adding an existing key only replaces its value and leaves the size unchanged, so the
        // segment is not counted twice.
        int prevsize = size();
        rmap.put(r,r.getStream());
        if (prevsize == size())
        {
            return;
        }

        RuleMapSegmenter rmapsegr = (RuleMapSegmenter) rmap.getSegmenter();
        rmapsegr.increment(r.getSegment());
    }

    public void remove(RuleMap r)
    {
        // A non-null previous value shows a key was actually removed, and only then is its segment
        // count lowered.
        Integer prevStrm = (Integer) rmap.remove(r);
        if (prevStrm != null)
        {
            RuleMapSegmenter rmapsegr = (RuleMapSegmenter) rmap.getSegmenter();
            rmapsegr.decrement(r.getSegment());
        }
    }

    public void remove(BigInteger r)
    {
        Integer prevStrm = (Integer) rmap.remove(r);
        if (prevStrm != null)
        {
            RuleMapSegmenter rmapsegr = (RuleMapSegmenter) rmap.getSegmenter();
            // The segment is part 0 of the key as RuleMap decodes it, which restores the zero
            // byte of context 0 that toByteArray drops. It is read signed, as getKey writes it.
            rmapsegr.decrement((Integer) new RuleMap().getKeyPartList(r)[0]);
        }
    }

    public void clear()
    {
        rmap.clear();
    }

    public String toString()
    {
        StringBuffer content = new StringBuffer();
        content.append("<RuleMapSet");
        content.append("  size=\""+size()+"\"");
        content.append(">\r\n");
        content.append("\r\n");

        // An empty set prints only the open and close tags.
        if (size() == 0)
        {
            content.append("</RuleMapSet>");
            return content.toString();
        }

        RuleMapSegmenter rsegr = (RuleMapSegmenter) rmap.getSegmenter();

        Integer[] seglist = rsegr.getSegmentList();
        if ((seglist == null) || (seglist.length == 0))
        {
            content.append("</RuleMapSet>");
            return content.toString();
        }

        for (int i=0; i<seglist.length; i++)
        {
            // Segments whose count has dropped to 0 are left out of the listing.
            int size = size(seglist[i]);
            if (size == 0)
            {
                continue;
            }
            content.append("   <ResourceContext");
            content.append("  context=\""+(ResourceContextCatalog.getInstance().getName(seglist[i]))+"\"");
            content.append("  size=\""+size+"\"");
            content.append(">\r\n");
            content.append("   </ResourceContext>\r\n");
        }
        content.append("</RuleMapSet>");
        return content.toString();
    }
}
