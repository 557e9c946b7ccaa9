package com.adventnet.nba.dstruct;

/**
 * <code>Mergeable</code> is a key set that can be merged into (union) or demerged from (difference) another.
 */

public interface Mergeable
{
	public boolean isEmpty();
	public Mergeable mergeTo(Mergeable m);
	public Mergeable demergeTo(Mergeable m);
}
