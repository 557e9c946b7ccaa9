// Stand-in for the host product's persistence service: turns the query objects into SQL with bind
// parameters and runs it on the database of RelationalAPI, one connection per call.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Backs the DataAccess facade with SQL on a PostgreSQL connection taken from RelationalAPI, one
 * per call. get cuts each result row into one Row per base table, using the table the PostgreSQL
 * driver reports for each column. add and update write every pending row in one transaction, roll
 * it back on the first SQLException, and only after the commit mark the rows stored and clear the
 * pending lists. The delete methods and the query update each run one statement on their own
 * connection. Values are bound as parameters, while table and column names are lowercased into the
 * SQL text.
 */
public class JdbcPersistence implements Persistence {
	static final JdbcPersistence INSTANCE = new JdbcPersistence();

	public static Persistence getInstance() {
		return INSTANCE;
	}

	private static RelationalAPI api() {
		return RelationalAPI.getInstance();
	}

	public DataObject constructDataObject() {
		return new DataObject();
	}

	/**
	 * Each result row is cut into one Row per table (by the table each column comes from); a part
	 * that is all null (the missing side of an outer join) or already held is skipped. Computed
	 * columns go to no Row.
	 */
	public DataObject get(SelectQuery query) throws DataAccessException {
		DataObject dobj = new DataObject();
		try (Connection c = api().getConnection()) {
			List<Object> params = new ArrayList<Object>();
			try (PreparedStatement ps = c.prepareStatement(api().buildSelect(query, params, c))) {
				RelationalAPI.bind(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					ResultSetMetaData md = rs.getMetaData();
					int n = md.getColumnCount();
					Map<String, String> names = new HashMap<String, String>();
					for(String t : ((com.adventnet.ds.query.SelectQueryImpl) query).getTableList()) names.putIfAbsent(t.toLowerCase(Locale.ROOT), t);
					String[] tableOf = new String[n + 1];
					List<String> order = new ArrayList<String>();
					for(int i = 1; i <= n; i++) {
						String t = ((org.postgresql.PGResultSetMetaData) md).getBaseTableName(i);
						tableOf[i] = t == null || t.isEmpty() ? null : names.getOrDefault(t.toLowerCase(Locale.ROOT), t);
						if(tableOf[i] != null && !order.contains(tableOf[i])) order.add(tableOf[i]);
					}
					Map<String, Set<List<Object>>> seen = new HashMap<String, Set<List<Object>>>();
					while(rs.next()) {
						for(String t : order) {
							Row r = new Row(t);
							List<Object> key = new ArrayList<Object>();
							boolean any = false;
							for(int i = 1; i <= n; i++) {
								if(!t.equals(tableOf[i])) continue;
								Object v = rs.getObject(i);
								any |= v != null;
								key.add(v);
								r.values.put(md.getColumnName(i).toUpperCase(Locale.ROOT), v);
							}
							if(!any || !seen.computeIfAbsent(t, k -> new HashSet<List<Object>>()).add(key)) continue;
							r.stored();
							dobj.hold(r);
						}
					}
				}
			}
		} catch(SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		return dobj;
	}

	/** INSERTs only the columns set, so defaults and sequences apply; RETURNING * fills the rows back. */
	public DataObject add(DataObject dobj) throws DataAccessException {
		try (Connection c = api().getConnection()) {
			c.setAutoCommit(false);
			try {
				for(Row r : dobj.added) {
					List<Object> params = new ArrayList<Object>(r.values.values());
					String t = r.getTableName().toLowerCase(Locale.ROOT);
					String sql = r.values.isEmpty() ? "INSERT INTO " + t + " DEFAULT VALUES RETURNING *"
						: "INSERT INTO " + t + " (" + String.join(", ", r.values.keySet()).toLowerCase(Locale.ROOT) + ") VALUES (" + String.join(", ", java.util.Collections.nCopies(params.size(), "?")) + ") RETURNING *";
					try (PreparedStatement ps = c.prepareStatement(sql)) {
						RelationalAPI.bind(ps, params);
						try (ResultSet rs = ps.executeQuery()) {
							rs.next();
							for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++) r.values.put(rs.getMetaData().getColumnName(i).toUpperCase(Locale.ROOT), rs.getObject(i));
						}
					}
				}
				c.commit();
			} catch(SQLException e) {
				c.rollback();
				throw e;
			}
		} catch(SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		for(Row r : dobj.added) r.stored();
		dobj.added.clear();
		return dobj;
	}

	/** UPDATEs the changed columns of each row marked with updateRow, found by its loaded primary key. */
	DataObject update(DataObject dobj) throws DataAccessException {
		try (Connection c = api().getConnection()) {
			c.setAutoCommit(false);
			try {
				for(Row r : dobj.updated) {
					if(r.changed.isEmpty()) continue;
					List<String> key = api().primaryKey(c, r.getTableName());
					if(key.isEmpty() || r.loaded == null) throw new SQLException("no primary key to update " + r.getTableName());
					List<Object> params = new ArrayList<Object>();
					List<String> set = new ArrayList<String>();
					for(String col : r.changed) {
						set.add(col.toLowerCase(Locale.ROOT) + " = ?");
						params.add(r.values.get(col));
					}
					List<String> where = new ArrayList<String>();
					for(String k : key) {
						where.add(k + " = ?");
						params.add(r.loaded.get(k.toUpperCase(Locale.ROOT)));
					}
					execute(c, "UPDATE " + r.getTableName().toLowerCase(Locale.ROOT) + " SET " + String.join(", ", set) + " WHERE " + String.join(" AND ", where), params);
				}
				c.commit();
			} catch(SQLException e) {
				c.rollback();
				throw e;
			}
		} catch(SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		for(Row r : dobj.updated) r.stored();
		dobj.updated.clear();
		return dobj;
	}

	public void delete(Row template) throws DataAccessException {
		if(template.values.isEmpty()) throw new DataAccessException("no column set in the " + template.getTableName() + " row to delete");
		List<Object> params = new ArrayList<Object>();
		List<String> where = new ArrayList<String>();
		for(Map.Entry<String, Object> e : template.values.entrySet()) {
			if(e.getValue() == null) {
				where.add(e.getKey().toLowerCase(Locale.ROOT) + " IS NULL");
			} else {
				where.add(e.getKey().toLowerCase(Locale.ROOT) + " = ?");
				params.add(e.getValue());
			}
		}
		run("DELETE FROM " + template.getTableName().toLowerCase(Locale.ROOT) + " WHERE " + String.join(" AND ", where), params);
	}

	/** DELETE FROM the table of the criteria's column; committed at once. */
	int delete(Criteria criteria) throws DataAccessException {
		List<Object> params = new ArrayList<Object>();
		String where = criteria.toSql(params);
		return run("DELETE FROM " + criteria.getColumn().getTableAlias().toLowerCase(Locale.ROOT) + " WHERE " + where, params);
	}

	/** UPDATE table SET .. WHERE criteria; with no criteria nothing is updated. */
	public int update(UpdateQueryImpl query) throws DataAccessException {
		if(query.getCriteria() == null || query.getUpdateColumns().isEmpty()) return 0;
		List<Object> params = new ArrayList<Object>();
		List<String> set = new ArrayList<String>();
		for(Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
			set.add(e.getKey().toLowerCase(Locale.ROOT) + " = ?");
			params.add(e.getValue());
		}
		String where = query.getCriteria().toSql(params);
		return run("UPDATE " + query.getTableName().toLowerCase(Locale.ROOT) + " SET " + String.join(", ", set) + " WHERE " + where, params);
	}

	private int run(String sql, List<Object> params) throws DataAccessException {
		try (Connection c = api().getConnection()) {
			return execute(c, sql, params);
		} catch(SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	private static int execute(Connection c, String sql, List<Object> params) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			RelationalAPI.bind(ps, params);
			return ps.executeUpdate();
		}
	}
}
