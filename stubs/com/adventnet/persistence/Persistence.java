// Stand-in for the host product's persistence API: reads and writes DataObjects in the database.
package com.adventnet.persistence;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

public interface Persistence {
	/** The rows of every table of the query, per table, without duplicates or outer-join misses. */
	DataObject get(SelectQuery query) throws DataAccessException;

	DataObject constructDataObject() throws DataAccessException;

	/** Inserts the added rows in one transaction and writes generated values back into them. */
	DataObject add(DataObject dobj) throws DataAccessException;

	/** Deletes every row of the template's table whose values equal the template's set columns. */
	void delete(Row template) throws DataAccessException;

	int update(UpdateQueryImpl query) throws DataAccessException;
}
