package com.adventnet.nba.meta;

import com.adventnet.nba.dstruct.KeySegmenter;

/**
 * 
 * Class FilterKeySegmenter
 * <p>
 * <code>FilterKeySegmenter</code> segments filter keys by their filter
 * category.
 * 
 * 
 * @see com.adventnet.nba.dstruct.KeySegmenter
 */

public class FilterKeySegmenter extends KeySegmenter
{
	/**
	 * returns the lower limit of the filterkey
	 * 
	 * <pre>
	 * if ( ctgy instanceof Integer ) => ctgy else null
	 * </pre>
	 * 
	 * @param ctgy
	 *            filter category.
	 * @return
	 *         <ul type=square>
	 *         <li><code>Integer</code> minimum allowable value for filter
	 *         key.
	 *         <li><code>null</code> if the passed Ctgy is null or not an Integer.
	 *         </ul>
	 */
	public Integer getLowerBound(Comparable ctgy)
	{
		// The category itself is the inclusive lower bound of its segment.
		if (ctgy == null || !(ctgy instanceof Integer))
			return null;
		return (Integer) ctgy;
	}

	/**
	 * returns the upper limit+1 of the filterkey
	 * 
	 * <pre>
	 * if ( ctgy instanceof Integer ) => (ctgy.intValue() + 1 ) else null
	 * </pre>
	 * 
	 * @param ctgy
	 *            filter category.
	 * @return
	 *         <ul type=square>
	 *         <li><code>Integer</code> Integer representing the upper bound
	 *         of filter key.
	 *         <li><code>null</code> if the passed Ctgy is null or not an Integer.
	 *         </ul>
	 */
	public Integer getUpperBoundPlus(Comparable ctgy)
	{
		// The exclusive upper bound is the category plus one, e.g. category 3 covers [3, 4).
		// Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
		if (ctgy == null || !(ctgy instanceof Integer))
			return null;
		Integer ub = (Integer) ctgy;
		return new Integer(ub.intValue() + 1);
	}

	/**
	 * returns the list of filter category segments
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>Integer[]</code> arrays with filter category segments
	 *         <li><code>null</code> if the segments size is 0
	 *         </ul>
	 */
	public synchronized Integer[] getSegmentList()
	{
		// Returns null instead of an empty array when there are no segments.
		if (super.segments() == 0)
			return null;
		Object[] keys = super.getSegMap().keySet().toArray();
		Integer[] ctgylist = new Integer[keys.length];
		System.arraycopy(keys, 0, ctgylist, 0, keys.length);
		return ctgylist;
	}
}
