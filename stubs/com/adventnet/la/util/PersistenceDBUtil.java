// Stand-in for the host product's persistence lookup: the one persistence service over the database.
package com.adventnet.la.util;

import com.adventnet.persistence.JdbcPersistence;
import com.adventnet.persistence.Persistence;

public class PersistenceDBUtil {
	public static Persistence getPersistence() {
		return JdbcPersistence.getInstance();
	}
}
