package com.adventnet.nba.dstruct;

/**
 * <code>Merger</code> gives the union (merge) or difference (demerge) of two key sets as a new one.
 */

public interface Merger
{
	public Mergeable merge(Mergeable m1, Mergeable m2);
	public Mergeable demerge(Mergeable m1, Mergeable m2);
}
