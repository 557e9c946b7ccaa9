package com.adventnet.nba.engine;

import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.Persistence;

/**
 * Hands the engine, its catalogs and the agent the persistence service that reads and writes the
 * configuration and event tables.
 */
public class NbaPersistenceRemote {

	public static Persistence getPersistence() {
		return PersistenceDBUtil.getPersistence();
	}
}
