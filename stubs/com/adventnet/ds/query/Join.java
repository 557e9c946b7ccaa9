// Stand-in for the host product's query API: joins a table to one already in the query; type 1 is a
// left outer join, 2 an inner join.
package com.adventnet.ds.query;

import java.util.List;
import java.util.Locale;

public class Join {
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final String baseTable;
	private final String refTable;
	private String[] baseCols;
	private String[] refCols;
	private Criteria on;
	private final int type;

	public Join(String baseTable, String refTable, String[] baseCols, String[] refCols, int type) {
		this.baseTable = baseTable;
		this.refTable = refTable;
		this.baseCols = baseCols;
		this.refCols = refCols;
		this.type = type;
	}

	public Join(String baseTable, String refTable, Criteria on, int type) {
		this.baseTable = baseTable;
		this.refTable = refTable;
		this.on = on;
		this.type = type;
	}

	public String getBaseTableName() {
		return baseTable;
	}

	public String getReferencedTableName() {
		return refTable;
	}

	/** The JOIN clause, values of an ON criteria bound through params (written in when params is null). */
	public String toSql(List<Object> params) {
		String kind;
		if(type == LEFT_JOIN) kind = " LEFT OUTER JOIN ";
		else if(type == INNER_JOIN) kind = " INNER JOIN ";
		else throw new IllegalArgumentException("join type " + type);
		StringBuilder sb = new StringBuilder(kind).append(refTable.toLowerCase(Locale.ROOT)).append(" ON ");
		if(on != null) return sb.append(on.toSql(params)).toString();
		for(int i = 0; i < baseCols.length; i++) {
			if(i > 0) sb.append(" AND ");
			sb.append(new Column(baseTable, baseCols[i]).toSql()).append(" = ").append(new Column(refTable, refCols[i]).toSql());
		}
		return sb.toString();
	}
}
