// Stand-in for the host product's query API: UPDATE table SET columns WHERE criteria.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl {
	private final String table;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private Criteria criteria;

	public UpdateQueryImpl(String table) {
		this.table = table;
	}

	public void setUpdateColumn(String column, Object value) {
		values.put(column, value);
	}

	/** Null until set. */
	public Criteria getCriteria() {
		return criteria;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public String getTableName() {
		return table;
	}

	public Map<String, Object> getUpdateColumns() {
		return values;
	}
}
