package com.adventnet.nba.dstruct;

import java.math.BigInteger;

/**
 * <code>BigKey</code> is a segmented key made of parts (segment first) that packs into one BigInteger.
 * Keys compare part by part. A BigInteger compares as the key it decodes to, and an Integer segment
 * sorts just before the keys of its segment, so a segment's keys lie in [seg, seg+1).
 */

public abstract class BigKey implements SegmentedKey
{
	public abstract Integer getSegment();
	public abstract Comparable getId();
	public abstract BigInteger getKey();
	public abstract Comparable[] getKeyPartList();
	public abstract Comparable[] getKeyPartList(Comparable bigint);

	private Comparable[] getParts(Object k)
	{
		return (k instanceof BigKey) ? ((BigKey) k).getKeyPartList() : getKeyPartList((Comparable) k);
	}

	public int compare(Object k1, Object k2)
	{
		if (k1 instanceof Integer && k2 instanceof Integer) return ((Integer) k1).compareTo((Integer) k2);
		// never 0 on a segment tie: the segment comes before its keys
		if (k1 instanceof Integer) return (((Integer) k1).compareTo((Integer) getParts(k2)[0]) <= 0) ? -1 : 1;
		if (k2 instanceof Integer) return (((Integer) k2).compareTo((Integer) getParts(k1)[0]) <= 0) ? 1 : -1;

		Comparable[] p1 = getParts(k1), p2 = getParts(k2);
		for (int i = 0; i < p1.length && i < p2.length; i++)
		{
			int c = p1[i].compareTo(p2[i]);
			if (c != 0) return c;
		}
		return p1.length - p2.length;
	}

	public int compareTo(Object k) {return compare(this, k);}

	/**
	 * Any exception from compare means not equal.
	 */
	public boolean equals(Object k)
	{
		try {return compare(this, k) == 0;}
		catch(Exception ex) {return false;}
	}
}
