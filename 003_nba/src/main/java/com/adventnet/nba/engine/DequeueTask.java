package com.adventnet.nba.engine;

import com.adventnet.nba.data.Event;
import com.adventnet.nba.data.Record;
import com.adventnet.nba.data.RecordKey;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.store.EventCache;
import com.adventnet.nba.store.EventLine;
import com.adventnet.nba.store.EventList;
import com.adventnet.nba.store.RecordCache;
import com.adventnet.nba.store.RecordLine;

/**
 * Worker that repeatedly removes finished items from every session's caches for each stream in its
 * workload. It stops itself once a whole pass skips every stream.
 */
public class DequeueTask extends NbaTask {
        
        /**
         * Counters shared by all instances: news counts constructions and gcs counts
         * finalizations.
         */
        public static long              news=0;
        public static long              gcs=0;
        
        /**
         * runs and laston change after every pass. skips holds the skip count of the latest pass
         * by any instance.
         */
        public static long              runs=0;
        public static long              laston=0;
        public static long              skips=0;
        
        private Thread         myThread=null;
        private boolean     isStopped=false;
        
        public DequeueTask() {
                super();
                news++;
        }
        
        protected void finalize() {
                gcs++;
        }
       
        public int getTask() {
                return 2;
        }
        
        /**
         * Reads DEQUEUETASK_SLEEPTIME in milliseconds. A missing parameter or a non-numeric value
         * falls back to 2000.
         */
        private long getSleepTime() {
                try {
                        Parameter param=(Parameter)ParameterCatalog
                                                                        .getInstance().get("DEQUEUETASK_SLEEPTIME");
                        return Long.parseLong(param.getValue().trim());
                }
                catch (Exception ex) {
                        ex.printStackTrace();
                        
                        return 2000; // 2 secs
                }
        }
        
        /**
         * Acts only while the run thread is alive and the task has not stopped. The interrupt cuts
         * short the sleep between passes so the loop sees isStopped at once.
         */
        public void stop() {
                if (myThread!=null && myThread.isAlive() && !isStopped) {
                        super.getWork().remove(super.getId());
                        isStopped=true;
                        try {myThread.interrupt();} catch(Exception ex){}
                        NbaEngine.getInstance().getSchedulerTask().decrement();
                }
        }
        
        public void run() {
                // Kept so stop() can interrupt this thread.
                myThread=Thread.currentThread();
                // The sleep time is read once, so a parameter change applies only to tasks started
                // later.
                long sleeptime=getSleepTime();
                int skip=0;
                // The id must be set before add, because both stop() and the self-stop in the loop
                // remove this task by that id.
                super.setId(new Long(myThread.getId()));
                NbaWork nbawork=super.getWork();
                nbawork.add(this);
                Integer[] stmidlist=nbawork.getWorkLoad().getStreamList();
                // A missing or empty stream list ends the task before the loop, so it never
                // dequeues; it leaves the work list and lowers the scheduler count first.
                if (stmidlist == null || stmidlist.length == 0) {
                        nbawork.remove(super.getId());
                        isStopped=true;
                        NbaEngine.getInstance().getSchedulerTask().decrement();
                        return;
                }
                NbaSession[] sesslist=nbawork.getSessionList();
                while (!isStopped) {
                        try {
                                skip=bulkDequeue(stmidlist, sesslist);
                                skips=skip;
                                // every stream skipped: nothing left to dequeue, so stop this task
                                if (skip == stmidlist.length) {
                                        nbawork.remove(super.getId());
                                        isStopped=true;
                                        NbaEngine.getInstance().getSchedulerTask().decrement();
                                }
                        }
                        catch (Exception ex){
                                ex.printStackTrace();
                        }
                        finally {
                                try {
                                        runs++;laston=System.currentTimeMillis();
                                        // No sleep after stopping. An interrupt during sleep is
                                        // swallowed and the loop condition is rechecked.
                                        if (!isStopped) Thread.sleep(sleeptime);
                                }
                                catch(Exception e){}
                        }
                }
        }
        
        /**
         * Returns how many streams were skipped: those unresolved, those not in state 1, or those
         * empty and inactive. An empty stream that is still active does not count, so the task
         * keeps running for it.
         */
        private int bulkDequeue(Integer[] stmidlist, NbaSession[] sesslist) {
                int skip=0, pmode=0, imode=0;
                Stream stm=null;
                for (int i=0; i < stmidlist.length; i++) {
                        stm=StreamCatalog.getInstance().getResolvedStream(stmidlist[i]);
                        if (stm == null || stm.getState().intValue() != 1) {
                                skip++;
                                continue;
                        }
                        if (stm.isEmpty()) {
                                if (!stm.isActive()) skip++;
                                continue;
                        }
                        // Process and insert modes are per stream and apply to every item of that
                        // stream in every session.
                        pmode=stm.getProcessMode();
                        imode=stm.getInsertMode();
                       
                        // Every session of the workload is drained for the same stream. A missing
                        // cache or line skips only that session.
                        for (int j=0; j < sesslist.length; j++) {
                                // stream type 2: records, type 1: events
                                if (stm.getType().intValue() == 2) {
                                        RecordCache recCache=sesslist[j].getStore().getRecordCache();
                                        if (recCache == null) continue;
                                        RecordLine rline=recCache.get(new RecordKey(stmidlist[i]));
                                        if (rline == null) continue;
                                        Object[] rlist=rline.getList();
                                        if (rlist == null || rlist.length==0) continue;
                                        for (int k=0; k < rlist.length; k++) {
                                                Record r=(Record)rlist[k];
                                                if (r == null) continue;
                                                if (r.isReady() == false) continue;
                                                // An item is removed only when both sides are
                                                // settled. It must already be processed, or have
                                                // getProcess() 2 under pmode 0, or the stream has
                                                // pmode -1. Likewise it must be inserted, or have
                                                // getInsert() 2 under imode 0, or the stream has
                                                // imode -2. Items not ready are left alone.
                                                if ((r.isProcessed() || (r.getProcess() == 2 && pmode == 0) ||
                                                        pmode ==  -1) &&
                                                        (r.isInserted() || (r.getInsert() == 2 && imode == 0) ||
                                                        imode == -2)) {
                                                        // Counts items removed without having been
                                                        // processed.
                                                        if (!r.isProcessed()) {
                                                                RecordCache.recdsskipped++;
                                                                stm.recdsskipped++;
                                                        }
                                                        sesslist[j].deQueueFast(r,rline);
                                                        // Checked after removal. It counts items that left
                                                        // the cache without being inserted.
                                                        if (!r.isInserted()) {
                                                                RecordCache.recdsdropped++;
                                                                stm.recdsdropped++;
                                                        }
                                                }
                                        }
                                }
                                else if (stm.getType().intValue() == 1) {
                                        EventCache eveCache=sesslist[j].getStore().getEventCache();
                                        if (eveCache == null) continue;
                                        
                                        // Pending events are removed through the store first, then
                                        // the event lines below are drained the same way.
                                        EventList evelist=eveCache.getPendingEventList(stmidlist[i]);
                                        Object[] pelist=(evelist == null) ? null:evelist.getList();
                                        if (pelist != null && pelist.length > 0) {
                                                for (int k=0; k < pelist.length; k++) {
                                                        Event pe=(Event)pelist[k];
                                                        if (pe == null) continue;
                                                        if (pe.isReady() == false) continue;
                                                        if ((pe.isProcessed() || (pe.getProcess() == 2 && pmode == 0) ||
                                                                        pmode ==  -1) &&
                                                                (pe.isInserted() || (pe.getInsert() == 2 && imode == 0) ||
                                                                        imode == -2)) {
                                                                if (!pe.isProcessed()) {
                                                                        EventCache.eventsskipped++;
                                                                        stm.eventsskipped++;
                                                                }
                                                                sesslist[j].getStore().removePendingEvent(pe);
                                                                if (!pe.isInserted()) {
                                                                        // Only event drops also feed the engine-wide
                                                                        // NbaEngine counter. Record drops do not.
                                                                        NbaEngine.stats_eventsdropped++;
                                                                        EventCache.eventsdropped++;
                                                                        stm.eventsdropped++;
                                                                }
                                                        }
                                                }
                                        }
                                       
                                        Object[] elinelist=eveCache.getList(1, stmidlist[i]);
                                        if (elinelist == null || elinelist.length == 0) continue;
                                        for (int k=0; k < elinelist.length; k++) {
                                                EventLine eline=(EventLine)elinelist[k];
                                                if (eline == null) continue;
                                                Event[] elist=eline.getList();
                                                if (elist == null) continue;
                                                for (int m=0; m < elist.length; m++) {
                                                        if (elist[m].isReady() == false) continue;
                                                        if ((elist[m].isProcessed() || (elist[m].getProcess() == 2 && pmode == 0) ||
                                                                        pmode ==  -1) &&
                                                                (elist[m].isInserted() || (elist[m].getInsert() == 2 && imode == 0) ||
                                                                        imode == -2)) {
                                                                if (!elist[m].isProcessed()) {
                                                                        EventCache.eventsskipped++;
                                                                        stm.eventsskipped++;
                                                                }
                                                                sesslist[j].deQueueFast(elist[m],elinelist[k]);
                                                                if (!elist[m].isInserted()) {
                                                                        NbaEngine.stats_eventsdropped++;
                                                                        EventCache.eventsdropped++;
                                                                        stm.eventsdropped++;
                                                                }
                                                        }
                                                }
                                        }
                                }
                        }                       
                }
                return skip;
        }
}
