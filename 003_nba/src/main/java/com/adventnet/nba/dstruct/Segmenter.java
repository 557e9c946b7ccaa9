package com.adventnet.nba.dstruct;

/**
 * <code>Segmenter</code> gives the bounds of a segment in a SegmentedKeyMap: the segment's keys lie
 * from getLowerBound(seg), inclusive, to getUpperBoundPlus(seg), exclusive.
 */

public interface Segmenter
{
	public Comparable getLowerBound(Comparable seg);
	public Comparable getUpperBoundPlus(Comparable seg);
}
