/*
 * Keeps four independent sorted maps, chosen by a query code from 1 to 4, each counting how many
 * times a Comparable segment key has been incremented. A map is created on the first increment for
 * its code and cleared when its last key is decremented away. The bound methods give each segment
 * the half-open range from the segment itself up to the next value, for Integer, BigInteger and
 * Resource keys.
 */
package com.adventnet.nba.store;

import com.adventnet.nba.data.Resource;
import com.adventnet.nba.dstruct.Segmenter;

import java.math.BigInteger;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

public class EventKeySegmenter implements Segmenter
{
	private SortedMap stmMap = null;
	private SortedMap stmRtypeMap = null;
	private SortedMap rtypeMap = null;
	private SortedMap rscMap = null;

	/**
	 * Codes outside 1 to 4 yield null, which every caller treats as an empty map.
	 */
	private SortedMap getSegMap (int query)
	{
		if (query == 1)
			return stmMap;
		else if (query == 2)
			return stmRtypeMap;
		else if (query == 3)
			return rtypeMap;
		else if (query == 4)
			return rscMap;
		else
			return null;
	}

	private void initSegMap (int query)
	{
		if (query == 1)
			stmMap = Collections.synchronizedSortedMap (new TreeMap ());
		else if (query == 2)
			stmRtypeMap = Collections.synchronizedSortedMap (new TreeMap ());
		else if (query == 3)
			rtypeMap = Collections.synchronizedSortedMap (new TreeMap ());
		else if (query == 4)
			rscMap = Collections.synchronizedSortedMap (new TreeMap ());
	}

	public void clearSegMap (int query)
	{
		if (query == 1)
		{
			if (stmMap != null)
				stmMap.clear ();
		}
		else if (query == 2)
		{
			if (stmRtypeMap != null)
				stmRtypeMap.clear ();
		}
		else if (query == 3)
		{
			if (rtypeMap != null)
				rtypeMap.clear ();
		}
		else if (query == 4)
		{
			if (rscMap != null)
				rscMap.clear ();
		}
	}

	public void clear ()
	{
		if (stmMap != null)
			stmMap.clear ();
		if (stmRtypeMap != null)
			stmRtypeMap.clear ();
		if (rtypeMap != null)
			rtypeMap.clear ();
		if (rscMap != null)
			rscMap.clear ();
	}

	public int segments (int query)
	{
                try
		{
			// A map stays null until the first increment for its code, so segments reports 0
			// before then.
			return (getSegMap (query) == null ? 0 : getSegMap (query).size ());
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	public int size (int query, Comparable seg)
	{
                try
		{
			SortedMap segMap = getSegMap (query);
			if (segMap == null || seg == null)
				return 0;
			// Values are the Integer counts stored by increment.
			Integer size = (Integer) segMap.get (seg);
			return (size == null ? 0 : size.intValue ());
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	public boolean contains (int query, Comparable seg)
	{
                try
		{
			SortedMap segMap = getSegMap (query);
			if (segMap == null || seg == null)
				return false;
			return segMap.containsKey (seg);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Returns null rather than an empty array when there are no segments; keys come out in
	 * ascending order because the maps are TreeMaps.
	 */
	public Comparable[] getSegmentList (int query)
	{
                if (segments (query) == 0)
                        return null;
		SortedMap segMap = getSegMap (query);
		if (segMap == null)
			return null;
		Object[] keys = segMap.keySet ().toArray ();
		if (keys == null || keys.length == 0)
			return null;
		Comparable[] seglist = new Comparable[keys.length];
		System.arraycopy (keys, 0, seglist, 0, keys.length);
		return seglist;
	}

	public Comparable getLowerBound (Comparable seg)
	{
		if (seg instanceof Integer)
			return seg;
		else if (seg instanceof BigInteger)
			return seg;
		else if (seg instanceof Resource)
			return seg;
		else
			return null;
	}

	/**
	 * Gives the exclusive upper end of a segment: Integer 7 gives 8, and a Resource with bigId 41
	 * gives a new Resource of the same type with bigId 42. Other key types give null.
	 */
	public Comparable getUpperBoundPlus (Comparable seg)
	{
		if (seg instanceof Integer)
		{
			Integer ub = (Integer) seg;
			return new Integer(ub.intValue () + 1);
		}
		else if (seg instanceof BigInteger)
		{
			BigInteger ub = (BigInteger) seg;
			return ub.add (BigInteger.ONE);
		}
		else if (seg instanceof Resource)
		{
			Resource ub = (Resource) seg;
			Resource ubplus = new Resource ();
			ubplus.setType (ub.getType ());
			ubplus.setBigId (ub.getBigId ().add (BigInteger.ONE));
			return ubplus;
		}
		else
			return null;
	}

	/**
	 * Example: the first call for a code creates the map, stores 1 and returns 1; the next call
	 * reads 1, stores 2 and returns 2. A null segment or a failed read returns 0 and changes
	 * nothing.
	 */
	public synchronized int increment (int query, Comparable seg)
	{
		if (seg == null)
			return 0;
		int size = 0;
		if (getSegMap (query) == null)
			initSegMap (query);
		else
                {
			try
			{
				Integer sz = (Integer) getSegMap (query).get (seg);
				size = (sz == null ? 0 : sz.intValue ());
			}
			catch (Exception ex)
			{
				return 0;
			}
		}
		// initSegMap ignores unknown codes, so the map is still null here and the call returns 0
		// without storing anything.
		if (getSegMap (query) != null)
			getSegMap (query).put (seg, new Integer (++size));
		return size;
	}

	/**
	 * Example: a count of 3 becomes 2 and returns 2; a count of 1 removes the key and returns 0;
	 * an absent key returns 0. Synchronized on the same monitor as increment, so the read and the
	 * write of a count are not interleaved with another update.
	 */
	public synchronized int decrement (int query, Comparable seg)
	{
		if (seg == null)
			return 0;
		int size = size (query, seg);
		if (size > 1)
		{
			getSegMap (query).put (seg, new Integer (--size));
			return size;
		}
		else if (size == 1)
		{
			getSegMap (query).remove (seg);
			if (segments (query) == 0)
				clearSegMap (query);
			return --size;
		}
		else
			return 0;
	}

}
