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
import com.adventnet.nba.meta.MenRoleCatalog;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterSet;
import com.adventnet.nba.meta.SeverityCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.store.EventCache;
import com.adventnet.nba.store.EventLine;

import java.util.TreeMap;

/**
 *
 * A transformlet can transform a list of Streamizables to a list of Events.
 * Derived classes supply the transformation steps through the abstract methods
 * of this base class.
 * <P>
 * The major methods for the GenTransformlet are given as follows.
 * <UL>
 * <LI>ignore()</LI>
 * <LI>newEvent()</LI>
 * <LI>merge()</LI>
 * <LI>getOverlapRange()</LI>
 * <LI>lookupDiscardFilters()</LI>
 * </UL>
 */ 
public abstract class GenTransformlet implements Transformlet
{
    /**
     * The -1, null and 0 values below are the "not configured" defaults until load runs.
     */
    private Stream stm = null;
    private long activeto = -1;
    private long inactiveto = -1;
    private long spanout = -1;
    private Integer severity = null;
    private Integer menrole = null;
    private String pbm = null;
    private Integer kind = null;
    private int occurences = -1;
    private long watchwindow = -1;
    private long dropspan = -1;
    private int smode = 0;

    private boolean isdropconf = false;
    private boolean isheuristicconf = false;

    private boolean islthrldconf = false;
    private boolean isuthrldconf = false;

    private Integer ofnfid = null;
    private Integer tgtfid = null;
    private int locdepth = 1;

    /**
     * Set only when REQSTREAMS is given. It decides what getMessageType returns for streams that
     * are not listed.
     */
    private boolean isreqstmsconfd = false;

    /**Contains the stream id (Integer) as the key and the request/response flag as the value.
     * The request/response flag can be either :
     * <UL>
     * <LI>0 - request</LI>
     * <LI>1 - target response</LI>
     * <LI>2 - originator response</LI>
     * </UL>
     */
    private TreeMap stmMap = null;

    private boolean isloaded = false;

    /**
     * Number of flows discarded because of matching discard filters.
     */
    public static long flowsdiscarded = 0;

    /**
     * Returns the flag configured for the stream, 0 (request) when no request streams
     * are configured, otherwise -1.
     */
    private int getMessageType(Integer stmid)
    {
        // Without REQSTREAMS, any stream not listed is treated as a request (0). With REQSTREAMS,
        // an unlisted stream gives -1, which the transform path handles like a response.
        Integer msgtype = (stmMap != null && stmMap.size() != 0)?(Integer)stmMap.get(stmid):null;
        if(msgtype != null) return msgtype.intValue();
        return (!isreqstmsconfd)?0:-1;
    }

    /**
     * Parses a numeric parameter, returning the default when it is absent or not a number.
     */
    private static long parseLongParam(Parameter param, long def)
    {
        if(param == null) return def;
        try
        {
            return Long.parseLong(param.getValue());
        }
        catch(NumberFormatException ex)
        {
            ex.printStackTrace();
            return def;
        }
    }

    /**
     * Parses a numeric parameter, returning the default when it is absent or not a number.
     */
    private static int parseIntParam(Parameter param, int def)
    {
        if(param == null) return def;
        try
        {
            return Integer.parseInt(param.getValue());
        }
        catch(NumberFormatException ex)
        {
            ex.printStackTrace();
            return def;
        }
    }

    /** This method is called for a message that is not a request and does not
     * overlap any event.
     */
    public abstract Event[] ignore(Streamizable data,int msgtype,NbaSession sess);

    /**
     * This method is called when the Streamized request data is not overlapping with any of the
     * events in NBA.
     */

    public abstract Event[] newEvent(Streamizable data,int msgtype, EventKey ekey,NbaSession sess);

    /**
     * This method is called when the streamized data overlaps events in the EventLine.
     */

    public abstract Event[] merge(Streamizable data,int msgtype,Event[] overlapElist,NbaSession sess);

    /**
     * This method is called to get the overlapping range of the streamized data.
     */
    public abstract Range getOverlapRange(Streamizable data,int msgtype);

    /**
     *Returns a discard filter entry list of the streamized data if present.
     */
    public abstract Integer[] lookupDiscardFilters(Tuple t);

    @Override
    public Stream getStream()
    {
        return stm;
    }

    @Override
    public void setStream(Stream stm)
    {
        this.stm = stm;
    }

    /**
     * Transform a list of Streamizable to list of Events.
     *
     * Based on the type of the message (request or response),
     * the corresponding methods are invoked.
     */
    @Override
    public Event[] transform(Streamizable data,EventKey ekey , NbaSession sess)
    {
        // Null input returns before load, so configuration is not read yet.
        if(data == null || ekey == null || sess == null) return null;

        // Runs once, because load sets isloaded even when some parameters failed to parse.
        if(!isLoaded()) load();

        Integer[] filters = lookupDiscardFilters(data);

        // Any non-empty filter list discards the data. Three counters are kept: engine-wide,
        // shared by all transformlets, and per stream.
        if(filters != null && filters.length > 0)
        {
            NbaEngine.stats_flowsdiscarded++;
            flowsdiscarded++;
            getStream().flowsdiscarded++;
            return null;
        }                

        int msgtype = getMessageType(data.getStream());

        EventCache ecache = sess.getStore().getEventCache();
        EventLine eline = (ecache == null)?null:ecache.get(ekey);
        //Without an event line only a request can start a new event.
        if(eline == null && msgtype != 0)
        {
            return ignore(data,msgtype,sess);
        }

        GenLedger genled = (eline == null)?null:(GenLedger)eline.getInsertLedger();
        // A drop reported by the insert ledger suppresses the data before any overlap is looked
        // up.
        if(genled != null && genled.isDrop()) return null;

        // Also called when there is no event line, for requests that will start a new event.
        Range olaprange = getOverlapRange(data,msgtype);

        Event[] overlapElist = (eline == null)?null:eline.getOverlapList(olaprange);

        boolean isoverlap = (overlapElist != null && overlapElist.length > 0);

        Event[] elist = null;

        // A request with no overlap starts a new event. A response with no overlap goes to ignore.
        // Any overlap, request or not, is merged.
        if(!isoverlap && msgtype == 0)
        {
            elist = newEvent(data,msgtype,ekey,sess);
        }
        else if(!isoverlap && msgtype != 0)
        {
            elist = ignore(data,msgtype,sess);
        }
        else
        {
            elist = merge(data,msgtype,overlapElist,sess);
        }

        if(elist == null) return null;

        for(int i=0;i<elist.length;i++)
        {
            // Only events in state 0 receive threshold expressions and ledgers. Other events are
            // still returned unchanged.
            if(elist[i] == null || elist[i].getState() != 0) continue;
            GenEvent eve = (GenEvent)elist[i];

            GenThresholdlet thrlet = (GenThresholdlet) getStream().getThresholdlet();
            // Expressions already on the event are kept. The stream-level expressions fill in only
            // what is missing.
            if(isLowerThresholdConf() && eve.getLowerThrldExpression() == null) eve.setLowerThrldExpression(thrlet.getLowerThrldExpression());
            if(isUpperThresholdConf() && eve.getUpperThrldExpression() == null) eve.setUpperThrldExpression(thrlet.getUpperThrldExpression());

            EventKey newekey = (EventKey)eve.getEventKey();
            if(isDropConf())
            {
                //A new EventKey has no ledgers yet.
                if(newekey.getProcessLedger() == null && newekey.getInsertLedger() == null)
                {
                    GenLedger procledger = new GenLedger(getOccurences(),
                                                         getWatchWindow(),
                                                         getDropSpan(),
                                                         getSleepMode());
                    GenLedger insledger = new GenLedger(getOccurences(),
                                                        getWatchWindow(),
                                                        getDropSpan(),
                                                        getSleepMode());
                    newekey.setProcessLedger(procledger);
                    newekey.setInsertLedger(insledger);
                }
            }
        }
        return elist;
    }

    @Override
    public Record[] transform(Streamizable data,RecordKey rkey, NbaSession sess)
    {
        //Records are passed through unchanged.
        return new Record[]{(Record)data};
    }

    public boolean isLoaded()
    {
        return isloaded;
    }

    /**
     *Loads the generic DynamicConfiguration and request functions configuration for this transformlet.
     * <P>
     * Generic DynamicConfiguration:<BR>
     *      ACTIVETO dynamic configuration, its default value is -1.<BR>
     *      INACTIVETO dynamic configuration, its default value is -1.<BR>
     *      SPANOUT dynamic configuration, its default value is -1.<BR>
     *      SEVERITY dynamic configuration given as a String, its default value is null.<BR>
     *      MENROLE dynamic configuration given as a String, its default value is null.<BR>
     *      PROBLEM dynamic configuration, its default value is null.<BR>
     *      KIND dynamic configuration given as a String, its default value is null.<BR>
     * </P>
     * <P>
     * Threshold Configuration:<BR>
     *      LOWERTHRESHOLD dynamic configuration given as a String.<BR>
     *      UPPERTHRESHOLD dynamic configuration given as a String.<BR>
     *      ACCRUALMODE dynamic configuration given as String.
     *                 Its enumarted values are RESTART or CONTINUE.<BR>
     * </P>
     * <P>
     * Drop Configuration:<BR>
     *      OCCURENCES dynamic configuration, its default value is 0.<BR>
     *      WATCHWINDOW dynamic configuration, its default value is 0.<BR>
     *      DROPSPAN dynamic configuration, its default value is 0.<BR>
     *      SLEEPMODE dynamic configuration, FIXEDCYCLE or FIXEDDELAY.<BR>
     * </P>
     * <P>
     * Request function configuration:<BR>
     *      REQSTREAMS dynamic configuration. It containg the comma seperated list
     * of Stream names whose data are requests.<BR>
     *      TRESPSTREAMS dynamic configuration. It containg the comma seperated list
     * of Stream names whose data are target responses.<BR>
     *      ORESPSTREAMS dynamic configuration. It containg the comma seperated list
     * of Stream names whose data are originator responses.<BR>
     * </P>
     * <P>
     * Other configuration:<BR>
     *      OFN_FIELD dynamic configuration, Field Id of an Offender, its default is LDIST_SIP.<BR>
     *      TGT_FIELD dynamic configuration, Field Id of a Target, its default is LDIST_DIP.<BR>
     *      LOCATION_DEPTH dynamic configuration, its default value is 1.<BR>
     * </P>
     */ 
    @Override
    public void load()
    {
        // A numeric setting that is not a number falls back to its default. Any other exception
        // in this block stops it, so later settings keep their previous values.
        ParameterSet paramset = (ParameterSet)getStream().getParameterSet();
        try
        {
            Parameter atoparam = paramset.get("ACTIVETO");
            activeto = parseLongParam(atoparam,-1);

            Parameter iatoparam = paramset.get("INACTIVETO");
            inactiveto = parseLongParam(iatoparam,-1);

            Parameter spanparam = paramset.get("SPANOUT");
            spanout = parseLongParam(spanparam,-1);

            Parameter sevparam = paramset.get("SEVERITY");
            severity = (sevparam == null)?null:(Integer)SeverityCatalog.getInstance().getId(sevparam.getValue());

            Parameter roleparam = paramset.get("MENROLE");
            menrole = (roleparam == null)?null:(Integer)MenRoleCatalog.getInstance().getId(roleparam.getValue());

            Parameter pbmparam = paramset.get("PROBLEM");
            pbm = (pbmparam == null)?null:(String)pbmparam.getValue();

            Parameter kindparam = paramset.get("KIND");
            kind = (kindparam == null)?null:(Integer)DataKindCatalog.getInstance().getId(kindparam.getValue());
            
            GenThresholdlet thrlet = (GenThresholdlet) getStream().getThresholdlet();
            Parameter lthrldparam = paramset.get("LOWERTHRESHOLD");
            // Parameters that are absent leave the thresholdlet's current expressions untouched.
            if(thrlet != null && lthrldparam != null) thrlet.setLowerThrldExpression(lthrldparam.getValue());

            Parameter uthrldparam = paramset.get("UPPERTHRESHOLD");
            if(thrlet != null && uthrldparam != null) thrlet.setUpperThrldExpression(uthrldparam.getValue());

            Parameter acparam = paramset.get("ACCRUALMODE");
            if(thrlet != null && acparam != null)
            {
                // A value other than CONTINUE or RESTART leaves the mode as it was, -1 if never
                // set.
                if(acparam.getValue().equals("CONTINUE")) thrlet.setAccrualMode(GenThresholdlet.CONTINUE);
                else if(acparam.getValue().equals("RESTART")) thrlet.setAccrualMode(GenThresholdlet.RESTART);
            }
            // A threshold counts as configured only when it has both an expression and an accrual
            // mode.
            islthrldconf = (thrlet != null && thrlet.getLowerThrldExpression() != null && thrlet.getAccrualMode() != -1);
            isuthrldconf = (thrlet != null && thrlet.getUpperThrldExpression() != null && thrlet.getAccrualMode() != -1);

            Parameter occurparam = paramset.get("OCCURENCES");
            occurences = parseIntParam(occurparam,0);

            Parameter watchparam = paramset.get("WATCHWINDOW");
            watchwindow = parseLongParam(watchparam,0);

            Parameter dspanparam = paramset.get("DROPSPAN");
            dropspan = parseLongParam(dspanparam,0);

            Parameter smodeparam = paramset.get("SLEEPMODE");
            if(smodeparam != null)
            {
                // An unrecognised SLEEPMODE keeps the current mode, which is 0 (FIXEDCYCLE) by
                // default.
                if(smodeparam.getValue().equals("FIXEDCYCLE")) smode = 0;
                else if(smodeparam.getValue().equals("FIXEDDELAY")) smode = 1;
            }
            // Dropping needs all three values to be positive. The default of 0 for each disables
            // it.
            isdropconf = (occurences > 0 && watchwindow > 0 && dropspan > 0);

            Parameter ofnparam = paramset.get("OFN_FIELD");
            // When OFN_FIELD or TGT_FIELD is absent, the offender and target default to the
            // LDIST_SIP and LDIST_DIP fields.
            ofnfid = (ofnparam != null)?(Integer)FieldCatalog.getInstance().getId(ofnparam.getValue()):FieldCatalog.getInstance().getId("LDIST_SIP");
            
            Parameter tgtparam = paramset.get("TGT_FIELD");
            tgtfid = (tgtparam != null)?(Integer)FieldCatalog.getInstance().getId(tgtparam.getValue()):FieldCatalog.getInstance().getId("LDIST_DIP");

            Parameter locdepthparam = paramset.get("LOCATION_DEPTH");
            locdepth = parseIntParam(locdepthparam,1);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // Each stream list has its own try block, so a failure in one list does not prevent the
        // others from loading.
        try
        {
            Parameter reqparam = paramset.get("REQSTREAMS");
            String reqstms = (String)((reqparam == null)?null:reqparam.getValue());
            if(reqstms != null)
            {
                // Entries are added without clearing the map, so a repeated load keeps streams
                // from earlier loads.
                if(stmMap == null) stmMap = new TreeMap();
                
               String reqstmlist[] = reqstms.split(",");
                
                Integer reqstmid = null;
                for(int i=0;i<reqstmlist.length;i++)
                {
                    // If the catalog yields null, TreeMap.put throws. The remaining names are
                    // skipped and isreqstmsconfd stays false.
                    reqstmid = (Integer)StreamCatalog.getInstance().getId(reqstmlist[i].trim());
                    stmMap.put(reqstmid,new Integer(0));
                }
                // Set only after every request stream name has been added.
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
            String tgtstms = (String)((tgtparam == null)?null:tgtparam.getValue());
            if(tgtstms != null)
            {
                if(stmMap == null) stmMap = new TreeMap();
                
                String tgtstmlist[] = tgtstms.split(",");
                
                Integer tgtstmid = null;
                for(int i=0;i<tgtstmlist.length;i++)
                {
                    tgtstmid = (Integer)StreamCatalog.getInstance().getId(tgtstmlist[i].trim());
                    // Lists are applied in order: request, then target response, then originator
                    // response. A stream named in several lists keeps the flag of the last one.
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
            String ognstms = (String)((ognparam == null)?null:ognparam.getValue());
            if(ognstms != null)
            {
                if(stmMap == null) stmMap = new TreeMap();
                
                String ognstmlist[] = ognstms.split(",");
                
                Integer ognstmid = null;
                for(int i=0;i<ognstmlist.length;i++)
                {
                    ognstmid = (Integer)StreamCatalog.getInstance().getId(ognstmlist[i].trim());
                    stmMap.put(ognstmid,new Integer(2));
                }
            }
        }
        catch(Exception npex)
        {
            npex.printStackTrace();
        }

        // Set even if some blocks failed, so a bad parameter is not read again by the transform
        // path.
        isloaded = true;
    }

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
    public Integer getMenRole()
    {
        return menrole;
    }
    private void setMenRole(Integer menrole)
    {
        this.menrole = menrole;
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
     * load never sets this flag. Only subclasses can turn it on.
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
