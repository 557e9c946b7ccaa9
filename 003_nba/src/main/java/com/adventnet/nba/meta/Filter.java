package com.adventnet.nba.meta;

import com.adventnet.nba.dstruct.Range;
import com.adventnet.nba.rules.Rule;

import java.util.TreeMap;

/** 
 * Class Filter
 * <p>
 * <code>Filter</code> is a <code>Rule</code> identified by a
 * <code>FilterKey</code>, which holds the filter category and the stream. Each
 * <code>Filter</code> object holds a list of <code>Range</code>s for every
 * field on which the filter is applied, along with the actions associated
 * with it.
 * 
 * @see com.adventnet.nba.rules.Rule
 * @see com.adventnet.nba.meta.FilterKey
 * @see com.adventnet.nba.dstruct.Range
 */

public class Filter extends Rule
{

	/**
	 * Filter category values, stored as the category of a FilterKey. FilterKey.toString gives a
	 * readable label only to IGNOREEVENTS and DISCARDFLOWS.
	 */
	public static final int IGNOREEVENTS = 1;
	public static final int DISCARDFLOWS = 2;

	public static final int DISCARDFACTS = 3;
	public static final int DISABLERESOURCES = 4;
	public static final int RESERVEDIPS = 5;
	public static final int GEOGRAPHY = 6;
	public static final int TOPOLOGY = 7;
	public static final int RESERVEDIPSV6 = 8;
	/**
	 * validates the <code>Filter</code> object.
	 * 
	 * @param f
	 *            Filter Object
	 * @see com.adventnet.nba.meta.FilterKey
	 * @see com.adventnet.nba.rules.Rule
	 * @return
	 *         <ul type=square>
	 *         <li><code>true</code> if the passed filter is valid.
	 *         <li><code>false</code> if the passed filter is not valid.
	 *         </ul>
	 */
	public static boolean isValid(Filter f)
	{
		// A filter counts as valid only if its id is at least -2, its name is not blank, its key
		// is valid, its state is exactly 1 and it has at least one field range. A disabled or
		// empty filter is therefore invalid.
		if (f != null && f.getId() != null && f.getId().intValue() >= -2
				&& f.getName() != null && !f.getName().trim().equals("")
				&& FilterKey.isValid(f.getFilterKey())
				&& f.getState() != null && f.getState().intValue() == 1
				&& f.size() != 0)
			return true;
		return false;
	}

	private FilterKey fkey = null;
	private String actions = null;

	/**
	 * clones the specified <code>Filter</code> Object.
	 * 
	 * @return cloned Object (Filter).
	 */
	public Object clone()
	{
		// Copies field by field, so the clone shares the same FilterKey and actions objects as
		// this filter.
		Filter f = new Filter();
		f.setId(this.getId());
		f.setName(this.getName());
		f.setDesp(this.getDesp());
		f.setCtgy(this.getCtgy());
		f.setState(this.getState());
		f.setFilterKey(this.getFilterKey());
		f.setActions(this.getActions());
		// TreeMap.clone is shallow: the clone gets its own map, but the Range arrays and objects
		// inside it are shared.
		if (size() > 0)
			f.frangeMap = (TreeMap) this.frangeMap.clone();
		return f;
	}

	/**
	 * Returns the <code>FilterKey</code> instance for the filter.
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>FilterKey</code> if the Filter key is present.
	 *         <li><code>null</code> if the Filter Key is not present.
	 *         </ul>
	 */
	public FilterKey getFilterKey()
	{
		return fkey;
	}

	/**
	 * sets the <code>FilterKey</code> instance for this <code>Filter</code>
	 * 
	 * @param fkey
	 *            <code>FilterKey</code> instance to be set for this filter.
	 */
	public void setFilterKey(FilterKey fkey)
	{
		this.fkey = fkey;
	}

	/**
	 * returns the list of Filter Actions.
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>String</code> representing the list of actions
	 *         associated with this filter.
	 *         </ul>
	 */
	public String getActions()
	{
		return actions;
	}

	/**
	 * sets a new list of actions for this filter instance.
	 * 
	 * @param actions
	 */
	public void setActions(String actions)
	{
		this.actions = actions;
	}

	/**
	 * Return the textual representation of the <code>Filter</code> object
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li>String representing the <code>Filter</code> and its
	 *         field ranges.
	 *         <li><code>null</code> if the <code>Filter</code> has no
	 *         field ranges.
	 *         </ul>
	 */
	public String toString()
	{
		// A filter with no field ranges yields null rather than an empty element.
		if (size() == 0)
			return null;
		StringBuffer content = new StringBuffer();
		content.append("<Filter");
		// Since isValid checks the state, a disabled filter prints isValid="false" here.
		content.append(" isValid=\"" + isValid(this) + "\"");
		content.append(" id=\"" + super.getId() + "\"");
		content.append(" name=\"" + super.getName() + "\"");
		content.append(" desp=\"" + super.getDesp() + "\"");
		content.append(" state=\"" + super.getState() + "\"");
		content.append(" size=\"" + size() + "\"");
		content.append(">" + "\r\n");
		content.append("    " + getFilterKey().toString() + "\r\n");
		Integer[] flist = getFieldList();
		// With no field list, the element holds only the key line.
		if (flist == null)
		{
			content.append("</Filter>");
			return content.toString();
		}
		for (int i = 0; i < flist.length; i++)
		{
			content.append("      <Field");
			content.append(" name=\"" + flist[i] + "\"");
			content.append(" rangelist=\"{");
			Range[] rlist = getRangeList(flist[i]);
			for (int j = 0; j < rlist.length; j++)
			{
				if (j > 0)
					content.append(", ");
				// Each range is printed as min--max, e.g. 10--20, with ranges separated by ", ".
				content.append(rlist[j].getMin() + "--" + rlist[j].getMax());
			}
			content.append("}\"");
			content.append("/>" + "\r\n");
		}
		content.append("</Filter>");
		return content.toString();
	}

}
