// Stand-in for the host product's collector start: connects to the database (RelationalAPI setting),
// creates the NBA schema and configuration data when absent, starts the engine and its session
// through NbaServiceUtil, serves the client's API (NbaApiServer, port by setting), then feeds the
// flows of the file named as the argument ("-" or none: standard input) into the session, one flow a
// line in the form FlowRecord reads, and keeps running. Each flow's router and interfaces are
// registered and the flow is kept in NBA_RAWFLOW for the event reports; before the engine starts, the
// routers (NBA_ROUTER, same ids) and interfaces (NBA_RAWFLOW) of earlier runs are registered again.
package com.adventnet.netflow.flow.collector;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nba.engine.NbaEngine;
import com.adventnet.nba.engine.NbaSession;
import com.adventnet.netflow.api.NbaApiServer;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.Router;
import com.adventnet.netflow.nba.engine.FlowRecord;
import com.adventnet.netflow.nba.meta.FlowInterfaceCatalog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

public class NbaMain
{
	public static void main(String[] args) throws Exception
	{
		// the engine log (NbaEngineLogger) goes to server.home/NBA/logs
		if(System.getProperty("server.home") == null) System.setProperty("server.home", ".");
		new File(System.getProperty("server.home"), "NBA" + File.separator + "logs").mkdirs();
		try(Connection conn = RelationalAPI.getInstance().getConnection())
		{
			NbaSchema.apply(conn);
			registerKnown(conn);
		}
		NbaServiceUtil.startNbaEngine(NetFlowUtil.nbaSessionName);
		if(!NbaServiceUtil.isNbaEngineRunning()) throw new IllegalStateException("engine not running, state " + NbaEngine.getInstance().getState());
		NbaApiServer.start(NbaApiServer.port());
		NbaSession sess = NbaEngine.getInstance().getSession(NetFlowUtil.nbaSessionName);
		String name = args.length == 0 ? "-" : args[0];
		try(BufferedReader in = new BufferedReader(name.equals("-") ? new InputStreamReader(System.in) : new FileReader(name));
			Connection conn = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = conn.prepareStatement("insert into NBA_RAWFLOW (ROUTER_ID, SRC_IP, DST_IP, SRC_PORT, DST_PORT, PROTOCOL, SRC_IF, DST_IF, BYTES, PACKETS, STARTTIME, ENDTIME) values (?,?,?,?,?,?,?,?,?,?,?,?)"))
		{
			for(String line; (line = in.readLine()) != null; )
			{
				FlowRecord flow = FlowRecord.parse(line);
				if(flow == null) continue;
				String rip = addr(flow.get("RIP"));
				Object[] v = {router(conn, rip), addr(flow.get("SIP")), addr(flow.get("DIP")), flow.get("SPORT"), flow.get("DPORT"), flow.get("PROTO"),
					flow.get("IINTF"), flow.get("OUT_INTF"), flow.get("OCTETS"), flow.get("PACKETS"), new Timestamp((Long)flow.get("FLOWSTART")), new Timestamp((Long)flow.get("FLOWEND"))};
				for(int i = 0; i < v.length; i++) ps.setObject(i + 1, v[i]);
				ps.executeUpdate();
				intf((Integer)v[6], rip);
				intf((Integer)v[7], rip);
				sess.input(line);
			}
		}
		Thread.currentThread().join();
	}

	private static String addr(Object ip)
	{
		return ((InetAddress)ip).getHostAddress();
	}

	// the router's id, registered (and kept in NBA_ROUTER) on its first flow
	private static Integer router(Connection conn, String ip) throws SQLException
	{
		Map routers = NetFlowUtil.getInstance().getRouterHash();
		synchronized(routers)
		{
			if(!routers.containsKey(ip))
			{
				Router r = new Router(routers.size() + 1, ip);
				try(PreparedStatement ps = conn.prepareStatement("insert into NBA_ROUTER (ROUTER_ID, ROUTER_IP) values (?,?)"))
				{
					ps.setInt(1, r.id);
					ps.setString(2, ip);
					ps.executeUpdate();
				}
				routers.put(ip, r);
			}
			return Integer.valueOf(((Router)routers.get(ip)).id);
		}
	}

	/** Registers the routers and the interfaces (in and out, named as a flow names them) that earlier runs read flows from. */
	public static void registerKnown(Connection conn) throws SQLException
	{
		try(Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select R.ROUTER_ID, R.ROUTER_IP, F.SRC_IF, F.DST_IF from NBA_ROUTER R"
			+ " left join (select ROUTER_ID, SRC_IF, DST_IF, max(ID) LAST from NBA_RAWFLOW group by ROUTER_ID, SRC_IF, DST_IF) F on F.ROUTER_ID = R.ROUTER_ID order by F.LAST"))
		{
			while(rs.next())
			{
				String ip = rs.getString(2);
				NetFlowUtil.getInstance().getRouterHash().put(ip, new Router(rs.getInt(1), ip));
				for(int c = 3; c <= 4; c++)
					if(rs.getObject(c) != null) intf(Integer.valueOf(rs.getInt(c)), ip);
			}
		}
	}

	// registers the router's interface of that id, named as a flow names it
	private static void intf(Integer id, String routerIp)
	{
		FlowInterfaceCatalog.getInstance().add(id, "IfIndex" + id, routerIp);
	}
}
