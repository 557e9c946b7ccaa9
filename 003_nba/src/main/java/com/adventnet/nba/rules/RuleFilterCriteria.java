/*
 * Holds the filter settings for rules: a list of source hosts, a list of destination hosts and a
 * list of user names, each paired with a flag saying whether that filter is set. isFilterActive
 * reports true as soon as any flag is set. Lists arrive either as whole ArrayLists, which are kept
 * by reference, or as comma-separated strings, which are split into the list the object already
 * holds. A time period and an occurrence count are also stored.
 */
package com.adventnet.nba.rules;

import java.util.ArrayList;
import java.util.Arrays;

/*
 * This class encapsulate the filter logic
 */
public class RuleFilterCriteria
{
    private ArrayList<String> srcHostNameList = null;
    private ArrayList<String> destHostNameList = null;
    private ArrayList<String> userNameList = null;

    /**
     * Only these flags decide isFilterActive; a flag can be false while its list still holds
     * entries.
     */
    private boolean sourceHostFilterSet = false;
    private boolean destHostFilterSet = false;
    private boolean userNameFilterSet = false;

    private long timePeriod = 0;
    private long noOfOccurrences = 0;

    public ArrayList<String> getSourceHostList()
    {
        return (this.srcHostNameList);
    }

    public ArrayList<String> getDestHostList()
    {
        return (this.destHostNameList);
    }

    public ArrayList<String> getUserNameList()
    {
        return (this.userNameList);
    }

    /**
     * A null argument clears only the flag; the previous list is kept and getSourceHostList still
     * returns it.
     */
    public void setSourceHostList(ArrayList<String> srcHostList)
    {
        if (srcHostList != null)
        {
            this.srcHostNameList = srcHostList;
            sourceHostFilterSet = true;
        }
        else
        {
            sourceHostFilterSet = false;
        }
    }

    public void setDestHostList(ArrayList<String> destHostList)
    {
        if (destHostList != null)
        {
            this.destHostNameList = destHostList;
            destHostFilterSet = true;
        }
        else
        {
            destHostFilterSet = false;
        }
    }

    public void setUserNameList(ArrayList<String> userList)
    {
        if (userList != null)
        {
            this.userNameList = userList;
            userNameFilterSet = true;
        }
        else
        {
            userNameFilterSet = false;
        }
    }

    public boolean isFilterActive()
    {
        if (!sourceHostFilterSet && !destHostFilterSet && !userNameFilterSet)
        {
            return (false);
        }
        return (true);
    }

    /**
     * Null leaves list and flag unchanged, while an empty string clears both. Otherwise the list
     * is cleared and refilled in place, which also changes a list handed in earlier through
     * setSourceHostList. Example: "a,b" gives [a, b] and sets the flag; spaces are kept, so "a, b"
     * gives "a" and " b".
     */
    public void setSourceHostCriteria(String srcHostList)
    {
        if(srcHostNameList == null)
            srcHostNameList = new ArrayList<String>();
        
        if (srcHostList == null || srcHostList.length() == 0)
        {
            // Separates the empty string, which resets the filter, from null, which changes
            // nothing.
            if(srcHostList != null && srcHostList.length() == 0){
                this.srcHostNameList.clear();
                sourceHostFilterSet = false;
            }
            return;
        }

        if (srcHostList.length() != 0)
        {
            this.srcHostNameList.clear();
            this.srcHostNameList.addAll(Arrays.asList(srcHostList.split(",")));
            sourceHostFilterSet = true;
        }
    }

    /**
     * Same rules as setSourceHostCriteria, applied to the destination host list and its flag.
     */
    public void setDestHostCriteria(String destHostList)
    {
        
        if(destHostNameList == null)
            destHostNameList = new ArrayList<String>();
        
        if (destHostList == null || destHostList.length() == 0)
        {
            if(destHostList != null && destHostList.length() == 0) {
                this.destHostNameList.clear();
                destHostFilterSet = false;
            }
            return;
        }

        if (destHostList.length() != 0)
        {
            this.destHostNameList.clear();
            this.destHostNameList.addAll(Arrays.asList(destHostList.split(",")));
            destHostFilterSet = true;
        }
    }

    /**
     * Same rules as setSourceHostCriteria; the parameter shadows the field, so the field is
     * reached through this.
     */
    public void setuserNameCriteria(String userNameList)
    {
        if(this.userNameList == null)
            this.userNameList = new ArrayList<String>();
        
        if (userNameList == null || userNameList.length() == 0)
        {
            if(userNameList != null && userNameList.length() == 0){
                this.userNameList.clear();
                userNameFilterSet = false;
            }
            return;
        }

        if (userNameList.length() != 0)
        {
            this.userNameList.clear();
            this.userNameList.addAll(Arrays.asList(userNameList.split(",")));
            userNameFilterSet = true;
        }
    }

    /**
     * Each criterion is handled on its own, so the call order does not change the result; a null
     * argument leaves that filter as it was.
     */
    public void setCriteria(String srcHostList, String destHostList, String userNameList)
    {
        this.setDestHostCriteria(destHostList);
        this.setSourceHostCriteria(srcHostList);
        this.setuserNameCriteria(userNameList);
    }

    /**
     * The value is stored as given, with no conversion or range check.
     */
    public void setTimePeriod(long mins)
    {

        this.timePeriod = mins;
    }

    public void setNoOfOccurrences(long noOfOccurences)
    {
    	this.noOfOccurrences = noOfOccurences;
    }
}
