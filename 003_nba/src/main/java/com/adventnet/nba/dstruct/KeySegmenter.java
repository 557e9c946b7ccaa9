/*
 * Counts how often each segment key has been seen, holding the keys in sorted order in a map that
 * exists only while some key has a count. increment creates the map on first use and adds one;
 * decrement subtracts one, drops a key when it reaches zero and discards the map once the last key
 * goes, so every query treats a null map as empty. Subclasses supply the lower bound and
 * upper-bound-plus of each segment.
 */
package com.adventnet.nba.dstruct;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * <code>KeySegmenter</code> counts occurrences per segment key.
 */

public abstract class KeySegmenter implements Segmenter
{

/* Fields */

  private SortedMap segMap = null;

/* Methods: Maps, Sets and Lists */
 
  protected SortedMap getSegMap()
  {
    return segMap;
  }

  public synchronized void clear()
  {
    if (segMap != null) segMap.clear();
  }

  public int segments()
  {
    try { return ((segMap == null) ? 0 : segMap.size()); }
    catch (Exception ex) { return 0; }    
  }

  public int size(Comparable seg)
  {
    try
    {
      if (seg == null || segments() == 0) return 0;
 
      Integer size = (Integer) segMap.get(seg);

      return ((size == null) ? 0 : size.intValue());
    }
     
    catch (Exception ex) { return 0; }
  }

  public boolean contains(Comparable seg)
  {
    try
    {
      return (seg == null || segments() == 0 ? false : segMap.containsKey(seg));
    }

    catch (Exception ex) { return false; }
  }

  public synchronized Comparable[] getSegmentList()
  {        
    if (segments() == 0) return null;

    Object[] keys = ((Object[]) ((segMap.keySet()).toArray()));

    if (keys == null || keys.length == 0) return null;

    Comparable[] seglist = new Comparable[keys.length];

    System.arraycopy(keys,0,seglist,0,keys.length);

    return seglist;
  }

/* Methods: Bounds */
 
  @Override
  public abstract Comparable getLowerBound(Comparable seg);
  @Override
  public abstract Comparable getUpperBoundPlus(Comparable seg);

/* Methods: Tabulate */

  public synchronized int increment(Comparable seg)
  {
    if (seg == null) return 0;

    int size = 0;

    // TreeMap keeps keys sorted, so all keys must be mutually comparable; the synchronized wrapper
    // also locks calls made outside these synchronized methods.
    if (segMap == null) segMap = Collections.synchronizedSortedMap(new TreeMap());
    else
    {
      try
      {
        Integer sz = (Integer) segMap.get(seg);

        size = (sz == null ? 0 : sz.intValue());
      }

      catch (Exception ex) { return 0; }
    }

    // Example: a key seen twice holds 2, and a third call stores and returns 3.
    segMap.put(seg,new Integer(++size));

    return size;
  }

  public synchronized int decrement(Comparable seg)
  {
    if (seg == null) return 0;

    int size = size(seg);

    // A count of 1 removes the key rather than storing 0, so size and contains agree; keys never
    // counted return 0 untouched.
    if (size > 1) segMap.put(seg,new Integer(--size));
    else if (size == 1)
    {
      segMap.remove(seg);
      // Resetting to null lets the next increment build a fresh map.
      if (segments() == 0) segMap = null;

      size--;
    }
    else
    {
      return 0;
    } 

    return size;
  }

}
