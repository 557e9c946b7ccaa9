package com.adventnet.nba.dstruct;

import java.util.Comparator;

/**
 * <code>Range</code> is a point or an interval that is also its own comparator: a value inside the
 * range, or a range overlapping it, compares as 0. Its mapping is the KeySet it carries in a RangeIndex.
 */

public interface Range extends Comparable, Comparator, Cloneable
{
	public Comparable getMin();
	public Comparable getMax();
	public Comparable getSpan();

	public Comparable getSuccessor(Comparable key);
	public Comparable getSpan(Comparable skey, Comparable ekey);
	public Comparable getSum(Comparable key1, Comparable key2);

	public Range[] resolve(Range orange, Range erange);

	public int getIncl();
	public void setIncl(int incl);
	public int getExcl();
	public void setExcl(int excl);
	public boolean isExcl();

	public KeySet getMapping();
	public void setMapping(KeySet mapping);

	/**
	 * Redeclared public so holders of a Range can clone it; Cloneable declares no method.
	 */
	public Object clone();
}
