/*
 * Keeps one process-wide map from FilterKey to RulesSession, held in a SegmentedKeyMap whose
 * FilterKeySegmenter counts keys per segment. build turns a RuleSet into a RulesSession and
 * registers it only if it ends up indexed. get and lookup go from key to session, then on to its
 * rule set or its lookup of a tuple. add and remove keep the segmenter counts in step with the
 * map. The per-category queries read either those counts or the map's sub-map for the category.
 */
package com.adventnet.nba.engine;

import com.adventnet.nba.data.Tuple;
import com.adventnet.nba.dstruct.SegmentedKeyMap;
import com.adventnet.nba.meta.Filter;
import com.adventnet.nba.meta.FilterKey;
import com.adventnet.nba.meta.FilterKeySegmenter;
import com.adventnet.nba.rules.RuleSet;
import com.adventnet.nba.rules.RulesSession;

import java.util.SortedMap;

public class FilterEngine {
        
        /**
         * Created once by the static initializer, so getInstance never returns null and every
         * caller shares this one map.
         */
        private static FilterEngine                        fengineOne=null;
        
        static {
                fengineOne=new FilterEngine();
        }
        
        /**
         * Null until the first add. Every reader tests size() first, which counts a null map as
         * empty, before touching it.
         */
        private SegmentedKeyMap                         rsesMap=null;
        
        private FilterEngine() {}
        
        public static FilterEngine getInstance() {
                return fengineOne;
        }
        
        public int size() {
                return (rsesMap == null) ? 0:rsesMap.size();
        }
        
        public RulesSession get(FilterKey f) {
                return (size() == 0) ? null:(RulesSession)rsesMap.get(f); 
        }
        
        /**
         * Returns null when either argument is null, when no session is registered under the key,
         * or when the session has no rule set.
         */
        public Filter get(FilterKey fkey, Long fid) {
                if (fkey==null || fid==null) {
                        return null;
                }
                RulesSession rses=get(fkey);
                if (rses == null) {
                        return null;
                }
                RuleSet rset=rses.getRuleSet();
                return (rset == null) ? null:(Filter)rset.get(fid);
        }
        
        public Long[] lookup(Tuple data, FilterKey fkey) {
                if (data==null || fkey==null) {
                        return null;
                }
                RulesSession rses=get(fkey);
                return (rses == null) ? null:rses.lookup(data);
        }
        
        /**
         * An empty rule set, or a session that is not indexed after build, is dropped without
         * touching any session already registered under the key.
         */
        public void build(FilterKey fkey, RuleSet rset) {
                if (fkey == null || rset == null || rset.isEmpty()) {
                        return;
                }
                RulesSession rses=new RulesSession(rset);
                rses.build();
                if (rses.isIndexed()) {
                        add(fkey,rses);
                }
        }
        
        public void add(FilterKey fkey, RulesSession rses) {
                if (fkey == null || rses == null) {
                        return;
                }
                // This also runs once every key has been removed, so the map and its segmenter are
                // then replaced by fresh ones.
                if (size() == 0) {
                        rsesMap=new SegmentedKeyMap(new FilterKey(),new FilterKeySegmenter());
                }
                // Only a new key raises its segment's count. Replacing the session of an existing
                // key leaves the counts as they are.
                RulesSession prevrses=get(fkey);
                if (prevrses == null) {
                        rsesMap.put(fkey,rses);
                        
                        FilterKeySegmenter fsegr=(FilterKeySegmenter)rsesMap.getSegmenter();
                        fsegr.increment(fkey.getSegment());
                }
                else {
                        // The swap takes the old session's monitor, so it waits for any thread
                        // holding that lock on the old session.
                        synchronized(prevrses) {
                                rsesMap.put(fkey,rses);
                        }       
                }
        }
        
        public void remove(FilterKey fkey) {
                if (size() == 0 || fkey == null) {
                        return;
                }
                RulesSession prevrses=(RulesSession)rsesMap.remove(fkey);
                // Counts drop only when a mapping was actually removed, so removing an absent key
                // changes nothing.
                if (prevrses != null) {
                        FilterKeySegmenter fsegr=(FilterKeySegmenter)rsesMap.getSegmenter();
                        fsegr.decrement(fkey.getSegment());
                }
        }
        
        public void clear() {
                if (rsesMap != null) {
                        rsesMap.clear();
                }
        }
        
        public int segments() {
                if (size() == 0) {
                        return 0;
                }
                FilterKeySegmenter fsegr=(FilterKeySegmenter)rsesMap.getSegmenter();
                return fsegr.segments();
        }
        
        public int size(Integer ctgy) {
                if (size() == 0) {
                        return 0;
                }
                FilterKeySegmenter fsegr=(FilterKeySegmenter)rsesMap.getSegmenter();
                return fsegr.size(ctgy);
        }
        
        public Integer[] getSegmentList() {
                if (size() == 0) {
                        return null;
                }
                FilterKeySegmenter fsegr=(FilterKeySegmenter)rsesMap.getSegmenter();
                return fsegr.getSegmentList();
        }
        
        public RulesSession[] getList(Integer ctgy) {
                if (size() == 0) {
                        return null;
                }
                // Copies the category's values into a typed array. Null stands both for no map and
                // for no values.
                Object[] values=rsesMap.getList(ctgy);
                if (values == null || values.length == 0) {
                        return null;
                }
                RulesSession[] rseslist=new RulesSession[values.length];
                System.arraycopy(values,0,rseslist,0,values.length);
                return rseslist;
        }
        
        public FilterKey[] getKeyList(Integer ctgy) {
                if (size() == 0) {
                        return null;
                }
                SortedMap qmap=getSubMap(ctgy);
                if (qmap == null || qmap.size() == 0) {
                        return null;
                }
                // Keys come out in the sub-map's ascending order.
                Object[] keys=qmap.keySet().toArray();
                FilterKey[] fkeylist=new FilterKey[keys.length];
                System.arraycopy(keys,0,fkeylist,0,keys.length);
                return fkeylist;
        }
        
        public SortedMap getSubMap(Integer ctgy) {
                return (size() == 0) ? null:rsesMap.getSubMap(ctgy);   
        }
}
