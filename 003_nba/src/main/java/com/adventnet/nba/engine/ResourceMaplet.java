/*
 * Contract for mapping a streamizable item, stream id and session to resources.
 */
package com.adventnet.nba.engine;

import com.adventnet.nba.data.Resource;
import com.adventnet.nba.data.Streamizable;

public interface ResourceMaplet {
	public Resource[] mapResourceList(Streamizable strmbl, Integer stream, NbaSession session);
}
