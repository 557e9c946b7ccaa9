// Stand-in for the host product's persistence API: static access to the same persistence service.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

public class DataAccess {
	public static DataObject constructDataObject() throws DataAccessException {
		return JdbcPersistence.INSTANCE.constructDataObject();
	}

	public static DataObject get(SelectQuery query) throws DataAccessException {
		return JdbcPersistence.INSTANCE.get(query);
	}

	public static DataObject add(DataObject dobj) throws DataAccessException {
		return JdbcPersistence.INSTANCE.add(dobj);
	}

	/** Writes the rows marked with updateRow. */
	public static DataObject update(DataObject dobj) throws DataAccessException {
		return JdbcPersistence.INSTANCE.update(dobj);
	}

	/** Deletes the rows of the criteria's table that match it; child rows go by the schema's cascade. */
	public static int delete(Criteria criteria) throws DataAccessException {
		return JdbcPersistence.INSTANCE.delete(criteria);
	}
}
