package com.adventnet.nba.dstruct;

import java.util.Comparator;

/**
 * <code>SegmentedKey</code> is a key that knows its segment and is also the comparator of the
 * SegmentedKeyMap that holds it.
 */

public interface SegmentedKey extends Comparable, Comparator
{
	public Comparable getSegment();
}
