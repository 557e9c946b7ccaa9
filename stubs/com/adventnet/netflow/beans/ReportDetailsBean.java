// Stand-in for the host product's raw-flow report: the flows the host stand-in keeps in NBA_RAWFLOW that
// match the event's flow condition, largest first. Each row holds the ten texts source, destination,
// application, source port, destination port, protocol, TOS, TCP flags, bytes, packets. Addresses are
// given as stored (no name lookup).
package com.adventnet.netflow.beans;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

public class ReportDetailsBean
{
	public ReportDetailsBean()
	{
	}

	public Vector getNBATroubleShootReport(long from, long to, String routerId, String flowCondition, String getWhat, int count, int offset, int page, String extra, long reportTime)
	{
		String sql = "select SRC_IP, DST_IP, APP, SRC_PORT, DST_PORT, PROTOCOL, TOS, TCPFLAGS, BYTES, PACKETS from NBA_RAWFLOW where (" + flowCondition + ")"
			+ (routerId != null && routerId.length() > 0 ? " and ROUTER_ID = ?" : "") + " order by BYTES desc limit ?";
		Vector rows = new Vector();
		try(Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql))
		{
			int i = 1;
			if(routerId != null && routerId.length() > 0) ps.setInt(i++, Integer.parseInt(routerId));
			ps.setInt(i, count);
			try(ResultSet rs = ps.executeQuery())
			{
				while(rs.next())
				{
					Vector row = new Vector();
					for(int c = 1; c <= 10; c++) row.add(rs.getString(c) == null ? "0" : rs.getString(c));
					rows.add(row);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		return rows;
	}
}
