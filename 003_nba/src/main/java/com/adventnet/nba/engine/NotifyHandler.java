/*
 * Callback contract that receives a map of notification values.
 */
package com.adventnet.nba.engine;

import java.util.Map;

public interface NotifyHandler {
	public void notifyHandle(Map m);
}
