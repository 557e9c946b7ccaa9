/*
 * Groups the resources that share one score, acting both as key and value in ResourceCache's score
 * map and as that map's comparator. Scores compare numerically, and a Long can stand for a
 * ResourceScore on either side, so a lookup by a bare score finds the matching group. One resource
 * is kept in a field, and a HashMap is used only once a second distinct resource joins; removal
 * switches back to the field when one resource is left.
 */
package com.adventnet.nba.store;

import com.adventnet.nba.data.Resource;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Object is stored in SortedMap in ResourceCache per score/map count pair.
 */

public class ResourceScore implements Comparable, Comparator {

  /**
   * Stays -1 for the no-argument instance, which ResourceCache uses only as the map's comparator.
   */
  private long score = -1;

  private Resource rsrcone = null;
  /**
   * After any add or remove, at most one of rsrcone and rsrcMap is non-null.
   */
  private HashMap rsrcMap = null;

  public ResourceScore() {
  }

  public ResourceScore(long score) {
    this.score = score;
  }

  public long getScore() {
    return score;
  }

  public void setScore(long score) {
    this.score = score;
  }

  public int hashCode() {
     // Folds the long score the same way Long.hashCode does, so groups with equal scores hash
     // alike, consistent with equals.
     return (int) (getScore() ^ (getScore() >>> 32));
  }

  public boolean equals(Object o) {
    try {
      return compare(this, o) == 0;
    } catch (Exception ex) {
      return false;
    }
  }

  public int compareTo(Object o) {
    return compare(this, o);
  }

  public int compare(Object o1, Object o2) {
    long l1 = 0, l2 = 0;
    if (o1 instanceof ResourceScore && o2 instanceof ResourceScore) {
      l1 = ((ResourceScore) o1).getScore();
      l2 = ((ResourceScore) o2).getScore(); 
    } else if (o1 instanceof Long && o2 instanceof ResourceScore) {
      l1 = ((Long)o1).longValue();
      l2 = ((ResourceScore) o2).getScore(); 
    } else if (o1 instanceof ResourceScore && o2 instanceof Long) {
      l1 = ((ResourceScore) o1).getScore();
      l2 = ((Long)o2).longValue();
    } else if (o1 instanceof Long && o2 instanceof Long) {
      l1 = ((Long)o1).longValue();
      l2 = ((Long)o2).longValue(); 
    } else if (o1 == null || o2 == null) {
      return -100;
    } else {
      ResourceScore rs1 = (ResourceScore)o1; 
      ResourceScore rs2 = (ResourceScore)o2;
      return -100;
    }
    // For example, Long 5 against a group with score 7 gives -1, and equal scores give 0.
    return l1 < l2 ? -1 : l1 == l2 ? 0 : +1; 
  }

  public int size() {
    if (rsrcone != null) {
        return 1;
    } else if (rsrcMap != null) {
        return rsrcMap.size();
    } else {
        return 0;
    }
  }

  public boolean contains(Resource r) {
    return get(r) != null;
  }

  public Resource get(Resource r) { 
    if (r == null) {
        return null;
    } else if (rsrcone != null) {
        return rsrcone.equals(r) ? rsrcone : null;
    } else if (rsrcMap != null) {
        return (Resource)rsrcMap.get(r);
    } else {
        return null;
    }
  }

  public Resource[] getList() {
    if (rsrcone != null) {
        return new Resource[] { rsrcone };
    } else if (rsrcMap != null && rsrcMap.size() > 0) { 
        Object[] keys = rsrcMap.keySet().toArray();
        Resource[] rlist = new Resource[keys.length];
        System.arraycopy(keys, 0, rlist, 0, keys.length);
        return rlist;
    } else { 
        return null;
    }
  }

  public void add(Resource r) { 
    if (r == null) {
      return;
    } else if (size() == 0 || (size() == 1 && rsrcone.equals(r))) {
      rsrcone = r;
      return; 
    } else {
      if (size() == 1) {
      rsrcMap = new HashMap();
      rsrcMap.put(rsrcone, rsrcone);
      rsrcone = null; }
      rsrcMap.put(r, r);
      return; 
    }
  }

  public void remove(Resource r) {
    if (r == null) {
      return;
    } else if (rsrcone != null) {
      if (rsrcone.equals(r)) {
          rsrcone = null; 
      } 
      return; 
    } else if (rsrcMap != null) { 
      rsrcMap.remove(r);
      // After a map removal, an empty map is dropped, and a single survivor is moved back into the
      // field.
      if (rsrcMap.size() == 0) {
          rsrcMap = null;
      } else if (rsrcMap.size() == 1) {
          Object[] objlist = rsrcMap.values().toArray();
          Resource rsc = (Resource)rsrcMap.remove(objlist[0]);
          rsrcone = rsc;
          rsrcMap = null;
      } 
    }
  }

  public void clear() {
    rsrcone = null;
    rsrcMap = null;
  }

}
