// Stand-in for the host product's persistence API: rows held in memory per table (names
// case-insensitive), the rows added for insertion in their order, and the rows marked updated.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataObject {
	private final Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
	final List<Row> added = new ArrayList<Row>();
	final List<Row> updated = new ArrayList<Row>();

	private List<Row> rows(String table) {
		List<Row> l = tables.get(table.toUpperCase(Locale.ROOT));
		return l == null ? new ArrayList<Row>() : l;
	}

	/** Holds a row read from the database. */
	void hold(Row row) {
		tables.computeIfAbsent(row.getTableName().toUpperCase(Locale.ROOT), k -> new ArrayList<Row>()).add(row);
	}

	public Iterator<Row> getRows(String table) throws DataAccessException {
		return new ArrayList<Row>(rows(table)).iterator();
	}

	/** The held rows of the table that match the criteria, tested in memory. */
	public Iterator<Row> getRows(String table, Criteria criteria) throws DataAccessException {
		List<Row> out = new ArrayList<Row>();
		for(Row r : rows(table)) if(criteria.matches(r)) out.add(r);
		return out.iterator();
	}

	public Row getRow(String table) {
		List<Row> l = rows(table);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The first held row that matches, the instance itself. */
	public Row getRow(String table, Criteria criteria) {
		for(Row r : rows(table)) if(criteria.matches(r)) return r;
		return null;
	}

	public Object getFirstValue(String table, String column) {
		Row r = getRow(table);
		return r == null ? null : r.get(column);
	}

	public int size(String table) {
		return rows(table).size();
	}

	public boolean isEmpty() {
		for(List<Row> l : tables.values()) if(!l.isEmpty()) return false;
		return true;
	}

	/** Adds a new row, to be inserted by the next add. */
	public void addRow(Row row) {
		hold(row);
		added.add(row);
	}

	/** Marks a held row for the next update. */
	public void updateRow(Row row) {
		if(!updated.contains(row)) updated.add(row);
	}

	/** Removes the held rows of a table: all of them for a null template, else those equal to its set columns. */
	public void deleteRows(String table, Row template) {
		List<Row> l = rows(table);
		for(Iterator<Row> i = l.iterator(); i.hasNext(); ) {
			Row r = i.next();
			boolean same = true;
			if(template != null) for(Map.Entry<String, Object> e : template.values.entrySet()) same &= java.util.Objects.equals(e.getValue(), r.values.get(e.getKey()));
			if(same) {
				i.remove();
				added.remove(r);
				updated.remove(r);
			}
		}
	}

	/** The tables that hold rows. */
	public List<String> getTableNames() {
		List<String> out = new ArrayList<String>();
		for(List<Row> l : tables.values()) if(!l.isEmpty()) out.add(l.get(0).getTableName());
		return out;
	}
}
