// Stand-in for the host product's persistence API: one row of a table, column names case-insensitive.
// A row read from the database keeps its loaded values, so an update can find it by primary key.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Row {
	private final String table;
	final Map<String, Object> values = new LinkedHashMap<String, Object>();
	final Set<String> changed = new LinkedHashSet<String>();
	Map<String, Object> loaded;

	public Row(String table) {
		this.table = table;
	}

	public String getTableName() {
		return table;
	}

	public void set(String column, Object value) {
		String c = column.toUpperCase(Locale.ROOT);
		values.put(c, value);
		changed.add(c);
	}

	/** The value, or null for a column that is not set. */
	public Object get(String column) {
		return values.get(column.toUpperCase(Locale.ROOT));
	}

	/** Marks the current values as those in the database. */
	void stored() {
		loaded = new LinkedHashMap<String, Object>(values);
		changed.clear();
	}

	public String toString() {
		return table + values;
	}
}
