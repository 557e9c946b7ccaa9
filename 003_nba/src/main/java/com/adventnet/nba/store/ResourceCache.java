/*
 * Holds resources in a SegmentedKeyMap whose ResourceSegmenter splits keys by Integer resource
 * type, so a resource's segment number picks the type range used by the per-type size, list and
 * first/last queries. Static counters shared by all instances record inserts, updates, deletes,
 * clears and overflows. With the segmenter flag on, add and remove also keep per-type counts in
 * the segmenter, and size(rtype) and isEmpty(rtype) read those counts instead of the map. With
 * scoring on, every insert, update or get gives the resource a new, higher score from a running
 * counter and files it in a score map. setMaxSize then evicts from the lowest scores, so the
 * resources least recently added or read go first. Without scoring, a full cache rejects new
 * resources, and shrinking the limit clears the cache outright.
 */
package com.adventnet.nba.store;

import com.adventnet.nba.data.Resource;
import com.adventnet.nba.dstruct.SegmentedKeyMap;
import com.adventnet.nba.engine.NbaEngine;
import com.adventnet.nba.meta.ResourceTypeCatalog;

import java.math.BigInteger;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Caches Resources segmented by resource type, with optional score based eviction.
 */

public class ResourceCache {

  /**
   * These counters are static, so they add up across every ResourceCache instance.
   */
  public static long rsrcinserts = 0;

  public static long rsrcupdates = 0;

  public static long rsrcdeletes = 0;

  public static long rsrclaston = 0;

  public static long rsrclears = 0;

  public static long rsrcoverflows = 0;

  /**
   * Volatile so that the double-checked creation in add publishes the fully built map to other
   * threads; it stays null until the first accepted add.
   */
  private volatile SegmentedKeyMap rmap = null;
 
  private boolean isSegrOn = false;

  public boolean isSegmenterOn() {
    return isSegrOn;
  }

  public void setSegmenterOn(boolean isSegrOn) {
    this.isSegrOn = isSegrOn;
    if (rmap == null) { 
      return;
    }
    // Turning the segmenter off drops its per-type counts, so counts start again from zero for
    // resources inserted later.
    if (!isSegmenterOn()) { // Segments are cleared when off
      ((ResourceSegmenter)rmap.getSegmenter()).clear();
    } 
  }

  private boolean isScoringOn = false;

  public boolean isScoringOn() {
    return isScoringOn;
  }

  public void setScoringOn(boolean isScoringOn) {
    this.isScoringOn = isScoringOn;
    // Dropping the score map means the next addScore builds a new, empty one.
    if (!isScoringOn) {
      rscoreMap = null;
    }
  }

  public int segments() {
    try {
      if (rmap == null || rmap.isEmpty()) {
        return 0;
      }
      ResourceSegmenter rsegr = (ResourceSegmenter)rmap.getSegmenter(); 
      if (rsegr == null) {
        return 0;
      }
      return rsegr.segments();
    } catch (Exception ex) {
      return 0;
    }
  }

  public boolean isEmpty() {
    try {
      return rmap == null ? true : rmap.isEmpty();
    } catch (Exception ex) {
      return true;
    }
  }

  public boolean isEmpty(Integer rtype) {
    try {
      if (rmap == null) {
        return true;
      }
      // While the segmenter is on and present, the answer comes from its per-type count; otherwise
      // it comes from the map's sub-range for that type.
      if (isSegmenterOn()) {
         ResourceSegmenter rsegr = (ResourceSegmenter)rmap.getSegmenter(); 
         if (rsegr != null) {
           return rsegr.size(rtype) <= 0;
         }
      }
      return rmap.isEmpty(rtype);
    } catch (Exception ex) {
      return true;
    }
  }

  public int size() {
    try {
      return rmap == null ? 0 : rmap.size();
    } catch (Exception ex) {
      return 0;
    }
  }

  public int size(Integer rtype) {
    try {
      if (rmap == null) {
        return 0;
      }
      if (isSegmenterOn()) {
         ResourceSegmenter rsegr = (ResourceSegmenter)rmap.getSegmenter(); 
         if (rsegr != null) {
           return rsegr.size(rtype);
         }
      }
      return rmap.size(rtype);
    } catch (Exception ex) {
      return 0;
    }
  }

  public Integer[] getSegmentList() {
    if (rmap == null) {
      return null;
    } 
    ResourceSegmenter rsegr = (ResourceSegmenter)rmap.getSegmenter(); 
    if (rsegr == null) {
      return null;
    }
    return rsegr.getSegmentList();
  }

  public Object[] getList(Integer rtype) {
    if (rmap == null) {
      return null;
    }
    // An empty type gives null rather than an empty array.
    Object[] values = rmap.getList(rtype);
    if (values == null || values.length == 0) {
      return null;
    } else {
      return values;
    }
  }

  public SortedMap getSubMap(Integer rtype) {
    return rmap == null ? null : rmap.getSubMap(rtype);
  }

  public Resource getFirstKey(Integer rtype) {
    try {
      return rmap == null ? null : (Resource) rmap.getFirstKey(rtype);
    } catch (Exception nseex) {
      return null;
    }
  }

  public Resource getLastKey(Integer rtype) {
    try {
      return rmap == null ? null : (Resource) rmap.getLastKey(rtype);
    } catch (Exception nseex) {
      return null;
    }
  }

  public boolean contains(Integer rtype) {
    return !isEmpty(rtype);
  }

  public boolean contains(Resource r) {
    return rmap == null ? false : rmap.contains(r);
  }

  public boolean contains(BigInteger r) {
    return rmap == null ? false : rmap.contains(r);
  }

  public Resource get(Resource r) {
    if (rmap == null) {
      return null;
    }
    Resource oldRsrc = (Resource)rmap.get(r);
    // A hit under scoring is given a fresh, highest score, which moves it away from eviction; for
    // example, with the counter at 7, the read resource gets score 8.
    if (oldRsrc != null && isScoringOn()) {
        removeScore(oldRsrc);
        addScore(oldRsrc);
        return oldRsrc;
    } else { 
        return oldRsrc;
    }
  }

  public Resource get(BigInteger r) {
    if (rmap == null) {
      return null;
    }
    Resource oldRsrc = (Resource)rmap.get(r);
    if (oldRsrc != null && isScoringOn()) {
        removeScore(oldRsrc);
        addScore(oldRsrc);
        return oldRsrc;
    } else { 
        return oldRsrc;
    }
  }


  public void add(Resource r) {
    // A limit of 0 rejects every resource.
    if (getMaxSize() == 0) {
      return;
    }
    // Without scoring, a full cache drops the resource, even an update of one already held. With
    // scoring, the resource is admitted and the lowest scores are evicted afterwards.
    if (!isScoringOn() && getMaxSize() > 0 && size() >= getMaxSize()) {
      NbaEngine.stats_rsrcoverflows++;
      rsrcoverflows++;
      return; 
    }
    // A resource needs an id and a positive segment, because the segment number is the type that
    // places it in a segment.
    if (r == null || r.getSegment() == null 
            || r.getSegment().intValue() <= 0 || r.getId() == null) {
      return;
    } else {
      if (rmap == null) {
        synchronized (this) {
          if (rmap == null) {
            // A blank Resource serves as the key comparator, and setSyncMap(true) is applied
            // before the map is published.
            SegmentedKeyMap newmap = new SegmentedKeyMap(new Resource(), new ResourceSegmenter());
            newmap.setSyncMap(true);
            rmap = newmap;
          }
        }
      }
      Object obj = rmap.put(r, r);
      Resource oldRsrc = (Resource) obj;
      // The resource is both key and value; a previous value marks the call as an update, which
      // leaves the per-type count unchanged.
      boolean isInsert = (oldRsrc == null);
      if (isInsert) {
        if (isSegmenterOn()) {
           ResourceSegmenter rsegr = (ResourceSegmenter)rmap.getSegmenter(); 
           if (rsegr != null) {
             rsegr.increment(r.getSegment());
           }
        }
        rsrcinserts++; rsrclaston = System.currentTimeMillis();
        if (isScoringOn()) { addScore(r); }
      } else { 
        if (isScoringOn()) {
          removeScore(oldRsrc); addScore(r);
        } 
        rsrcupdates++; rsrclaston = System.currentTimeMillis();
      }
      // Trims back to the limit through setMaxSize and counts each evicted resource as an
      // overflow. For example, a 101st insert under a limit of 100 evicts the one lowest-scored
      // resource and adds 1.
      if (isScoringOn() && getMaxSize() > 0 && size() > getMaxSize()) {
        int x = setMaxSize(getMaxSize());
        NbaEngine.stats_rsrcoverflows += x;
        rsrcoverflows += x;
      } 
      return; 
    }
  }
  
  public void remove(Resource r) {
    if (rmap != null && r!= null) {
      // Removal reverses add: it drops the map entry, lowers the type count if the segmenter is
      // on, counts the delete and drops the score.
      Resource prevR = (Resource)rmap.remove(r);
      if (prevR == null) {
        return; 
      }
      if (isSegmenterOn()) {
         ResourceSegmenter rsegr = (ResourceSegmenter)rmap.getSegmenter(); 
         if (rsegr != null) {
           rsegr.decrement(prevR.getSegment());
         }
      }
      rsrcdeletes++;
      if (isScoringOn()) { removeScore(prevR); }  
    }
  } 

  public void remove(BigInteger r) {
    if (rmap != null && r!= null) {
      Resource prevR = (Resource)rmap.remove(r);
      if (prevR == null) {
        return; 
      }
      if (isSegmenterOn()) {
         ResourceSegmenter rsegr = (ResourceSegmenter)rmap.getSegmenter(); 
         if (rsegr != null) {
           rsegr.decrement(prevR.getSegment());
         }
      }
      rsrcdeletes++;
      if (isScoringOn()) { removeScore(prevR); }  
    }
  } 


  /**
   * Keys and values are ResourceScore objects ordered by score, so firstKey is the group with the
   * lowest score.
   */
  private SortedMap rscoreMap = null; // <Long, ResourceScore>

  /**
   * Pre-incremented before use, so the first score given is 1.
   */
  private long rscscore = 0;

  /**
   * Gives the resource the next counter value and files it under a new ResourceScore. If an entry
   * with an equal score already existed, put replaces it and that entry's resources are merged
   * into the new one.
   */
  private synchronized void addScore(Resource r) {
    if (rscoreMap == null) {
      rscoreMap = Collections.synchronizedSortedMap(new TreeMap(new ResourceScore()));
    }
    r.setScore(++rscscore);
    long score = r.getScore();
    ResourceScore newrscore = new ResourceScore(score);
    ResourceScore prevrscore = (ResourceScore) rscoreMap.put(newrscore, newrscore);
    newrscore.add(r); 
    if (prevrscore == null) {
      return;
    }
    Resource[] prevrlist = prevrscore.getList();
    if (prevrlist == null) {
      return;
    }
    for (int i = 0; i < prevrlist.length; i++) { 
      newrscore.add(prevrlist[i]); 
    } 
  } 

  private synchronized void removeScore(Resource r) {
    // A score of 0 or less means the resource was never scored, so there is nothing to remove.
    if (rscoreMap == null || r.getScore() <= 0) {
      return;
    }
    // The bare Long score is used as the lookup key, which ResourceScore.compare accepts against
    // ResourceScore keys. An entry holding more than one resource loses only this one and is put
    // back.
    ResourceScore oldrscore = (ResourceScore) rscoreMap.remove(new Long(r.getScore()));
    if (oldrscore == null) {
      return;
    } else if (oldrscore.size() > 1) {
      oldrscore.remove(r); 
      rscoreMap.put(oldrscore, oldrscore);
    }
  }

  private int maxsize = -1;

  public int getMaxSize() {
    return maxsize;
  }

  /**
   * Returns the number of resources dropped. With scoring on, each loop pass evicts the first
   * resource of the lowest-scored group. For example, 12 resources under a limit of 10 evict the
   * two oldest-scored resources and return 2.
   */
  public int setMaxSize(int maxsize) {
    this.maxsize = maxsize;
    if (isEmpty() || size() <= maxsize || maxsize < 0) {
      return 0;
    }
    if (maxsize == 0 || size() == 1) { 
      int s = size();
      clear(); 
      return s;
    }
    // Without scoring there is no order to evict by, so the whole cache is cleared and its size
    // returned.
    if (!isScoringOn()) {
      int s = size();
      clear(); 
      return s;
    } 
    int x = 0;
    synchronized (this) {
      int overflows = size() - maxsize;
      try {
        for (x = 0; x < overflows && !isEmpty() && size() > maxsize; x++) {
          ResourceScore minscore = (ResourceScore) rscoreMap.firstKey();
          if (minscore == null) {
            x += size();
            clear();
            return x;
          }
          Resource[] rlist = minscore.getList();
          // An empty score group is removed from the score map, and x-- keeps that pass from
          // counting as an eviction.
          if (rlist == null || rlist.length == 0) {
            if (rscoreMap.remove(minscore) == null) {
              x += size(); 
              clear(); 
              return x;
            }
            x--;
            continue;
          }
          remove(rlist[0]);
        }
      } catch (Exception nseex) {     
        x += size();
        clear();
      } catch (Error error) {
        x += size(); 
        clear();
      }
    }
    return x;
  }

  public void clear() {
    if (rmap != null) {
      rsrclears += size();
      rmap.clear(); 
    }
    if (rscoreMap != null) { 
      rscoreMap.clear();  
    }
  }

  public String toString() {
    StringBuffer content = new StringBuffer();
    content.append("<ResourceCache");
    content.append("  size=\"" + size() + "\"");
    content.append("  maxsize=\"" + maxsize + "\"");
    content.append(">\r\n");
    content.append("\r\n");
    if (isEmpty()) {
      content.append("</ResourceCache>");
      return content.toString(); 
    }
    // Output segregated by ResourceType
    ResourceSegmenter rsegr = (ResourceSegmenter)rmap.getSegmenter(); 
    Integer[] seglist = rsegr.getSegmentList();
    if (seglist != null && seglist.length != 0) {
      for (int i = 0; i < seglist.length; i++) {
        int size = size(seglist[i]);
        if (size == 0) {
          continue;
        }
        content.append("   <ResourceType");
        String typename = ResourceTypeCatalog.getInstance().getName(seglist[i]);
        content.append("  type=\"" + typename + "\"");
        content.append("  size=\"" + size + "\"");
        content.append(">\r\n");
        content.append("   </ResourceType>\r\n");
      }
      content.append("</ResourceCache>");
      return content.toString();
    } else {
      content.append("</ResourceCache>");
      return content.toString();
    }  
  }
}
