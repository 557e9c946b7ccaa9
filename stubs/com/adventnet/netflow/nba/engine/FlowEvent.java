// Stand-in for the host product's flow event: a GenEvent that sums its flows (CNT_FLOWS, SUM_OCTETS,
// SUM_PACKETS), keeps their value distributions (LDIST_*: value -> flows; LDIST_CONN of connections
// "sip:sport-dip:dport") and the routers it passed as "router (interface name)" of the input interface
// (the routed-via entries the client reads as input interfaces, IINTF), and is written as the NBA_FE row
// with the summary the client reads, plus its NBA_FE_SDAgg and NBA_FE_Util rows (their EVID is given by
// the database: the EVID of the NBA_FE row added before them).
package com.adventnet.netflow.nba.engine;

import com.adventnet.nba.data.GenEvent;
import com.adventnet.nba.data.Tuple;
import com.adventnet.nba.engine.GenTransformlet;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.nba.meta.ResourceTypeCatalog;
import com.adventnet.nba.util.XLong;
import com.adventnet.netflow.nba.meta.FlowInterfaceCatalog;
import com.adventnet.persistence.Row;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlowEvent extends GenEvent
{
	private static final String[][] DISTS = {{"LDIST_SIP", "SIP"}, {"LDIST_DIP", "DIP"}, {"LDIST_SPORT", "SPORT"}, {"LDIST_DPORT", "DPORT"},
		{"LDIST_PROTO", "PROTO"}, {"LDIST_RIP", "RIP"}, {"LDIST_IN_INTF", "IINTF"}, {"LDIST_OUT_INTF", "OUT_INTF"}};
	private static final String NA = "Not Available(NA)";
	private final TreeMap transits = new TreeMap();

	private static Integer fid(String name)
	{
		return FieldCatalog.getInstance().getId(name);
	}

	/** Counts the flow in: sums, distributions, the event's time range and last arrival. */
	synchronized void addFlow(Tuple flow)
	{
		sum("CNT_FLOWS", 1);
		sum("SUM_OCTETS", ((Long)flow.get(fid("OCTETS"))).longValue());
		sum("SUM_PACKETS", ((Long)flow.get(fid("PACKETS"))).longValue());
		for(int i = 0; i < DISTS.length; i++)
		{
			Object v = value(flow, DISTS[i][1]);
			if(v == null) continue;
			TreeMap m = (TreeMap)get(fid(DISTS[i][0]));
			if(m == null) add(DISTS[i][0], m = new TreeMap());
			count(m, v);
		}
		TreeMap conns = (TreeMap)get(fid("LDIST_CONN"));
		if(conns == null) add("LDIST_CONN", conns = new TreeMap());
		count(conns, value(flow, "SIP") + ":" + value(flow, "SPORT") + "-" + value(flow, "DIP") + ":" + value(flow, "DPORT"));
		Object rip = value(flow, "RIP"), in = value(flow, "IINTF");
		if(rip != null && in != null) count(transits, rip + " (" + FlowInterfaceCatalog.getInstance().getName((Integer)in) + ")");
		Long start = (Long)flow.get(fid("FLOWSTART")), end = (Long)flow.get(fid("FLOWEND"));
		if(getStartOn() == null || start.longValue() < getStartOn().longValue()) setStartOn(start);
		if(getEndOn() == null || end.longValue() > getEndOn().longValue()) setEndOn(end);
		setLastArrTime(System.currentTimeMillis());
	}

	/** The flow's value of the field named, an address as text. */
	private static Object value(Tuple flow, String name)
	{
		Object v = flow.get(fid(name));
		return v instanceof InetAddress ? ((InetAddress)v).getHostAddress() : v;
	}

	private static void count(TreeMap m, Object v)
	{
		Integer n = (Integer)m.get(v);
		m.put(v, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
	}

	private void sum(String name, long v)
	{
		XLong x = (XLong)get(fid(name));
		if(x == null) add(name, new XLong(v));
		else x.setlong(x.getlong() + v);
	}

	private String dist(Integer fid)
	{
		String s = fid == null ? null : toString(fid, -1);
		return s == null ? "0: []" : s;
	}

	/** The routers it passed as the routed-via line lists them, "router (interface name)". */
	public synchronized List getTransits()
	{
		return new ArrayList(transits.keySet());
	}

	private String transits()
	{
		return transits.isEmpty() ? "0: []" : transits.size() + ": " + transits.keySet();
	}

	private GenTransformlet transformlet()
	{
		return (GenTransformlet)getStreamObject().getTransformlet();
	}

	/**
	 * The engine's summary with the offender, target and routed-via lines after its first line, the
	 * resource as type:name, and a last segment of offender / target geo and topo locations (lines in
	 * this order, untagged, as the client's location parsers read them).
	 */
	public String getSummary()
	{
		String s = super.getSummary(), name = getResource().getName();
		int nl = s.indexOf("\r\n") + 2;
		String lines = "Offender(s): " + dist(transformlet().getOffenderFieldId()) + "\r\nTarget(s): " + dist(transformlet().getTargetFieldId())
			+ "\r\nRouted via: " + transits() + "\r\n";
		String rsc = "Resource: " + ResourceTypeCatalog.getInstance().getName(getResource().getType()) + ":" + name + ">";
		return s.substring(0, nl) + lines + s.substring(nl, s.lastIndexOf("Resource: ")) + rsc + "<" + NA + "\r\n" + NA + "\r\n" + NA + "\r\n" + NA + ">";
	}

	public String[] getTableList()
	{
		return new String[] {"NBA_FE", "NBA_FE_SDAgg", "NBA_FE_Util"};
	}

	public synchronized Row[] getRowList(String tname)
	{
		if("NBA_FE".equals(tname))
		{
			Row[] rows = super.getRowList(tname);
			if(rows == null) return null;
			rows[0].set("SUMMARY", getSummary());
			rows[0].set("OFFENDERS", dist(transformlet().getOffenderFieldId()));
			rows[0].set("TARGETS", dist(transformlet().getTargetFieldId()));
			rows[0].set("TRANSITS", transits());
			rows[0].set("HITS", Long.valueOf(((XLong)get(fid("CNT_FLOWS"))).getlong()));
			return rows;
		}
		Row row = new Row(tname);
		if("NBA_FE_SDAgg".equals(tname))
		{
			for(Object o : getValueMap().entrySet())
			{
				Map.Entry e = (Map.Entry)o;
				String name = FieldCatalog.getInstance().getName((Integer)e.getKey());
				if(name.startsWith("LDIST_")) row.set(name, dist((Integer)e.getKey()));
				else if(e.getValue() instanceof XLong) row.set(name, Long.valueOf(((XLong)e.getValue()).getlong()));
			}
			return new Row[] {row};
		}
		if("NBA_FE_Util".equals(tname))
		{
			// the flows of the event in NBA_RAWFLOW; the interface terms come last, as the client reads them
			row.set("QUERY_URL", "SRC_IP in (" + quoted("LDIST_SIP") + ") and DST_IP in (" + quoted("LDIST_DIP") + ") and SRC_IF in ("
				+ keys("LDIST_IN_INTF") + ") and DST_IF in (" + keys("LDIST_OUT_INTF") + ")");
			return new Row[] {row};
		}
		return null;
	}

	private String keys(String name)
	{
		Map m = (Map)get(fid(name));
		String s = m == null ? "" : m.keySet().toString();
		return s.length() < 2 ? "" : s.substring(1, s.length() - 1);
	}

	private String quoted(String name)
	{
		String s = keys(name);
		return s.length() == 0 ? "''" : "'" + s.replace(", ", "', '") + "'";
	}
}
