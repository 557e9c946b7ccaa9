package com.adventnet.nba.agent;

import com.adventnet.nba.engine.NbaEngine;
import com.adventnet.nba.engine.NbaSession;
import com.adventnet.nba.engine.NbaStatsAgent;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.meta.WorkLoadCatalog;
import com.adventnet.nba.store.NbaStore;
import com.adventnet.persistence.Row;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The agent provider named by AGENTPROVIDER. It reports the engine's counters, read through every
 * long getter of NbaStatsAgent that takes no argument and named after it without "get": one
 * NBA_AGENTSTATS row (DUMPON, STATNAME, STATVALUE) per counter for the database dumps, and the
 * counters, or the named cache or catalog, as text or XML for the log dumps.
 */
public class NbaStatsAgentProvider implements AgentProvider
{
	private static NbaStatsAgentProvider providerOne = new NbaStatsAgentProvider();

	private NbaStatsAgentProvider() {}

	public static NbaStatsAgentProvider getInstance()
	{
		return providerOne;
	}

	private Map getCounters()
	{
		Map counters = new TreeMap();
		Method[] metlist = NbaStatsAgent.class.getMethods();
		for(int i=0;i<metlist.length;i++)
		{
			Method met = metlist[i];
			if(met.getReturnType() != long.class || met.getParameterCount() != 0 || !met.getName().startsWith("get"))
				continue;
			try
			{
				counters.put(met.getName().substring(3), met.invoke(NbaStatsAgent.getInstance()));
			}
			catch(Exception ex){ex.printStackTrace();}
		}
		return counters;
	}

	public Object get(String name)
	{
		return getCounters().get(name);
	}

	public String[] getTableList()
	{
		return new String[] {"NBA_AGENTSTATS"};
	}

	public Row[] getRowList(String tableName)
	{
		if(!"NBA_AGENTSTATS".equals(tableName))
			return null;
		Map counters = getCounters();
		Timestamp dumpon = new Timestamp(System.currentTimeMillis());
		Row[] rowlist = new Row[counters.size()];
		Iterator it = counters.entrySet().iterator();
		for(int i=0;it.hasNext();i++)
		{
			Map.Entry entry = (Map.Entry)it.next();
			rowlist[i] = new Row("NBA_AGENTSTATS");
			rowlist[i].set("DUMPON", dumpon);
			rowlist[i].set("STATNAME", entry.getKey());
			rowlist[i].set("STATVALUE", entry.getValue());
		}
		return rowlist;
	}

	/**
	 * The first dump reports the same counters as the repeat dumps.
	 */
	public Row[] getFirstRowList(String tableName)
	{
		return getRowList(tableName);
	}

	/**
	 * XML gives a NbaStats element of Stat elements; TEXT and HTML give one "name = value" line
	 * per counter.
	 */
	public String getString(int mode)
	{
		StringBuffer content = new StringBuffer();
		if(mode == XML)
			content.append("<NbaStats dumpon=\"" + new Timestamp(System.currentTimeMillis()) + "\">\r\n");
		Iterator it = getCounters().entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			if(mode == XML)
				content.append("  <Stat name=\"" + entry.getKey() + "\" value=\"" + entry.getValue() + "\"/>\r\n");
			else
				content.append(entry.getKey() + " = " + entry.getValue() + "\r\n");
		}
		if(mode == XML)
			content.append("</NbaStats>");
		return content.toString();
	}

	public String getFirstString(int mode)
	{
		return getString(mode);
	}

	/**
	 * The catalogs StreamCatalog and WorkLoadCatalog, or the caches EventCache, RecordCache and
	 * ResourceCache of every session, as their own text; any other name gives null.
	 */
	public String getString(int mode,String name)
	{
		if("StreamCatalog".equals(name))
			return StreamCatalog.getInstance().toString();
		if("WorkLoadCatalog".equals(name))
			return WorkLoadCatalog.getInstance().toString();
		if(!"EventCache".equals(name) && !"RecordCache".equals(name) && !"ResourceCache".equals(name))
			return null;
		StringBuffer content = new StringBuffer();
		NbaSession[] sesslist = NbaEngine.getInstance().getSessionList();
		for(int i=0;sesslist!=null && i<sesslist.length;i++)
		{
			NbaStore store = sesslist[i].getStore();
			Object cache = "EventCache".equals(name) ? store.getEventCache()
				: ("RecordCache".equals(name) ? store.getRecordCache() : store.getResourceCache());
			// an empty cache gives null
			String text = cache == null ? null : cache.toString();
			if(text != null)
				content.append(text + "\r\n");
		}
		return content.toString();
	}
}
