/*
 * Moves one session's data through the correlation pipeline and serves rule edits and statistics.
 * input() filters incoming records and events, translating other objects into records, and caches
 * them in this session's NbaStore. process() looks up the rules matching a record, drops rules
 * whose rexist map conditions or filters fail, and collects unique (stream, resource) keys. It
 * then runs stream transformlets on those keys, adding new events and records to the store.
 * insert() maps data to rows buffered in the current thread's InsertTask, then updates the rule's
 * last message time and indexes the event. The aggregation id list and the two filter keys are
 * built lazily on first use and reused afterwards.
 */
package com.adventnet.nba.engine;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.nba.data.Event;
import com.adventnet.nba.data.EventKey;
import com.adventnet.nba.data.GenEvent;
import com.adventnet.nba.data.Record;
import com.adventnet.nba.data.RecordKey;
import com.adventnet.nba.data.Resource;
import com.adventnet.nba.data.Streamizable;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.nba.meta.FilterKey;
import com.adventnet.nba.meta.NbaRule;
import com.adventnet.nba.meta.ResourceTypeCatalog;
import com.adventnet.nba.meta.RexistMap;
import com.adventnet.nba.meta.RuleCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.rules.Rule;
import com.adventnet.nba.rules.RuleEditDetails;
import com.adventnet.nba.rules.RuleFilterCriteria;
import com.adventnet.nba.rules.RulesEngine;
import com.adventnet.nba.store.EventCache;
import com.adventnet.nba.store.EventLine;
import com.adventnet.nba.store.NbaStore;
import com.adventnet.nba.store.RecordLine;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry point to NBA <br/><br/>
 *
 * Provides methods to input(), insert(), process(),
 * rationalize(), deQueue() data objects. <br/><br/>
 *
 */

public class NbaSession {
    private static final Logger LOGGER = Logger.getLogger(NbaSession.class.getName());
    //counts of sessions created and finalized, for memory analysis
    public static long news = 0;
    public static long gcs = 0;

    private Integer id          = null;
    private String  name        = null;
    /**
     * Gates input(): while false, input() stores nothing and returns false. It starts true.
     */
    private boolean isinput     = true;

    /**
     * Per-session cache that input() and process() add to and deQueue(), deQueueFast() and clear()
     * remove from. It is built with a back reference to this session.
     */
    private NbaStore           nbaStoreOne;
    /**
     * Engine-wide singletons fetched in the constructor; every session shares the same rules
     * engine, stream catalog and translator.
     */
    private RulesEngine    rulengi   = null;
    private StreamCatalog  stmcati   = null;
    private Translator     trntori   = null;
    /**
     * Filter keys built on first use by getDisableRscFkey() and getDiscardFactsFkey(); null means
     * not built yet.
     */
    private FilterKey      disablerscfkey = null;
    private FilterKey      dfactsfkey     = null;

    /**
     * Ids matched by checkIfAggregationEvent(); null until loadAggregateEventIds() runs.
     */
    private List<Long> aggEventIds = null;

    /**
     * Set after the first checkIfAggregationEvent() call loads aggEventIds, so the list is built
     * once per session.
     */
    private boolean isloaded = false;

    /**
     * Optional listener set through setNotifyHandler(); indexEventData() hands it each indexed map
     * only when it is non-null.
     */
    private NotifyHandler      nofifyHandlerImpl   = null;

    /**
     * All eight ids go into the aggregation list. process() applies its LOGONTYPE filter to six of
     * them, leaving out EVID4647 and EVID551.
     */
    public static final long EVID4624  = 4624;
    public static final long EVID4625  = 4625;
    public static final long EVID528   = 528;
    public static final long EVID529   = 529;
    public static final long EVID4634  = 4634;
    public static final long EVID4647  = 4647;
    public static final long EVID551   = 551;
    public static final long EVID538   = 538;

    /**
     * Package-private, so sessions are created only from within this package. The news counter
     * rises on every construction and gcs on every finalization, so news minus gcs gives the
     * sessions not yet finalized.
     */
    NbaSession(Integer id, String name) {
        this.id         = id;
        this.name       = name;

        this.nbaStoreOne  = new NbaStore(this);
        this.rulengi  = RulesEngine.getInstance();
        this.stmcati  = StreamCatalog.getInstance();
        this.trntori  = Translator.getInstance();

        news++;
    }

    @Override
    protected void finalize() {
        gcs++;
    }

    /**
     * Returns id of the NBA session
     *
     * @return                  id of the NBA session
     */
    public Integer getId() {
        return id;
    }

    /**
     * Returns name of the NBA session
     *
     * @return                  name of the NBA session
     */
    public String getName() {
        return name;
    }

    /**
     * Returns NbaStore instance
     *
     * @return                  NbaStore instance
     */
    public NbaStore getStore() {
        return nbaStoreOne;
    }

    /**
     * Returns true if the NBA session is for input processing
     *
     * @return                  true if the NBA session is for input processing
     */
    public boolean isInput() {
        return isinput;
    }

    /**
     * Sets the NBA session is for input processing
     *
     * @param isinput           true if the NBA session is for input processing
     */
    public void setInput(boolean isinput) {
        this.isinput = isinput;
    }

    /**
     * Returns RuleIdAndStreamFieldsMap
     *
     * @return Map of RuleIdAndStreamFields
     */
    public static Map<Long, Object> getRuleIdAndStreamFieldsMap() {
        // Returns RuleCatalog's static field itself rather than a copy, so changes made through
        // the returned map are seen by every caller and by RuleCatalog.
        return RuleCatalog.ruleIdToStreamFieldsMap;
    }

    /**
     * Returns whether the event is Aggregation event 
     * or not
     *
     * @param eventId eventid
     * @return boolean
     */
    public boolean checkIfAggregationEvent(Long eventId) {
        // The list is loaded on the first call only; isloaded then stops later calls from
        // rebuilding it.
        if (!isloaded) {
            loadAggregateEventIds();
            isloaded = true;
        }
        boolean aggregateEvent = false;
        Long evtId;
        // Linear scan over the loaded ids. compareTo compares the boxed Longs by value, so a
        // separately boxed 4625L still matches the EVID4625 entry.
        for(int i = 0; i<aggEventIds.size(); i++) { 
            evtId = (Long) aggEventIds.get(i); 
            if(evtId.compareTo(eventId)==0) {
                aggregateEvent = true; 
                break; 
            } 
        }
        return aggregateEvent;
    }

    /**
     * Adds a row to the NBA_FE_IMP_EVENTS table in DB for
     * correlation rules invoking an event
     *
     * @param data			Record object
     * @param ruleId 		Rule ID
     */
    public void updateCorrelImpEventTable(Record data, Integer ruleId) {
        try {
        // FIRSTON is read as a Timestamp, and its millisecond value goes into both STARTON and
        // ENDON, so the inserted row spans a single instant.
        Timestamp firston = (Timestamp)data.get(FieldCatalog.getInstance().getId("FIRSTON"));
        Long fon = (Long)firston.getTime();
        Row row = new Row("NBA_FE_IMP_EVENTS");
        row.set("EVENT_ID",(Long)(data.get(FieldCatalog.getInstance().getId("EVID"))));
        row.set("STARTON",new Timestamp(fon.longValue()));
        row.set("ENDON",new Timestamp(fon.longValue()));
        // HOSTID is held on the record as a String and parsed to a long for the column. A
        // non-numeric value throws NumberFormatException, the catch below prints it, and no row is
        // added.
        String hostId = (String)data.get(FieldCatalog.getInstance().getId("HOSTID"));
        row.set("HOSTID",Long.parseLong(hostId));
        row.set("RULE_ID",ruleId);
        DataObject dobj = null;

        // The row goes into its own new DataObject and is added at once through DataAccess, apart
        // from the per-thread InsertTask buffer that insert() fills.
        dobj = DataAccess.constructDataObject();
        dobj.addRow(row);
        DataAccess.add(dobj);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /** 
     * Prepares the list of the aggregation events
     * If a new aggregate message comes, a new id
     * entry has to be added here
     * @return void
     */
    public void loadAggregateEventIds() {
        // Each call replaces the list, so calling it again resets the list to exactly these eight
        // ids. A new aggregate id has to be added to the array below before
        // checkIfAggregationEvent() will recognise it.
        aggEventIds= new ArrayList<Long>();
            Long[] aggrevntlist = new Long[] {EVID4624, EVID4625, EVID4634, EVID4647, EVID528, EVID529, EVID538, EVID551 };
            for (int i = 0; i < aggrevntlist.length; i++) { 
                aggEventIds.add(aggrevntlist[i]);
        }
    }

    /**
     * Adds the specified object to input cache for processing <br/><br/>
     *
     * Is intended for stream adapter. If data is a Record or Event,
     * it is added to the input cache directly. Otherwise, translates
     * the data into records, and adds the output records that are not
     * discarded to the input cache <br/><br/>
     *
     * @param rawdata           data object
     */
    public boolean input(Object rawdata) {
        // When the session is not an input session, or rawdata is null, nothing is stored and
        // false is returned.
        if (isInput() && rawdata != null) {
            if (rawdata instanceof Record) {
                // A Record is first checked against the discard-facts filter key. Any matching
                // filter id drops it, increments the engine-wide discard counter and returns
                // false.
                Long[]  idlist  = FilterEngine.getInstance().lookup((Record) rawdata, getDiscardFactsFkey());
                if (idlist != null && idlist.length > 0) { NbaEngine.stats_discarded_disFacts++; return false; }
                // Accepted data is stored and then set to state 1. process() later adds
                // transformlet output only while its state is still 0, so state 1 marks an object
                // as already stored.
                nbaStoreOne.add((Record) rawdata);
                LOGGER.log(Level.FINE, "Record cached in NBASessInput is : "+(Record)rawdata);
                ((Record) rawdata).setState(1);
            } else if (rawdata instanceof Event) {
                // Events skip the discard filter and go straight into the store.
                nbaStoreOne.add((Event) rawdata);
                ((Event) rawdata).setState(1);
            } else {
                // Any other object is handed to the translator, and its result is cast to a Record
                // array.
                Record[]    reclist = (Record[]) (trntori.translate(rawdata, this));
                // A null or empty translation result means nothing was stored, so false is
                // returned.
                if (reclist == null || reclist.length == 0) { return false; }

                Long[]  idlist  = null;
                // Each translated record is filtered on its own, and true is returned even when
                // every record was discarded. Example: 3 records with 1 matching the filter gives
                // 2 stored, the counter raised by 1, and a result of true.
                for (int i = 0; i < reclist.length; i++) {
                    idlist  = FilterEngine.getInstance().lookup(reclist[i], getDiscardFactsFkey());
                    if (idlist!= null && idlist.length > 0) { 
                        LOGGER.log(Level.FINE, "Record discarded is : "+reclist[i]);
                        NbaEngine.stats_discarded_disFacts++; }
                    else {
                        nbaStoreOne.add(reclist[i]);
                        LOGGER.log(Level.FINE, "Record to be cached is : "+reclist[i]);
                        reclist[i].setState(1);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Processes data against rules<br/><br/>
     *
     * Is intended for NbaClient. First, searches rule filter map for
     * rules to which the data is mapped. Then, searches rexist map filter
     * of each of the rules for inclusion, and discards the rules mapped to
     * existence of rexist map stream if it has not arrived, and inversely.
     * It is a poor man's rete.
     * Executes transformlets of the rule streams to create events, which are
     * added to the store.
     * Executes transformlet maplets to create records from data, which are
     * added to output cache <br/><br/>
     *
     * @param data              data object
     */
    public void process(Streamizable data) {
        // Works in three phases: pick the rules, run event transformlets once per unique (stream,
        // resource) key, then run record transformlets for the streams the rules list under
        // context -1. Any exception is printed and swallowed, which ends processing of this data
        // with no signal to the caller.
        if (data == null) { return; }
        try{
        // The cast assumes data is a Record; lrec is used only in the log messages.
        Record lrec = (Record)data;
        FieldCatalog fci    = FieldCatalog.getInstance();
        Long evId = (Long)data.get(fci.getId("EVID_IN_LOG"));
        // Ids of rules whose filters match the data; none means no rule applies and nothing
        // happens.
        Long[]  idlist  = rulengi.lookup(data);
        if(idlist == null || idlist.length == 0){ return;}

        // postFilter() keeps only the NbaRules whose rexist map conditions hold against the
        // current event cache.
        NbaRule[] nbarules  = postFilter(data, idlist);
        if (nbarules == null || nbarules.length == 0) { 
            LOGGER.log(Level.FINE, "No rexist map filter rule matched for rec:"+lrec);
            return ; 
        }
            // Keys are stored as both key and value in a map ordered by an EventKey comparator, so
            // keys it treats as equal collapse into one entry even when several rules or contexts
            // produce them. TreeMap.put keeps the existing key object, and only keySet() is read
            // later, so the first rule to produce a key supplies its rule id and name.
            TreeMap ekeyMap = new TreeMap(new EventKey(2));
            NbaRule nbarule = null;

            //To filter:
            //EvId(4624), Logon_Type(-) && Agg event(TRUE)     
            Long evIdInLog = (Long)data.get(fci.getId("EVID_IN_LOG"));
            for (int i = 0; i < nbarules.length; i++) {
                 nbarule    = nbarules[i];
            // Null or disabled rules are only logged. An enabled rule must pass every check below,
            // and a failed check skips just that rule for this record.
            if (nbarule != null && nbarule.isRuleEnabled())
            {
                // For ids in the aggregation list, the rule's own system-user filter may drop the
                // record for this rule.
                if(checkIfAggregationEvent(evIdInLog) && nbarule.filterIfSystemUser((Record)data)){
                    continue;
                }

                // For these six ids, records whose LOGONTYPE is "-", "cron" or "?" (case ignored)
                // are skipped for this rule.
                if(evIdInLog==EVID4624 || evIdInLog==EVID528 || evIdInLog==EVID4634
                   || evIdInLog==EVID538 || evIdInLog==EVID4625 || evIdInLog==EVID529) {
                    String logonType = (String)data.get(fci.getId("LOGONTYPE"));
                    if(logonType.equalsIgnoreCase("-") 
                       || logonType.equalsIgnoreCase("cron") 
                       || logonType.equalsIgnoreCase("?")){
                        LOGGER.log(Level.FINE, "Record filtered: for rec: "+lrec);
                        continue;
                    }
                }
                    //checking resource or user filter is set for the current rule if set then filtering the same.
                    if(nbarule.isFilterSetForRule() && nbarule.filterRecord((Record)data)){
                        LOGGER.log(Level.FINE, "Record filtered: for rec: "+lrec);
                        continue;
                    }
                    //checks for fileaccess rule and file access records 
                    if (!nbarule.isFileAccessRecord((Record)data)){
                        LOGGER.log(Level.FINE, "Fileaccess filtered: for rec: "+lrec);
                        continue;
                    }

                // Each context id selects which of the data's resources are mapped. Entries of -1
                // are skipped here because -1 is the context the record phase below passes to
                // getStreamList().
                Integer[]   cnxtlist    = nbarule.getContextList();
                if(cnxtlist == null || cnxtlist.length == 0){
                    LOGGER.log(Level.FINE, "context list is nul: for rec: "+lrec);
                    continue;
                }

                for (int j = 0; j < cnxtlist.length; j++) {
                    if(cnxtlist[j].intValue() == -1) {
                        LOGGER.log(Level.FINE, "context list is -1: for rec: "+lrec);
                        continue;
                    }

                    // The data's resolved stream supplies the resource maplet, and it is resolved
                    // again for every context. A null resource list, or no stream list for the
                    // context, skips that context.
                    Stream  resstrm = stmcati.getResolvedStream(data.getStream());
                        Resource[] rsclist = resstrm.getRsrcMaplet().mapResourceList(data, cnxtlist[j], this);
                        Integer[] stmidlist = nbarule.getStreamList(cnxtlist[j]);
                        if (rsclist == null || stmidlist == null) { 
                            LOGGER.log(Level.FINE, "cresource list is null or stmid null for rec: "+lrec);
                            continue; 
                        }

                        // Every mapped resource is paired with every stream of the context; for
                        // example, 2 resources and 3 streams give up to 6 keys before duplicates
                        // collapse.
                        for (int k = 0; k < rsclist.length; k++) {
                            for (int m = 0; m < stmidlist.length; m++) {
                                String rscName = rsclist[k].getName();
                                String rscType = ResourceTypeCatalog.getInstance().getName(rsclist[k].getType());
                                // A resource name that contains its type name and is longer than
                                // it is read as the type, one separator character, then a value.
                                // Placeholder values "-" or "?", with or without a leading space,
                                // skip this pair. Example: type "HOST" and name "HOST: -" give the
                                // value " -", which is skipped.
                                if (rscName != null && (rscName.length() > rscType.length()) && (rscName.indexOf(rscType) != -1)) {
                                String rscVal = rscName.substring(rscType.length()+1);
                                if (rscVal.equalsIgnoreCase(" ?") || rscVal.equalsIgnoreCase(" -") || 
                                    rscVal.equalsIgnoreCase("?") || rscVal.equalsIgnoreCase("-")) {
                                    continue;
                                }
                            }
                            // The key records the producing rule's id and name before it is
                            // collected.
                            EventKey    ekey    = new EventKey(stmidlist[m], rsclist[k]);
                            ekey.setRuleId(nbarule.getId()); 
                            ekey.setRuleName(nbarule.getName());
                                    EventKey key = (EventKey) ekeyMap.put(ekey, ekey);
                                }
                        }
                    }
            }
            else
            {
                LOGGER.log(Level.FINE, "Rule disabled: "+nbarule+ "for rec: "+lrec);
            }
            }

            // Phase two runs one transformlet per collected key, in the comparator's order.
            Object[]    ekeylist  = ekeyMap.keySet().toArray();
            for (int i = 0; i < ekeylist.length; i++) {
                EventKey    ekey    = (EventKey) (ekeylist[i]);
                Stream  stm = stmcati.getResolvedStream(ekey.getStream());
                // Only type-1 streams that have a transformlet produce events here; the others are
                // only logged.
                if (stm == null || stm.getType().intValue() != 1 || stm.getTransformlet() == null) { 
                    LOGGER.log(Level.FINE, "stream or transformlet is null for rec: "+lrec);
                    continue; 
                }

                // A stream whose state is not 1 is counted as a stream-disabled discard, in both
                // the stream's own counter and the engine-wide one.
                if (stm.getState().intValue() != 1) { 
                    stm.discards_stmDis++; NbaEngine.stats_discarded_stmDis++; 
                    LOGGER.log(Level.FINE, "sstream not enabled for rec: "+lrec);
                    continue; 
                }

                // Keys whose resource matches the disable-resource filter key are discarded and
                // counted, before the transformlet runs.
                Long[]  idlist0 = FilterEngine.getInstance().lookup(ekey.getResource(), getDisableRscFkey());
                if (idlist0 != null && idlist0.length > 0) { 
                    NbaEngine.stats_discarded_rscDis++; 
                    LOGGER.log(Level.FINE, "discard filters for rec: "+lrec);
                    continue; 
                }

                // A transformlet may return events that are already stored. Only those still in
                // state 0 are added, then set to 1, so the same object returned again by a later
                // key is not stored twice.
                Event[]         elist = stm.getTransformlet().transform(data, ekey, this);
                if (elist == null || elist.length == 0) { 
                    if(elist == null) {
                        LOGGER.log(Level.FINE, "event list is null for stream: "+stm.getName()+" and rec:: "+lrec);
                    }
                    else if(elist.length == 0) {
                        LOGGER.log(Level.FINE, "elist length is 0 for stream: "+stm.getName()+" and rec:: "+lrec);
                    }
                    continue; 
                }

                for (int j = 0; j < elist.length; j++) {
                    Event       eve = elist[j];
                        if (eve.getState() == 0) {
                            nbaStoreOne.add(eve);
                            GenEvent gen = (GenEvent)eve;
                            eve.setState(1);
                        }
                    }
            }

            // Phase three collects the streams each rule lists under context -1, deduplicated by
            // RecordKey ordering. Only null entries are skipped here, so the enabled and filter
            // checks of phase one do not apply.
            TreeMap rkeyMap                 = new TreeMap();
            for (int i = 0; i < nbarules.length; i++) {
                nbarule = nbarules[i];
                if (nbarule == null) { continue; }

                Integer[]   stmidlist = nbarule.getStreamList(new Integer(-1));
                if (stmidlist == null || stmidlist.length == 0) { continue; }

                for (int m = 0; m < stmidlist.length; m++) {
                    RecordKey   rkey    = new RecordKey(stmidlist[m]);
                    rkeyMap.put(rkey, rkey);
                }
            }

            Object[]    rkeylist  = rkeyMap.keySet().toArray();
            for (int i = 0; i < rkeylist.length; i++) {
                RecordKey   rkey    = (RecordKey) (rkeylist[i]);
                Stream  stm = stmcati.getResolvedStream(rkey.getStream());
                // Only type-2 streams that have a transformlet and state 1 create records. New
                // records in state 0 are stored and set to 1, the same way events are.
                if (stm == null || stm.getType().intValue() != 2 || stm.getTransformlet() == null || stm.getState().intValue() != 1) { continue; }

                Record[]        rlist = stm.getTransformlet().transform(data, rkey, this);
                if (rlist == null || rlist.length == 0) { continue; }

                for (int j = 0; j < rlist.length; j++) {
                    Record      rec = rlist[j];
                    if (rec.getState() == 0) {
                        nbaStoreOne.add(rec);
                        rec.setState(1);
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Resolves each id to a rule in the data's category and keeps the NbaRules whose rexist maps
     * all hold; a rule with no maps always passes. For each map, every resource of the data in the
     * map's context is looked up in the event cache under the map's stream. An isExist() map needs
     * a cached line for every resource, and a non-exist map needs none. When the maplet returns
     * null, an isExist() map rejects the rule and a non-exist map passes. Example: a non-exist map
     * on stream S with one resource already cached under S rejects the rule.
     */
    private NbaRule[] postFilter(Streamizable data, Long[] idlist) {
        ArrayList       nbarulelist = new ArrayList();
        Rule    rule    = null;
        NbaRule nbarule = null;
        for (int i = 0; i < idlist.length; i++) {
            rule    = rulengi.get(data.getCtgy(), idlist[i]);
            if (rule == null || !(rule instanceof NbaRule)) { continue; }
            nbarule = (NbaRule)rule;

            RexistMap[] rxstlist = nbarule.getRexistMapList();
            if (rxstlist == null || rxstlist.length == 0) { nbarulelist.add(nbarule); continue; }
            else {
                boolean isadd   = true;
                for (int j = 0; j < rxstlist.length; j++) {
                    RexistMap   rxstmap = rxstlist[j];
                    Stream  resstrm = stmcati.getResolvedStream(data.getStream());
                    Resource[]  rsclist = resstrm.getRsrcMaplet().mapResourceList(data, rxstmap.getContext(), this);
                    if (rsclist != null) {
                        EventCache  ecache  = nbaStoreOne.getEventCache();
                        for (int k = 0; k < rsclist.length; k++) {
                            EventLine   eline   = ecache.get(new EventKey(rxstmap.getStream(), rsclist[k]));
                            //The rule mapped to existence of a stream
                            if ((eline != null) == rxstmap.isExist()) { continue; }
                            isadd   = false;
                            break;
                        }
                        if (!isadd) { break; }
                    }  else {
                        //The rule mapped to existence of a stream
                        if (rxstmap.isExist() == true) {
                            isadd   = false;
                            break;
                        }
                    }
                }

                if (isadd) { nbarulelist.add(nbarule); }
            }
        }

        // Copies the kept rules into a typed array; when nothing passes, an empty array is
        // returned rather than null.
        Object[]    values  = nbarulelist.toArray();
        NbaRule[]   nbarules= new NbaRule[values.length];
        System.arraycopy(values, 0, nbarules, 0, values.length);
        return  nbarules;
    }

    /**
     * Inserts data into database<br/><br/>
     *
     * Is intended for NbaClient. Executes dbmaplet of each specific
     * stream, to populate DataObject, which is added to the InsertTask.
     * The InsertTask is a partitions like buffer of events data to
     * be committed to the database in a commit stroke <br/><br/>
     *
     * @param data              data object
     */
    public void insert(Streamizable data) {
        if (data == null) { return; }
        try {
            Stream  resstrm = stmcati.getResolvedStream(data.getStream());
            // Only data whose resolved stream exists and has state 1 is written. Anything else is
            // logged, and the log message casts data to GenEvent.
            if(resstrm != null && resstrm.getState().intValue() == 1) {
            DbMaplet    dmlet   = resstrm.getDbMaplet();
            // The current thread's group must be an NbaWork holding an InsertTask under this
            // thread's id. Rows join that task's DataObject instead of being written at once, and
            // from another thread the cast fails and the catch below swallows it.
            NbaWork     nbawork = (NbaWork) Thread.currentThread().getThreadGroup();
            long        itaskid = Thread.currentThread().getId();
            InsertTask  itask   = (InsertTask) nbawork.getTask(new Long(itaskid));
            DataObject  dobj    = itask.getDO();
            // The db maplet names the tables for this data and then the rows for each table. Null
            // or empty row lists and null rows are skipped.
            String[]    tnamelist   = dmlet.mapTableList(data, this);
            for (int i = 0; i < tnamelist.length; i++) {
                Row[]   rowlist = dmlet.mapRowList(data, tnamelist[i], this);
                if (rowlist != null && rowlist.length != 0) {
                    for (int j = 0; j < rowlist.length; j++) {
                        if (rowlist[j] != null) {
                            dobj.addRow(rowlist[j]);
    }
}
                }
            }
			// After buffering, the rule's LASTMSGTIME is updated and the event is indexed. Both
			// cast data to GenEvent and write directly, not through the InsertTask buffer.
			updateLastEventTime(data); 
			indexEventData(data);
        }
            else
            {
                LOGGER.log(Level.INFO, "Nbasession insert ret for : "+ ((GenEvent)data).getRuleName()+"coz ::"+((GenEvent)data).getStream());
}
        }
        catch(Exception ex){
            // Errors are printed and swallowed; the rows already added to the task's DataObject
            // stay there.
            ex.printStackTrace();
        }
        }

	/**
	* Updates the LASTMSGTIME column of NbaRule Table on DB-level
     * just before inserting the record
	* @param data Streamizable data
	*/
	public void updateLastEventTime(Streamizable data)
	{
		try{
			// Keeps LASTMSGTIME on the event rule's NbaRule row at the later of its stored value
			// and the event's end time. Example: a stored 10:00 and an event ending at 09:55 keep
			// 10:00; an event ending at 10:05 writes 10:05.
			SelectQuery query = new SelectQueryImpl(new Table("NbaRule"));
			query.addSelectColumn(new Column("NbaRule","*"));
			query.setCriteria(new Criteria(new Column("NbaRule","RID"),((GenEvent)data).getRuleId(),0));
			DataObject dobj = NbaPersistenceRemote.getPersistence().get(query);
            // With no row for the rule, nothing is written.
            if (!dobj.isEmpty()) 
			{
				Row row = dobj.getRow("NbaRule");
                Timestamp endTimeStamp = new Timestamp(((GenEvent)data).getEndOn().longValue());
                Timestamp toInsertValue = endTimeStamp;
				// The column is read as a String and parsed with Timestamp.valueOf, which accepts
				// only the JDBC timestamp escape form. Any other text throws, and the catch skips
				// the update.
				String dbTimeStampString = (String)row.get("LASTMSGTIME");
                if(dbTimeStampString != null)
                {
				    Timestamp dbTimeStamp = Timestamp.valueOf(dbTimeStampString);
                    if(endTimeStamp.compareTo(dbTimeStamp)>0)
                    {
                        toInsertValue = endTimeStamp;
                    }
                    else
                    {
                        toInsertValue = dbTimeStamp;
                    }
                }
                    Date newDate =new Date(toInsertValue.getTime());
                    // The chosen time is written back as a string in the format DateFormatUtil
                    // supplies.
                    SimpleDateFormat sdf =new SimpleDateFormat(DateFormatUtil.getCalendarDateformat());
                    String formattedDate = sdf.format(newDate);
                    row.set("LASTMSGTIME",formattedDate);
	    		dobj.updateRow(row);
	    		DataAccess.update(dobj);
			}
		}catch(Exception ex)
		{
                    ex.printStackTrace();
		}
	}
    /**
    *Indexes the data of the event to Log searcher (to be show in UI and reportx
    *@param data	Streamizable data obtained as the data is already inserted
    */
    public void indexEventData (Streamizable data)
    {
        // Builds the index map from the event's fields, sends it to the log index, and then passes
        // the same map to the notify handler if one is set. Hashtable rejects null values, which
        // is why absent fields are written as "-".
        Map eventData = new Hashtable();
        parseFieldsToIndexFromEvent(data, eventData);
        LogIndexingAPI.getInstance().indexRecordIntoCorrel(eventData);
        if(nofifyHandlerImpl != null)
            nofifyHandlerImpl.notifyHandle(eventData);
    }
    /**
     * Set notifyhandler to pass the indexed data to listeners.
     * @param nhandler Object of notifyhandler
     */
    public void setNotifyHandler(NotifyHandler nhandler)
    {
        // A null handler is ignored, so an existing handler cannot be cleared through this method.
        if(nhandler != null)
            this.nofifyHandlerImpl = nhandler;
    }
    /**
    * Parses the fields from the streamizable object and
    * fills in the details in case data is not present
    * @param data Streamizable data
    * @param eventData Map which is filled with the fields, "-" being put for fields not present
    */
    public void parseFieldsToIndexFromEvent(Streamizable data, Map eventData)
    {
        // Data must be a GenEvent. Each event field is copied into eventData under a fixed key,
        // and "-" is used when the field is absent.
        GenEvent event = (GenEvent) data;

        Long ruleId	= event.getRuleId();
        // The rule is looked up with category 1. When it is found and is part of a multi rule,
        // EVID_TO_INDEX below keeps only the first map key instead of every pair.
        NbaRule rule	= (NbaRule)RulesEngine.getInstance().get(Integer.valueOf(1),ruleId);
        boolean isCustomRule = false;
        if(rule!=null)
        {
            isCustomRule = rule.getIsPartOfMultiRule();
        }

        eventData.put("RULEID", event.getRuleId()+"");
        eventData.put("RULENAME", event.getRuleName());
        eventData.put("TIME", event.getEndOn());
        String sourceHost = (String)event.get(FieldCatalog.getInstance().getId("SHOST"));
        eventData.put("SHOST", sourceHost!=null?sourceHost:"-");

        String destHost = (String)event.get(FieldCatalog.getInstance().getId("DHOST"));
        eventData.put("DHOST", destHost!=null?destHost:"-");

        String srcUser = (String)event.get(FieldCatalog.getInstance().getId("SRCUSER"));
        eventData.put("SRCUSER", srcUser!=null?srcUser:"-");

        String logonType = (String)event.get(FieldCatalog.getInstance().getId("LOGONTYPE"));
        eventData.put("LOGONTYPE", logonType!=null?logonType:"-");

	//adding target username
        String affectedUser = null;
        // TGTUSER holds a list, and only its first element is indexed.
        ArrayList targetUsrlist = (ArrayList)(event.get(FieldCatalog.getInstance().getId("TGTUSER")));
        if(targetUsrlist != null)
        {
            affectedUser = new String((String)targetUsrlist.get(0));
        }
        eventData.put("TGTUSER", affectedUser!=null?affectedUser:"-");

        String logonID = (String)event.get(
                                FieldCatalog.getInstance().getId("LOGONID"));
        eventData.put("LOGONID", logonID!=null?logonID:"-");

	//adding group name
        String grpName = (String)event.get(
                                FieldCatalog.getInstance().getId("GROUPNAME"));
        eventData.put("GROUPNAME", grpName!=null?grpName:"-");

        //When the rule is triggered out of distinct dest host
        //the real values are stored in a HashMap field,
        //whose first value replaces the dest host
        String dstHostAgg = null;

        // The first value in HashMap iteration order, not insertion order, is used. When present
        // it also overwrites the DHOST entry written above.
        HashMap dhostmap = (HashMap)(event.get(FieldCatalog.getInstance().getId("LDIST_DHOST")));
        if(dhostmap != null)
        {

            Object dhostlist[] = dhostmap.values().toArray();
            dstHostAgg = new String((String)dhostlist[0]);
        }
        eventData.put("LDIST_DHOST", dstHostAgg!=null?dstHostAgg:"-");
        if(dstHostAgg != null)
        {
            eventData.put("DHOST", dstHostAgg);
        }

        // The aggregated SHOST, SRCUSER and LOGONTYPE blocks overwrite the plain entries put
        // earlier, so they must stay after those puts.
        String srcHostAgg = null;
        HashMap shostmap = (HashMap)(event.get(FieldCatalog.getInstance().getId("LDIST_SHOST")));
        if(shostmap != null)
        {
            Object shostlist[] = shostmap.values().toArray();
            srcHostAgg = new String((String)shostlist[0]);
        }
        eventData.put("LDIST_SHOST", srcHostAgg!=null?srcHostAgg:"-");
        if(srcHostAgg != null)
        {
            eventData.put("SHOST", srcHostAgg);
        }

        String srcUsrAgg = null;
        ArrayList suserlist = (ArrayList)(event.get(FieldCatalog.getInstance().getId("LDIST_SRCUSER")));
        if(suserlist != null)
        {
            srcUsrAgg = new String((String)suserlist.get(0));
        }
        eventData.put("LDIST_SRCUSER", srcUsrAgg!=null?srcUsrAgg:"-");
        if(srcUsrAgg != null)
        {
            eventData.put("SRCUSER", srcUsrAgg);
        }

        String logonTypeAgg = null;
        ArrayList logontypelist = (ArrayList)(event.get(FieldCatalog.getInstance().getId("LDIST_LOGONTYPE")));
        if(logontypelist != null)
        {
            logonTypeAgg = new String((String)logontypelist.get(0));
        }
        eventData.put("LDIST_LOGONTYPE", logonTypeAgg!=null?logonTypeAgg:"-");
        if(logonTypeAgg != null)
        {
            eventData.put("LOGONTYPE", logonTypeAgg);
        }

        String eventHostType = (String)event.get(FieldCatalog.getInstance().getId("SOURCEOFLOG"));
        eventData.put("SOURCEOFLOG", eventHostType!=null?eventHostType:"-");
        // msgSummary is never assigned, so MSGFIELD is always "-". HOSTTYPE is always
        // "CORRELATION".
        String msgSummary = null;
        eventData.put("MSGFIELD", msgSummary!=null?msgSummary:"-");
        eventData.put("HOSTTYPE", "CORRELATION");
        // A String-to-String map. For a rule that is not part of a multi rule it is flattened into
        // key:value pairs joined by "$", and the trailing "$" is removed. For example, {a=1, b=2}
        // gives "a:1$b:2" in iteration order. For a multi-rule member only the first key, "a", is
        // kept.
        HashMap<String, String> logToIndexMap = (HashMap<String, String>) event.get(FieldCatalog.getInstance().getId("EVID_TO_INDEX"));
        String logToIndexVal = new String();
        Map.Entry pair;
        Iterator iter = logToIndexMap.entrySet().iterator();
        if(!isCustomRule) {
            while(iter.hasNext())
            {
                pair=(Map.Entry)iter.next();
                logToIndexVal += (String)pair.getKey()+":"+(String)pair.getValue()+""+"$";
            }
            if(logToIndexVal.length()>0 && logToIndexVal.charAt(logToIndexVal.length()-1)=='$')
            {
                logToIndexVal = logToIndexVal.substring(0, logToIndexVal.length()-1);
            }
            eventData.put("EVID_TO_INDEX",logToIndexVal);
        }
        else {
            pair = (Map.Entry)iter.next();
            logToIndexVal += (String)pair.getKey();
            eventData.put("EVID_TO_INDEX",logToIndexVal);
        }

        // The remaining fields follow the same rule, with null written as "-".
        String changeType = (String)event.get(FieldCatalog.getInstance().getId("CHANGETYPE"));
        if(changeType == null)
            changeType = "-";

        eventData.put("CHANGETYPE",changeType);

	//ADD FILE NAME
        String fileName = (String)event.get(FieldCatalog.getInstance().getId("FILENAME"));
        if(fileName == null)
            fileName = "-";

        eventData.put("FILENAME",fileName);
        //Firewall profile name
        String profileName = (String)event.get(FieldCatalog.getInstance().getId("FW_PROFILE_NAME"));
        eventData.put("FW_PROFILE_NAME",profileName!=null?profileName:"-");
        //Firewaall profile type
        String profileType = (String)event.get(FieldCatalog.getInstance().getId("FW_PROFILE_TYPE"));
        eventData.put("FW_PROFILE_TYPE",profileType!=null?profileType:"-");
        //Firewall profile value
        String profileVal = (String)event.get(FieldCatalog.getInstance().getId("FW_PROFILE_VAL"));
        eventData.put("FW_PROFILE_VAL",profileVal!=null?profileVal:"-");
        //Firewall Rule Name
        String ruleName = (String)event.get(FieldCatalog.getInstance().getId("FW_RULE_NAME"));
        eventData.put("FW_RULE_NAME",ruleName!=null?ruleName:"-");
        //Firewall Rule Id
        String fwRuleId = (String)event.get(FieldCatalog.getInstance().getId("FW_RULE_ID"));
        eventData.put("FW_RULE_ID",fwRuleId!=null?fwRuleId:"-");
        //Access right
        String accessRight = (String)event.get(FieldCatalog.getInstance().getId("ACCESS_RIGHT"));
        eventData.put("ACCESS_RIGHT",accessRight!=null?accessRight:"-");
        //Changes
        String changes = (String)event.get(FieldCatalog.getInstance().getId("CHANGES"));
        eventData.put("CHANGES",changes!=null?changes:"-");
        //CATEGORY
        String category = (String)event.get(FieldCatalog.getInstance().getId("CATEGORY"));
        eventData.put("CATEGORY",category!=null?category:"-");
        //SUBCATEGORY
        String subctgy = (String)event.get(FieldCatalog.getInstance().getId("SUBCATEGORY"));
        eventData.put("SUBCATEGORY",subctgy!=null?subctgy:"-");
        //PREVVAL
        String prevacl = (String)event.get(FieldCatalog.getInstance().getId("PREVVAL"));
        eventData.put("PREVVAL",prevacl!=null?prevacl:"-");

        //SERVICE_NAME
        String servName = (String)event.get(FieldCatalog.getInstance().getId("SERVICE_NAME"));
        eventData.put("SERVICE_NAME",servName!=null?servName:"-");

        //SERVICE_TYPE
        String servType = (String)event.get(FieldCatalog.getInstance().getId("SERVICE_TYPE"));
        eventData.put("SERVICE_TYPE",servType!=null?servType:"-");

        //SERVICE_ACCOUNT
        String servAcct = (String)event.get(FieldCatalog.getInstance().getId("SERVICE_ACCOUNT"));
        eventData.put("SERVICE_ACCOUNT",servAcct!=null?servAcct:"-");

        //SERVICE_START_TYPE
        String servStartType = (String)event.get(FieldCatalog.getInstance().getId("SERVICE_START_TYPE"));
        eventData.put("SERVICE_START_TYPE",servStartType!=null?servStartType:"-");
        //PROCESSNAME
        String procName = (String)event.get(FieldCatalog.getInstance().getId("PROCESSNAME"));
        eventData.put("PROCESSNAME",procName!=null?procName:"-");

        LOGGER.log(Level.FINE, "Correl Log to index is : "+eventData);
    }
    /**
    * Sets the filter criteria of the rule from the edited
    * rule details, if the filter is active
    * @param nbaRule NbaRule Object whose filter is to be
    * changed
    * @param editedRuleDetails Holds the dest host, source host and user name lists
    */
    public void setRuleFilterForRule(NbaRule nbaRule, RuleEditDetails editedRuleDetails)
    {
         // Copies the three lists into new criteria. The rule's filter flag is set from
         // isFilterActive(), and the criteria are attached only when the flag ends up set.
         RuleFilterCriteria ruleFilterCriteria = new RuleFilterCriteria();
         ruleFilterCriteria.setDestHostList(editedRuleDetails.getDestHostList());
         ruleFilterCriteria.setSourceHostList(editedRuleDetails.getSourceHostList());
         ruleFilterCriteria.setUserNameList(editedRuleDetails.getUserNameList());

         nbaRule.setRuleFilter(ruleFilterCriteria.isFilterActive());
         if(nbaRule.isFilterSetForRule())
         {
             nbaRule.setFilterCriteria(ruleFilterCriteria);
         }
    }
    /**
     * Update the rule properties by fetching rule from the cache
     * and modifying based on the rule properties user has given.
     * @param ruleEditDetails 	RuleEditDetails
     */
    public void updateRule(Object ruleEditDetails)
    {
        // Dispatches on the edit operation type. With a rule id other than -1, 2 disables, 3
        // enables, 4 edits the custom rule, 5 clears the filter, 6 applies new filter criteria and
        // 7 deletes the rule; other codes do nothing. With id -1, only type 1 creates a rule.
        // Exceptions are logged at INFO and not rethrown.
        try{
            RuleEditDetails editedRuleDetails = (RuleEditDetails)ruleEditDetails;
            if(editedRuleDetails != null) {
                Long ruleId = editedRuleDetails.getRuleId();
                Integer ruleCtgy = editedRuleDetails.getRuleCategory();
                if(ruleId != -1) {
                    // The rule is fetched before the switch, even for cases 4 and 7, which go
                    // through RuleCatalog and do not use it.
                    NbaRule nbaRule = (NbaRule) rulengi.get(ruleCtgy,ruleId);
                    switch (editedRuleDetails.getRuleEditOperationType()) {
                    case 2: //Disable
                        nbaRule.setRuleStatus(false); break;
                    case 3: //Enable
                        nbaRule.setRuleStatus(true);break;
                    case 4: //Edit mode
                        RuleCatalog.getInstance().EditCustomRule(editedRuleDetails); break;
                    case 5: //Clear Filter Criteria
                        nbaRule.clearFilterCriteria();break;
                    case 6: //FilterCriteria
                        this.setRuleFilterForRule(nbaRule, editedRuleDetails);break;
                    case 7:
                        LOGGER.log(Level.INFO, "Custom rule delete action: ");
                        RuleCatalog.getInstance().deleteRule(editedRuleDetails, true, null); break;
                    default:break;
                    }
                }
                else
                //CUSTOM RULE ACTION
                    if(editedRuleDetails.getRuleEditOperationType() == 1)//create
                {
                    RuleCatalog.getInstance().CreateNewRule(editedRuleDetails, false);
                }
            }
        }catch(Exception ex){
            LOGGER.log(Level.INFO, "updateRule Exception: "+ex);
        }
    }

    /**
     * Turns a comma-separated list of host ids into a comma-separated list of DNS_NAME values.
     * Null or empty input is returned unchanged. Every Hosts row is loaded and then filtered in
     * memory by the parsed ids. Names follow the DataObject's row order, not the input order. A
     * non-numeric id makes Long.valueOf throw; the exception is logged and the input is returned.
     */
    public static String hostId2hostName(String hostId){
        try{
            if(hostId == null || hostId.length()== 0) return hostId;
            SelectQueryImpl sql = new SelectQueryImpl(new Table("Hosts"));
            sql.addSelectColumn(new Column("Hosts","*"));
            DataObject db = DataAccess.get(sql);
            String[] hIds = hostId.split(",");
            Long[] hIdsLong = new Long[hIds.length];
            int i =0;
            // Empty segments are skipped without advancing i. For "3,,5" the array gets 3 and 5,
            // and its last slot stays null.
            for(String s : hIds){
                if(s.length() != 0)
                    hIdsLong[i++] = Long.valueOf(s);
            }

            Criteria c = new Criteria(new Column("Hosts", "HOST_ID"), hIdsLong, 8); 
            Iterator iter = db.getRows("Hosts",c);
            StringBuilder str = new StringBuilder();
            Row r = null;
            while(iter.hasNext()){
                r = (Row)iter.next();
                str.append(r.get("DNS_NAME")).append(",");
            }
            hostId = str.toString();
            // Cuts off the comma appended after the last name.
            return  str.toString().substring(0, hostId.length() -1);
        }catch(Exception ex){
            LOGGER.log(Level.INFO, "hostId2hostName Exception: "+ex);
        }
        return hostId;
    }

    /**
     * Deletes data object from memory<br/><br/>
     *
     * @param data
     */
    public void deQueue(Streamizable data) {
        // Removes a Record or an Event from the store; null and other Streamizable types are
        // ignored.
        if (data == null) { return; }
        if (data instanceof Record) { nbaStoreOne.remove((Record) data);}
        else if (data instanceof Event) { nbaStoreOne.remove((Event) data); }
    }

    /**
     * Deletes data object from memory, using its cache line<br/><br/>
     *
     * @param data
     * @param obj               RecordLine or EventLine holding the data
     */
    public void deQueueFast(Streamizable data, Object obj) {
        // Fast removal uses the cache line holding the object. The pairing must be Record with
        // RecordLine or Event with EventLine; any other combination does nothing.
        if (data == null || obj == null) { return; }
        if (data instanceof Record &&  obj instanceof RecordLine) { nbaStoreOne.removeFast((Record) data, (RecordLine) obj); }
        else if (data instanceof Event && obj instanceof EventLine) { nbaStoreOne.removeFast((Event) data, (EventLine) obj); }
    }

    /**
     * Rationalizes the data object<br/><br/>
     *
     * Is intended for NbaClient. Executes Rationalizelet, if any,
     * of a specific stream<br/><br/>
     *
     * @param data              data object
     */
    public void rationalize(Streamizable data) {
        // Runs the stream's rationalizelet, if it has one, only when the resolved stream exists
        // and has state 1. Exceptions are printed and swallowed.
        try{ 
        if (data == null) { return; }

        Stream  resstrm = stmcati.getResolvedStream(data.getStream());
        if(resstrm == null || resstrm.getState().intValue() != 1) { return; }
        Rationalizelet  rtzlet  = resstrm.getRationalizelet();
        if (rtzlet != null) { rtzlet.rationalize(data, this); }
        }
        catch(Exception ex)
        { ex.printStackTrace(); }
    }

    /**
     * Clears the cache of the NBA session
     */
    public void clear() {
        nbaStoreOne.clear();
    }

    /**
     * Built on first call from 4 and -1 and cached in disablerscfkey. process() uses it to discard
     * event keys whose resource matches.
     */
    private FilterKey getDisableRscFkey() {
        if (disablerscfkey != null) { return disablerscfkey; }

        disablerscfkey  = new FilterKey(new Integer(4), new Integer(-1));
        return      disablerscfkey;
    }

    /**
     * Built on first call from 3 and -1 and cached in dfactsfkey. input() uses it to drop incoming
     * records.
     */
    private FilterKey getDiscardFactsFkey() {
        if (dfactsfkey != null) { return dfactsfkey; }

        dfactsfkey  = new FilterKey(new Integer(3), new Integer(-1));
        return      dfactsfkey;
    }

    /**
     * Returns the Properties object used for the MEs to pass their statistics to the MEManager.
     * 1) Rules Disabled 2)Rules with Report Configuration,3) Rules with Notification,4)Rules with Filter applied ,5)Rule hits
     * @return Properties object
     */
    public Properties getPropertiesForMETracker() {
        // Collects five lists, each filled by its own query method, and adds a fixed
        // CorrelationEngineStatus of "ON". Every list keeps a trailing comma, for example
        // "RuleA,RuleB,". A failed query is printed and swallowed, leaving its list empty or
        // partial.
        Properties prop=new Properties();
        StringBuilder ruleDisabledBuilder=new StringBuilder();
        StringBuilder ruleReportBuilder=new StringBuilder();
        StringBuilder ruleNotificationBuilder=new StringBuilder();
        StringBuilder ruleFilterAppliedBuilder=new StringBuilder();
        StringBuilder ruleHitsBuilder=new StringBuilder();
        getRulesDisabledProperties(ruleDisabledBuilder);
        getRulesReportProperties(ruleReportBuilder);
        getRulesNotificationProperties(ruleNotificationBuilder);
        getRulesFilterProperties(ruleFilterAppliedBuilder);
        getRuleHitsProperties(ruleHitsBuilder);
        prop.setProperty("RulesDisabled", ruleDisabledBuilder.toString());
        prop.setProperty("RulesReport", ruleReportBuilder.toString());
        prop.setProperty("RulesNotification", ruleNotificationBuilder.toString());
        prop.setProperty("RulesFilter", ruleFilterAppliedBuilder.toString());
        prop.setProperty("RuleHits", ruleHitsBuilder.toString());
        prop.setProperty("CorrelationEngineStatus", "ON");
        return prop;
    }
    /**
     * Appends NAME and a comma for each NbaRule row matched by the STATUS criteria with value 0.
     */
    public void getRulesDisabledProperties(StringBuilder ruleDisabledBuilder)
    {
        int status = 0;
        SelectQuery ruleQuery = new SelectQueryImpl(new Table("NbaRule"));
        ruleQuery.addSelectColumn(new Column(null,"*"));
        Criteria statusCrit = new Criteria(new Column("NbaRule","STATUS"),status,0);
        ruleQuery.setCriteria(statusCrit);
        try{
            DataObject ruledo = NbaPersistenceRemote.getPersistence().get(ruleQuery);
            int resultSize = ruledo.size("NbaRule");
            if(resultSize > 0)
            {
                Iterator itr = ruledo.getRows("NbaRule");
                while(itr.hasNext()){
                   Row ruleRow = (Row)itr.next();
                   String ruleName = (String)ruleRow.get("NAME");
                   ruleDisabledBuilder.append(ruleName).append(",");
                }
            }

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }
    /**
     * Appends RULENAME for every ReportConfigToRuleIdMapping row without any criteria, so a rule
     * mapped to several report configs appears once per mapping.
     */
    public void getRulesReportProperties(StringBuilder ruleReportBuilder)
    {
        int status = 0;
        SelectQuery ruleQuery = new SelectQueryImpl(new Table("ReportConfigToRuleIdMapping"));
        ruleQuery.addSelectColumn(new Column(null,"*"));
        try{
            DataObject ruledo = NbaPersistenceRemote.getPersistence().get(ruleQuery);
            int resultSize = ruledo.size("ReportConfigToRuleIdMapping");
            if(resultSize > 0)
            {
                Iterator itr = ruledo.getRows("ReportConfigToRuleIdMapping");
                while(itr.hasNext()){
                   Row ruleRow = (Row)itr.next();
                   String ruleName = (String)ruleRow.get("RULENAME");
                   ruleReportBuilder.append(ruleName).append(",");
                }
            }

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }
    /**
     * Joins CorrelationFilter to NbaRule on RuleId and RID, then appends the NAME of each NbaRule
     * row in the result.
     */
    public void getRulesFilterProperties(StringBuilder ruleFilterAppliedBuilder)
    {
        SelectQuery sqry = new SelectQueryImpl(new Table("CorrelationFilter"));
        sqry.addSelectColumn(new Column(null,"*"));
        String[] pivot=new String[]{"RID"};
        sqry.addJoin(new Join("CorrelationFilter","NbaRule",new String[]{"RuleId"} , pivot, 1));

        try{
        DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);
            Iterator i = sqrydo.getRows("NbaRule");
            while(i.hasNext())
            {
                Row rowObj = (Row)i.next();
                String ruleName= (String)rowObj.get("NAME");
                ruleFilterAppliedBuilder.append(ruleName).append(",");
            }
        }catch(Exception ex){ex.printStackTrace();}
    }
    /**
     * Builds a RID-to-NAME map from the joined NbaRule rows. For each RuletoNotificationType row
     * it then appends the rule name and "-", followed by EMAIL, SMS and/or SCRIPT when that
     * NOTIFID has rows in the matching table. Entries have no separator between them, for example
     * "R1-EMAIL SMS R2-SCRIPT ". Each mapping row costs three more queries.
     */
    public void getRulesNotificationProperties(StringBuilder ruleNotificationBuilder)
    {
        SelectQuery sqry = new SelectQueryImpl(new Table("RuletoNotificationType"));
        sqry.addSelectColumn(new Column(null,"*"));
        String[] pivot=new String[]{"RID"};
        sqry.addJoin(new Join("RuletoNotificationType","NbaRule",new String[]{"RuleId"} , pivot, 1));
        try{
        DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);
        Iterator i = sqrydo.getRows("RuletoNotificationType");
        Iterator j = sqrydo.getRows("NbaRule");
        //Create a HashMap to store the values 
        HashMap<Long,String> ridToNameMap = new HashMap<Long,String>();
            while(j.hasNext())
            {
                Row rowObj = (Row)j.next();
                String ruleName = (String)rowObj.get("NAME");
                Long ruleId = (Long)rowObj.get("RID");
                ridToNameMap.put(ruleId, ruleName);
            }

            while(i.hasNext())
            {
                Row rowObj = (Row)i.next();
                //append the name of the rule
                Long ruleId = (Long)rowObj.get("RULEID");
                String ruleName = ridToNameMap.get(ruleId);
                Long notifId = (Long)rowObj.get("NOTIFID");
                ruleNotificationBuilder.append(ruleName).append("-");
                //now check the configuration type for the match

                //check if its email
                SelectQuery mailqry = new SelectQueryImpl(new Table("NotfnConfiguration"));
                mailqry.addSelectColumn(new Column(null,"*"));
                Criteria mailCrit = new Criteria(new Column("NotfnConfiguration","NOTIFID"),notifId,0);
                mailqry.setCriteria(mailCrit);
                // Each channel check has its own try, so a failed lookup for one channel still
                // lets the other two run and append.
                try{
                    DataObject maildo = NbaPersistenceRemote.getPersistence().get(mailqry);
                    int resultSize = maildo.size("NotfnConfiguration");
                    if(resultSize > 0)
                    {
                        ruleNotificationBuilder.append("EMAIL ");
                    }
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                }

                    //check if its sms
                    SelectQuery smsqry = new SelectQueryImpl(new Table("NotfnConfigurationSms"));
                    smsqry.addSelectColumn(new Column(null,"*"));
                    Criteria smsCrit = new Criteria(new Column("NotfnConfigurationSms","NOTIFID"),notifId,0);
                    smsqry.setCriteria(smsCrit);
                try{
                    DataObject smsdo = NbaPersistenceRemote.getPersistence().get(smsqry);
                    int resultSize = smsdo.size("NotfnConfigurationSms");
                    if(resultSize > 0)
                    {
                        ruleNotificationBuilder.append("SMS ");
                    }
                }catch(Exception ex){ex.printStackTrace();}

                    //check if its script
                    SelectQuery scriptqry = new SelectQueryImpl(new Table("ScriptDetails"));
                    scriptqry.addSelectColumn(new Column(null,"*"));
                    Criteria scriptCrit = new Criteria(new Column("ScriptDetails","NOTIFID"),notifId,0);
                    scriptqry.setCriteria(scriptCrit);
                try{
                    DataObject scriptdo = NbaPersistenceRemote.getPersistence().get(scriptqry);
                    int resultSize = scriptdo.size("ScriptDetails");
                    if(resultSize > 0)
                    {
                        ruleNotificationBuilder.append("SCRIPT ");
                    }
                }catch(Exception ex){ex.printStackTrace();}
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }
    /**
     * Sums NBA_FE.COUNT per rule name, joined on RID and RULEID, sorts by the sum in descending
     * order, and limits the result with Range(0,10). Each row is appended as "name-count,". The
     * query runs through RelationalAPI on a connection that the finally block closes.
     */
    public void getRuleHitsProperties(StringBuilder ruleHitsBuilder)
    {
        RelationalAPI relapi = null;
    Connection conn = null;
    SelectQuery sq = new SelectQueryImpl(Table.getTable("NbaRule"));
    sq.addSelectColumn(Column.getColumn("NbaRule", "NAME"));
    Column c = new Column("NBA_FE","COUNT").summation();
    c.setColumnAlias("COUNT");
    sq.addSelectColumn(c);
    Join join= new Join("NbaRule","NBA_FE",new String[]{"RID"},new String[] {"RULEID"},2);
    sq.addJoin(join);
    sq.addSortColumn(new SortColumn(c,false));
	sq.addGroupByColumn(new Column("NbaRule", "NAME"));
    sq.setRange(new Range(0,10));
    try{
        DataObject dob = DataAccess.get(sq); 
        relapi=RelationalAPI.getInstance();
        conn=relapi.getConnection();
        DataSet ds = relapi.executeQuery(sq,conn);
        while(ds.next()){
            ruleHitsBuilder.append(ds.getValue(1)).append("-").append(ds.getValue(2)).append(",");
        }
        ds.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            try{
            if(conn!=null)
                conn.close();
            }
            catch(Exception exp){
                    conn=null;
                }
            }
    }  
    /**
     * Returns false only when a SystemConfigurations row named CorrelationEngine has CONF_VALUE
     * "Off", ignoring case. No row, any other value, or a failed query all give true.
     */
    public static boolean isCorrelationEngineOn(){
        SelectQuery confQuery = new SelectQueryImpl(new Table("SystemConfigurations"));
        confQuery.addSelectColumn(new Column(null,"*"));
        String confVal = "CorrelationEngine";
        Criteria statusCrit = new Criteria(new Column("SystemConfigurations","CONF_NAME"),confVal,0);
        confQuery.setCriteria(statusCrit);
        try{
            DataObject confdo = NbaPersistenceRemote.getPersistence().get(confQuery);
            int resultSize = confdo.size("SystemConfigurations");
            if(resultSize > 0)
            {
                Iterator itr = confdo.getRows("SystemConfigurations");
                while(itr.hasNext()){
                    Row confRow = (Row)itr.next();
                    String ruleName = (String)confRow.get("CONF_VALUE");
                    if(ruleName.equalsIgnoreCase("Off")){
                        return false;
                }
            }
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return true;
    }
}
