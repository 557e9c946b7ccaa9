// Stand-in for the host product's global settings: database type (0 = PostgreSQL), locale, the NBA
// session name, the DSCP names and the routers that have sent flows.
package com.adventnet.netflow.flow.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetFlowUtil
{
	public static int dbType = 0;
	public static String Localevalue = System.getProperty("nba.locale", "en");
	public static String nbaSessionName = System.getProperty("nba.session", "NbaSession");
	// DSCP code points (as text) to their standard names.
	public static Map dscpMapHash = new HashMap();

	static
	{
		dscpMapHash.put("0", "Default");
		dscpMapHash.put("46", "EF");
		for(int c = 1; c <= 7; c++) dscpMapHash.put(String.valueOf(c * 8), "CS" + c);
		for(int c = 1; c <= 4; c++)
			for(int d = 1; d <= 3; d++) dscpMapHash.put(String.valueOf(c * 8 + d * 2), "AF" + c + d);
	}

	private static final NetFlowUtil instance = new NetFlowUtil();
	private final ConcurrentHashMap routerHash = new ConcurrentHashMap();

	public static NetFlowUtil getInstance()
	{
		return instance;
	}

	// router address -> Router
	public ConcurrentHashMap getRouterHash()
	{
		return routerHash;
	}
}
