package com.adventnet.nba.dstruct;

/**
 * <code>KeySet</code> is a cloneable key type that can merge and be merged.
 */

public interface KeySet extends Mergeable, Merger, Cloneable
{
  /**
   * Redeclared public so holders of a KeySet can clone it; Cloneable declares no method.
   */
  Object clone();
}
