/*
 * Decides whether accumulated counters in a Streamizable record have crossed a threshold
 * expression of the form "((FIELD ge N) AND (FIELD ge N))" or "((FIELD ge N) OR (FIELD ge N))".
 * The setters store the expression and accrual mode and clear isloaded, and isCrossed then calls
 * load lazily, which classifies the expression and fills row 1 of flist/tvallist with one field
 * and one integer limit per term. In AND mode every term must pass, together with start/end
 * timestamp ordering checks. Otherwise isDefaultThresholdCrossed succeeds on the first term that
 * passes. The static pair isMultiRuleThresholdCriteriaCrossed/CheckTimeCriteria check that each
 * sub rule of a multi rule has enough events within its time window, and on success build a
 * GenEvent that merges the EVID_TO_INDEX entries of those events.
 */
package com.adventnet.nba.engine;

import com.adventnet.nba.data.GenEvent;
import com.adventnet.nba.data.Streamizable;
import com.adventnet.nba.meta.DataTypeCatalog;
import com.adventnet.nba.meta.Field;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.nba.meta.NbaRule;
import com.adventnet.nba.meta.RuleCatalog;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.util.XLong;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies a threshold expression to stats that have been accumulated.
 */
public class GenThresholdlet implements Thresholdlet {
    private static final Logger LOGGER = Logger.getLogger(GenThresholdlet.class.getName());
    /**
     * Filled only by parseAndThresholdCriteria from the AND terms after the first one, so
     * evidList[k] and evIdCount[k] describe term k+1 (field name and its integer limit).
     */
    private String[] evidList = null;
    private int[] evIdCount = null;

    public static final int RESTART = 0;

    public static final int CONTINUE = 1;

    private int thresholdId = 0;

    /**
     * Data type ids looked up from DataTypeCatalog while parsing and compared with Field.getType()
     * to choose how a value is read: TreeMap by entry count, XLong by getlong(). xlong is set by
     * both parsers, tmap only by the OR parser.
     */
    private Integer tmap = null;
    private Integer xlong = null;

    private String thresholdString = null;
    private String lthresholdString = null;

    /**
     * -1 means no mode has been set; load returns without parsing while it is -1.
     */
    private int accmode = -1;

    /**
     * Indexed by threshold level, then by term position; flist[level][i] is checked against
     * tvallist[level][i]. Only row 1 is ever filled, so level 0 always evaluates to false.
     */
    private Field[][] flist = null;
    private Integer[][] tvallist = null;

    /**
     * Cleared by setUpperThrldExpression and setAccrualMode so the next isCrossed parses again;
     * setLowerThrldExpression leaves it alone because the lower expression is never parsed.
     */
    private boolean isloaded = false;
    
    /**
     * Exactly one of these is true after determineCriteriaType runs; isCrossed and load branch on
     * them.
     */
    private boolean onlyAndCriteria = false;
    private boolean onlyOrCriteria = false;
    private boolean bothAndOrCriteria = false;
    /**
     * Limit of the first AND term, kept apart from evIdCount because that term is not stored
     * there.
     */
    private int     logCount     = 0;
    public void setThresholdId (Integer id)
    {
        thresholdId = id;
    }
    public int getThresholdId ()
    {
        return thresholdId;
    }

    public String getUpperThrldExpression ()
    {
        return thresholdString;
    }

    public void setUpperThrldExpression (String uthrldex)
    {
        thresholdString = uthrldex;

        isloaded = false ;
    }

    /**
     * The lower-threshold expression is kept for the events (GenTransformlet copies it to them);
     * isCrossed does not parse it.
     */
    public String getLowerThrldExpression ()
    {
        return lthresholdString;
    }

    public void setLowerThrldExpression (String lthrldex)
    {
        lthresholdString = lthrldex;
    }

    public int getAccrualMode ()
    {
        return accmode;
    }

    public void setAccrualMode (int accmode)
    {
        this.accmode = accmode;
        isloaded = false ;
    }
    
    public void determineCriteriaType(String thresholdString)
    {
        // Matches the words anywhere in the text. All flags are cleared first, then exactly one
        // is set per call.
        onlyAndCriteria = false;
        onlyOrCriteria = false;
        bothAndOrCriteria = false;
        // Example: "(CNT_LOGS ge 10) AND (CNT_EVID4624 ge 2)" sets onlyAndCriteria. A text
        // containing neither word, such as a single term, falls through to onlyOrCriteria.
        if(thresholdString.contains("AND") && thresholdString.contains("OR"))
        {
            bothAndOrCriteria = true;
        }else if(thresholdString.contains("AND"))
        {
            onlyAndCriteria = true;
        }else 
        {
            onlyOrCriteria = true;
        }
    }

    public void load ()
    {
        // While the expression or mode is missing, isloaded stays false, so each isCrossed call
        // tries again.
        if (getUpperThrldExpression () == null || getAccrualMode () == -1) {
            return;
        }

        if (flist == null) {
            flist = new Field[2][];
        }
        if (tvallist == null) {
            tvallist = new Integer[2][];
        }

        try {
            if (getUpperThrldExpression () != null)
            {
                // Drops the first and last characters, which must be the outer parentheses; e.g.
                // "((CNT_LOGS ge 10) AND (CNT_EVID528 ge 2))" becomes "(CNT_LOGS ge 10) AND
                // (CNT_EVID528 ge 2)".
                String uthrvalue = thresholdString.substring (1, thresholdString.length () -1);
                uthrvalue.split (" AND ");
                // A new expression replaces the terms of the previous one.
                flist[1] = null;
                tvallist[1] = null;
                // When both AND and OR appear, neither parser runs and flist[1] stays null, so
                // isCrossed returns false for such an expression.
                determineCriteriaType(uthrvalue);
                if (onlyAndCriteria) {
                    // the first term holds the log count, the remaining terms fill evidList / evIdCount
                  parseAndThresholdCriteria(uthrvalue);
                }
                // takes care of OR logic operations
                if (!onlyAndCriteria && !bothAndOrCriteria) {
                    // The OR parser strips the outer parentheses from thresholdString again itself
                    // rather than using uthrvalue.
                    parseDefaultThresholdCriteria ();
                }
            }
            // Reached only when parsing throws nothing; after an exception isloaded stays false,
            // so later calls parse again.
            isloaded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isCrossed (Streamizable data, int level)
    {
        BitSet thresholdBits = null;
        if (!isloaded) {
            load ();
        }
        // Unparsed levels, such as level 0 or a level past the two rows, count as not crossed.
        if (flist == null || flist.length == 0 || level >= flist.length || flist[level] == null) {
            return false;
        }

        if (onlyAndCriteria) {
            // One bit per term; a term sets its bit only when it passes, and the expression is
            // crossed only when every bit is set.
            thresholdBits = new BitSet (flist[level].length);
            for (int i = 0; i < flist[level].length; i++) {
                Field field = flist[level][i];
                Integer value = tvallist[level][i];
                // A term whose field name was not found in FieldCatalog is skipped but still
                // counts toward the required cardinality, so such an expression can never be
                // crossed.
                if (field == null || value == null) {
                    continue;
                }
                Object obj = data.get (field.getId ());
                if (obj != null) {
                    // Only XLong fields can pass in AND mode; a field of any other type leaves its
                    // bit clear.
                    if (flist[level][i].getType ().equals (xlong)) {
                        LOGGER.log(Level.FINE,"Field name in AND is "+field.getName() + "and val is"+value + "and Eventval is" + ((XLong)obj).getlong());

                        if (((XLong) obj).getlong () >= value) {
                            // only these count fields are matched, and only when a start follows the paired end
                            if ( !(  field.getName().equals("CNT_EVID4624") 
                                   ||field.getName().equals("CNT_LOGS")
                                   ||field.getName().equals("CNT_EVID4625")
                                   ||field.getName().equals("CNT_EVID528")
                                   ||field.getName().equals("CNT_EVID529")))  {
                          continue;
                            }
                            // Both start/end timestamps are read from the same record through
                            // their FieldCatalog ids. A term passes if either the 4624/4625 pair
                            // or the 528/529 pair has its start after its end.
                            Timestamp evid4624start = (Timestamp) data.get (FieldCatalog.getInstance ().getId ("EVID4624START"));
                            Timestamp evid4625end = (Timestamp) data.get (FieldCatalog.getInstance ().getId ("EVID4625END"));
                            if (evid4624start != null && evid4625end != null) {
                                if (evid4624start.getTime () > evid4625end.getTime ()) {
                                    thresholdBits.set (i, true);
                                }
                            }
                            Timestamp evid528start = (Timestamp) data.get (FieldCatalog.getInstance ().getId ("EVID528START"));
                            Timestamp evid529end = (Timestamp) data.get (FieldCatalog.getInstance ().getId ("EVID529END"));
                            if (evid528start != null && evid529end != null) {
                                if (evid528start.getTime () > evid529end.getTime ()) {
                                    thresholdBits.set (i, true);
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
            // Example: with three terms where bits 0 and 2 are set, the cardinality is 2, not 3,
            // so the result is false.
            if(thresholdBits.cardinality() == flist[level].length)
                return true;
            else{
            LOGGER.log(Level.FINE,"Thresh cardinal:: "+thresholdBits.cardinality() +"flist len::"+flist[level].length );
            return false;
            }
        }

        // Reached for OR-only expressions. Mixed expressions already returned false above because
        // flist[1] is null.
        return isDefaultThresholdCrossed (data, level);
    }
    void parseAndThresholdCriteria (String thresholdexpr)
    {
        // Each piece still carries its own parentheses, e.g. "(CNT_LOGS ge 10)", and they are
        // removed below.
        String[] andThreshValues = thresholdexpr.split (" AND ");
        xlong = DataTypeCatalog.getInstance ().getId ("XLong");
        if (andThreshValues.length > 0) {
            flist[1] = new Field[andThreshValues.length];
            tvallist[1] = new Integer[andThreshValues.length];
            // Parentheses become spaces and are trimmed: "(CNT_LOGS ge 10)" becomes "CNT_LOGS ge
            // 10", and splitting on " ge " gives ["CNT_LOGS", "10"]. A term without " ge " or with
            // a non-numeric limit throws, and load catches the exception.
            andThreshValues[0] = andThreshValues[0].replace ('(', ' ').replace (')', ' ').trim ();
            String []totalLogCount = andThreshValues[0].split (" ge ");
            logCount  = Integer.parseInt(totalLogCount[1].trim());
            // The first term's field and limit go into slot 0; the loop below fills slots 1 and
            // onward with the same index i.
            flist[1][0] = FieldCatalog.getInstance ().get (totalLogCount[0].trim ());
            tvallist[1][0] = logCount;
            
            evidList = new String[andThreshValues.length - 1];
            evIdCount = new int[andThreshValues.length - 1];

            int index = 0;
            for (int i = 1; i < andThreshValues.length; i++) {
                andThreshValues[i] = andThreshValues[i].replace ('(', ' ').replace (')', ' ').trim ();
                String []values = andThreshValues[i].split (" ge ");
                // index runs one behind i, because term 0 was stored separately as logCount.
                evidList[index] = values[0].trim(); 
                evIdCount[index++] = Integer.parseInt(values[1].trim());
                Field f = FieldCatalog.getInstance ().get (values[0].trim ());
                Integer tval = new Integer (values[1].trim ());
                flist[1][i] = f;
                tvallist[1][i] = tval;
            }
        }
    }

    void parseDefaultThresholdCriteria ()
    {
        String uthrvalue = thresholdString.substring (1, thresholdString.length () -1);
        // An expression with no " OR " gives a one-element array, so a single term is handled the
        // same way.
        String[] uthrvalues = uthrvalue.split (" OR ");
        tmap = DataTypeCatalog.getInstance ().getId ("TreeMap");
        xlong = DataTypeCatalog.getInstance ().getId ("XLong");

        flist[1] = new Field[uthrvalues.length];
        tvallist[1] = new Integer[uthrvalues.length];
        for (int i = 0; i < uthrvalues.length; i++) {
            // Same term format as in AND mode: parentheses removed, then "FIELD ge N" split into
            // name and integer limit.
            uthrvalues[i] = uthrvalues[i].replace ('(', ' ').replace (')', ' ').trim ();
            String []values = uthrvalues[i].split (" ge ");
            Field f = FieldCatalog.getInstance ().get (values[0].trim ());
            Integer tval = new Integer (values[1].trim ());
            flist[1][i] = f;
            tvallist[1][i] = tval;
        }        
    }
    boolean isDefaultThresholdCrossed (Streamizable data, int level)
    {        
        // Returns on the first passing term, so term order only affects which term is checked
        // first, not the outcome.
        for (int i = 0; i < flist[level].length; i++) {
            Field field = flist[level][i];
            Integer value = tvallist[level][i];
            if (field == null || value == null) {
                continue;
            }
            Object obj = data.get (field.getId ());
            if (obj != null) { 
                if (field.getType ().equals (tmap)) {
                    // For TreeMap fields the limit counts entries. Example: for "(CNT_LOGS ge 5)
                    // OR (USERS ge 3)" where USERS holds 4 entries, the result is true even if
                    // CNT_LOGS is below 5.
                    if (((TreeMap)obj).size () >= value) { 
                        return true;
                    }
                } else if (flist[level][i].getType ().equals (xlong)) {
                    if (((XLong) obj).getlong () >= value) {                    	
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    
    /*
     * Every multi rule has a thresholdTime (in minutes) associated with it.
     * A multi rule is crossed when each sub rule has at least its required hit count and
     * the events of each sub rule fall within that thresholdTime.
     * The resulting event takes the start and end time of the last checked sub rule.
     */
    public static GenEvent isMultiRuleThresholdCriteriaCrossed(HashMap<Long, Object> multiRuleReadyEvents)
    {
        // The outer map is keyed by parent rule id. Each value maps a sub rule id to a LinkedList
        // of that sub rule's GenEvents.
        Iterator it = multiRuleReadyEvents.entrySet().iterator();
        boolean countThresholdCrossed = false;
        boolean timeThreshold = false;
        boolean isThresholdCrossed = false;
        Timestamp startTime = null;
        Timestamp endTime   = null;
        Timestamp[] startEndTimes = null;
        ArrayList<Long>  ruleSeq  = null;
        ArrayList<Long>  ruleCount= null;
        HashMap<Long, Object> childRuleList = null;
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            Long parentRuleId = (Long)pair.getKey();
            NbaRule parentRule = (NbaRule)RuleCatalog.parentRulesMap.get(parentRuleId);
            if(parentRule != null){
                // ruleSeq and ruleCount are parallel lists: ruleCount.get(i) is the minimum number
                // of events required for sub rule ruleSeq.get(i).
                ruleSeq    = parentRule.getRuleidSeqForMultiRule();
                ruleCount  = parentRule.getRuleHitCount();
                childRuleList = (HashMap<Long, Object>)pair.getValue();
                if(childRuleList != null){
                    // check the occurrence count of each sub rule
                    for(int i=0; i<ruleSeq.size();i++){
                        LinkedList<Object> childRule = (LinkedList<Object>)childRuleList.get(ruleSeq.get(i));
                        if(childRule == null){
                            countThresholdCrossed = false;
                            break;
                        }
                        Long rCount = ((Long)ruleCount.get(i));
                        if(childRule.size() < rCount){
                             countThresholdCrossed = false;
                             break;
                         }
                         countThresholdCrossed = true;
                        }
                    if(countThresholdCrossed){
                        for(int i=0; i<ruleSeq.size(); i++){
                            LinkedList<Object> childRule = (LinkedList<Object>)childRuleList.get(ruleSeq.get(i));
                            if( childRule != null){
                                // startTime and endTime are never assigned in this method, so each
                                // call measures one sub rule's own span, and a null result means
                                // that span exceeds the rule's threshold minutes.
                                startEndTimes = CheckTimeCriteria(childRule, parentRule.getThresholdTimeForCustomRule(), startTime,endTime);
                                if(startEndTimes != null){
                                    // Minutes are converted to milliseconds: a threshold of 5
                                    // allows a span of at most 300000 ms.
                                    if ((startEndTimes[1].getTime() - startEndTimes[0].getTime() )<= (parentRule.getThresholdTimeForCustomRule()*60*1000)){
                                        timeThreshold = true;
                                        continue;
                                    }else{
                                        timeThreshold = false;
                                        break;
                                    }
                                }else{
                                    timeThreshold = false;
                                    break;
                                }
                             }else{
                                  timeThreshold = false;
                                  break;
                             }
                         }
                        }
                     }else{
                    LOGGER.log(Level.FINE,"Genthrshold  NULL child rule List: ");
                    }
                }
            if (countThresholdCrossed && timeThreshold) {
            	// collect the evid_to_index values of all sub rule events into the new event
                HashMap<String, String> logToIndexMap = new HashMap<String,String>();
            	isThresholdCrossed = true;
                // The entry is removed through the iterator, which avoids a
                // ConcurrentModificationException, so a crossed parent rule is not reported again.
                // Only the first crossed parent is returned per call.
                it.remove ();
                GenEvent eve = new GenEvent();
                eve.setRuleId(parentRuleId);
                eve.setRuleName(parentRule.getName());
                eve.setStartOn(startEndTimes[0].getTime());
                eve.setEndOn(startEndTimes[1].getTime());
                // Each key/value pair from every sub rule event's EVID_TO_INDEX map is appended as
                // "key:value$". Pair order within a HashMap is not defined.
                String logToIndexVal = new String();
                for(int i=0; i<ruleSeq.size(); i++){
                    LinkedList<Object> childRule = (LinkedList<Object>)childRuleList.get(ruleSeq.get(i));
                    for(int j=0; j<childRule.size(); j++){
                        GenEvent event = (GenEvent)childRule.get(j);
                        StreamCatalog.getInstance().getResolvedStream(event.getEventKey().getStream());
                        // Overwritten for each event, so the new event keeps the key of the last
                        // event of the last sub rule.
                        eve.setEventKey(event.getEventKey());
                        HashMap<String, String> indexMap = (HashMap<String, String>)event.get(FieldCatalog.getInstance().getId("EVID_TO_INDEX"));
                        Iterator iter;
                        iter = indexMap.entrySet().iterator();
                        while(iter.hasNext()){
                            Map.Entry mappair=(Map.Entry)iter.next();
                            logToIndexVal=logToIndexVal+(String)mappair.getKey()+":"+(String)mappair.getValue()+"$";
                        }
                    }
                }
                // drop the trailing separator
                 if((logToIndexVal.length() > 0) && (logToIndexVal.charAt(logToIndexVal.length() - 1)== '$')){
                     logToIndexVal = logToIndexVal.substring(0, logToIndexVal.length()-1);
                 }
                // The joined string is stored as both key and value of a one-entry map, matching
                // the map type that EVID_TO_INDEX holds on the sub rule events.
                logToIndexMap.put(logToIndexVal,logToIndexVal);
                eve.add(FieldCatalog.getInstance().getId("EVID_TO_INDEX"),logToIndexMap);

                return eve;
            }
        }
        return null;
    }

    /*
     * Finds the minimum start time and maximum end time of the events of a sub rule and checks
     * that their difference is within timePeriod (in minutes).
     * If so, the given multistart / multiend are widened with these times and returned;
     * otherwise null is returned.
     */
    public static Timestamp[]  CheckTimeCriteria(LinkedList<Object> childRule , Long timePeriod, Timestamp multistart,Timestamp multiend){
        Timestamp startTime = null;
        Timestamp endTime   = null;

        // childRule must hold at least one event; otherwise both times stay null and the
        // comparison below throws a NullPointerException.
        for(int i=0; i<childRule.size(); i++){
            GenEvent eve = (GenEvent)childRule.get(i);
            if(startTime == null && endTime == null){
                startTime = new Timestamp(eve.getStartOn());
                endTime   = new Timestamp(eve.getEndOn());
            }else{
                // Keeps the earliest start and latest end. Example: events 10:00–10:05 and
                // 10:02–10:20 give 10:00 to 10:20.
                if(startTime.getTime() > eve.getStartOn() ){
                    startTime = new Timestamp(eve.getStartOn());
                }
                if(endTime.getTime() < eve.getEndOn()){
                    endTime   = new Timestamp(eve.getEndOn());
                }
            }
            LOGGER.log(Level.FINE,"Genthres start time::: "+startTime+"end time::"+endTime+ "Time period::" + timePeriod);
        }
        // Continuing the example: 20 minutes is 1200000 ms, which is within a period of 30 minutes
        // (1800000 ms), so the bounds are returned.
        if(((endTime.getTime() - startTime.getTime())) <= (timePeriod*60*1000)){
            // With no bounds given, copies of this sub rule's span are returned; otherwise the
            // given bounds are only widened, never narrowed.
            if(multistart == null && multiend == null){
              multistart = new Timestamp(startTime.getTime());
              multiend   = new Timestamp(endTime.getTime());
            }else{
                  if(multistart.getTime() > startTime.getTime()){
                      multistart = startTime;
                   }
                  if(multiend.getTime() < endTime.getTime()){
                     multiend = endTime;
                   }
                }
            LOGGER.log(Level.FINE,"Genthrshold  Multistart::: "+multistart+"Multiend:: "+ multiend);
             Timestamp[] startEndTimes = new Timestamp[2];
             startEndTimes[0] = multistart;
             startEndTimes[1] = multiend;
            return startEndTimes;
        }else{
            // Both branches return null. The given bounds are only logged, as dates, when they
            // were supplied.
            if(multistart != null && multiend != null){
                Date multiStartDate = new Date(multistart.getTime());
                Date multiEndDate = new Date(multiend.getTime());
                LOGGER.log(Level.FINE,"GenthrsholdFalse  Multistart::: "+multiStartDate+"Multiend:: "+ multiEndDate);
                return null;
             }else{
                 return null;
                 }
            }
    }
}
