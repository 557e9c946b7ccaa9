/*
 * Holds the values needed to apply one change to an active rule: an operation code, the rule's id,
 * category, name, description and group, lists of source hosts, destination hosts and user names,
 * and several time and count values. The class only stores values and runs no logic. Each setter
 * keeps the given object, lists included, so later changes the caller makes to a list show through
 * the getters.
 */
package com.adventnet.nba.rules;

import java.util.ArrayList;

/*
 * This Class holds all fields which are necessary to an update to an active rule.
 */
public class RuleEditDetails
{

    /**
     * Operation codes held in operationType through setRuleEditOperationType; the default of 0
     * matches none of them until a code is set.
     */
    public static final int NEW_RULE = 1, DISABLE_RULE = 2, ENABLE_RULE = 3, EDIT_RULE = 4, CLEAR_FILTER = 5,
            SET_FILTER = 6, DELETE_RULE = 7;

    /**
     * Each list starts as null and stays null until its setter is called, so callers must check
     * for null before reading.
     */
    private ArrayList<String> srcHostList = null, destHostList = null, userNameList = null;

    private ArrayList<Long> ruleIdSequence = null, ruleOccCount = null;

    /**
     * ruleId starts at -1 and the other values at 0 until they are set.
     */
    private long activeTimePeriod = 0, noOfOccurrences = 0, dropSpan = 0, maxAlertCount = 0, ruleId = -1;

    /**
     * ruleCtgy starts at -1 until setRuleCtgy is called; operationType starts at 0.
     */
    private int ruleCtgy = -1, operationType = 0;
    
    private String ruleName = null, desp = null, ruleGroupName = null;
    
    private long thresholdTime = 0;
    
    /**
     * These public strings are read and written directly, with no accessors, and nothing in this
     * class keeps them in step with the host and user lists.
     */
    public String commaSepUserNames = null;
    public String commaSepDestHosts = null;
    public String commaSepSourceHosts = null; 

    public long getThresholdTime()
    {
        return thresholdTime;
    }

    public void setThresholdTime(long time)
    {
        this.thresholdTime = time;
    }

    public int getRuleEditOperationType()
    {
        return operationType;
    }

    public void setRuleEditOperationType(int opType)
    {
        operationType = opType;
    }

    public String getCustomRuleName()
    {
        return ruleName;
    }
    public void setCustomRuleName(String name)
    {
        this.ruleName = name;
    }
    public String getDesp() {
      return desp;
    }

    public void setDesp(String desp) {
      this.desp = desp;
    }
    public String getRuleGroupName()
    {
        return ruleGroupName;
    }
    public void setRuleGroupName(String ruleGrpName)
    {
        this.ruleGroupName = ruleGrpName;
    }

    public ArrayList<String> getSourceHostList()
    {
        return this.srcHostList;
    }

    public void setSourceHostList(ArrayList<String> sourceHostList)
    {
        this.srcHostList = sourceHostList;
    }

    public ArrayList<String> getUserNameList()
    {
        return this.userNameList;
    }

    public void setUserNameList(ArrayList<String> userNameList)
    {
        this.userNameList = userNameList;
    }

    public ArrayList<String> getDestHostList()
    {
        return this.destHostList;
    }

    public void setDestHostList(ArrayList<String> destHostList)
    {
        this.destHostList = destHostList;
    }

    public long getDropSpanPeriod()
    {
        return (this.dropSpan);
    }

    public void setDropSpanPeriod(long dropSpan)
    {
        this.dropSpan = dropSpan;
    }

    public long getMaxAlertCount()
    {
        return this.maxAlertCount;
    }

    public void getMaxAlertCount(long maxAlertCount)
    {
        this.maxAlertCount = maxAlertCount;
    }

    public ArrayList<Long> getRuleIdSequence()
    {
        return ruleIdSequence;
    }

    public void setRuleIdSequence(ArrayList<Long> ruleIdSequence)
    {
        this.ruleIdSequence = ruleIdSequence;
    }

    public ArrayList<Long> getRuleOccCount()
    {
        return this.ruleOccCount;
    }

    public void setRuleOccCount(ArrayList<Long> ruleOcc)
    {
        this.ruleOccCount = ruleOcc;
    }

    public long getRuleId()
    {
        return (this.ruleId);
    }

    public void setRuleId(long ruleId)
    {
        this.ruleId = ruleId;
    }

    public int getRuleCategory()
    {
        return (this.ruleCtgy);
    }

    public void setRuleCtgy(int ruleCtgy)
    {
        this.ruleCtgy = ruleCtgy;
    }
    
    /**
     * Reads the same field as getCustomRuleName, so it returns whatever setCustomRuleName stored.
     */
    public  String getRuleName(){
    	return this.ruleName;
    	}

}
