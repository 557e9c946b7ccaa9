/*
 * Supplies KeySegmenter with the key bounds of one resource type: the type itself is the lower
 * bound and the type plus one the upper bound, so type 3 gives 3 and 4. Null or non-Integer types
 * give null bounds.
 */
package com.adventnet.nba.store;

import com.adventnet.nba.dstruct.KeySegmenter;

/**
 * An extension to KeySegmenter that segments by Integer resource type.
 */

public class ResourceSegmenter extends KeySegmenter {

  public ResourceSegmenter() {
    super();
  }

  public Integer getLowerBound(Comparable rtype) {
    return rtype == null || !(rtype instanceof Integer) ? null : (Integer) rtype;
  }

  public Integer getUpperBoundPlus(Comparable rtype) {
    if (rtype == null || !(rtype instanceof Integer)) {
      return null;
    } else {
      Integer ub = ((Integer) rtype);
      return new Integer(ub.intValue() + 1);
    }
  }

  /**
   * Synchronized so the snapshot of segment keys is taken while no other synchronized call on this
   * segmenter runs; null stands for no segments.
   */
  public synchronized Integer[] getSegmentList() {
    if (super.segments() == 0) {
      return null;
    } else {
      Object[] keys = super.getSegMap().keySet().toArray();
      if (keys == null || keys.length == 0) {
        return null;
      } else {
        Integer[] seglist = new Integer[keys.length];
        System.arraycopy(keys, 0, seglist, 0, keys.length);
        return seglist;
      }
    }
  }

}
