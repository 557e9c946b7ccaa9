// Stand-in for the host product's query API: the open result of RelationalAPI.executeQuery; closing it
// closes its statement, not the caller's connection.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet {
	private final Statement stmt;
	private final ResultSet rs;

	public DataSet(Statement stmt, ResultSet rs) {
		this.stmt = stmt;
		this.rs = rs;
	}

	public boolean next() throws SQLException {
		return rs.next();
	}

	/** Value of the 1-based select-list position. */
	public Object getValue(int index) throws SQLException {
		return rs.getObject(index);
	}

	public void close() throws SQLException {
		try {
			rs.close();
		} finally {
			stmt.close();
		}
	}
}
