// Stand-in for the host product's query API: a condition on a column (comparator 0 = equal, to a value
// or another column; 8 = in an array or collection), or an OR / AND of conditions.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Criteria {
	public static final int EQUAL = 0;
	public static final int IN = 8;

	private Column column;
	private Object value;
	private int comparator;
	private String op;
	private Criteria left;
	private Criteria right;

	public Criteria(Column column, Object value, int comparator) {
		if(comparator != EQUAL && comparator != IN) throw new IllegalArgumentException("comparator " + comparator);
		this.column = column;
		this.value = value;
		this.comparator = comparator;
	}

	private Criteria(String op, Criteria left, Criteria right) {
		this.op = op;
		this.left = left;
		this.right = right;
	}

	public Criteria or(Criteria other) {
		return new Criteria("OR", this, other);
	}

	public Criteria and(Criteria other) {
		return new Criteria("AND", this, other);
	}

	/** The column of the first condition: names the table a criteria-only delete works on. */
	public Column getColumn() {
		return op == null ? column : left.getColumn();
	}

	/** SQL text; values are appended to params for binding, or written in as literals when params is null. */
	public String toSql(List<Object> params) {
		if(op != null) return "(" + left.toSql(params) + " " + op + " " + right.toSql(params) + ")";
		String c = column.toSql();
		if(comparator == IN) {
			List<Object> vals = inValues();
			if(vals.isEmpty()) return "FALSE";
			StringBuilder sb = new StringBuilder(c).append(" IN (");
			for(int i = 0; i < vals.size(); i++) sb.append(i > 0 ? ", " : "").append(value(vals.get(i), params));
			return sb.append(")").toString();
		}
		if(value == null) return c + " IS NULL";
		if(value instanceof Column) return c + " = " + ((Column) value).toSql();
		return c + " = " + value(value, params);
	}

	private static String value(Object v, List<Object> params) {
		if(params != null) {
			params.add(v);
			return "?";
		}
		if(v instanceof Number || v instanceof Boolean) return v.toString();
		return "'" + v.toString().replace("'", "''") + "'";
	}

	private List<Object> inValues() {
		List<Object> out = new ArrayList<Object>();
		Collection<?> all = value instanceof Object[] ? Arrays.asList((Object[]) value) : value instanceof Collection ? (Collection<?>) value : Arrays.asList(value);
		for(Object o : all) if(o != null) out.add(o);
		return out;
	}

	/** Tests a row held in memory; numbers compare by value whatever their boxed type. */
	public boolean matches(Row row) {
		if(op != null) return op.equals("OR") ? left.matches(row) || right.matches(row) : left.matches(row) && right.matches(row);
		Object v = row.get(column.getColumnName());
		if(comparator == IN) {
			for(Object o : inValues()) if(same(v, o)) return true;
			return false;
		}
		if(value instanceof Column) return v != null && same(v, row.get(((Column) value).getColumnName()));
		return value == null ? v == null : same(v, value);
	}

	private static boolean same(Object a, Object b) {
		if(a == null || b == null) return false;
		if(a instanceof Number && b instanceof Number) return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		return a.equals(b);
	}
}
