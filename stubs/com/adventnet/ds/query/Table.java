// Stand-in for the host product's query API: names the base table of a SelectQuery.
package com.adventnet.ds.query;

public class Table {
	private final String name;

	public Table(String name) {
		this.name = name;
	}

	public String getTableName() {
		return name;
	}
}
