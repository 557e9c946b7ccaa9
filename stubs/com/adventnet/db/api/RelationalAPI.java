// Stand-in for the host product's relational API: JDBC connections to the PostgreSQL database and the
// SQL text of a SelectQuery. The one place that holds the connection setting.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RelationalAPI {
	private static final RelationalAPI INSTANCE = new RelationalAPI();
	private final Map<String, List<String>> keys = new ConcurrentHashMap<String, List<String>>();

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	/** System property nba.db.*, else environment NBA_DB_*, else the local default. */
	public static String setting(String name, String def) {
		String v = System.getProperty("nba.db." + name);
		if(v == null) v = System.getenv("NBA_DB_" + name.toUpperCase(Locale.ROOT));
		return v == null ? def : v;
	}

	/** A new connection in autocommit mode; the caller closes it. */
	public Connection getConnection() throws SQLException {
		Connection c = DriverManager.getConnection(setting("url", "jdbc:postgresql://127.0.0.1:5432/nba"), setting("user", "nba"), setting("password", "nba"));
		c.setAutoCommit(true);
		return c;
	}

	/** The SELECT with its values written in. */
	public String getSelectSQL(SelectQuery query) throws SQLException {
		try (Connection c = getConnection()) {
			return buildSelect(query, null, c);
		}
	}

	public static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
		for(int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
	}

	/**
	 * SQL of a SelectQuery: "*" columns become table.* (a null table: every table of the query), joins
	 * follow in order. The rows come ordered by the primary keys of the
	 * tables, so child rows keep a stable order. Values go to params, or are written in if it is null.
	 */
	public String buildSelect(SelectQuery q, List<Object> params, Connection conn) throws SQLException {
		SelectQueryImpl sq = (SelectQueryImpl) q;
		List<String> tables = sq.getTableList();
		StringBuilder sb = new StringBuilder("SELECT ");
		List<String> cols = new ArrayList<String>();
		for(Column c : sq.getSelectColumns()) {
			if("*".equals(c.getColumnName()) && c.getTableAlias() == null) {
				for(String t : tables) cols.add(t.toLowerCase(Locale.ROOT) + ".*");
			} else {
				cols.add(c.toSql());
			}
		}
		sb.append(String.join(", ", cols)).append(" FROM ").append(sq.getTableName().toLowerCase(Locale.ROOT));
		for(Join j : sq.getJoins()) sb.append(j.toSql(params));
		if(sq.getCriteria() != null) sb.append(" WHERE ").append(sq.getCriteria().toSql(params));
		List<String> order = new ArrayList<String>();
		for(String t : tables) for(String k : primaryKey(conn, t)) order.add(t.toLowerCase(Locale.ROOT) + "." + k);
		if(!order.isEmpty()) sb.append(" ORDER BY ").append(String.join(", ", order));
		if(sq.getRange() != null) {
			sb.append(" LIMIT ").append(sq.getRange().getNumberOfObjects());
			if(sq.getRange().getStartIndex() > 0) sb.append(" OFFSET ").append(sq.getRange().getStartIndex());
		}
		return sb.toString();
	}

	/** Primary-key column names (lower case) of a table, in key order; read from the database until found. */
	public List<String> primaryKey(Connection conn, String table) throws SQLException {
		String t = table.toLowerCase(Locale.ROOT);
		List<String> k = keys.get(t);
		if(k != null) return k;
		Map<Integer, String> seq = new java.util.TreeMap<Integer, String>();
		try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, t)) {
			while(rs.next()) seq.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
		}
		k = new ArrayList<String>(seq.values());
		if(!k.isEmpty()) keys.put(t, k);
		return k;
	}
}
