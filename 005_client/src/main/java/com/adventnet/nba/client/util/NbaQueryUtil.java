package com.adventnet.nba.client.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * JDBC helpers of the client: each call takes a connection from RelationalAPI, binds the values
 * of the LinkedList in order to the '?' of the query, and closes what it opened.
 */
public class NbaQueryUtil
{
	/**
	 * Runs an insert, update or delete and returns the rows it changed, 0 when it fails.
	 */
	public static int execute(String query, LinkedList whereCri)
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.prepareStatement(query);
			setStmtValues(conn, stmt, whereCri);
			return stmt.executeUpdate();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return 0;
		}
		finally
		{
			close(null, stmt, conn);
		}
	}

	public static Object[] executeSelect(String query)
	{
		return executeSelect(query, null);
	}

	/**
	 * Runs a select and returns its rows, each an Object[] of the column values; an empty array
	 * when there is no row and null when the query fails.
	 */
	public static Object[] executeSelect(String query, LinkedList whereCri)
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.prepareStatement(query);
			setStmtValues(conn, stmt, whereCri);
			rs = stmt.executeQuery();
			int cols = rs.getMetaData().getColumnCount();
			ArrayList rows = new ArrayList();
			while(rs.next())
			{
				Object[] row = new Object[cols];
				for(int i = 0; i < cols; i++)
				{
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
			return rows.toArray();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		finally
		{
			close(rs, stmt, conn);
		}
	}

	/**
	 * Returns the first row as a list of the column values read as text, or null when there is
	 * no row or the query fails.
	 */
	public static ArrayList executeQueryForSingleRow(String query, LinkedList whereCri)
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.prepareStatement(query);
			setStmtValues(conn, stmt, whereCri);
			rs = stmt.executeQuery();
			if(!rs.next())
			{
				return null;
			}
			int cols = rs.getMetaData().getColumnCount();
			ArrayList row = new ArrayList(cols);
			for(int i = 1; i <= cols; i++)
			{
				row.add(rs.getString(i));
			}
			return row;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		finally
		{
			close(rs, stmt, conn);
		}
	}

	/**
	 * Binds the values in their order: Integer, Long, Timestamp and String by their own type,
	 * null as SQL NULL, anything else as an object. A null list binds nothing.
	 */
	public static void setStmtValues(Connection conn, PreparedStatement stmt, LinkedList whereCri) throws SQLException
	{
		if(whereCri == null)
		{
			return;
		}
		int idx = 1;
		for(Object value : whereCri)
		{
			if(value == null)
			{
				stmt.setNull(idx, java.sql.Types.NULL);
			}
			else if(value instanceof Integer)
			{
				stmt.setInt(idx, ((Integer) value).intValue());
			}
			else if(value instanceof Long)
			{
				stmt.setLong(idx, ((Long) value).longValue());
			}
			else if(value instanceof Timestamp)
			{
				stmt.setTimestamp(idx, (Timestamp) value);
			}
			else if(value instanceof String)
			{
				stmt.setString(idx, (String) value);
			}
			else
			{
				stmt.setObject(idx, value);
			}
			idx++;
		}
	}

	/**
	 * The database the client's SQL is written for: "postgres" (NetFlowUtil.dbType 0), "mssql"
	 * (1) or "mysql" (2).
	 */
	public static String getDbType()
	{
		switch(NetFlowUtil.dbType)
		{
		case 1:
			return "mssql";
		case 2:
			return "mysql";
		default:
			return "postgres";
		}
	}

	private static void close(ResultSet rs, PreparedStatement stmt, Connection conn)
	{
		try
		{
			if(rs != null)
			{
				rs.close();
			}
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
		try
		{
			if(stmt != null)
			{
				stmt.close();
			}
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
		try
		{
			if(conn != null)
			{
				conn.close();
			}
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
	}
}
