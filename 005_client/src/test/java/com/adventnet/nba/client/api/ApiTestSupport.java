package com.adventnet.nba.client.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nba.engine.NbaTestEngine;
import com.adventnet.netflow.api.NbaApiServer;
import com.adventnet.netflow.nba.meta.FlowInterfaceCatalog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;

/**
 * Shared setup of the API tests: the schema, configuration data and catalogs as the engine tests
 * bring them up (cleared again at the end), the API served on a free port, two events of our own
 * (EVIDs 880001, 880002, offender 10.88.0.x; EVIDs up to 880102 are ours too) as the engine writes
 * them, with the class of their problem, and plain SQL for seeding and checks.
 */
class ApiTestSupport
{
	static final int EV1 = 880001, EV2 = 880002;
	static final String ADMIN = "userRole=Administrator";
	private static Server server;
	private static int port;

	static synchronized void start() throws Exception
	{
		if(server != null) return;
		NbaTestEngine.built();
		server = NbaApiServer.start(0);
		port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	}

	static synchronized void stop() throws Exception
	{
		if(server != null) server.stop();
		server = null;
		NbaTestEngine.stopped();
	}

	// The summary as the client parses it: message lines (offenders, targets, routed via as router
	// (interface name) of the input interface 1, threshold), the troubleshoot part with
	// the resource, the locations.
	static void seedEvents() throws Exception
	{
		dropEvents();
		FlowInterfaceCatalog.getInstance().add(1, "IfIndex1", "10.88.1.1");
		FlowInterfaceCatalog.getInstance().add(2, "IfIndex2", "10.88.1.1");
		event(EV1, 2, 1, 3, "10.88.0.7", "10.88.0.20, 10.88.0.21", 600);
		event(EV2, 3, 2, 4, "10.88.0.8", "10.88.0.30", 480);
	}

	private static void event(int evid, int stream, int pbm, int sev, String ofn, String tgt, int agoSec) throws Exception
	{
		String via = "[10.88.1.1 (IfIndex1)]", conns = "";
		String summary = "<Message::Possible event Observed\r\nOffender(s): [" + ofn + "]\r\nTarget(s): [" + tgt + "]\r\nRouted via: " + via + "\r\n"
			+ "during: -\r\nEvent Aggregation Threshold: (CNT_FLOWS ge 3) exceeded\r\nAllocated Severity Level is: Major>"
			+ "<Troubleshoot::Algorithm Used: SAgg\r\nResource: Ip:" + ofn + "><Not Available(NA)\r\nNot Available(NA)\r\nNot Available(NA)\r\nNot Available(NA)>";
		int nt = tgt.split(",").length;
		for(String t : tgt.split(", ")) conns += (conns.isEmpty() ? "" : ", ") + ofn + ":40001-" + t + ":22";
		sql("insert into NBA_FE (EVID, CTGY, KIND, STREAM, PROBLEM, PROBLEMCLASS, SEVERITY, STATUS, STARTON, ENDON, RSCTYPE, RSCNAME, SUMMARY, OFFENDERS, TARGETS, TRANSITS, HITS)"
			+ " values (?, 2, 1, ?, ?, (select PROBLEMCLASS from Problem where ID = ?), ?, 1, now() - ? * interval '1 second', now() - interval '1 minute', 1, ?, ?, ?, ?, ?, 3)",
			evid, stream, pbm, pbm, sev, agoSec, ofn, summary, "1:[" + ofn + "]", nt + ":[" + tgt + "]", "1:" + via);
		sql("insert into NBA_FE_SDAgg (EVID, SUM_OCTETS, SUM_PACKETS, CNT_FLOWS, LDIST_SIP, LDIST_DIP, LDIST_SPORT, LDIST_DPORT, LDIST_PROTO, LDIST_RIP, LDIST_IN_INTF, LDIST_OUT_INTF, LDIST_CONN)"
			+ " values (?, 1800, 30, 3, ?, ?, '3: [40001, 40002, 40003]', '1: [22]', '1: [6]', '1: [10.88.1.1]', '1: [1]', '1: [2]', ?)",
			evid, "1: [" + ofn + "]", nt + ": [" + tgt + "]", nt + ": [" + conns + "]");
		sql("insert into NBA_FE_Util (EVID, QUERY_URL) values (?, ?)", evid, "SRC_IP in ('" + ofn + "') and SRC_IF in (1) and DST_IF in (2)");
	}

	static void dropEvents() throws Exception
	{
		sql("delete from NBA_FE where EVID between ? and ?", EV1, EV1 + 101);
		sql("delete from NBA_RAWFLOW where SRC_IP like '10.88.%'");
		sql("delete from NBA_ROUTER where ROUTER_IP like '10.88.%'");
	}

	static int sql(String sql, Object... values) throws Exception
	{
		try(Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql))
		{
			for(int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
			return ps.executeUpdate();
		}
	}

	// first column of the first row, null when none
	static Object value(String sql, Object... values) throws Exception
	{
		try(Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql))
		{
			for(int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
			try(ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/** GET /api/<path>?apiKey=test&<query>; query values are given plain as name=value pairs joined by '&'. */
	static JSONObject get(String path, String query) throws Exception
	{
		StringBuilder q = new StringBuilder("apiKey=test");
		for(String kv : query.split("&"))
		{
			if(kv.isEmpty()) continue;
			int eq = kv.indexOf('=');
			q.append('&').append(kv, 0, eq + 1).append(URLEncoder.encode(kv.substring(eq + 1), "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/api/" + path + "?" + q).openConnection();
		try(InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream())
		{
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return body.isEmpty() ? new JSONObject() : new JSONObject(body);
		}
	}
}
