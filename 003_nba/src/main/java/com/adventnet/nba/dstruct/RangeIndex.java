/*
 * Keeps a set of Range objects in a sorted map, where each Range is both key and value and the
 * order comes from a Range used as the map's comparator. The map is created on the first
 * successful add, and from then on the comparator and the synchronized-map choice can't change.
 * Mode and merger can change only while the index is empty. add and remove call getOverlapList,
 * which is built on getOverlapMap, to find the stored entries that compare equal to the given
 * range. They take those entries out, split them with the comparator's resolve, and put the pieces
 * back with merged mappings (LOOKUP) or adjusted inclusion/exclusion counts (RESOLVE). Span
 * arithmetic is always delegated to the comparator.
 */
package com.adventnet.nba.dstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * RangeIndex maintains a set of <tt>Range</tt> objects in an index which is 
 * traversable. The keys of the underlying map are the <tt>Range</tt> objects,
 * ordered by the comparator <tt>Range</tt>. The RangeIndex can operate in
 * BLOCK or LOOKUP or RESOLVE mode.
 *
 * <p>BLOCK mode rejects a Range that overlaps an existing entry and only
 * removes entries that match the given Range exactly.</p> 
 *
 * <p>LOOKUP mode assumes that the RangeIndex consists of Range objects with a 
 * <tt>KeySet</tt> mapped to that range. When overlapping Ranges are added,
 * the Ranges get split and the mappings of the common blocks are merged. When
 * overlapping Ranges are removed, the mappings of the common blocks are
 * demerged.</p>
 *
 * <p>RESOLVE mode counts inclusions and exclusions for each block of the
 * overlapping Ranges.</p>
 */
public class RangeIndex implements Cloneable {

    /**
     * RANGE MANAGEMENT DEFINITIONS
     */    

    public static final int FAILED   = 0;
    /**
     * Result codes returned by add and remove. FAILED is zero, so callers can test for any success
     * with a non-zero check.
     */
    public static final int INSERTED = 1;
    public static final int UPDATED  = 2;
    public static final int DELETED  = 3;
    
    /**
     * Mode values. setMode turns any other number into BLOCK.
     */
    public static final int BLOCK = 0;
    public static final int LOOKUP = 1;
    public static final int RESOLVE = 2;
    
    /**
     * Read by newMap when the map is created, so it only has an effect if it is set before the
     * first add.
     */
    private boolean issyncmap = false;
    /**
     * Created lazily by add. Until then a null map stands for an empty index, and every accessor
     * checks for that case.
     */
    private SortedMap   rmap  = null;
    
    private int mode             = BLOCK;
    /**
     * Used only in LOOKUP mode. When it is null, add and remove fall back to the mapping's own
     * mergeTo/demergeTo.
     */
    private KeySet merger      = null;
    /**
     * Handed to TreeMap as its comparator. It also supplies resolve, getSuccessor, getSpan and
     * getSum for the splitting and span arithmetic.
     */
    private Range  compar     = null;

    /**
     * Constructs a RangeIndex in BLOCK mode without a Merger and with a 
     * <tt>Comparator</tt> to manage the Ranges in the RangeIndex.
     * @param compar The <tt>Comparator</tt> to decipher the contents in  
     * the RangeIndex.
     */
    public RangeIndex(Range compar) {
        // A null merger is passed because a BLOCK index never merges mappings.
        this(BLOCK, compar, null);
    }

    /**
     * Constructs a RangeIndex in LOOKUP mode with a Merger and with a  
     * <tt>Comparator</tt> to manage the Ranges in the RangeIndex.
     * @param merger KeySet which specifies the merger to use for 
     * managing the mappings of the overlapping ranges in the index.
     * @param compar The <tt>Comparator</tt> to decipher the contents in  
     * the RangeIndex.
     */
    public RangeIndex(Range compar, KeySet merger) {
        this(LOOKUP, compar, merger);
    }

    /**
     * Constructs a RangeIndex with a <tt>Comparator</tt> to manage the Ranges
     * in the RangeIndex. The merger is only used in LOOKUP mode.
     * @param merger KeySet which specifies the merger to use for 
     * managing the mappings of the overlapping ranges in the index.
     * @param compar The <tt>Comparator</tt> to decipher the contents in  
     * the RangeIndex.
     * @param mode specifies the mode in which the RangeIndex can behave.
     * Unknown values fall back to BLOCK.
     */
    public RangeIndex(int mode, Range compar, KeySet merger) {
        // setMode must run first, because the constructor reads the resulting mode to decide
        // whether the merger is stored.
        setMode(mode);
        setComparator(compar);
        if ( getMode() == LOOKUP ) {
            setMerger(merger);
        }
    }

    /**
     * Tells whether the map is, or will be, wrapped by Collections.synchronizedSortedMap.
     */
    public boolean isSyncMap() {
        return issyncmap;
    }

    public void setSyncMap(boolean issyncmap) {
        // Once the map exists the flag is fixed, because the map was already built with or without
        // the wrapper.
        if ( rmap == null ) {
            this.issyncmap = issyncmap;
        }
    }

    /**
     * Takes the settings from the index passed in rather than from this, so clone and merge can
     * build a map for a new index.
     */
    private SortedMap newMap(RangeIndex rix) {
        return (!rix.isSyncMap() ? new TreeMap(rix.getComparator())
            : Collections.synchronizedSortedMap(
            new TreeMap(rix.getComparator()) ));
    }

    public int getMode() {
        return mode;
    }
    
    /**
     * Allowed only while empty, which also covers an index that was filled and then cleared.
     * Changing the mode under existing entries would mix entries split or counted under different
     * rules.
     */
    public void setMode(int mode) {
        if ( !isEmpty() ) {
            return;
        }
        this.mode = (mode==LOOKUP) || (mode==RESOLVE) ? mode : BLOCK;
    }

    public Range getComparator() {
        return compar;
    }
    
    /**
     * Frozen once the map exists, because the TreeMap keeps the comparator it was built with.
     */
    public void setComparator(Range compar) {
        if ( rmap == null ) {
            this.compar = compar;
        }
    }

    public KeySet getMerger() {
        return merger;
    }
    
    /**
     * Like mode, the merger can be replaced only while no entries depend on the mappings it
     * produced.
     */
    public void setMerger(KeySet merger) {
        if ( isEmpty() ) {
            this.merger = merger;
        }
    }

    public int size() {
        return ( rmap == null ? 0 : rmap.size() );
    }
    
    public boolean isEmpty() {
        return ( rmap == null ? true : rmap.isEmpty() );
    }
    
    /**
     * Empties the map but keeps it, so the comparator and sync setting stay frozen even though
     * mode and merger become changeable again.
     */
    public synchronized void clear() {
        if ( rmap != null ) {
            rmap.clear();
        }
    }
    
    @Override
    public Object clone() {
        // The comparator and merger are cloned, but putAll copies references, so the clone holds
        // the same Range objects as this index. Changing a Range's mapping or counts affects both.
        Range crc = ( getComparator() == null ? null : 
            (Range) getComparator().clone() );
        KeySet merger = ( getMerger() == null ? null : 
            (KeySet)  getMerger().clone() );
        // Goes through the three-argument constructor, so the merger is dropped unless the mode is
        // LOOKUP.
        RangeIndex rix = new RangeIndex(getMode(), crc, merger);
        // The sync flag must be copied before newMap runs, because newMap reads it.
        rix.setSyncMap(this.isSyncMap());
        if ( rmap != null ) {
            rix.rmap = rix.newMap(rix);
            rix.rmap.putAll(this.rmap);
        }
        return rix;
    }

    /**
     * Merges two RangeIndexes. The return value of this method is a
     * RangeIndex which is built by adding the <tt>Range</tt> objects of the
     * two RangeIndexes.
     * rix3 = rix1 + rix2.
     * <li> The return would be null only when both rix1 and rix2 are null or
     * empty.
     * <li> The return would be a copy of rix1 or rix2 when the other one
     * is null or empty.
     * @param rix1 The <tt>RangeIndex</tt> to be added to the second <tt>RangeIndex</tt>.
     * @param rix2 The <tt>RangeIndex</tt> to be added to the first <tt>RangeIndex</tt>.
     * @return <tt>RangeIndex</tt> which has the results of the merge of two 
     * RangeIndexes, or null when both RangeIndexes are null/empty.
     */
    public RangeIndex merge(RangeIndex rix1, RangeIndex rix2) {

        // A null index and an empty index are treated the same way.
        boolean s1 = ( rix1 == null ? true : rix1.isEmpty() );
        boolean s2 = ( rix2 == null ? true : rix2.isEmpty() );
        if ( s1 && s2 ) {
            return null;
        }
        // Only rix2 has entries, so the copy takes its mode, comparator, merger and sync setting.
        if ( s1 ) {
            Range crc = ( rix2.getComparator() == null ? null :
                (Range) rix2.getComparator().clone() );
            KeySet merger = ( rix2.getMerger() == null ? null :
                (KeySet)  rix2.getMerger().clone() );
            RangeIndex rix = new RangeIndex(rix2.getMode(), crc, merger);
            rix.setSyncMap(rix2.isSyncMap());
            rix.rmap  = rix.newMap(rix);
            rix.rmap.putAll(rix2.rmap);
            return rix;
        }
        if ( s2 ) {
            Range crc = ( rix1.getComparator() == null ? null :
                (Range) rix1.getComparator().clone() );
            KeySet merger = ( rix1.getMerger() == null ? null :
                (KeySet)  rix1.getMerger().clone() );
            RangeIndex rix = new RangeIndex(rix1.getMode(), crc, merger);
            rix.setSyncMap(rix1.isSyncMap());
            rix.rmap  = rix.newMap(rix);
            rix.rmap.putAll(rix1.rmap);
            return rix;
        }

        // When both have entries, the settings of rix1 win.
        Range crc = ( rix1.getComparator() == null ? null :
            (Range) rix1.getComparator().clone() );
        KeySet merger = ( rix1.getMerger() == null ? null :
            (KeySet)  rix1.getMerger().clone() );
        RangeIndex rix = new RangeIndex(rix1.getMode(), crc, merger);
        rix.setSyncMap(rix1.isSyncMap());
        rix.rmap  = rix.newMap(rix);
        rix.rmap.putAll(rix1.rmap);
        // Entries of rix2 are put with plain map semantics. An entry that compares equal to a key
        // of rix1 replaces that key's value instead of being split or merged the way add does it.
        rix.rmap.putAll(rix2.rmap);
        return rix;
    }

    /**
     * Builds a temporary RESOLVE index from the given ranges with this index's comparator.
     * Overlapping ranges are split into blocks that count how many inclusions and exclusions cover
     * them. add writes these counts into the given Range objects themselves.
     */
    public Range[] resolve(Range[] rlist) {
        
        if ( ( rlist == null ) || ( rlist.length == 0 ) ) {
            return null;
        }
        // A null merger is passed because RESOLVE mode keeps counts instead of mappings.
        RangeIndex rix = new RangeIndex(RESOLVE, getComparator(), null);
        for ( int i = 0; i < rlist.length; i++ ) {
            // A range that makes add throw is skipped, so the rest can still be resolved. A range
            // that add rejects with FAILED is skipped as well.
            try {
                rix.add(rlist[i]);
            }
            catch(Exception ex) {
                continue;
            }
        }

        Range[] rrlist = rix.getList();
        if ( ( rrlist == null ) || ( rrlist.length == 0 ) ) {
            return null;
        }

        // Keeps only blocks covered by more inclusions than exclusions. For example, a block with
        // incl 2 and excl 1 is kept, while one with incl 1 and excl 1 is dropped.
        ArrayList incl_rrlist = new ArrayList();
        for ( int i = 0; i < rrlist.length; i++ ) {
            if ( ( (Range) rrlist[i] ).getIncl() -
                ( (Range) rrlist[i] ).getExcl() > 0 ) {
                incl_rrlist.add(rrlist[i]);
            }
        }
        if ( incl_rrlist.isEmpty() ) {
            return null;
        }

        Object[] elements = incl_rrlist.toArray();
        Range[] netrlist = new Range[elements.length];
        System.arraycopy(elements, 0, netrlist, 0, elements.length);
        return netrlist;
    }
    
    /**
     * Returns the entries in comparator order as a new array, or null rather than an empty array
     * when there are none.
     */
    public Range[] getList() {
        
        if( isEmpty() ) {
            return null;
        }
        
        Object[] keys = rmap.keySet().toArray();
        if ( ( keys == null ) || ( keys.length == 0 ) ) {
            return null;
        }
        
        Range[] rlist = new Range[keys.length];
        System.arraycopy(keys, 0, rlist, 0, keys.length);
        return rlist;
    }

    /**
     * Same as the key set of getOverlapMap in comparator order. It returns null both when nothing
     * overlaps and when the lookup fails.
     */
    public Range[] getOverlapList(Range r) {
        
        SortedMap olapmap = getOverlapMap(r);
        if ( ( olapmap == null ) || olapmap.isEmpty() ) {
            return null;
        }
        Object[] olaps = olapmap.keySet().toArray();
        if ( ( olaps == null ) || ( olaps.length == 0 ) ) {
            return null;
        }

        Range[] olaplist = new Range[olaps.length];
        System.arraycopy(olaps, 0, olaplist, 0, olaps.length);
        return olaplist;
    }

    /**
     * Returns a live view of the map, so changes made through it reach the index. add and remove
     * copy it into an array with getOverlapList before they change the map.
     */
    public SortedMap getOverlapMap(Range r) {
        
        if ( isEmpty() || (getComparator() == null) ) {
            return null;
        }
        if ( ( r == null ) || 
            ( r.getMin() == null ) || (r.getMax() == null) ) {
            return null;
        }
        // If no key compares equal to r, nothing overlaps it and no view is built.
        if ( !rmap.containsKey(r) ) {
            return null;
        }
        
        // These lookups pass bare min/max values to a map keyed by Range, so the comparator must
        // be able to compare a plain value with a stored Range. A hit is the stored entry
        // containing that point.
        Range minR = (Range) rmap.get(r.getMin());
        Range maxR = (Range) rmap.get(r.getMax());
        // Each bound is widened to the whole stored range found at that end, so entries that only
        // partly overlap r stay in the view.
        Comparable min = ( minR == null ? r.getMin() : minR.getMin());
        Comparable max = ( maxR == null ? r.getMax() : maxR.getMax());
        
        try {
            // subMap excludes its upper bound, so the successor of max makes max itself inclusive.
            return rmap.subMap(min, getComparator().getSuccessor(max));
        }
        catch(Exception ex) {
            return null;
        }
    }

    /**
     * The lookup goes through the comparator, so a point value or a Range key both work.
     */
    public boolean contains(Comparable key) {
        if ( ( key == null ) || isEmpty() ) {
            return false;
        }
        return rmap.containsKey(key);
    }

    public Range get(Comparable key) {
        
        // Only point values are accepted. A Range key gives null even when an equal entry exists,
        // and getOverlapList is the call that handles ranges.
        if ( (key instanceof Range) ) {
            return null;
        }
        if ( ( key == null ) || isEmpty() ) {
            return null;
        }
        return (Range) rmap.get(key);
    }
    
    public Range getFirst() {
        // These keys are the lowest and highest entries in comparator order.
        return ( isEmpty() ? null : (Range) rmap.firstKey() );
    }
    
    public Range getLast() {
        return ( isEmpty() ? null : (Range) rmap.lastKey() );
    }
    
    public Comparable getMin() {
        return ( isEmpty() ? null : getFirst().getMin() );
    }
    
    public Comparable getMax() {
        return ( isEmpty() ? null : getLast().getMax() );
    }
    
    /**
     * Measures from the lowest min to the highest max, so gaps between entries are counted.
     * Compare getTrueSpan, which adds up only the covered parts.
     */
    public Comparable getSpan() {

        Range cr   = getComparator();
        if ( isEmpty() || ( cr == null ) ) {
            return null;
        }
        try {
            return cr.getSpan(getMax(), getMin());
        }
        catch(Exception ex) {
            return null;    
        }
    }

    /**
     * Adds the span of every stored range with the comparator's getSum, so gaps are left out. Any
     * exception from the arithmetic gives null.
     */
    public Comparable getTrueSpan() {
     
        Range cr   = getComparator();
        if ( isEmpty() || ( cr == null ) ) {
            return null;
        }
        try {
            Iterator i = rmap.keySet().iterator();
            if ( !i.hasNext() ) {
                return null;
            }
            else {
                Comparable truespan = ((Range) i.next()).getSpan(); 
                while( i.hasNext() ) {
                    truespan = cr.getSum(truespan, 
                        ((Range) i.next()).getSpan() );
                }
                return truespan;
            }
        }
        catch(Exception ex) {
            return null;
        }
    }

    /**
     * Measures how much of r is covered by stored entries. The first and last overlapping entries
     * are clipped to r, and the entries in between count in full.
     */
    public Comparable getTrueSpan(Range r) {
        
        Range cr = getComparator();
        if ( cr == null ) {
            return null;
        }

        try {
            Range[] olaplist = getOverlapList(r);
            if ( ( olaplist == null ) || ( olaplist.length == 0 ) ) {
                return null;
            }
            // Clipping: with overlaps [1,5], [7,9] and [11,20] and r = [3,15], min becomes 3 and
            // max becomes 15.
            Comparable min = ( cr.compare(olaplist[0].getMin(), r.getMin()) > 0 ?
                olaplist[0].getMin() : r.getMin() );
            Comparable max = ( cr.compare(olaplist[olaplist.length-1].getMax(),  
                r.getMax()) < 0 ? olaplist[olaplist.length-1].getMax() : r.getMax() );
            
            Comparable truespan = null;
            // A single overlap is measured directly between the clipped bounds.
            if ( olaplist.length == 1 ) {
                return truespan = cr.getSpan(max, min);
            }
            
            // Continuing the example, this is span(5,3), then the span of [7,9] is added, and
            // finally span(15,11).
            truespan = cr.getSpan(olaplist[0].getMax(), min );
            for ( int i = 1; i < olaplist.length - 1; i++) {
                truespan = cr.getSum(truespan, 
                    olaplist[i].getSpan());
            }
            truespan = cr.getSum(truespan,
                cr.getSpan(max, olaplist[olaplist.length-1].getMin()));
            return truespan;
        }
        catch(Exception ex) {
            return null;
        }
    }

    /**
     * Inserts r, or splits it against the entries it overlaps. In RESOLVE mode it also writes
     * incl/excl counts into r itself.
     */
    public synchronized int add(Range r) {
        
        if ( getComparator() == null ) {
            return FAILED;
        }

        if ( ( r == null ) || ( r.getMin() == null ) || ( r.getMax() == null ) ) {
            return FAILED;
        }
        
        // Only RESOLVE mode accepts exclusion ranges.
        if ( ( getMode() != RESOLVE ) && r.isExcl() ) {
            return FAILED;
        }
        
        // The map is created here on the first valid add, which freezes the comparator and sync
        // setting.
        if ( rmap == null ) {
            rmap = newMap(this);
        }
        
        // containsKey uses the comparator, so a key that compares equal to r (an overlap) sends
        // control to the splitting path below.
        if ( !rmap.containsKey(r) ) {

            // A fresh block in RESOLVE mode starts with a count of one on the side matching its
            // kind.
            if ( getMode() == RESOLVE ) {
                if (  r.isExcl() ) {
                    r.setExcl(1);
                    r.setIncl(0);
                }
                else {
                    r.setExcl(0);
                    r.setIncl(1);
                }
            }

            if ( rmap.put(r,r) == null ) {
                return INSERTED;
            }
            else {
                return UPDATED;
            }
        }
        
        // BLOCK mode refuses any range that overlaps an existing entry.
        if ( getMode() == BLOCK ) {
            return FAILED;
        }

        Range[] olaplist = getOverlapList(r);
        if ( ( olaplist == null ) || ( olaplist.length == 0 ) ) {
            return FAILED;
        }
        
        // Holds the part of r still to be resolved. A remainder that extends past one overlapped
        // entry is carried forward to the next.
        Range current = r; 

        for ( int i = 0; i < olaplist.length; i++ ) {

            if ( olaplist[i] == null ) {
                continue;
            }
            
            // The entry is taken out before it is split, so its pieces can be put back without
            // colliding with the old key.
            Range olaper = (Range) rmap.remove( olaplist[i] );
            if ( olaper == null) {
                continue;
            }
            
            // The comparator splits the pair into pieces. Each piece is then classified by how it
            // compares with the old entry and with r.
            Range[] memblist = getComparator().resolve(current, olaper);
            if ( ( memblist == null ) || ( memblist.length == 0 ) ) {
                continue;
            }
            
            for ( int j = 0; j < memblist.length; j++) {
                
                Range memb = memblist[j];
                if ( memb == null ) {
                    continue;
                }
                
                int pos = getComparator().compare(memb, olaper);
                KeySet mapping = null;
                // A piece equal to both the old entry and r is the common block. It gets the
                // merged mapping or one more count.
                if ( ( pos == 0 ) && ( getComparator().compare(memb, r) == 0) ) {
                    if ( getMode() == LOOKUP ) {
                        if ( getMerger() != null ) {
                            // The merger receives the old mapping first and the new one second.
                            mapping = (KeySet) getMerger().merge(
                                olaper.getMapping(), r.getMapping() );
                        }
                        else  { // Default behaviour
                            if ( olaper.getMapping() != null ) {
                                mapping = (KeySet) olaper.getMapping().mergeTo(
                                    r.getMapping());
                            }
                            else {
                                mapping = r.getMapping();
                            }
                        }
                    }
                    else if ( getMode() == RESOLVE ) {
                        if ( r.isExcl() ) {
                            memb.setExcl(olaper.getExcl() + 1);
                            memb.setIncl(olaper.getIncl());
                        }
                        else {
                            memb.setExcl(olaper.getExcl());
                            memb.setIncl(olaper.getIncl() + 1);
                        }
                    }
                }
                else if ( pos == 0 ) {
                    if ( getMode() == LOOKUP ) {
                        mapping = olaper.getMapping();
                    }
                    else if ( getMode() == RESOLVE ) {
                        memb.setExcl(olaper.getExcl());
                        memb.setIncl(olaper.getIncl());
                    }
                }
                else if ( pos < 0 ) {
                    if ( getMode() == LOOKUP ) {
                        mapping = r.getMapping();
                    }
                    else if ( getMode() == RESOLVE ) {
                        if ( r.isExcl() ) {
                            memb.setExcl(1);
                            memb.setIncl(0);
                        }
                        else {
                            memb.setExcl(0);
                            memb.setIncl(1);
                        }
                    }
                }
                else {
                    // The remainder past this overlap is resolved against the next one
                    if ( (i + 1) != olaplist.length ) {
                        // The piece is not stored yet. It becomes the range resolved against the
                        // next overlapped entry.
                        current = memb;
                        continue;
                    }
                    // After the last overlapped entry, the trailing piece belongs to r alone.
                    if ( getMode() == LOOKUP ) {
                        mapping = r.getMapping();
                    }
                    else if ( getMode() == RESOLVE ) {
                        if ( r.isExcl() ) {
                            memb.setExcl(1);
                            memb.setIncl(0);
                        }
                        else {
                            memb.setExcl(0);
                            memb.setIncl(1);
                        }
                    }
                }

                if ( getMode() == LOOKUP ) {

                    if ( mapping != null ) {
                        // The mapping is cloned so that pieces of the same original range don't
                        // share one KeySet that a later merge would change for all of them.
                        memb.setMapping((KeySet) mapping.clone());
                    }
                    else {
                        memb.setMapping(null);
                    }
                }
                rmap.put(memb, memb);
            }
        }
        // Reports UPDATED whenever the splitting path runs, even if a step above was skipped.
        return UPDATED;
    }
    
    /**
     * Takes r out of the index. In LOOKUP and RESOLVE modes only the part of each overlapped entry
     * that r covers is affected, and the rest is put back.
     */
    public synchronized int remove(Range r) {
        
        if ( isEmpty()|| (getComparator() == null) ) {
            return FAILED;
        }

        if ( ( r == null ) || ( r.getMin() == null ) || ( r.getMax() == null ) ) {
            return FAILED;
        }
        
        // An r that overlaps nothing fails here, before any mode-specific work.
        if ( !rmap.containsKey(r) ) {
            return FAILED;
        }
        
        if ( ( getMode() != RESOLVE ) && r.isExcl() ) {
            return FAILED;
        }
        
        Range[] olaplist = getOverlapList(r);
        if ( (olaplist == null) || ( olaplist.length == 0 ) ) {
            return FAILED;
        }

        // BLOCK mode deletes only a single entry whose min and max equal r's bounds exactly. Any
        // partial overlap fails.
        if ( getMode() == BLOCK ) {
            if ( ( olaplist.length == 1) && ( olaplist[0] != null ) ) {
                if ( ( (Range) olaplist[0] ).getMin().equals(r.getMin() ) &&
                    ( (Range) olaplist[0] ).getMax().equals(r.getMax() ) ) {
                    if ( rmap.remove(olaplist[0]) != null ) {
                        return DELETED;
                    }
                }
            }
            return FAILED;
        }   

        for ( int i = 0; i < olaplist.length; i++ ) {

            if ( olaplist[i] == null ) {
                continue;
            }
            
            Range olaper = (Range) rmap.remove( olaplist[i] );
            if ( olaper == null) {
                continue;
            }
            
            // Splits r against the old entry the same way add does. This time only the pieces
            // inside the old entry are kept.
            Range[] memblist = getComparator().resolve(r, olaper);
            if ( ( memblist == null ) || ( memblist.length == 0 ) ) {
                continue;
            }
            
            for ( int j = 0; j < memblist.length; j++) {
                
                Range memb = memblist[j];
                if ( memb == null ) {
                    continue;
                }
                int pos = getComparator().compare(memb, olaper);
                KeySet mapping = null;
                // Common block: the mapping is demerged or the count is lowered. The block is
                // dropped when nothing is left.
                if ( ( pos == 0 ) && ( getComparator().compare(memb, r) == 0) ) {
                    if ( getMode() == LOOKUP ) {
                        if ( getMerger() != null ) {
                            mapping = (KeySet) getMerger().demerge(
                                olaper.getMapping(), r.getMapping() );
                        }
                        else  { // Default behaviour
                            if ( olaper.getMapping() != null ) {
                                mapping = (KeySet) olaper.getMapping().demergeTo(
                                    r.getMapping());
                            }
                            else {
                                // With no merger and no old mapping, the common block is dropped.
                                continue;
                            }
                        }
                        if ( ( mapping == null ) || mapping.isEmpty() ) {
                            continue;
                        }
                    }
                    else if ( getMode() == RESOLVE ) {
                        if ( r.isExcl() ) {
                            // In RESOLVE mode an exclusion range lowers the exclusion count and an
                            // inclusion range lowers the inclusion count.
                            memb.setExcl(olaper.getExcl() - 1);
                            memb.setIncl(olaper.getIncl());
                        }
                        else {
                            memb.setExcl(olaper.getExcl());
                            memb.setIncl(olaper.getIncl() - 1);
                        }
                        // The block is dropped once its inclusions no longer exceed its
                        // exclusions, for example at incl 1 and excl 1.
                        if ( ( memb.getIncl() - memb.getExcl() ) <= 0) {
                            continue;
                        }
                    }
                }
                else if ( pos == 0 ) {
                    if ( getMode() == LOOKUP ) {
                        mapping = olaper.getMapping();
                    }
                    else if ( getMode() == RESOLVE ) {
                        memb.setExcl(olaper.getExcl());
                        memb.setIncl(olaper.getIncl());
                    }
                }
                else if ( pos != 0 ) {
                    continue;
                }

                if ( getMode() == LOOKUP ) {

                    if ( mapping != null ) {
                        memb.setMapping((KeySet) mapping.clone());
                    }
                    else {
                        memb.setMapping(null);
                    }
                }
                rmap.put(memb, memb);
            }
        }
        // DELETED is reported once the overlap loop ends, even when every piece was skipped.
        return DELETED;
    }
    
    /**
     * Renders the index as an XML-like element with summary attributes and one line per entry, or
     * null when the index is empty.
     */
    @Override
    public String toString() {
        if ( isEmpty() ) {
            return null;
        }
        Range[] rlist = getList();
        if ( ( rlist == null ) || ( rlist.length == 0 ) ) {
            return null;
        }
        StringBuffer content = new StringBuffer();
        content.append( "<RangeIndex" );
        String mode = ( getMode() == LOOKUP ? "LOOKUP" : 
            ( getMode() == RESOLVE ? "RESOLVE" : "BLOCK" ) );
        content.append(" issyncmap=\""  + isSyncMap()  + "\"");
        content.append(" mode=\""    + mode              + "\"");
        content.append(" size=\""    + size()            + "\"");
        content.append(" min=\""     + getMin()          + "\"");
        content.append(" max=\""     + getMax()          + "\"");
        content.append(" span=\""    + getSpan()         + "\"");
        // getSpan and getTrueSpan are both shown, so gaps between entries show up as the
        // difference between the two values.
        content.append(" truespan=\"" + getTrueSpan() + "\"");
        content.append(">\r\n");
        for ( int i = 0; i < rlist.length; i++ ) {
            content.append("   " + rlist[i].toString() + "\r\n");
        }
        content.append( "</RangeIndex>" );
        return content.toString();
    }
}
