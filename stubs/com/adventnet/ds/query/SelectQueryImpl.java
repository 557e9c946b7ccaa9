// Stand-in for the host product's query API: holds the parts of a SELECT; RelationalAPI writes the SQL.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
	private final Table table;
	private final List<Column> columns = new ArrayList<Column>();
	private final List<Join> joins = new ArrayList<Join>();
	private Criteria criteria;
	private Range range;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	public void addSelectColumn(Column column) {
		columns.add(column);
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	/** Replaces any earlier criteria. */
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public String getTableName() {
		return table.getTableName();
	}

	public List<Column> getSelectColumns() {
		return columns;
	}

	public List<Join> getJoins() {
		return joins;
	}

	public Range getRange() {
		return range;
	}

	/** The base table, then each joined table, in the order they enter the query. */
	public List<String> getTableList() {
		List<String> t = new ArrayList<String>();
		t.add(getTableName());
		for(Join j : joins) t.add(j.getReferencedTableName());
		return t;
	}
}
