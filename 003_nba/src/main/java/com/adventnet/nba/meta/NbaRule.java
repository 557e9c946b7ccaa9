/*
 * Holds one rule definition on top of Rule: field-range criteria from Rule, context/stream
 * mappings in a RuleMapSet, a list of RexistMap objects, and optional host and user filter
 * criteria. filterRecord tests a record against the filter criteria by trying destination-host,
 * source-host and user-name matches in turn. Other checks pick out machine-account users and
 * object access events that are not file operations. cloneRule copies category, description, the
 * first context/stream pair and all field ranges into another rule. Both map containers are
 * created on first add, so null stands for empty and every accessor guards against it.
 */
package com.adventnet.nba.meta;

import com.adventnet.nba.data.Record;
import com.adventnet.nba.dstruct.Range;
import com.adventnet.nba.rules.Rule;
import com.adventnet.nba.rules.RuleFilterCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a rule definition. It extends Rule.
 *
 * <P>The rule definition object may contain a context/stream representation,
 * <BR><BR>context1 containing stream1
 * <BR><BR>
 * The context/stream representation indicates the context and stream to be 
 * assigned to the record, after the rule criteria is matched by the record.
 *
 * <P>The rule definition may also contain reassembly point/exist assembler
 * representations,
 * <BR><BR>context1 containing exist2
 * <BR><BR>
 * The reassembly point/exist assembler representation specifies the reassembly
 * point and exist assembler to be used after the rule criteria is matched by
 * the record.
 *
 * <P>The rule definition may also contain criteria matching aspects<BR><BR>
 * field1 containing [range1,range2] <BR>
 * field2 containing [range1,range2,range3] <BR>
 * field3 containing [range1]<BR>
 * <BR><BR>
 * This list indicates the criteria matching aspects that need to be met by a
 * record before the rule can apply on it.
 *
 * @see Rule
 */


public class NbaRule extends Rule
{
    /**
     * Used only for FINE-level traces in the system-user and file-access checks.
     */
    private static final Logger LOGGER = Logger.getLogger(NbaRule.class.getName());
    
    /**
     * This method returns true if the argument represents a valid rule definition.
     */
    public static boolean isValid(NbaRule rule) {
        // A rule is valid when it exists, has a positive id, a category that DataCtgy accepts and
        // a non-null state; name, description and criteria are not checked.
        if (rule == null)
            return false;
        if (rule.getId() == null)
            return false;
        if ((rule.getId()).longValue() <= 0)
            return false;
        if (!DataCtgy.isValid(rule.getCtgy()))
            return false;
        if (rule.getState() == null)
            return false;
        return true;
    }

    /**
     * Raw list of RexistMap objects that stays null until the first add(RexistMap), and holds no
     * two equal entries because that add checks contains first.
     */
    private ArrayList rxstMapList = null; // list of rexistMap objs
    /**
     * Null until the first add(RuleMap); rulemapsize and the context, stream and rule-map getters
     * treat null as empty.
     */
    private RuleMapSet rmapset = null;
    private boolean isEnabled = true;
    /**
     * Kept apart from filterCriteria: setRuleFilter neither sets nor clears the criteria, and the
     * match methods look only at filterCriteria, not at this flag.
     */
    private boolean isFilterSetForRule = false;
    private RuleFilterCriteria filterCriteria = null;
    /**
     * Built on the first checkIfObjectAccessEvent call, with isloaded recording that the list
     * exists.
     */
    private List<Long> objAccessEventIds = null;
    private boolean isloaded = false;
    /**
     * Assigned only when the rule is the parent of a multi-rule; otherwise it stays null.
     */
    private ArrayList<Long> noOfOccurences = null;
    /**
     * Starts at 0 and keeps that value unless the rule is the parent of a multi-rule.
     */
    private Long thresholdTime = 0L;
    ArrayList<Long> ruleSequence = null;
	
	/**
	 * These eight ids appear both in loadObjectAccessEventIds and in isObjectAccessEvent, so a
	 * change to the set must be made in both places.
	 */
	public static final long EVID4656 = 4656L;
	public static final long EVID4663 = 4663L;
	public static final long EVID4660 = 4660L;
	public static final long EVID4658 = 4658L;
	public static final long EVID560 = 560L;
	public static final long EVID562 = 562L;
	public static final long EVID564 = 564L;
	public static final long EVID567 = 567L;

    //
    // CLASS METHODS
    //
    public int rxstmapsize() { return rxstMapList == null ? 0 : rxstMapList.size(); }
    public int rulemapsize() { return rmapset == null ? 0 : rmapset.size(); }
    public boolean isRuleEnabled() {
        return isEnabled;
    }
    public void setRuleStatus(boolean ruleStatus) {
        isEnabled = ruleStatus;
    }
    public boolean isFilterSetForRule() {
        return isFilterSetForRule;
    }
    public void setRuleFilter(boolean isFilterSet) {
        isFilterSetForRule = isFilterSet;
    }
    public void clearFilterCriteria() {
        filterCriteria = null;
    }

    public void setFilterCriteria(RuleFilterCriteria filterCrit) {
        filterCriteria = filterCrit;
    }
    public RuleFilterCriteria getFilterCriteria() {
        return filterCriteria;
    }

    /**
     * Tries the destination-host, source-host and user-name checks in that order and stops at the
     * first match; with no filterCriteria, or with all three lists null, it returns false.
     */
    public boolean filterRecord(Record data) {
        if(checkDestHostMatch(data))
        {
            return true;
        }
        if(checkSrcHostMatch(data))
        {
            return true;
        }
        if(checkUserNameMatch(data))
        {
            return true;
        }
        return false;
    }
    /**
     * Compares case-insensitively by lowercasing both sides, e.g. filter "Server1" and record
     * "SERVER1" both become "server1" and match; a null list or a missing DHOST value gives false.
     */
    public boolean checkDestHostMatch(Record data)
    {
        if(filterCriteria!=null)
        {
            ArrayList<String> destHostList=filterCriteria.getDestHostList();
            if(destHostList!=null)
            {
                // The record is indexed by the numeric id that FieldCatalog holds for "DHOST", and
                // the value is cast to String.
                String hostInRecord=(String)data.get(FieldCatalog.getInstance().getId("DHOST"));
                if(hostInRecord!=null)
                {
                    hostInRecord=hostInRecord.toLowerCase();
                    for(int i=0;i<destHostList.size();i++)
                    {
                        String hostInFilter=destHostList.get(i);
                        hostInFilter=hostInFilter.toLowerCase();
                        if(hostInFilter.equals(hostInRecord))
                        {
                            return true;
                        }
                    }
                }
            }

        }
        return false;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through the getter.
     */
    public void setRuleidSeqForMultiRule(ArrayList<Long> ruleIdSeq) {
        ruleSequence = ruleIdSeq;
    }
    public ArrayList<Long> getRuleidSeqForMultiRule() {
        return ruleSequence; 
    }
    /**
     * Copies only category, description, the first context/stream pair and the field ranges, then
     * marks newRule as a clone of this rule's id; name, state, filters, rexist maps and the
     * enabled flag are not copied.
     */
    public void cloneRule(NbaRule newRule) {
        newRule.setCtgy(this.getCtgy());
        newRule.setDesp(this.getDesp());
        CreateAndMapStreamForRule(newRule);
        CreateAndMapFieldPointToRule(newRule);
        newRule.setCloneRuleId(this.getId());
    }
    
    public void CreateAndMapStreamForRule(NbaRule newRule) {
        // Only the first context and the first stream under it are copied; if the rule has no
        // mappings, a RuleMap with null context and null stream is still added to newRule.
        Integer context = null;
        Integer[] cnxt = this.getContextList();
        if (cnxt != null)
            context = cnxt[0];
        
        Integer strm = null;
        Integer[] strmlist = this.getStreamList(context);
        if (strmlist != null)
            strm = strmlist[0];
        
        RuleMap rmap = new RuleMap(context, strm);
        newRule.add(rmap);
    }//end CreateAndMapStreamForRule

    /**
     * Copies every range of every field through add(Integer, Range), so a field id that Field
     * rejects, or a null range, is dropped silently.
     */
    public void CreateAndMapFieldPointToRule(NbaRule newRule) {
        Integer[] fieldList = this.getFieldList();
        for (int i = 0; i < fieldList.length; i++) {
            Range[] rangeList = this.getRangeList(fieldList[i]);
            for(int j = 0; j < rangeList.length; j++)
                newRule.add(fieldList[i], rangeList[j]);
        }
    }//end CreateAndMapFieldPointToRule

    /**
     * Same as checkDestHostMatch, but against the "SHOST" field and the filter's source host list.
     */
    public boolean checkSrcHostMatch(Record data)
    {
        if(filterCriteria!=null)
        {
            ArrayList<String> srcHostList=filterCriteria.getSourceHostList();
            if(srcHostList!=null)
            {
                String hostInRecord=(String)data.get(FieldCatalog.getInstance().getId("SHOST"));
                if(hostInRecord!=null)
                {
                    hostInRecord= hostInRecord.toLowerCase();
                    for(int i=0;i<srcHostList.size();i++)
                    {
                        String hostInFilter=srcHostList.get(i);
                        hostInFilter=hostInFilter.toLowerCase();
                        if(hostInFilter.equals(hostInRecord))
                        {
                            return true;
                        }
                    }
                }
            }

        }
        return false;
    }

    
    public boolean checkUserNameMatch(Record data)
    {
        if(filterCriteria!=null)
        {
            ArrayList<String> userNameList=filterCriteria.getUserNameList();
            if(userNameList!=null)
            {
                for(int i=0;i<userNameList.size();i++)
                {
                    String userInFilter=userNameList.get(i);
                    // The record's user and domain are read again on every pass of the loop, once
                    // per filter entry.
                    String userInRecordWithDomain=(String)data.get(FieldCatalog.getInstance().getId("SRCUSER"));
                    String userInRecordWithoutDomain=null;
                    String domain=(String)data.get(FieldCatalog.getInstance().getId("DOMAIN"));
                    // With a real domain (not null and not "-"), the record user is lowercased and
                    // split at the backslash, e.g. "CORP\Alice" gives "corp\alice" and then
                    // "alice"; only this branch lowercases the record value.
                    if(domain!=null && !domain.equals("-") && userInRecordWithDomain!=null)
                    {
                        userInRecordWithDomain=userInRecordWithDomain.toLowerCase();
                        String[] userParts=userInRecordWithDomain.split("\\\\");
                        userInRecordWithoutDomain=userParts.length>1?userParts[1]:null;
                    }
                    userInFilter=userInFilter.toLowerCase();
                    // If there was no domain or no backslash, the short name falls back to the
                    // full record value.
                    if(userInRecordWithoutDomain==null)
                    {
                        userInRecordWithoutDomain=userInRecordWithDomain;
                    }
                    if(userInFilter.equals(userInRecordWithDomain) || userInFilter.equals(userInRecordWithoutDomain))
                    {
                        return true;
                    }
                }
            }
               
        }
        return false;


    }
    /**
     * Returns true when the record user equals the destination host followed by "$" or " $".
     * Example: DHOST "WS01", domain "CORP" and SRCUSER "CORP\WS01$" give "ws01$", which equals the
     * second form. It does not consult filterCriteria.
     */
    public boolean filterIfSystemUser(Record data)
    {
        String userInRecordWithDomain=(String)data.get(FieldCatalog.getInstance().getId("SRCUSER"));
        String userInRecordWithoutDomain=null;
        String domain=(String)data.get(FieldCatalog.getInstance().getId("DOMAIN"));
            if(domain!=null && !domain.equals("-") && userInRecordWithDomain!=null)
            {
                userInRecordWithDomain=userInRecordWithDomain.toLowerCase();
                String[] userParts=userInRecordWithDomain.split("\\\\");
                userInRecordWithoutDomain=userParts.length>1?userParts[1]:null;
            }
        if(userInRecordWithoutDomain==null)
        {
            userInRecordWithoutDomain=userInRecordWithDomain;
        }
        String hostInRecord=(String)data.get(FieldCatalog.getInstance().getId("DHOST"));
        String systemUser=hostInRecord+" $";
        String anotherSystemUser=hostInRecord+"$";
        systemUser=systemUser.toLowerCase();
        anotherSystemUser=anotherSystemUser.toLowerCase();
        LOGGER.log(Level.FINE, "User in record:"+userInRecordWithoutDomain+"Sys User:: "+systemUser+"An SysUser:: "+anotherSystemUser);
        if(systemUser.equals(userInRecordWithoutDomain) || anotherSystemUser.equals(userInRecordWithoutDomain))
            return true;
        return false;
    }
    /**
     * Replaces any earlier list each time it is called.
     */
    public void loadObjectAccessEventIds() {
        objAccessEventIds = new ArrayList<Long>();
        objAccessEventIds.add(EVID4656);
        objAccessEventIds.add(EVID4663);
        objAccessEventIds.add(EVID4660);
        objAccessEventIds.add(EVID4658);
        objAccessEventIds.add(EVID560);
        objAccessEventIds.add(EVID562);
        objAccessEventIds.add(EVID564);
        objAccessEventIds.add(EVID567);
    }

    /**
     * Loads the id list on the first call, then scans it linearly; Long.compareTo throws on a null
     * eventId, which isFileAccessRecord avoids by checking for null first.
     */
    public boolean checkIfObjectAccessEvent(Long eventId) {
        if (!isloaded) {
            loadObjectAccessEventIds();
            isloaded = true;
        }
        
        boolean objectAccessEvent = false;
        for (int i = 0; i < objAccessEventIds.size(); i++) {
            Long evtId = objAccessEventIds.get(i);
            if (evtId.compareTo(eventId) == 0) {
                objectAccessEvent = true;
                break;
            }
        }
        return objectAccessEvent;
    } //end checkIfObjectAccessEvent

	/**
	 * Tests the same eight ids by direct comparison, without the cached list.
	 */
	public boolean isObjectAccessEvent (Long eventId) {
		boolean isObjectEvent = false;
		if ((eventId.longValue() == EVID4656) || (eventId.longValue() == EVID4663) || (eventId.longValue() == EVID4660) || (eventId.longValue() == EVID4658) || (eventId.longValue() == EVID560) || (eventId.longValue() == EVID562) || (eventId.longValue() == EVID564) || (eventId.longValue() == EVID567))	{
			isObjectEvent = true;
		}
		return isObjectEvent;
	}

    /**
     * Returns true for any record that is not an object access event, including one with no event
     * id. An object access event passes only when OBJECTTYPE is "File" and CHANGETYPE is
     * objectmodified, objectcreated, objectdeleted or objectaccessed, ignoring case.
     */
    public boolean isFileAccessRecord(Record data) {
        boolean isFileRecord = false;
        Long eventId = (Long) data.get(FieldCatalog.getInstance().getId("EVID_IN_LOG"));
        String objectType = (String) data.get(FieldCatalog.getInstance().getId("OBJECTTYPE"));
        // A missing object type becomes "-", which never equals "File", so such object access
        // records are rejected.
        if (objectType == null) {
            objectType = new String();
            objectType = "-";
        }
        boolean isObjectEvent = eventId != null && checkIfObjectAccessEvent(eventId);
        if (!isObjectEvent) {
            LOGGER.log(Level.FINE, "Not an obj acc event for rec::"+data);
            return true;
        }
        String changeType = (String) data.get(FieldCatalog.getInstance().getId("CHANGETYPE"));
        if(changeType!=null)
        {
            if (objectType.equalsIgnoreCase("File") && ( changeType.equalsIgnoreCase("objectmodified") || changeType.equalsIgnoreCase("objectcreated") || changeType.equalsIgnoreCase("objectdeleted") || changeType.equalsIgnoreCase("objectaccessed") ) ) {
                isFileRecord = true;
            }
        }
        LOGGER.log(Level.FINE, "OBJAcc event for rec::"+data);
        return isFileRecord;
    } //end isFileAccessRecord

    /**
     * Returns a new array, or null rather than an empty array when there are no rexist maps.
     */
    public RexistMap[] getRexistMapList() {
        if (rxstmapsize() == 0)
            return null;
        Object[] keys = rxstMapList.toArray();
        RexistMap[] rxstmaplist = new RexistMap[keys.length];
        System.arraycopy(keys, 0, rxstmaplist, 0, keys.length);
        return rxstmaplist;
    }

    public RuleMap[] getRuleMapList(Integer cnxt) { return rmapset == null ? null : rmapset.getKeyList(cnxt); }
    
    public Integer[] getStreamList(Integer cnxt) { return rmapset == null ? null : rmapset.getList(cnxt); }
    
    public Integer[] getContextList() { return rmapset == null ? null : rmapset.getSegmentList(); }

    public boolean isRexistMap() { return rxstmapsize() > 0; }
    
    /**
     * Invalid field ids and null ranges are ignored without error, so callers cannot tell that an
     * add was dropped.
     */
    @Override
    public void add(Integer fid, Range r) {
        if (!Field.isValid(fid) || r == null)
            return;
        super.add(fid, r);
    }

    /**
     * Checks the name with Field, then resolves it to its id through FieldCatalog before storing
     * the range.
     */
    public void add(String fname, Range r) {
        if (!Field.isValid(fname) || r == null)
            return;
        super.add(FieldCatalog.getInstance().getId(fname), r);
    }

    /**
     * Invalid maps and maps equal to one already present are skipped.
     */
    public void add(RexistMap rxstmap) {
        if (!RexistMap.isValid(rxstmap))
            return;
        // Testing size rather than null also starts a fresh list once every entry has been
        // removed.
        if (rxstmapsize() == 0)
            rxstMapList = new ArrayList();
        else if (rxstMapList.contains(rxstmap))
            return;
        rxstMapList.add(rxstmap);
    }

    /**
     * Unlike add(RexistMap), no validity check is made here; handling of repeats is left to
     * RuleMapSet.
     */
    public void add(RuleMap rmap) {
        if (rulemapsize() == 0)
            rmapset = new RuleMapSet();
        rmapset.add(rmap);
    }

    public void remove(RexistMap rxstmap) {
        if (rxstmap == null || rxstmapsize() <= 0)
            return;
        rxstMapList.remove(rxstmap);
    }

    public void remove(RuleMap rmap) {
        if (rmap == null || rulemapsize() <= 0)
            return;
        rmapset.remove(rmap);
    }

    /**
     * Walks every context and each of its streams, resolving each stream through StreamCatalog.
     * outputFieldList is reassigned for each stream, so the names come from the last stream
     * visited. The result is null when the rule has no contexts.
     */
    public String[] getOutputFieldNames() {

	Integer[] cntxtlist = getContextList();
	Integer[] strmidlist;
	Integer[] outputFieldList = null;
	String[] outputFieldNames = null;
	String fieldName = null;
		
	if (cntxtlist != null) {
	    for(int i = 0; i < cntxtlist.length; i++) {
		strmidlist = getStreamList(cntxtlist[i]);
		for(int j = 0; j < strmidlist.length; j++) {
		    Stream strm = StreamCatalog.getInstance().getResolvedStream(strmidlist[j]);
		    outputFieldList = strm.getFieldList();
		}
	    }
	}

	if (outputFieldList != null) {
	    outputFieldNames = new String[outputFieldList.length];
	    FieldCatalog fci = FieldCatalog.getInstance();
	    for(int i=0; i<outputFieldList.length; i++){
		fieldName = fci.getName(outputFieldList[i]);
		outputFieldNames[i] = fieldName;
	    }
	}

	return outputFieldNames;
    }

    /**
     * Ignored unless the rule is part of a multi-rule and is its parent rule.
     */
    public void setRuleHitCountForCustomRule(ArrayList<Long> hitCount) {
        if (super.getIsPartOfMultiRule() && super.isParentRule())
            noOfOccurences = hitCount;
    }

    public ArrayList<Long> getRuleHitCount() { return noOfOccurences; }

    public void setThresholdTimeForCustomRule(Long time) {
        if (super.getIsPartOfMultiRule() && super.isParentRule())
            thresholdTime = time;
    }

    public Long getThresholdTimeForCustomRule() { return thresholdTime; }
	
    
    /**
     * This method returns a String representation of NbaRule
     */
    @Override
    public String toString() {
        // Returns null when there are no field ranges, even if rexist or rule maps exist.
        if (this.size() == 0)
            return null;
            
        StringBuffer content = new StringBuffer();
        content.append("<NbaRule");
        content.append(" isValid=\"" + isValid(this) + "\"");
        content.append(" id=\"" + this.getId() + "\"");
        content.append(" name=\"" + this.getName() + "\"");
        content.append(" desp=\"" + this.getDesp() + "\"");
        content.append(" ctgy=\"" + this.getCtgy() + "\"");
        content.append(" state=\"" + this.getState() + "\"");
        content.append(" size=\"" + this.size() + "\"");
        content.append(" rxstsize=\"" + this.rxstmapsize() + "\"");
        content.append(" rmapsize=\"" + this.rulemapsize() + "\"");
        content.append(" isRexistMap=\"" + this.isRexistMap() + "\"");
        content.append(">\r\n");
        
        
        Integer[] flist = this.getFieldList();
        if (flist != null) {
            for(int i = 0; i < flist.length; i++) {
                content.append("    <Field");
                content.append(" name=\"" + FieldCatalog.getInstance().getName(flist[i]) + "\"");
                content.append(" rangelist=\"{");
                
                Range[] rlist = this.getRangeList(flist[i]);
                // Ranges are written as "min--max" joined by ", ", e.g. 1 to 5 and 10 to 20 give
                // rangelist="{1--5, 10--20}".
                for(int j = 0; j < rlist.length; j++) {
                    if (j > 0)
                        content.append(", ");
                    content.append(rlist[j].getMin() + "--" + rlist[j].getMax());
                }
                content.append("}\"");
                content.append("/>\r\n");
            }
        }
        
        
        RexistMap[] rxstmaplist = this.getRexistMapList();
        if (rxstmaplist != null) {
            for(int i = 0; i < rxstmaplist.length; i++)
                content.append("    " + rxstmaplist[i].toString());
        }
        
        // Passes a null context to RuleMapSet when fetching the rule maps to print.
        RuleMap[] rmaplist = this.getRuleMapList(null);
        if (rmaplist != null) {
            for(int i = 0; i < rmaplist.length; i++)
                content.append("    " + rmaplist[i].toString() + "\r\n");
        }
        
        content.append("</NbaRule>");
        return content.toString();
    }
}
