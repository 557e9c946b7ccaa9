/*
 * Turns each incoming record into events for one stream, using parameters read once from that
 * stream's parameter set. The first transform call triggers load(), which fills the timeout,
 * severity, threshold, drop-ledger, field and stream-to-message-type settings. For each record,
 * transform drops it if a discard filter matches. Otherwise it finds the record's message type and
 * the event line for its key, and then chooses between the subclass hooks newEvent, merge and
 * ignore. Generated events then get an upper threshold expression and, when drop settings are
 * complete, a pair of drop ledgers on their event key.
 */
package com.adventnet.nba.engine;

import com.adventnet.nba.data.Event;
import com.adventnet.nba.data.EventKey;
import com.adventnet.nba.data.GenEvent;
import com.adventnet.nba.data.Record;
import com.adventnet.nba.data.RecordKey;
import com.adventnet.nba.data.Streamizable;
import com.adventnet.nba.data.Tuple;
import com.adventnet.nba.dstruct.Range;
import com.adventnet.nba.meta.DataKindCatalog;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterSet;
import com.adventnet.nba.meta.SeverityCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.store.EventCache;
import com.adventnet.nba.store.EventLine;

import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * GenTransformlet is used to create events, merge the records 
 * and also the load the rule related parameters with the help of Parameter Set
 * It has specified transformlet attributes and methods to implement as per rule's
 * paramset values. Transformlet sits inside the pipeline(Stream) and works with
 * transform(Streamizable data, EventKey ekey,NbaSession sess) to create and send
 * event(s).
 *
 * @see NbaEngine
 * @see Transformlet
 */
public abstract class GenTransformlet implements Transformlet
{
    /**
     * Logger
     */ 
    private static final Logger LOGGER = Logger.getLogger(GenTransformlet.class.getName());
    
    /**
     * stm refers the stream it works on
     */ 
    private Stream stm = null;
    
    /**
     * ActiveTO is can be configured through paramset 
     */ 
    private long activeto = -1;
    
    /**
     *InactiveTO is can be configured through paramset 
     */
    private long inactiveto = -1;
    
    /**
     * SpanOut is can be configured through paramset
     */ 
    private long spanout = -1;
    
    /**
     * severity of the event can be configured through paramset
     */ 
    private Integer severity = null;
    
    /**
     * menrole
     */ 
    private Integer menrole = null;
    
    /**
     * problem can be configured through paramset
     */ 
    private String pbm = null;
    
    /**
     * kind can be configured through paramset
     */ 
    private Integer kind = null;
    
    /**
     * no of occurances any event 
     */ 
    private int occurences = -1;
    
    /**
     * watchwindow can be configured through paramset
     */ 
    private long watchwindow = -1;
    
    /**
     * dropspan can be configured through paramset
     */ 
    private long dropspan = -1;
    
    /**
     * smode can be configured through paramset
     */ 
    private int smode = 0;
    
    /**
     * specifies dropconfiguration TRUE or FALSE
     */ 
    private boolean isdropconf = false;
    
    /**
     * specifies heuristic configuration TRUE or FALSE
     */ 
    private boolean isheuristicconf = false;
    
    /**
     * specifies lower threshold configuration TRUE or FALSE
     */ 
    private boolean islthrldconf = false;
    
    /**
     * specifies uppper threshold configuration TRUE or FALSE
     */ 
    private boolean isuthrldconf = false;
    
    /**
     * Offender Field Id can be configured through paramset
     */ 
    private Integer ofnfid = null;
    
    /**
     * target Field Id can be configured through paramset
     */ 
    private Integer tgtfid = null;
    
    /**
     * Location Depth can be configured through paramset
     */ 
    private int locdepth = 1;
    
    /**
     * Set by load only after the whole REQSTREAMS list has been mapped; while true, streams
     * missing from stmMap get message type -1 instead of 0.
     */
    private boolean isreqstmsconfd = false;
    
    /**
     * Maps stream id to message type: 0 for REQSTREAMS, 1 for TRESPSTREAMS and 2 for ORESPSTREAMS;
     * stays null when none of the three parameters is present.
     */
    private TreeMap stmMap = null;
    
    /**
     * Guards the lazy load in transform; once set it is never cleared, so parameters are read only
     * once per instance.
     */
    private boolean isloaded = false;
    
    /**
     * Flows Discarded 
     */ 
    public static long flowsdiscarded =0;
    
    /**
     * constructs transformlet
     */ 
    public GenTransformlet()
    {
    }

    
    /**
     *  returns the message type mapped to the stream id; if the stream is not mapped,
     *  -1 when request streams are configured, else 0
     */ 
    private int getMessageType(Integer stmid)
    {
        // A null or empty map yields no mapping, so every stream falls through to the default
        // below; e.g. REQSTREAMS="A,B" and ORESPSTREAMS="C" give A→0, C→2, and an unlisted D→-1.
        Integer msgtype = (stmMap == null || stmMap.size() == 0) ? null : (Integer)stmMap.get(stmid);
        if(msgtype != null)
            return msgtype.intValue();
        else
            return isreqstmsconfd ? -1 : 0;
    }

    /**
     * returns the rule's stream
     */ 
    public Stream getStream()
    {
        return stm;
    }

    /**
     * sets the rule's stream
     */ 
    public void setStream(Stream stm)
    {
        this.stm = stm;
    }

    /**
     * Called by transform only for message type 0 with no overlapping event in the line; returned
     * events in state 0 get the threshold and ledger setup below.
     */
    public abstract Event[] newEvent(Streamizable data,int msgtype,EventKey ekey,NbaSession sess);

    /**
     * Called by transform whenever the line has events overlapping the record's range, for any
     * message type, with those events passed in.
     */
    public abstract Event[] merge(Streamizable data,int msgtype,Event[] overlapElist,NbaSession sess);

    /**
     * Called by transform for a nonzero message type when there is no event line or no overlap;
     * its result is post-processed like the other two hooks.
     */
    public abstract Event[] ignore(Streamizable data,int msgtype,NbaSession sess);

    /**
     * used in discarding events and records
     * @returns the matching discard filters; a non-empty result discards the data
     */
    public abstract Long[] lookupDiscardFilters(Tuple tuple);

    /**
     * used for overlapping criteria
     * @returns Range of overlap span
     */ 
    public abstract Range getOverlapRange(Streamizable data, int msgtype);

    /**
     * transform() takes a record and try to create event
     * or merges it into the overlapping events of the existing eventline
     * internally called newEvent(data,msgtype,ekey,sess)
     */ 
    public Event [] transform(Streamizable data, EventKey ekey, NbaSession sess)
    {
        // Casting null succeeds in Java, so this line does not throw for null data, but a
        // non-Record value throws ClassCastException before the null check.
        Record lrec = (Record)data;
        if(data == null || ekey == null || sess == null)
        {
            LOGGER.log(Level.FINE,"null for data,ekey,sess for rec:: "+lrec);
            return null;
        }
        // Parameters must be loaded before the discard filters, message type and drop settings are
        // used below.
        if(!isLoaded())
            load();
        Long [] filters = lookupDiscardFilters(data);
        if(filters != null && filters.length > 0)
        {
            // Three separate counters are bumped for each discarded record: engine-wide, this
            // class's static total, and the owning stream's.
            NbaEngine.stats_flowsdiscarded++;
            GenTransformlet.flowsdiscarded++;
            getStream().flowsdiscarded++;
            LOGGER.log(Level.FINE,"null for discardedr rec:: "+lrec);
            return null;
        }
        // The record's own stream id selects the type, so records from listed request or response
        // streams are routed differently from unlisted ones.
        int msgtype = getMessageType(data.getStream());//gives the message type of the record's stream
        EventCache ecache = sess.getStore().getEventCache();
        // A missing cache is treated the same as a missing line.
        EventLine eline = ecache == null ? null : (EventLine)ecache.get(ekey);
        // Only message type 0 may start events on a key with no line; types 1, 2 and -1 go to
        // ignore here, e.g. a response record arriving before any request.
        if(eline == null && msgtype != 0) // Should not create if there is no Eventline
        {
            LOGGER.log(Level.FINE,"null for eline and request for rec:: "+lrec);
            return ignore(data,msgtype,sess);
        }
        // When the line's insert ledger reports drop, the record is dropped with no events and no
        // hook is called.
        GenLedger genled = eline == null ? null : (GenLedger)eline.getInsertLedger();// gives genledger of eline if existing
        if(genled != null && genled.isDrop())
        {
            LOGGER.log(Level.FINE,"null for ledge drop for rec:: "+lrec);
            return null;
        }
        // The subclass decides the time span to match; overlapping events in the line become merge
        // candidates, and an empty list counts as no overlap.
        Range olaprange = getOverlapRange(data,msgtype);
        Event [] overlapElist = eline == null ? null : eline.getOverlapList(olaprange);
        boolean isoverlap = overlapElist != null && overlapElist.length > 0;
        Event[] elist = null;
        // Decision table: no overlap and type 0 creates, no overlap and nonzero type ignores, and
        // any overlap merges whatever the type.
        if(!isoverlap && msgtype == 0)
        {
            elist = newEvent(data,msgtype,ekey,sess);
            if(elist != null && elist.length > 0 && elist[0] != null)
            {
                LOGGER.log(Level.FINE,"GEN New event for record::"+lrec+"eve::"+((GenEvent)elist[0]));
            }
        }
        else if(!isoverlap && msgtype != 0)
        {
            elist = ignore(data,msgtype,sess);
            LOGGER.log(Level.FINE,"GEN Ignore event for record"+(Record)data);
        }
        else
        {
            elist = merge(data,msgtype,overlapElist,sess);
            LOGGER.log(Level.FINE,"GEN Merge event for record"+(Record)data);
        }
        // A null result from a hook ends processing; an empty array is logged but still returned,
        // and the loop then does nothing.
        if(elist == null)
        {
            LOGGER.log(Level.FINE,"null for elist for rec:: "+lrec);
            return null;
        }
        if(elist.length == 0)
        {
            LOGGER.log(Level.FINE,"elist[i] length zero for rec::  "+lrec);
        }
        for(int i = 0; i < elist.length; i++)
        {
            // Only non-null events in state 0 get the threshold and ledger setup; others are
            // logged and returned untouched.
            if(elist[i] != null && elist[i].getState() == 0)
            {
                GenEvent eve = (GenEvent)elist[i];
                // Assumes the stream's thresholdlet is a GenThresholdlet; it is dereferenced only
                // when the upper threshold is configured.
                GenThresholdlet thrlet = (GenThresholdlet)getStream().getThresholdlet();
                if(isUpperThresholdConf())
                {
                    // An expression already set on the event, for example by the subclass hook, is
                    // kept rather than overwritten.
                    if(eve.getUpperThrldExpression() == null)
                    {
                        eve.setUpperThrldExpression(thrlet.getUpperThrldExpression());
                        LOGGER.log(Level.FINE,"Generated event for elist["+i+"]  "+"with thresh val::"+(String)thrlet.getUpperThrldExpression()+"for eve:: "+elist[i]);
                    }
                }
                LOGGER.log(Level.FINE,"Generated event for elist["+i+"] state gen for rec:: "+lrec+"for eve:: "+elist[i]);
                EventKey newekey = (EventKey)eve.getEventKey();
                // Ledgers are attached only when drop settings are complete and the key has
                // neither ledger, so a key keeps the ledgers from its first generated event.
                if(isDropConf() && newekey.getProcessLedger() == null && newekey.getInsertLedger() == null)
                {
                    // Two separate ledger instances share the same occurrences, watch window, drop
                    // span and sleep mode, so process and insert ledgers keep their own state.
                    GenLedger procledger = new GenLedger(getOccurences(),getWatchWindow(),getDropSpan(),getSleepMode());
                    GenLedger insledger = new GenLedger(getOccurences(),getWatchWindow(),getDropSpan(),getSleepMode());
                    newekey.setProcessLedger(procledger);
                    newekey.setInsertLedger(insledger);
                }
            }
            else if(elist[i] == null)
            {
                   LOGGER.log(Level.FINE,"transformlet is null for elist[i] state gen for rec::  "+lrec);
            }
            else
            {
                   LOGGER.log(Level.FINE,"transformlet is null NOTGEN for elist["+i+"] state gen for rec:: "+lrec+"for eve:: "+elist[i]);
            }
        }
        return elist;
    }
    
    /**
     * transform(Streamizable data, RecordKey rkey, NbaSession sess) 
     * passes the received record through unchanged
     * @returns the record wrapped in an array
     */ 
    public Record[] transform(Streamizable data, RecordKey rkey, NbaSession sess)
    {
        // Records are passed through as a one-element array; a non-Record input throws
        // ClassCastException.
        return new Record[]{(Record)data};
    }
    
    /**
     * checkes whether the rules parameters are loaded
     * @returns boolean state
     */ 
    public boolean isLoaded()
    {
        return isloaded;
    }
    
    /**
     * loads all rules  parameter set
     */ 
    public void load()
    {
        // setStream must be called first; this lookup sits outside every try block, so a null
        // stream or parameter set ends load with an exception and isloaded stays false.
        ParameterSet paramset = ((Stream)getStream()).getParameterSet();
        // One try covers all scalar parameters. A parse failure, e.g. ACTIVETO="abc", skips every
        // later one, leaving field initial values such as occurences=-1 rather than the 0 used for
        // an absent parameter.
        try
        {
            Parameter atoparam = paramset.get("ACTIVETO");
            // Absent ACTIVETO, INACTIVETO and SPANOUT leave -1; present values must parse as long.
            activeto = atoparam == null ? -1L : Long.parseLong(atoparam.getValue());
            Parameter iatoparam = paramset.get("INACTIVETO");
            inactiveto = iatoparam == null ? -1L : Long.parseLong(iatoparam.getValue());
            Parameter spanparam = paramset.get("SPANOUT");
            spanout = spanparam == null ? -1L : Long.parseLong(spanparam.getValue());
            Parameter sevparam = paramset.get("SEVERITY");
            // Severity and kind are stored as catalog ids looked up from the parameter's name, not
            // as the text itself.
            severity = (sevparam == null) ? null : SeverityCatalog.getInstance().getId((String)sevparam.getValue());
            paramset.get("MENROLE");
            Parameter pbmparam = paramset.get("PROBLEM");
            pbm = pbmparam == null ? null : (String)pbmparam.getValue();
            Parameter kindparam = paramset.get("KIND");
            kind = (kindparam == null) ? null : DataKindCatalog.getInstance().getId((String)kindparam.getValue());
            GenThresholdlet thrlet = (GenThresholdlet)getStream().getThresholdlet();
            paramset.get("LOWERTHRESHOLD");
            Parameter uthrldparam = paramset.get("UPPERTHRESHOLD");
            // The expression is pushed into the thresholdlet only when both the thresholdlet and
            // UPPERTHRESHOLD exist.
            if(thrlet != null && uthrldparam != null)
            {
                thrlet.setUpperThrldExpression((String)uthrldparam.getValue());
            }
            Parameter acparam = paramset.get("ACCRUALMODE");
            if(thrlet != null && acparam != null)
            {
                // CONTINUE maps to accrual mode 1 and RESTART to 0; any other value leaves the
                // thresholdlet's current mode unchanged.
                if(((String)acparam.getValue()).equals("CONTINUE"))
                {
                    thrlet.setAccrualMode(1);
                }
                else if(((String)acparam.getValue()).equals("RESTART"))
                {
                    thrlet.setAccrualMode(0);
                }
            }
            // Requires both an expression and an accrual mode other than -1 on the thresholdlet;
            // the expression may come from the thresholdlet itself even without an UPPERTHRESHOLD
            // parameter.
            isuthrldconf = (thrlet != null && thrlet.getUpperThrldExpression() != null && thrlet.getAccrualMode() != -1);
            Parameter occurparam = paramset.get("OCCURENCES");
            // Absent OCCURENCES, WATCHWINDOW and DROPSPAN default to 0, which turns drop
            // configuration off below.
            occurences = occurparam == null ? 0 : Integer.parseInt(occurparam.getValue());
            Parameter watchparam = paramset.get("WATCHWINDOW");
            watchwindow = watchparam == null ? 0L : Long.parseLong(watchparam.getValue());
            Parameter dspanparam = paramset.get("DROPSPAN");
            dropspan = dspanparam == null ? 0L : Long.parseLong(dspanparam.getValue());
            Parameter smodeparam = paramset.get("SLEEPMODE");
            if(smodeparam != null)
            {
                // FIXEDCYCLE gives 0 and FIXEDDELAY gives 1; other values keep the current sleep
                // mode, initially 0.
                if(((String)smodeparam.getValue()).equals("FIXEDCYCLE"))
                {
                    smode = 0;
                }
                else if(((String)smodeparam.getValue()).equals("FIXEDDELAY"))
                {
                    smode = 1;
                }
            }
            // All three must be positive; e.g. OCCURENCES=3, WATCHWINDOW=60, DROPSPAN=0 leaves
            // drop configuration off, so transform attaches no ledgers.
            setDropConf(occurences > 0 && watchwindow > 0 && dropspan > 0);
            Parameter ofnparam = paramset.get("OFN_FIELD");
            // Without OFN_FIELD the offender field falls back to the catalog id of LDIST_SIP;
            // without TGT_FIELD the target falls back to LDIST_DIP.
            ofnfid = ofnparam != null ? FieldCatalog.getInstance().getId((String)ofnparam.getValue()) : FieldCatalog.getInstance().getId("LDIST_SIP");
            Parameter tgtparam = paramset.get("TGT_FIELD");
            tgtfid = tgtparam != null ? FieldCatalog.getInstance().getId((String)tgtparam.getValue()) : FieldCatalog.getInstance().getId("LDIST_DIP");
            Parameter locdepthparam = paramset.get("LOCATION_DEPTH");
            // Location depth defaults to 1 when LOCATION_DEPTH is absent.
            locdepth = locdepthparam == null ? 1 : Integer.parseInt(locdepthparam.getValue());
        }
        catch(Exception ex)
        {
            // Failures are only printed, so load continues with the stream lists and still marks
            // itself loaded.
            ex.printStackTrace();
        }
        // Each stream list has its own try block, so a failure in one list does not stop the
        // others from loading.
        try
        {
            Parameter reqparam = paramset.get("REQSTREAMS");
            String reqstms = (reqparam == null) ? null : (String)reqparam.getValue();
            if(reqstms != null)
            {    
                // The three lists share one lazily created map; when none is present the map stays
                // null and every stream gets type 0.
                if(stmMap == null)
                    stmMap = new TreeMap();
                // Names are comma-separated and trimmed, so "A, B" yields the ids of A and B. An
                // exception in any lookup ends that list early, keeping the entries already added.
                String[] reqstmlist = reqstms.split(",");
                for(int i=0;i<reqstmlist.length;i++)
                {
                    Integer reqstmid = StreamCatalog.getInstance().getId(reqstmlist[i].trim());
                    stmMap.put(reqstmid,new Integer(0));
                }
                // Reached only after the whole request list is mapped, so a failed lookup leaves
                // the -1 default for unlisted streams off.
                isreqstmsconfd = true;
            }
        }
        catch(Exception npex)
        {
            npex.printStackTrace();
        }
        try
        {
            Parameter tgtparam = paramset.get("TRESPSTREAMS");
            String tgtstms = (tgtparam == null) ? null : (String)tgtparam.getValue();
            if(tgtstms != null)
            {    
                if(stmMap == null)
                    stmMap = new TreeMap();
                String[] tgtstmlist = tgtstms.split(",");
                for(int i=0;i<tgtstmlist.length;i++)
                {
                    Integer tgtstmid = StreamCatalog.getInstance().getId(tgtstmlist[i].trim());
                    // Lists are applied in order REQ, TRESP, ORESP, and put replaces earlier
                    // values, so a stream named in both REQSTREAMS and TRESPSTREAMS ends as type
                    // 1.
                    stmMap.put(tgtstmid,new Integer(1));
                }
            }
        }
        catch(Exception npex)
        {
            npex.printStackTrace();
        }
        try
        {
            Parameter ognparam = paramset.get("ORESPSTREAMS");
            String ognstms = (ognparam == null) ? null : (String)ognparam.getValue();
            if(ognstms != null)
            {    
                if(stmMap == null)
                    stmMap = new TreeMap();
                String[] ognstmlist = ognstms.split(",");
                for(int i=0;i<ognstmlist.length;i++)
                {
                    Integer ognstmid = StreamCatalog.getInstance().getId(ognstmlist[i].trim());
                    // Applied last, so a stream also named in an earlier list ends with type 2.
                    stmMap.put(ognstmid,new Integer(2));
                }
            }
        }
        catch(Exception npex)
        {
            npex.printStackTrace();
        }
        // Set even when parsing failed above, so a bad parameter is not retried on later transform
        // calls.
        isloaded = true;
    }

    /**
     * Reads -1 before load and when ACTIVETO is absent.
     */
    public long getActiveTO()
    {
        return activeto;
    }

    private void setActiveTO(long activeto)
    {
        this.activeto = activeto;
    }

    public long getInActiveTO()
    {
        return inactiveto;
    }

    private void setInActiveTO(long inactiveto)
    {
        this.inactiveto = inactiveto;
    }

    public long getSpanOut()
    {
        return spanout;
    }

    private void setSpanOut(long spanout)
    {
        this.spanout = spanout;
    }

    public Integer getSeverity()
    {
        return severity;
    }

    private void setSeverity(Integer severity)
    {
        this.severity = severity;
    }

    public String getProblem()
    {
        return pbm;
    }

    private void setProblem(String pbm)
    {
        this.pbm = pbm;
    }
    
    public Integer getKind()
    {
        return kind;
    }
    private void setKind(Integer kind)
    {
        this.kind = kind;
    }

    /**
     * Reads -1 before load or when parsing stopped early, and 0 when OCCURENCES is absent.
     */
    public int getOccurences()
    {
        return occurences;
    }

    private void setOccurences(int occurences)
    {
        this.occurences = occurences;
    }

    public long getWatchWindow()
    {
        return watchwindow;
    }

    private void setWatchWindow(long watchwindow)
    {
        this.watchwindow = watchwindow;
    }

    public long getDropSpan()
    {
        return dropspan;
    }

    private void setDropSpan(long dropspan)
    {
        this.dropspan = dropspan;
    }

    /**
     * 0 for FIXEDCYCLE and 1 for FIXEDDELAY; passed to each GenLedger created in transform.
     */
    public int getSleepMode()
    {
        return smode;
    }

    private void setSleepMode(int smode)
    {
        this.smode = smode;
    }

    public boolean isDropConf()
    {
        return isdropconf;
    }

    private void setDropConf(boolean isdropconf)
    {
        this.isdropconf = isdropconf;
    }

    /**
     * load never changes this flag, so it reads false after loading.
     */
    public boolean isLowerThresholdConf()
    {
        return islthrldconf;
    }

    private void setLowerThresholdConf(boolean islthrldconf)
    {
        this.islthrldconf = islthrldconf;
    }

    public boolean isUpperThresholdConf()
    {
        return isuthrldconf;
    }

    private void setUpperThresholdConf(boolean isuthrldconf)
    {
        this.isuthrldconf = isuthrldconf;
    }

    public boolean isHeuristicConf()
    {
        return isheuristicconf;
    }

    /**
     * The only setter here open to subclasses; load leaves the heuristic flag false, so a subclass
     * must set it.
     */
    protected void setHeuristicConf(boolean isheuristicconf)
    {
        this.isheuristicconf = isheuristicconf;
    }

    public Integer getOffenderFieldId()
    {
        return ofnfid;
    }

    private void setOffenderFieldId(Integer ofnfid)
    {
        this.ofnfid = ofnfid;
    }

    public Integer getTargetFieldId()
    {
        return tgtfid;
    }

    private void setTargetFieldId(Integer tgtfid)
    {
        this.tgtfid = tgtfid;
    }

    public int getLocationDepth() 
    {
        return locdepth;
    }

    private void setLocationDepth(int locdepth)
    {
        this.locdepth = locdepth;
    }
}
