package com.adventnet.nba.dstruct;

import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * <code>SegmentedKeyMap</code> is a sorted map whose keys are also queried per segment: a segment is
 * the sub-map [getLowerBound(seg), getUpperBoundPlus(seg)) of its Segmenter. The map keeps no segment
 * counts; its callers count in the segmenter after put and remove. A null segment means the whole map.
 */

public class SegmentedKeyMap
{
	private SortedMap map = null;
	private java.util.Comparator comparator = null;
	private Segmenter segmenter = null;

	public SegmentedKeyMap(java.util.Comparator comparator, Segmenter segmenter)
	{
		this.comparator = comparator;
		this.segmenter = segmenter;
		this.map = new TreeMap(comparator);
	}

	public Segmenter getSegmenter() {return segmenter;}

	/**
	 * Switches the map to a synchronized one (or back), keeping its entries.
	 */
	public synchronized void setSyncMap(boolean issync)
	{
		TreeMap tmap = new TreeMap(comparator);
		tmap.putAll(map);
		map = issync ? Collections.synchronizedSortedMap(tmap) : tmap;
	}

	public Object get(Object key) {return map.get(key);}
	public Object put(Object key, Object value) {return map.put(key, value);}
	public Object remove(Object key) {return map.remove(key);}
	public boolean contains(Object key) {return map.containsKey(key);}
	public int size() {return map.size();}
	public boolean isEmpty() {return map.isEmpty();}
	public void clear() {map.clear();}

	public SortedMap getSubMap(Comparable seg)
	{
		if (seg == null) return map;
		return map.subMap(segmenter.getLowerBound(seg), segmenter.getUpperBoundPlus(seg));
	}

	public int size(Comparable seg) {return getSubMap(seg).size();}
	public boolean isEmpty(Comparable seg) {return getSubMap(seg).isEmpty();}

	public Object[] getList() {return getList(null);}

	/**
	 * The values of a segment in key order, or null when it has none.
	 */
	public Object[] getList(Comparable seg)
	{
		SortedMap smap = getSubMap(seg);
		synchronized (map)
		{
			return smap.isEmpty() ? null : smap.values().toArray();
		}
	}

	public Object getFirstKey(Comparable seg) {return getSubMap(seg).firstKey();}

	/**
	 * Taken from the head map below the upper bound, as a key that ties with its segment may not
	 * compare as inside the sub-map's upper end.
	 */
	public Object getLastKey(Comparable seg)
	{
		if (seg == null) return map.lastKey();
		Object key = map.headMap(segmenter.getUpperBoundPlus(seg)).lastKey();
		if (comparator.compare(segmenter.getLowerBound(seg), key) > 0) throw new NoSuchElementException();
		return key;
	}
}
