package com.adventnet.nba.data;

/**
 * <code>Tuple</code> is a set of field-id to value pairs.
 */

public interface Tuple
{
	public Object get(Integer id);
}
