/*
 * Keeps the records of one record key in a sorted map keyed by sequence number, ordered by the
 * optional Range comparator. Every insert, delete and clear also updates the owning stream's
 * counters and the shared RecordCache counters. The stream is resolved lazily from the key through
 * StreamCatalog and cached, so a key must be set before add can store anything. The map is created
 * on the first accepted add, and until then every reader reports an empty line. setMaxSize trims
 * from the lowest sequence numbers through remove, which deletes nothing while the stream's
 * process mode is -1 or its insert mode is -2.
 */
package com.adventnet.nba.store;

import com.adventnet.nba.data.Record;
import com.adventnet.nba.data.RecordKey;
import com.adventnet.nba.dstruct.Range;
import com.adventnet.nba.engine.NbaEngine;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maintains Records per key based on the maxsize. 
 * Any duplicate record inserted or updated is checked on seqno and overrides it.
 */

public class RecordLine {

  private static final Logger LOGGER = Logger.getLogger(RecordLine.class.getName());

  /**
   * A RecordLine is valid when it has a valid RecordKey.
   */
  public static boolean isValid(RecordLine rline) {
    if (rline == null || RecordKey.isValid(rline.getRecordKey()) == false) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Cached result of getStream; setRecordKey resets it so the next call resolves the stream for
   * the new key.
   */
  private Stream stm = null;
  private RecordKey rkey = null;
  /**
   * Handed to the TreeMap when the map is built; when it is null, sequence numbers sort by their
   * natural ordering.
   */
  private Range compar = null;

  /**
   * Stays null until the first accepted add; size, isEmpty and the getters treat null as empty.
   */
  private SortedMap syncrecMap = null; // <Seqno, Record>
  /**
   * -1 means no limit, 0 makes add drop every record, and a positive value caps the number of
   * sequence numbers held.
   */
  private int maxsize = -1;

  public RecordLine() {
  }

  public RecordLine(RecordKey rkey) {
    this.rkey = rkey;
  }

  public RecordLine(Range compar, RecordKey rkey) {
    this.compar = compar;
    this.rkey = rkey;
  }

  public RecordKey getRecordKey() {
    return rkey;
  }

  public void setRecordKey(RecordKey rkey) {
    // The key changes only while the line holds no records, so stored records always match the
    // stream resolved from the key; on a non-empty line the call does nothing.
    if (isEmpty()) {
      this.rkey = rkey;
      this.stm = null;
    }
  }

  private Stream getStream() {
    if (stm != null) {
      return stm;
    } else {
      if (getRecordKey() == null) {
        return null;
      } else {
        // Resolved once and cached; if the catalog returns null, the lookup is repeated on the
        // next call.
        stm = StreamCatalog.getInstance().getResolvedStream(getRecordKey().getStream());
        return stm;
      }
    }
  }

  public Range getComparator() {
    return compar;
  }

  private void setComparator(Range compar) {
    this.compar = compar;
  }

  public int size() {
    try {
      return syncrecMap == null ? 0 : syncrecMap.size();
    } catch (Exception ex) {
      return 0;
    }
  }

  public boolean isEmpty() {
    try {
      return syncrecMap == null ? true : syncrecMap.isEmpty();
    } catch (Exception ex) {
      return true;
    }
  }

  public Comparable[] getSeqNoList() {
    if (isEmpty()) {
      return null;
    }
    Object[] keys = syncrecMap.keySet().toArray();
    if (keys == null || keys.length == 0) {
        return null;
    } else {
        Comparable[] seqnoList = new Comparable[keys.length];
        System.arraycopy(keys, 0, seqnoList, 0, keys.length);
        return seqnoList;
    }
  }

  public Object[] getList() {
    if (isEmpty()) {
      return null;
    }
    // Locking the synchronized map keeps the values snapshot consistent with concurrent add and
    // remove.
    synchronized (syncrecMap) {
      Object[] values = syncrecMap.values().toArray();
      if (values == null || values.length == 0) {
        return null;
      } else {
        Record[] recList = new Record[values.length];
        System.arraycopy(values, 0, recList, 0, values.length);
        for (int i = 0; i < recList.length; i++) {
          LOGGER.log(Level.FINE, "Recline getList : "+recList[i]);
        }
        try {
          int pmode = getStream().getProcessMode();
          int imode = getStream().getInsertMode();
          // Records are handed out only when the process mode is -1 or the insert mode is -2; in
          // any other mode this returns null and the records stay. An exception, such as no
          // resolved stream, also yields null.
          if (pmode != -1 && imode != -2) {
            return null;
          } else {
            // The values array was taken before clear, so the caller still receives every record
            // even though the line is now empty.
            clear();
            getStream().decrement(-1);
            return values;
          }
        } catch (Exception npex) {
          return null;
        }
      }
    }
  }

  public Record get(Comparable seqno) {
    return seqno == null || isEmpty() ? null : (Record) syncrecMap.get(seqno);
  }

  public Record getFirst() {
    try {
      // The catch covers a map that empties between isEmpty and firstKey, since firstKey throws on
      // an empty map.
      return isEmpty() ? null : get((Comparable)syncrecMap.firstKey());
    } catch (Exception nseex) {
      return null;
    }
  }

  public Record getLast() {
    try {
      return isEmpty() ? null : get((Comparable)syncrecMap.lastKey());
    } catch (Exception nseex) {
      return null;
    }
  }

  public void add(Record rec) {
    // With a limit of 0 or no resolvable stream, the record is dropped without touching any
    // counter.
    if (getMaxSize() == 0 || getStream() == null) {
       return;
    }
    // Drop the record when the line is already full.
    if (getMaxSize() > 0 && size() >= getMaxSize()) {
      NbaEngine.stats_recdoverflows++;
      RecordCache.recdoverflows++;
      getStream().recdoverflows++;
      return;
    }
    if (rec == null || rec.getSeqNo() == null || rec.getStream() == null) {
      LOGGER.log(Level.INFO, "RecLine add rec null : ");
      return;
    }
    // A record whose stream id differs from this line's stream is rejected.
    if (!rec.getStream().equals(getStream().getId())) {
        LOGGER.log(Level.INFO, "Recline add stream unequal : "+rec);
        return;
    }
    // Double-checked creation under the instance lock builds the map only once when several
    // threads add at the same time.
    if (syncrecMap == null) {
      synchronized (this) {
        if (syncrecMap == null) {
          syncrecMap = Collections.synchronizedSortedMap(new TreeMap(getComparator())); 
        }
      }
    }
    Record prevrec = null;
    synchronized (syncrecMap) {
      prevrec = (Record) syncrecMap.put(rec.getSeqNo(), rec);
    }
    // For example, two adds with sequence number 5: the first raises the stream count and the
    // insert counters, and the second replaces the record without counting.
    if (prevrec == null) { // a new seqno, not an update
      LOGGER.log(Level.FINE, "Recline syncrecmap ret null : "+rec);
      getStream().increment();
      RecordCache.recdinserts++;
      getStream().recdinserts++;
    } else {
      LOGGER.log(Level.FINE, "Recline syncrecmap put : "+rec);
    }
    // The last-on time is refreshed for updates as well as inserts.
    long laston = System.currentTimeMillis();
    getStream().setLastOn(laston);
    RecordCache.recdlaston = laston;
  }

  public void remove(Comparable seqno) {
    if (seqno == null || isEmpty()) {
      return;
    }
    try {
      int pmode = getStream().getProcessMode();
      int imode = getStream().getInsertMode();
      // This is the opposite of getList's condition: records are deleted only when the process
      // mode is not -1 and the insert mode is not -2.
      if (pmode == -1 || imode == -2) {
        return;
      } else {
        Record prevrec = null;
        synchronized (syncrecMap) {
          prevrec = (Record) syncrecMap.remove(seqno);
        }
        if (prevrec != null) {
          LOGGER.log(Level.FINE, "Recline syncrecmap remove : "+prevrec);
          getStream().decrement();
          RecordCache.recddeletes++;
          getStream().recddeletes++;
        }
      }
    } catch (Exception e) {
      // Ignore
    }
    return;
  }

  public int getMaxSize() {
    return maxsize;
  }

  /**
   * Returns how many records were dropped. It returns 0 when the line already fits or when the
   * limit is negative. For example, 5 records with a limit of 3 give 2 overflows, and the loop
   * removes the two lowest sequence numbers.
   */
  public int setMaxSize(int maxsize) {
    this.maxsize = maxsize;
    if (isEmpty() || size() <= maxsize || maxsize < 0) {
      return 0;
    }
    // A limit of 0, or a line holding a single record, clears everything and returns the previous
    // size.
    if (maxsize == 0 || size() == 1) {
      int s = size(); 
      clear(); 
      return s;
    }
    int x = 0;
    synchronized(this) {
      int overflows = size() - maxsize;
      try {
        for (x = 0; x < overflows && !isEmpty() && size() > maxsize; x++) {
          Comparable fseqno = (Comparable) syncrecMap.firstKey();
          if (fseqno == null) { 
            x += size();
            clear(); return x; 
          }
          remove(fseqno);
          Comparable nextseqno = (Comparable) syncrecMap.firstKey();
          // If the same sequence number is still first after remove, as happens when the stream's
          // modes make remove skip, the whole line is cleared and its size is added to the count.
          if (nextseqno != null && fseqno.equals(nextseqno)) {
            x += size();  
            clear(); return x;
          }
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
    if (syncrecMap != null) {
      // Cleared records are added to the RecordCache and stream clear counters, which needs a
      // resolvable stream.
      int clears = size();
      RecordCache.recdclears += clears;
      getStream().recdclears += clears;
      syncrecMap.clear();
    }
  }

  public String toString() {
    // Returns null rather than an empty tag for an empty line.
    if (isEmpty()) {
      return null;
    }
    StringBuffer content = new StringBuffer();
    content.append("<RecordLine");
    content.append(" size=\"" + size() + "\"");
    content.append(" maxsize=\"" + getMaxSize() + "\"");
    content.append(">\r\n");
    content.append("   " + getRecordKey().toString() + "\r\n");
    content.append("</RecordLine>");
    return content.toString();
  }

}
