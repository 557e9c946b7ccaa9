// Stand-in for the host product's analytic database: it is the same database here.
package com.adventnet.netflow.vectorwise;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;

public class VWEngine
{
	private static final VWEngine instance = new VWEngine();

	public static VWEngine getInstance()
	{
		return instance;
	}

	public Connection getVWConnection() throws Exception
	{
		return RelationalAPI.getInstance().getConnection();
	}
}
