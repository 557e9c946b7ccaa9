// Stand-in for the host product's query API: a table column ("*" for all of them), optionally summed.
package com.adventnet.ds.query;

import java.util.Locale;

public class Column {
	private final String table;
	private final String name;
	private String alias;
	private boolean sum;

	public Column(String table, String name) {
		this.table = table;
		this.name = name;
	}

	public static Column getColumn(String table, String name) {
		return new Column(table, name);
	}

	/** A new column for SUM(this column). */
	public Column summation() {
		Column c = new Column(table, name);
		c.sum = true;
		return c;
	}

	public void setColumnAlias(String alias) {
		this.alias = alias;
	}

	public String getTableAlias() {
		return table;
	}

	public String getColumnName() {
		return name;
	}

	public String getColumnAlias() {
		return alias;
	}

	public boolean isAggregate() {
		return sum;
	}

	/** SQL reference; names go out unquoted (the database folds them to lower case). */
	public String toSql() {
		String s = (table == null ? "" : table.toLowerCase(Locale.ROOT) + ".") + name.toLowerCase(Locale.ROOT);
		return sum ? "SUM(" + s + ")" : s;
	}
}
