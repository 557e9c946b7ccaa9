package com.adventnet.nba.data;

/**
 * <code>EntityRole</code> is the role an entity plays in an event (GenEvent's entity role list).
 */

public interface EntityRole
{
}
