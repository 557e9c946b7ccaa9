// Stand-in for the host product's API database helpers: names by id from the same database, and the
// router / interface rows the host keeps (here the routers and interfaces the flow input registered).
package com.adventnet.netflow.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.Router;
import com.adventnet.netflow.nba.meta.FlowInterfaceCatalog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApiDBUtil
{
	private static final ApiDBUtil instance = new ApiDBUtil();

	public static ApiDBUtil getInstance()
	{
		return instance;
	}

	// Names of the rows whose ids are in the comma-separated list, joined by ", ". Table and column
	// names come from the calling code, the ids are bound.
	public String fetchProfileName(String table, String idCol, String ids, String nameCol)
	{
		StringBuilder names = new StringBuilder();
		if(ids == null || ids.trim().length() == 0) return "";
		String[] idList = ids.split(",");
		StringBuilder sql = new StringBuilder("select " + nameCol + " from " + table + " where " + idCol + " in (");
		for(int i = 0; i < idList.length; i++) sql.append(i == 0 ? "?" : ",?");
		sql.append(")");
		try(Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql.toString()))
		{
			for(int i = 0; i < idList.length; i++) ps.setInt(i + 1, Integer.parseInt(idList[i].trim()));
			try(ResultSet rs = ps.executeQuery())
			{
				while(rs.next()) names.append(names.length() == 0 ? "" : ", ").append(rs.getString(1));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return names.toString();
	}

	// One row per router with that id: [id, address].
	public List getRouterInfo(String routerId)
	{
		List rows = new ArrayList();
		for(Object o : NetFlowUtil.getInstance().getRouterHash().values())
		{
			Router r = (Router)o;
			if(String.valueOf(r.id).equals(routerId)) rows.add(new ArrayList(Arrays.asList(r.id, r.ip)));
		}
		return rows;
	}

	// The interface row: [0] id, [5] interface name, [7] address of its router; the rest unknown here.
	public ArrayList getIntfInfo(String intfId)
	{
		Integer id = Integer.valueOf(intfId);
		FlowInterfaceCatalog cat = FlowInterfaceCatalog.getInstance();
		return new ArrayList(Arrays.asList(id, null, null, null, null, cat.getName(id), null, cat.getRouter(id)));
	}
}
