/*
 * Holds the attributes of one event as plain fields that callers fill in through setters and read
 * back through getters. No field is validated, derived from another or linked to another. Every
 * field is a reference type that starts as null, so a getter returns null for anything never set
 * rather than zero or an empty value. Instances can only be created from inside this package
 * because the constructor is not public.
 */
package com.adventnet.nba.client.action;

import com.adventnet.nba.meta.DataCtgy;
import com.adventnet.nba.meta.DataKind;
import com.adventnet.nba.meta.Problem;
import com.adventnet.nba.meta.ProblemClass;
import com.adventnet.nba.meta.ResourceType;

import java.sql.Timestamp;

/*------------------------------------------------------------------------
 This class serves as the DTO which has getter and setter methods
 related to an event.
------------------------------------------------------------------------*/

public class FlowEvent
{
    /**
     * evid is read and written through getId and setId. Several accessor names differ from their
     * field names below, so trace a value by its accessor name.
     */
    private Integer evid = null;
    private DataCtgy ctgy = null;

    private Integer stmid = null;

    private Problem pbm = null;
    private ProblemClass pbmcls = null;

    /**
     * The severity is held twice, as an Integer id and as a String, and each is set on its own.
     * Nothing here keeps the two consistent, so a caller that changes one must change the other.
     */
    private Integer sevtyid = null;
    private String sevty = null;

    private Integer ci = null;
    /**
     * As with severity, the status id and the status text are independent fields with no check
     * that they agree.
     */
    private Integer statusid = null;
    private String status = null;

    /**
     * starton and endon are independent: nothing checks that the end is not before the start, and
     * either may stay null.
     */
    private Timestamp starton = null;
    private Timestamp endon = null;

    private String rsrc = null;
    private ResourceType rtype = null;

    private Integer seg = null;
    private DataKind dkind = null;

    private String summary = null;
    /**
     * The array is stored and returned as the same reference. Changes a caller makes to it after
     * setSummarySplits, or to the array from getSummarySplits, are therefore seen by this event,
     * and summary is not split or checked against it here.
     */
    private String[] summarysplits = null;

    /**
     * These are held as single strings; this class never parses or splits them.
     */
    private String offenders = null;
    private String targets = null;
    private String transits = null;

    /**
     * hits is a Long rather than a long, so an unset count reads as null. Unboxing it into a
     * primitive without a check throws NullPointerException.
     */
    private Long hits = null;

    /**
     * These six strings are independent of each other and of offenders and targets; nothing here
     * checks that they line up.
     */
    private String ofnlocns = null;
    private String tgtlocns = null;
    private String ofnnames = null;
    private String tgtnames = null;
    private String ofncodes = null;
    private String tgtcodes = null;

    /**
     * Package-private and empty, so code outside com.adventnet.nba.client.action cannot construct
     * a FlowEvent, and a new instance has every field null.
     */
    FlowEvent ()
    {
    }

    public Integer getId()
    {
        return evid;
    }

    public void setId(Integer evid)
    {
        this.evid = evid;
    }

    public DataCtgy getCtgy()
    {
        return ctgy;
    }

    public void setCtgy(DataCtgy ctgy)
    {
        this.ctgy = ctgy;
    }

    public Integer getStreamId()
    {
        return stmid;
    }

    public void setStreamId(Integer stmid)
    {
        this.stmid = stmid;
    }

    public Problem getProblem()
    {
        return pbm;
    }

    public void setProblem(Problem pbm)
    {
        this.pbm = pbm;
    }

    public ProblemClass getProblemCls()
    {
        return pbmcls;
    }

    public void setProblemCls(ProblemClass pbmcls)
    {
        this.pbmcls = pbmcls;
    }

    public Integer getSeverityId()
    {
        return sevtyid;
    }

    public void setSeverityId(Integer sevtyid)
    {
        this.sevtyid = sevtyid;
    }

    public String getSeverity()
    {
        return sevty;
    }

    public void setSeverity(String sevty)
    {
        this.sevty = sevty;
    }

    public Integer getCI()
    {
        return ci;
    }

    public void setCI(Integer ci)
    {
        this.ci = ci;
    }

    public Integer getStatusId()
    {
        return statusid;
    }

    public void setStatusId(Integer statusid)
    {
        this.statusid = statusid;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    /**
     * Timestamp is mutable and is returned as stored, so changing the returned object changes this
     * event's start time; the same holds for getEndOn.
     */
    public Timestamp getStartOn()
    {
        return starton;
    }

    public void setStartOn(Timestamp starton)
    {
        this.starton = starton;
    }

    public Timestamp getEndOn()
    {
        return endon;
    }

    public void setEndOn(Timestamp endon)
    {
        this.endon = endon;
    }

    public String getResource()
    {
        return rsrc;
    }

    public void setResource(String rsrc)
    {
        this.rsrc = rsrc;
    }

    public ResourceType getRsrcType()
    {
        return rtype;
    }

    public void setRsrcType(ResourceType rtype)
    {
        this.rtype = rtype;
    }

    public Integer getSegment()
    {
        return seg;
    }

    public void setSegment(Integer seg)
    {
        this.seg = seg;
    }

    public DataKind getKind()
    {
        return dkind;
    }

    public void setKind(DataKind dkind)
    {
        this.dkind = dkind;
    }

    public String getSummary()
    {
        return summary;
    }

    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    public String[] getSummarySplits()
    {
        return summarysplits;
    }

    public void setSummarySplits(String[] summarysplits)
    {
        this.summarysplits = summarysplits;
    }

    public String getOffenders()
    {
        return offenders;
    }

    public void setOffenders(String offenders)
    {
        this.offenders = offenders;
    }

    public String getTargets()
    {
        return targets;
    }

    public void setTargets(String targets)
    {
        this.targets = targets;
    }

    public String getTransits()
    {
        return transits;
    }

    public void setTransits(String transits)
    {
        this.transits = transits;
    }

    public Long getHits()
    {
        return hits;
    }

    public void setHits(Long hits)
    {
        this.hits = hits;
    }

    public String getOffenderLocations()
    {
        return ofnlocns;
    }

    public void setOffenderLocations(String ofnlocns)
    {
        this.ofnlocns = ofnlocns;
    }

    public String getTargetLocations()
    {
        return tgtlocns;
    }

    public void setTargetLocations(String tgtlocns)
    {
        this.tgtlocns = tgtlocns;
    }

    public String getOffenderNames()
    {
        return ofnnames;
    }

    public void setOffenderNames(String ofnnames)
    {
        this.ofnnames = ofnnames;
    }

    public String getTargetNames()
    {
        return tgtnames;
    }

    public void setTargetNames(String tgtnames)
    {
        this.tgtnames = tgtnames;
    }

    public String getOffenderCodes()
    {
        return ofncodes;
    }

    public void setOffenderCodes(String ofncodes)
    {
        this.ofncodes = ofncodes;
    }

    public String getTargetCodes()
    {
        return tgtcodes;
    }

    public void setTargetCodes(String tgtcodes)
    {
        this.tgtcodes = tgtcodes;
    }
}
