// Stand-in for the host product's query API: a table column ("*" for all of them).
package com.adventnet.ds.query;

import java.util.Locale;

public class Column {
	private final String table;
	private final String name;

	public Column(String table, String name) {
		this.table = table;
		this.name = name;
	}

	public String getTableAlias() {
		return table;
	}

	public String getColumnName() {
		return name;
	}

	/** SQL reference; names go out unquoted (the database folds them to lower case). */
	public String toSql() {
		return (table == null ? "" : table.toLowerCase(Locale.ROOT) + ".") + name.toLowerCase(Locale.ROOT);
	}
}
