package com.adventnet.nba.data;

import com.adventnet.nba.dstruct.Range;

/**
 * <code>Event</code> is a streamizable that is its own time range (starton to endon) in its EventLine.
 */

public interface Event extends Streamizable, Range
{
	public EventKey getEventKey();
	public Long getStartOn();
	public Long getEndOn();
}
