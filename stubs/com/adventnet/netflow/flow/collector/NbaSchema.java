// Stand-in for the host product's database setup of the NBA add-on: creates the NBA tables and loads the
// configuration data from the classpath (nba-schema.sql, nba-data.sql) when they are absent.
package com.adventnet.netflow.flow.collector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NbaSchema
{
	/**
	 * Runs the schema and the data in one transaction unless table EngineParameter exists already; a
	 * failure is rethrown unchecked with its cause.
	 */
	public static void apply(Connection c)
	{
		try(Statement st = c.createStatement())
		{
			try(ResultSet rs = st.executeQuery("select to_regclass('engineparameter') is not null"))
			{
				rs.next();
				if(rs.getBoolean(1)) return;
			}
			boolean auto = c.getAutoCommit();
			c.setAutoCommit(false);
			try
			{
				st.execute(read("nba-schema.sql"));
				st.execute(read("nba-data.sql"));
				c.commit();
			}
			catch(SQLException ex)
			{
				c.rollback();
				throw ex;
			}
			finally
			{
				c.setAutoCommit(auto);
			}
		}
		catch(SQLException | IOException ex)
		{
			throw new IllegalStateException("NBA schema not applied: " + ex.getMessage(), ex);
		}
	}

	private static String read(String name) throws IOException
	{
		try(InputStream in = NbaSchema.class.getClassLoader().getResourceAsStream(name))
		{
			if(in == null) throw new IOException("resource " + name + " not found");
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
