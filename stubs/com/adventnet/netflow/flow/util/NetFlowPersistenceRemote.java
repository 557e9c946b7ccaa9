// Stand-in for the host product's persistence lookup used by the client: the one persistence service
// over the database.
package com.adventnet.netflow.flow.util;

import com.adventnet.persistence.JdbcPersistence;
import com.adventnet.persistence.Persistence;

public class NetFlowPersistenceRemote {
	public static Persistence getPersistence() {
		return JdbcPersistence.getInstance();
	}
}
