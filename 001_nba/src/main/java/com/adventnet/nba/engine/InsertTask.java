/*
 * Runs as a repeating worker that moves ready records and events out of session caches and toward
 * the database. run registers the task with its NbaWork and then, on each pass, makes sure an
 * empty data object exists and calls bulkInsert, which walks every stream of the work load across
 * every session and applies process and insert gates to each item. If the data object then holds
 * NBA_FE rows, insertIntoDB adds them through the persistence layer. Ready events whose rule is
 * part of a multi rule are kept in multiRuleReadyEvents across passes; processMultiRuleEvents
 * inserts the event GenThresholdlet returns once its criteria are crossed, and otherwise drops
 * parent groups whose time has run out. The loop waits on syncobj between passes and ends through
 * stop, through an empty stream or session list, or when every stream was skipped; the static
 * counters are shared by all instances.
 */
package com.adventnet.nba.engine;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nba.data.Event;
import com.adventnet.nba.data.GenEvent;
import com.adventnet.nba.data.Record;
import com.adventnet.nba.data.RecordKey;
import com.adventnet.nba.meta.NbaRule;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterCatalog;
import com.adventnet.nba.meta.RuleCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.rules.RulesEngine;
import com.adventnet.nba.store.EventCache;
import com.adventnet.nba.store.EventLine;
import com.adventnet.nba.store.EventList;
import com.adventnet.nba.store.RecordCache;
import com.adventnet.nba.store.RecordLine;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InsertTask extends NbaTask
{
    private static final Logger LOGGER = Logger.getLogger(InsertTask.class.getName());
    
    /**
     * Static counters shared by every instance and never reset here: news counts constructions,
     * gcs counts finalizations, runs counts loop passes, laston holds the time in milliseconds of
     * the latest pass, and skips holds the skip count of the latest pass of whichever task ran
     * last.
     */
    public static long news = 0;
    public static long gcs = 0;
    public static long runs = 0;
    public static long laston = 0;
    public static long skips = 0;
    /**
     * Batch container for the current pass; run swaps it through newDO, and it stays null if the
     * first construction fails.
     */
    private DataObject dobj = null;
    /**
     * Thread captured at the start of run; stop does nothing while it is null or no longer alive,
     * and interrupts it otherwise.
     */
    private Thread myThread = null;
    /**
     * Ends the loop in run once set; stop, retire and the all-streams-skipped branch each set it,
     * and stop returns early when it is already set.
     */
    private boolean isStopped = false;
    /**
     * Monitor that run waits on between passes; each instance gets its own from the constructor.
     */
    private Object syncobj = null;
    
    /**
     * Pairs each supported database choice with its lower-case name, read through getDBName.
     */
    private enum DBType {
        MYSQL("mysql"),
        MSSQL("mssql");
        String dbName;

        DBType(String dbName) {
            this.dbName = dbName;
        }

        public String getDBName() {
            return dbName;
        }
    }

    /**
     * MYSQL when the DBType system property is "mysql" or unset; any other value, "postgres"
     * included, gives MSSQL.
     */
    private DBType dbType = "mysql".equals(System.getProperty("DBType", "mysql")) ? DBType.MYSQL : DBType.MSSQL;
    /**
     * Evaluated once when the class loads, and true when DBType is "postgres" or unset; with the
     * property unset both this flag and dbType == MYSQL hold, and getInsertQuery checks this flag
     * first.
     */
    private static boolean isPostgres = "postgres".equals(System.getProperty("DBType", "postgres"));
    /**
     * Maps a parent rule id to a HashMap from child rule id to a LinkedList of collected
     * GenEvents; it is created on the first collected event and kept across passes, so groups can
     * fill over several runs.
     */
    private HashMap<Long, Object> multiRuleReadyEvents = null;

    /**
     * InsertTask constructor.
     */
    public InsertTask()
    {
        super();
        syncobj = new Object();
        // Counts every construction, so news minus gcs approximates the instances not yet
        // finalized.
        news++;
    }
    
    /**
     * finalize the object.
     */
    protected void finalize()
    {
        // Runs only if the garbage collector finalizes the instance, which the JVM does not
        // guarantee.
        gcs++;
    }
    /**
     * Get the type of task.
     */
    public int getTask()
    {
        return 1;
    }
    /**
     * Get the data object used.
     */
    public DataObject getDO()
    {
        return dobj;
    }
    
    /**
     * Create a new data object.
     */
    private void newDO()
    {
        try
        {
            // When construction throws, the failure is logged and dobj keeps its previous value,
            // which is null on the first call.
            dobj = NbaPersistenceRemote.getPersistence().constructDataObject();
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Inserttask could not construct data object", ex);
        }
    }
    /**
     * Initialize the data object.
     */
    private void initDO()
    {
        // Keeps the same object instead of replacing it: a null dobj gets a fresh one, a non-empty
        // one has deleteRows called with a null Row for each table name, and an empty one is left
        // as it is; any failure only prints a stack trace.
        if(getDO() == null)
        {
            newDO();
        }
        else if(!getDO().isEmpty())
        {
            try
            {
                List tnamelist = getDO().getTableNames();
                if(tnamelist != null)
                {
                    for(int i =0; i< tnamelist.size(); i++)
                    {
                        getDO().deleteRows((String) tnamelist.get(i),(Row) null);
                    }
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Get the sleep time this task should observe.
     */
    private long getSleepTime()
    {
        try
        {
            // Reads INSERTTASK_SLEEPTIME, trims it and parses it as a long, so " 500 " gives 500;
            // a missing parameter or a non-numeric value prints a stack trace and falls back to
            // 10, which run uses as milliseconds.
            Parameter param = (Parameter) ParameterCatalog.getInstance().get("INSERTTASK_SLEEPTIME");
            return (Long.parseLong((param.getValue()).trim()));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return 10;
        }
    }
    
    /**
     * Stop this task.
     */
    public void stop()
    {
        // Does nothing before run() has captured its thread, after that thread has ended or once
        // the task has stopped.
        if(myThread == null || !myThread.isAlive() || isStopped) return;
        // The task leaves the work list under the id run set, and the flag is raised before the
        // interrupt so the woken loop exits instead of starting another pass.
        super.getWork().remove(super.getId());
        isStopped = true;
        // An interrupt during syncobj.wait throws InterruptedException into run's finally block,
        // where it is printed; failures of interrupt itself are ignored.
        try { myThread.interrupt();}catch(Exception ex){}
        ((NbaEngine) NbaEngine.getInstance()).getSchedulerTask().decrement();
    }
    
    /**
     * Leave the work list and lower the scheduler count.
     */
    private void retire(NbaWork nbawork)
    {
        // Same exit steps as stop, without the interrupt, for use from the task's own thread.
        nbawork.remove(super.getId());
        isStopped = true;
        ((NbaEngine) NbaEngine.getInstance()).getSchedulerTask().decrement();
    }

    /**
     * Start the task.
     */
    public void run()
    {
        // Captured first so stop can tell whether the task is running and which thread to
        // interrupt.
        myThread = Thread.currentThread();
        int skip = 0;
        // Read once per run, so a later change to the parameter has no effect on a task already
        // looping.
        long sleeptime = getSleepTime();
        // The thread id becomes the task id, which every later remove call on the work list uses.
        super.setId(new Long(myThread.getId()));
        NbaWork nbawork = super.getWork();
        nbawork.add(this);
        // Each entry is a stream id; bulkInsert treats a null entry as a skipped stream.
        Integer[] stmidlist = (nbawork.getWorkLoad()).getStreamList();
        // With no streams or no sessions, run leaves the work list, lowers the scheduler count
        // and ends before the loop.
        if(stmidlist == null || stmidlist.length == 0) { retire(nbawork); return; }
        NbaSession[] sesslist = nbawork.getSessionList();
        if(sesslist == null || sesslist.length == 0) { retire(nbawork); return; }
        while(!isStopped)
        {
            try
            {
                // A new object is created instead of resetting the existing object
                if (getDO() == null || (!getDO().isEmpty())) {
                    // An empty object is reused. If newDO fails while the old object is still
                    // non-empty, bulkInsert's guard returns 0 at once, so that pass scans nothing
                    // and counts no skips.
                    newDO();
                }
                // The skip count is the number of streams that were null, unresolved, not in state
                // 1, or empty and inactive.
                skip = bulkInsert(stmidlist,sesslist);
                // Only the first session receives the event produced for multi-rule groups, even
                // when several sessions are listed.
                processMultiRuleEvents(sesslist[0]);
                // Overwritten each pass, so it reflects only the task that ran last.
                InsertTask.skips = skip;
                
                // Example: three streams, one with a null id, one whose state is not 1, and one
                // empty and inactive, give skip 3, which equals the length, so the task retires
                // itself.
                if(skip == stmidlist.length)
                {
                    nbawork.remove(super.getId());
                    isStopped = true;
                    ((NbaEngine) NbaEngine.getInstance()).getSchedulerTask().decrement();
                }
            }
            catch(Exception ex)
            {
                // An exception ends only this pass; the loop continues, and the finally block
                // still updates statistics and waits.
                NbaEngine.stats_insertexceptions++;
                ex.printStackTrace();
            }
            finally
            {
                try
                {
                    // Updated on every pass, including the last one and one that failed.
                    NbaEngine.stats_insertruns++;
                    NbaEngine.stats_insertlaston = System.currentTimeMillis();
                    InsertTask.runs++;
                    InsertTask.laston = System.currentTimeMillis();
                    
                    // No wait once stopped, so run returns right after the final pass.
                    if(!isStopped)
                    {
                        synchronized(syncobj)
                        {
			    // Waits up to sleeptime milliseconds; a value of 0 makes Object.wait block until
			    // notified or interrupted.
			    syncobj.wait(sleeptime);
                        }
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Scans for  pending records,events and put them in a DataObject
     * Calls the insert method of the session for insertion 
     * calls method insertIntoDB to insert events into database.
     * @param  stmidlist  List of stream to be scanned and processed.
     * @param  sesslist   List of session to be used for scanning and processing.
     * @return            number of skipped streams.
     */
    private int bulkInsert(Integer[] stmidlist,NbaSession[] sesslist)
    {
        int skip = 0;
        Object[] rlist = null;
        // Scanning only starts with an existing empty data object; otherwise the method reports
        // zero skips without touching any cache.
        if(getDO() == null || (!getDO().isEmpty())) return skip;
        for(int i=0; i< stmidlist.length; i++)
        {
            // A null stream id counts as skipped and is not scanned.
            if(stmidlist[i] == null)
            {
                skip++;
                continue;
            }
            // Streams that cannot be resolved, or whose state is anything other than 1, count as
            // skipped and are not scanned.
            Stream stm = StreamCatalog.getInstance().getResolvedStream(stmidlist[i]);
            if(stm == null || stm.getState().intValue() != 1)
            {
                skip++;
                continue;
            }
            // An empty, inactive stream also counts as skipped, but unlike the cases above it is
            // still scanned.
            if(stm.isEmpty() && (!stm.isActive())) skip++;
            // Both modes are read once per stream. Example: with pmode -1 and imode -2 nothing is
            // held back, nothing is inserted, and every ready item is dequeued and counted as
            // skipped if unprocessed and as dropped since it was never inserted.
            int pmode = stm.getProcessMode();
            int imode = stm.getInsertMode();
            for(int j=0; j< sesslist.length; j++)
            {
                if(sesslist[j] == null) continue;
                // Type 2 streams are read from each session's record cache and type 1 streams from
                // its event cache; any other type is not scanned here.
                if(stm.getType().intValue() == 2)
                {
                    RecordCache recCache = sesslist[j].getStore().getRecordCache();
                    if(recCache == null) continue;
                    {
                        RecordLine rline = (RecordLine)recCache.get(new RecordKey(stmidlist[i]));
                        if(rline == null) continue;
                        try 
                        {
                            // The loop works on this array returned by the line, while deQueueFast
                            // removes entries through the line itself.
                            rlist = rline.getList();
                            if(rlist == null || rlist.length == 0) continue;
                            for(int m =0; m< rlist.length; m++)
                            {
                                Record r = (Record) rlist[m];
                                if(r == null || (!r.isReady())) continue;
                                // The flag is set only after the session call returns, so each
                                // record is rationalized once; if the call throws, the catch below
                                // clears the whole line.
                                if(!r.isRationalized() && r.getRationalize() == 1)
                                {
                                    sesslist[j].rationalize(r);
                                    r.setRationalized();
                                }
                                // Holds the record back for a later pass. Example: pmode 0 with a
                                // record process value of 2 passes all three checks even while
                                // unprocessed, whereas pmode 1 holds back every unprocessed
                                // record.
                                if((!r.isProcessed()) && pmode == 1) continue;
                                if((!r.isProcessed()) && r.getProcess() == 1 && pmode == 0) continue;
                                if(r.getProcess() == 0 && pmode == 0) continue;
                                // Example: imode 0 with a record insert value of 1 inserts it
                                // once, and the inserted flag prevents a second insert; imode 2
                                // inserts every record that has not been inserted yet.
                                if(!r.isInserted() && (imode == 2 || (r.getInsert() == 1 && imode == 0)))
                                {
                                    sesslist[j].insert(r);
                                    r.setInserted();
                                    RecordCache.recdsinserted++;
                                    stm.recdsinserted++;
                                }
                                // A record leaves its line only when the insert side is done
                                // (inserted, insert value 2 under imode 0, or imode -2) and the
                                // process side is done (processed, process value 2 under pmode 0,
                                // or pmode -1).
                                if((r.isInserted() || (r.getInsert() == 2 && imode == 0) || imode == -2) && 
                                   (r.isProcessed() || (r.getProcess() == 2 && pmode == 0) || pmode == -1))
                                {
                                    if(!r.isProcessed())
                                    {
                                        RecordCache.recdsskipped++;
                                        stm.recdsskipped++;
                                    }
                                    // Records removed without being processed were counted as
                                    // skipped just above, and those never inserted are counted as
                                    // dropped just below.
                                    sesslist[j].deQueueFast(r, rline);
                                    if(!r.isInserted())
                                    {
                                        RecordCache.recdsdropped++;
                                        stm.recdsdropped++;
                                    }
                                }
                            }
                        }
                        catch(Exception ex)
                        {
                            // Any failure clears the whole record line of this stream in this
                            // session; the records still on it are discarded without being counted
                            // as dropped.
                            rline.clear();
                            NbaEngine.stats_insertexceptions++;
                            ex.printStackTrace();
                        } 
                    }
                }
                else if(stm.getType().intValue() == 1)
                {
                    EventCache eveCache = sesslist[j].getStore().getEventCache();
                    if(eveCache == null) continue;
                    {
                        try
                        {
                            // Pending events of the stream are handled first, then the event lines
                            // returned by getList.
                            EventList evelist = eveCache.getPendingEventList(stmidlist[i]);
                            Object[] pelist = (evelist == null) ? null : evelist.getList();
                            if(pelist != null && pelist.length > 0)
                            {
                                for(int k=0; k<pelist.length; k++)
                                {
                                    Event pe = (Event) pelist[k];
                                    if(pe == null) continue;
                                    // Not-ready events are logged and left for a later pass; if
                                    // the cast or the thresholdlet lookup in the log line throws,
                                    // the catch below clears every pending event of this stream.
                                    if(!pe.isReady())
                                    {
                                        GenEvent gen = (GenEvent) pe;
                                        GenThresholdlet thrlet = (GenThresholdlet) gen.getStreamObject().getThresholdlet();
                                        LOGGER.log(Level.FINE, "Inserttask eventlist not ready: "+pe + "for expr::"+thrlet.getUpperThrldExpression() + "for stream::"+gen.getStreamObject().getName());
                                        continue;
                                    }
                                    if(!pe.isRationalized() && pe.getRationalize() == 1)
                                    {
                                        sesslist[j].rationalize(pe);
                                        pe.setRationalized();
                                    }
                                    if((!pe.isProcessed()) && pmode == 1)
                                    {
                                        LOGGER.log(Level.FINE, "skipping pending event 1:: "+pe);
                                        continue;
                                    }
                                    if((!pe.isProcessed()) && pe.getProcess() == 1 && pmode == 0)
                                    {
                                        LOGGER.log(Level.FINE, "skipping pending event 1:: "+pe);
                                        continue;
                                    }
                                    if(pe.getProcess() == 0 && pmode == 0) 
                                    {
                                        LOGGER.log(Level.FINE, "skipping pending event 1:: "+pe);
                                        continue;
                                    }
                                    if(!pe.isInserted() && (imode == 2 || (pe.getInsert() == 1 && imode == 0)))
                                    {

                                        GenEvent gen = (GenEvent) pe;
                                        Long ruleId = gen.getRuleId();
                                        // An event whose rule is not found stays pending, neither
                                        // inserted nor removed, and is looked at again on the next
                                        // pass.
                                        NbaRule rule = (NbaRule) RulesEngine.getInstance().get(1, ruleId);
                                        if( rule == null ) continue;
                                        // Ready events of a multi rule are collected for threshold evaluation instead of being inserted
                                        if(rule.getIsPartOfMultiRule() && pe.isReady())
                                        {
                                            // isReady is already true at this point, so the
                                            // multi-rule flag alone decides. The event is keyed by
                                            // its own rule id and removed from the pending store
                                            // at once, so it is collected only once and is not
                                            // counted as inserted.
                                            if(multiRuleReadyEvents == null) multiRuleReadyEvents = new HashMap<Long, Object>();
                                            
                                            HashMap obj = (HashMap) multiRuleReadyEvents.get(rule.getParentRuleId());
                                            if(obj == null) obj = new HashMap<Long, LinkedList<Object>>();
                                            LinkedList<Object> eventListForRule = (LinkedList)obj.get(ruleId);
                                            if(eventListForRule == null) eventListForRule = new LinkedList<Object>();
                                            LOGGER.log(Level.INFO, "Inserttask multi rule insert for pending: "+gen + "for rule::"+gen.getRuleName());
                                            eventListForRule.add(gen);
                                                
                                            obj.put(ruleId, eventListForRule);      
                                            multiRuleReadyEvents.put(rule.getParentRuleId(), obj);
                                            sesslist[j].getStore().removePendingEvent(pe);
                                            continue;
                                        }
                                        // The session insert is expected to place rows into the
                                        // data object that bulkInsert persists at the end.
                                        sesslist[j].insert(pe);
                                        pe.setInserted();
                                        EventCache.eventsinserted++;
                                        NbaEngine.stats_eventsinserted++;
                                        stm.eventsinserted++;
                                    }
                                    // Same completion rule as for records; a completed pending
                                    // event is removed from the store before the counters are
                                    // updated.
                                    if((pe.isInserted() || (pe.getInsert() == 2 && imode == 0) || imode == -2) &&
                                       (pe.isProcessed() || (pe.getProcess() == 2 && pmode == 0) || pmode == -1))
                                    {
                                        LOGGER.log(Level.FINE, "Removing pending event :: "+pe);
                                        sesslist[j].getStore().removePendingEvent(pe);
                                        if(!pe.isProcessed())
                                        {
                                            EventCache.eventsskipped++;
                                            stm.eventsskipped++;
                                        }
                                        if(!pe.isInserted())
                                        {
                                           LOGGER.log(Level.FINE, "Dropping pending event :: "+pe);
                                            
                                            NbaEngine.stats_eventsdropped++;
                                            EventCache.eventsdropped++;
                                            stm.eventsdropped++;
                                        }
                                    }
                                }
                            }
                        }
                        catch(Exception ex)
                        {
                            // A failure clears the pending events of this stream in this cache;
                            // the event lines below are still scanned because they are outside
                            // this try.
                            eveCache.clearPendingEvents(stmidlist[i]);
                            NbaEngine.stats_insertexceptions++;
                            ex.printStackTrace();
                        }
                        Object[] elinelist = eveCache.getList(1, stmidlist[i]);
                        if(elinelist == null || elinelist.length == 0) continue;
                        for(int k=0; k< elinelist.length; k++)
                        {
                           EventLine eline = (EventLine) elinelist[k];
                           if(eline == null) continue;
                           // An empty line is removed only when both its ledgers are null or
                           // clear; an empty line with an open ledger is kept, and either way it
                           // is not scanned.
                           if(eline.isEmpty())
                           {
                               GenLedger pledger = (GenLedger) eline.getProcessLedger();
                               GenLedger iledger = (GenLedger) eline.getInsertLedger();
                               if((pledger == null || pledger.isClear()) && (iledger == null ||  iledger.isClear()))
                               {
                                   synchronized(eveCache)
                                   {   
                                       // The conditions are checked again while holding the
                                       // cache's lock, so the line is removed only if it is still
                                       // empty and clear at the moment of removal.
                                       if(eline.isEmpty() && (pledger == null || pledger.isClear()) && (iledger == null ||  iledger.isClear()))
                                       {
                                           eveCache.remove(eline.getEventKey());
                                       }
				   }
                               }
                               continue;
                           }
                           try
                           {
                               // The events are read from this array for the rest of the loop; a
                               // failure anywhere inside clears the whole line in the catch below.
                               Event[] elist = eline.getList();
                               if(elist == null || elist.length == 0) continue;
                               for(int m=0; m< elist.length; m++)
                               {
                                   Event e = (Event) elist[m];
                                   if(e == null) continue;
                                   if(!e.isReady())
                                   {
                                       GenEvent gen = (GenEvent) e;
                                       GenThresholdlet thrlet = (GenThresholdlet) gen.getStreamObject().getThresholdlet();
                                       LOGGER.log(Level.FINE, "Inserttask eventlist not ready: "+e + "for expr::"+thrlet.getUpperThrldExpression() + "for stream::"+gen.getStreamObject().getName());
                                       continue;
                                   }
                                   if(!e.isRationalized() && e.getRationalize() == 1)
                                   {
                                       sesslist[j].rationalize(e);
                                       e.setRationalized();
                                   }
                                   if((!e.isProcessed()) && pmode == 1)  
                                   {
                                       LOGGER.log(Level.FINE, "Inserttask eventlist not ready 1: "+e);
                                       continue;
                                   }
                                   if((!e.isProcessed()) && e.getProcess() == 1 && pmode == 0)  
                                   {
                                       LOGGER.log(Level.FINE, "Inserttask eventlist not ready 1: "+e);
                                       continue;
                                   }
                                   if(e.getProcess() == 0 && pmode == 0)  
                                   {
                                       LOGGER.log(Level.FINE, "Inserttask eventlist not ready 1: "+e);
                                       continue;
                                   }
                                   if(!e.isInserted() && (imode == 2 || (e.getInsert() == 1 && imode == 0)))
                                   {
                                        GenEvent gen = (GenEvent) e;
                                        Long ruleId = gen.getRuleId();
                                        NbaRule rule = (NbaRule) RulesEngine.getInstance().get(1, ruleId);
                                        // An event whose rule is not found stays on its line
                                        // untouched and is retried on the next pass.
                                        if(rule == null) continue;
                                        // Ready events of a multi rule are collected for threshold evaluation instead of being inserted
                                        if(rule.getIsPartOfMultiRule() && e.isReady())
                                        {
                                            // Collected events map a parent rule id to a map from
                                            // child rule id to event list. Here the inner key is
                                            // the clone rule id, while the pending path uses the
                                            // event's rule id. The event is marked inserted so it
                                            // is collected only once, and stays on its line.
                                            if(multiRuleReadyEvents == null) multiRuleReadyEvents = new HashMap<Long, Object>();
                                            
                                            HashMap obj = (HashMap) multiRuleReadyEvents.get(rule.getParentRuleId());
                                            if(obj == null) obj = new HashMap<Long, LinkedList<Object>>();
                                            LinkedList<Object> eventListForRule = (LinkedList)obj.get(rule.getCloneRuleId());
                                            if(eventListForRule == null) eventListForRule = new LinkedList<Object>();
                                            LOGGER.log(Level.INFO, "Inserttask multi rule insert for eventlist: "+gen + "for rule::"+gen.getRuleName());
                                            eventListForRule.add(gen);
                                            e.setInserted();
                                                
                                            obj.put(rule.getCloneRuleId(), eventListForRule);      
                                            multiRuleReadyEvents.put(rule.getParentRuleId(), obj);
                                            continue;
                                        }
                                        sesslist[j].insert(e);
                                        e.setInserted();
                                        EventCache.eventsinserted++;
                                        NbaEngine.stats_eventsinserted++;
                                        stm.eventsinserted++;
                                   }
                                   // Same completion rule as the other paths; this block only
                                   // updates the skip and drop counters and logs.
                                   if((e.isInserted() || (e.getInsert() == 2 && imode == 0) || imode == -2) &&
                                      (e.isProcessed() || (e.getProcess() == 2 && pmode == 0) || pmode == -1))
                                   {
                                       if(!e.isProcessed())
                                       {
                                           LOGGER.log(Level.FINE, "Inserttask removing unprocessed event: "+e);
                                           EventCache.eventsskipped++;
                                           stm.eventsskipped++;
                                       }
                                       if(!e.isInserted())
                                       {
                                           LOGGER.log(Level.FINE, "Inserttask dropping unprocessed event: "+e);
                                           NbaEngine.stats_eventsdropped++;
                                           EventCache.eventsdropped++;
                                           stm.eventsdropped++;
                                       }
                                   }
                               }
                           }
                           catch(Exception ex)
                           {
                               // Clearing the line discards all its remaining events, and they are
                               // not counted as dropped.
                               eline.clear();
                               NbaEngine.stats_insertexceptions++;
                               ex.printStackTrace();
                           }
                       }
                    }
                }
            }
        }
        // The database step runs once per pass, after every stream and session has been scanned,
        // and only if NBA_FE holds at least one row.
        if(getDO().isEmpty()) return skip;
        try
        {
            int insertevents = 0;
            insertevents = getDO().size("NBA_FE");
            if(insertevents == 0) return skip;
            // A minimum of 0 means it has not been set yet. Example: with the minimum at 0 a batch
            // of 40 sets it to 40, a later batch of 25 lowers it to 25, and the maximum follows
            // the largest batch.
            if(NbaEngine.stats_insertminevents == 0 || (insertevents < NbaEngine.stats_insertminevents)) NbaEngine.stats_insertminevents = insertevents;
            if(insertevents > NbaEngine.stats_insertmaxevents) NbaEngine.stats_insertmaxevents =  insertevents;
            // A DataAccessException comes out of insertIntoDB as a RuntimeException and lands in
            // the catch below, so stats_insertcount counts only batches that returned normally.
            insertIntoDB();
            NbaEngine.stats_insertcount++;
        }
        catch(Exception ex)
        {
            NbaEngine.stats_insertexceptions++;
            ex.printStackTrace();
        }
        return skip;
    } 
    
    /**
     * Runs after each bulkInsert. GenThresholdlet checks the whole collected map; if it returns an
     * event, that event is inserted through the given session and the data object is persisted,
     * and otherwise parent groups older than their threshold are dropped.
     */
    private void processMultiRuleEvents(NbaSession session) {
        if (multiRuleReadyEvents != null) {
            GenEvent eve = null;
            eve = GenThresholdlet.isMultiRuleThresholdCriteriaCrossed(multiRuleReadyEvents);
            if (eve != null) {
                // Counted in the engine and cache totals only; no stream counter is touched on
                // this path.
                session.insert(eve);
                EventCache.eventsinserted++;
                NbaEngine.stats_eventsinserted++;
                // If the insert left the data object empty, or later with no NBA_FE rows, nothing
                // is written and only an info line is logged.
                if (getDO().isEmpty()) {
                    LOGGER.log(Level.INFO, "Inserttask multi rule doobj empty insertion: ");
                    return;
                }
                try {
                    int insertevents = 0;
                    insertevents = getDO().size("NBA_FE");
                    if (insertevents == 0) {
                        LOGGER.log(Level.INFO, "Inserttask multi rule doobj size zero insertion: ");
                        return;
                    }
                    if (NbaEngine.stats_insertminevents == 0 || (insertevents < NbaEngine.stats_insertminevents)) {
                        NbaEngine.stats_insertminevents = insertevents;
                    }
                    if (insertevents > NbaEngine.stats_insertmaxevents) {
                        NbaEngine.stats_insertmaxevents = insertevents;
                    }
                    // Persists the same data object that bulkInsert already used this pass, with
                    // the same statistics and error handling.
                    insertIntoDB();
                    NbaEngine.stats_insertcount++;
                } catch (Exception ex) {
                    NbaEngine.stats_insertexceptions++;
                    ex.printStackTrace();
                }
            }
            else
            {
                // eve is always null on this branch.
                LOGGER.log(Level.FINE, "Inserttask multi rule NOT ready for insertion: " + eve);
                // Drop collected events of parent rules whose threshold time has elapsed
                Iterator it = multiRuleReadyEvents.entrySet().iterator();
                boolean elementRemoved = false;
                while (it.hasNext())
                {
                    ArrayList<Long> ruleSeq = null;
                    HashMap<Long, Object> childRuleList = null;
                    Map.Entry pair = (Map.Entry)it.next();
                    Long parentRuleId = (Long) pair.getKey();
                    // A parent id with no entry in RuleCatalog.parentRulesMap keeps its group
                    // untouched.
                    NbaRule parentRule = (NbaRule) RuleCatalog.parentRulesMap.get(parentRuleId);
                    if( parentRule != null)
                    {
                        childRuleList = (HashMap) pair.getValue();
                        if( childRuleList != null)
                        {
                            // Child ids are visited in the parent's sequence order; if the
                            // sequence is null, the exception leaves this method and is counted by
                            // run's catch.
                            ruleSeq = parentRule.getRuleidSeqForMultiRule();
                            for( int i = 0; i < ruleSeq.size() ; i ++)
                            {
                                // The Long from the sequence is unboxed and boxed again, so the
                                // lookup key is a Long that matches the Long keys stored by
                                // bulkInsert.
                                LinkedList<Object> childRuleEvents = (LinkedList)childRuleList.get((long)ruleSeq.get(i));
                                if( childRuleEvents != null)
                                {
                                    for( int j = 0; j < childRuleEvents.size(); j++)
                                    {
                                        eve = (GenEvent) childRuleEvents.get(j);
                                        Long currentTime = System.currentTimeMillis();
                                        // The rule's threshold is multiplied by 60,000 as minutes.
                                        // Example: a threshold of 5 gives 300,000 ms, so an event
                                        // first seen 301,000 ms ago expires its group.
                                        Long thresholdTime =  parentRule.getThresholdTimeForCustomRule() * 60L * 1000L;
                                        if( (currentTime - eve.getFirstArrTime()) > thresholdTime )
                                        {
                                            // A single expired event removes the whole parent
                                            // group, the events of every child rule included;
                                            // removal goes through the iterator, so iterating over
                                            // the map stays valid.
                                            it.remove();
                                            elementRemoved = true;
                                            break;
                                        }
                                      
                                    }
                                } 
                                if( elementRemoved)
                                {
                                    // Leaves the walk over child rules for this parent; the flag
                                    // is reset below so the next parent is checked from scratch.
                                    break;
                                }
                            }
                            if( elementRemoved )
                            {
                                elementRemoved = false;
                            }
                        }
                    }                    
                }
            }
        }
    }
    
    /**
     * Adds every table of the current data object in one persistence call; the connection and
     * statement opened here are closed in the finally block, statement first, whatever the
     * outcome.
     */
    private void insertIntoDB()
    {
        Connection conn = null;
        Statement stmt = null;
        try
        {
            // A SQLException while opening the connection or statement is printed and swallowed,
            // so the caller sees a normal return and still counts the batch as inserted.
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            DataObject dobj = getDO();
            try
            {
                // The rows of every table the maplets gave (the NBA_FE event rows and the rows
                // that go with each) are added in one transaction; the database fills NBA_FE.EVID.
                NbaPersistenceRemote.getPersistence().add(dobj);
            }
            catch(DataAccessException exception)
            {
                // Wrapping lets the failure pass the SQLException catch and reach the caller's
                // catch of Exception, where stats_insertexceptions is counted.
                throw new RuntimeException(exception);
            }
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Each close has its own try, so a failure closing the statement still lets the
            // connection close.
            if( stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e1)
                {
                    e1.printStackTrace();
                }
            }
            if( conn != null)
            {   
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Builds a literal NBA_FE insert from a row's RULEID and HOUR, with COUNT fixed at 1. Example
     * with RULEID 7 and HOUR X: the postgres form is "insert into NBA_FE (RULEID, COUNT, HOUR)
     * values(7, 1, 'X')", MySQL gives "insert into NBA_FE values(NULL, 7, 1, 'X')", and MSSQL
     * omits the NULL.
     */
    private String getInsertQuery(Row rowObj) {
        StringBuilder query = new StringBuilder();
        // With the DBType property unset this branch is taken, even though dbType is MYSQL at the
        // same time.
        if (isPostgres) {
            query.append("insert into NBA_FE (RULEID, COUNT, HOUR) values(");
        } else {
            // Without a column list, the values must follow the table's column order.
            query.append("insert into NBA_FE values(");
            if (dbType == DBType.MYSQL) { // ID is auto incremented MySQL
                query.append("NULL, ");
            }
        }
        try {
            query.append(rowObj.get("RULEID") + ", ");
            query.append(1 + ", "); // COUNT is always 1
            query.append("'" + rowObj.get("HOUR") +"')");
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failure reading either column yields null instead of a partial statement.
            return null;
        }
        return query.toString();
    }
}
