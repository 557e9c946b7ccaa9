// Stand-in for the host product's attack (alert) profile store: the profiles of NBA_AlertProfile with
// their stream filters (NBA_Alert_Filter) and field ranges (NBA_Alert_FilterFieldRange), kept in memory
// for matching events, and written back with parameterized SQL.
package com.adventnet.netflow.nba.meta;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nba.data.Event;
import com.adventnet.nba.engine.AttackProfile;
import com.adventnet.nba.meta.Field;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.nba.meta.FilterCatalog;
import com.adventnet.nba.meta.NbaAlertProfile;
import com.adventnet.netflow.nba.engine.FlowEvent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NBAAttackProfile extends AttackProfile
{
	private static NBAAttackProfile instance = null;

	// id -> NbaAlertProfile, id -> Object[] {Integer state, Integer action, List filters}; a filter is
	// Object[] {Integer stream, List ranges}, a range Object[] {Integer field, String start, String end, Integer flag}
	private Map profiles = new TreeMap();
	private Map matchData = new TreeMap();

	private NBAAttackProfile()
	{
		super();
	}

	public static synchronized NBAAttackProfile getInstance()
	{
		if(instance == null) instance = new NBAAttackProfile();
		return instance;
	}

	// load() swaps the maps at once, so events matched meanwhile still see the profiles
	public synchronized void reinit()
	{
		load();
	}

	public synchronized void load()
	{
		Map profs = new TreeMap(), match = new TreeMap(), filters = new TreeMap();
		try(Connection conn = RelationalAPI.getInstance().getConnection())
		{
			try(ResultSet rs = conn.createStatement().executeQuery("select PROFILE_ID, PROFILE_NAME, DESCRIPTION, STATE, ACTION, EMAIL, SMS, MAXCOUNT from NBA_AlertProfile"))
			{
				while(rs.next())
				{
					NbaAlertProfile p = new NbaAlertProfile();
					p.setId(Integer.valueOf(rs.getInt(1)));
					p.setName(rs.getString(2));
					p.setDesp(rs.getString(3));
					p.setState((Integer)rs.getObject(4));
					p.setAction((Integer)rs.getObject(5));
					p.setEmailAddress(rs.getString(6));
					p.setSMS(rs.getString(7));
					p.setCount((Integer)rs.getObject(8));
					profs.put(p.getId(), p);
					match.put(p.getId(), new Object[] {p.getState(), rs.getObject(5), new ArrayList()});
				}
			}
			try(ResultSet rs = conn.createStatement().executeQuery("select F.FID, F.PROFILE_ID, F.STREAM, F.PROBLEM, R.FIELD, R.STARTVALUE, R.ENDVALUE, R.FLAG from NBA_Alert_Filter F left join NBA_Alert_FilterFieldRange R on F.FID = R.FID order by F.FID"))
			{
				while(rs.next())
				{
					Integer pid = Integer.valueOf(rs.getInt(2));
					NbaAlertProfile p = (NbaAlertProfile)profs.get(pid);
					if(p == null) continue;
					Integer stream = (Integer)rs.getObject(3), field = (Integer)rs.getObject(5), flag = (Integer)rs.getObject(8);
					p.addFilter(rs.getString(6), rs.getString(7), flag, field, (Integer)rs.getObject(4), stream);
					Object[] filter = (Object[])filters.get(rs.getObject(1));
					if(filter == null)
					{
						filter = new Object[] {stream, new ArrayList()};
						filters.put(rs.getObject(1), filter);
						((List)((Object[])match.get(pid))[2]).add(filter);
					}
					if(field != null) ((List)filter[1]).add(new Object[] {field, rs.getString(6), rs.getString(7), flag});
				}
			}
			profiles = profs;
			matchData = match;
		}
		catch(SQLException ex)
		{
			ex.printStackTrace();
		}
	}

	// Enabled (state 1) profiles with a filter on the event's stream whose field ranges the event
	// meets: all fields for criteria logic 0 (and), any field for 1 (or); a filter without ranges
	// matches on the stream alone.
	public Integer[] getAlertIds(Event evt)
	{
		if(evt == null) return null;
		List ids = new ArrayList();
		Map match = matchData;
		for(Object o : match.entrySet())
		{
			Map.Entry e = (Map.Entry)o;
			Object[] m = (Object[])e.getValue();
			if(m[0] == null || ((Integer)m[0]).intValue() != 1) continue;
			boolean and = m[1] != null && ((Integer)m[1]).intValue() == 0;
			for(Object f : (List)m[2])
			{
				Object[] filter = (Object[])f;
				if(filter[0] != null && filter[0].equals(evt.getStream()) && meets(evt, (List)filter[1], and))
				{
					ids.add(e.getKey());
					break;
				}
			}
		}
		return ids.isEmpty() ? null : (Integer[])ids.toArray(new Integer[0]);
	}

	private boolean meets(Event evt, List ranges, boolean and)
	{
		if(ranges.isEmpty()) return true;
		Map byField = new TreeMap();
		for(Object r : ranges)
		{
			Object[] range = (Object[])r;
			Field field = FieldCatalog.getInstance().get((Integer)range[0]);
			boolean in = inRange(value(evt, field), range, field);
			Boolean prev = (Boolean)byField.get(range[0]);
			// within one field the ranges are alternatives; an exclusion (flag 1) must hold for all
			boolean excl = range[3] != null && ((Integer)range[3]).intValue() == 1;
			boolean ok = excl ? !in : in;
			byField.put(range[0], Boolean.valueOf(prev == null ? ok : (excl ? prev.booleanValue() && ok : prev.booleanValue() || ok)));
		}
		return and ? !byField.containsValue(Boolean.FALSE) : byField.containsValue(Boolean.TRUE);
	}

	// The event's value of the field, else its distribution LDIST_<field> (offenders and targets are
	// SIP / DIP points); routed-via (IINTF) gives the entries the event details offer, its transits
	// "<router> (<interface name>)".
	private static Object value(Event evt, Field field)
	{
		if(field == null) return null;
		if("IINTF".equals(field.getName())) return evt instanceof FlowEvent ? ((FlowEvent)evt).getTransits() : null;
		Object v = evt.get(field.getId());
		Integer dist = FieldCatalog.getInstance().getId("LDIST_" + field.getName());
		return v != null || dist == null ? v : evt.get(dist);
	}

	// values compare as numbers by the field's formatizer (a distribution's keys by that of the field it
	// is named after: LDIST_DPORT by DPORT), else as the field's text
	private boolean inRange(Object value, Object[] range, Field field)
	{
		if(value == null) return false;
		if(value instanceof Map)
		{
			Field of = field == null || !field.getName().startsWith("LDIST_") ? null : FieldCatalog.getInstance().get(FieldCatalog.getInstance().getId(field.getName().substring(6)));
			return inRange(((Map)value).keySet(), range, of == null ? field : of);
		}
		if(value instanceof Object[]) value = Arrays.asList((Object[])value);
		if(value instanceof Collection)
		{
			for(Object v : (Collection)value) if(inRange(v, range, field)) return true;
			return false;
		}
		String start = (String)range[1], end = range[2] == null ? start : (String)range[2];
		String text = field == null ? null : field.toString(value);
		text = (text == null ? value.toString() : text).trim();
		long v = value instanceof Number ? ((Number)value).longValue() : tolong(field, text);
		long s = tolong(field, start), en = tolong(field, end);
		if(s == -1 || en == -1 || v == -1) return text.equalsIgnoreCase(start.trim());
		return v >= s && v <= en;
	}

	// the field's own conversion (addresses as numbers), else a decimal number; -1 when neither reads it
	private static long tolong(Field field, String text)
	{
		if(field != null && field.getFormatizer() != null) return FilterCatalog.getInstance().tolong(field, text);
		return text.trim().matches("[0-9]+") ? Long.parseLong(text.trim()) : -1;
	}

	public Integer[] getProfileIDList()
	{
		return (Integer[])profiles.keySet().toArray(new Integer[0]);
	}

	public NbaAlertProfile getAlertProfile(Integer id)
	{
		return (NbaAlertProfile)profiles.get(id);
	}

	// value "start-end" is a range, any other value a point
	public Object getFieldDetails(String field, String value)
	{
		int dash = value.indexOf('-', 1);
		if(dash == -1) return getFieldPointDetails(field, value);
		return new Object[] {FieldCatalog.getInstance().getId(field), value.substring(0, dash).trim(), value.substring(dash + 1).trim(), Integer.valueOf(0)};
	}

	public Object getFieldPointDetails(String field, String value)
	{
		return new Object[] {FieldCatalog.getInstance().getId(field), value.trim(), value.trim(), Integer.valueOf(0)};
	}

	// profile: id, name, description, state, criteria logic, email, SMS, count (text); stmlist entries
	// "problem_stream" (or a stream id); each stream gets a filter holding all the field ranges.
	public synchronized boolean updateAlertProfile(ArrayList profile, String[] stmlist, ArrayList fieldrangelist, int maxfid, boolean isupdate)
	{
		Integer id = (Integer)profile.get(0);
		String count = (String)profile.get(7);
		try(Connection conn = RelationalAPI.getInstance().getConnection())
		{
			conn.setAutoCommit(false);
			try
			{
				if(isupdate) deleteFilters(conn, id);
				String sql = isupdate ? "update NBA_AlertProfile set PROFILE_NAME=?, DESCRIPTION=?, STATE=?, ACTION=?, EMAIL=?, SMS=?, MAXCOUNT=? where PROFILE_ID=?"
					: "insert into NBA_AlertProfile (PROFILE_NAME, DESCRIPTION, STATE, ACTION, EMAIL, SMS, MAXCOUNT, PROFILE_ID) values (?,?,?,?,?,?,?,?)";
				Object[] values = {profile.get(1), profile.get(2), profile.get(3), profile.get(4), profile.get(5), profile.get(6),
					count == null || !count.trim().matches("[0-9]+") ? null : Integer.valueOf(count.trim()), id};
				if(run(conn, sql, values) != 1) throw new SQLException("no alert profile " + id);
				int fid = maxfid;
				for(int i = 0; i < stmlist.length; i++)
				{
					if(stmlist[i].trim().length() == 0) continue;
					String[] ps = stmlist[i].trim().split("_");
					Integer stream = Integer.valueOf(ps[ps.length - 1]), problem = ps.length > 1 ? Integer.valueOf(ps[0]) : null;
					run(conn, "insert into NBA_Alert_Filter (FID, PROFILE_ID, STREAM, PROBLEM) values (?,?,?,?)", new Object[] {Integer.valueOf(++fid), id, stream, problem});
					for(Object r : fieldrangelist)
					{
						Object[] range = (Object[])r;
						if(range[0] == null) continue;
						run(conn, "insert into NBA_Alert_FilterFieldRange (FID, FIELD, STARTVALUE, ENDVALUE, FLAG) values (?,?,?,?,?)", new Object[] {Integer.valueOf(fid), range[0], range[1], range[2], range[3]});
					}
				}
				conn.commit();
			}
			catch(Exception ex)
			{
				conn.rollback();
				throw ex;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		reinit();
		return true;
	}

	public synchronized boolean removeAlertProfile(Integer id)
	{
		try(Connection conn = RelationalAPI.getInstance().getConnection())
		{
			conn.setAutoCommit(false);
			try
			{
				deleteFilters(conn, id);
				run(conn, "delete from NBA_FE_ALERT where PROFILE_ID=?", new Object[] {id});
				int n = run(conn, "delete from NBA_AlertProfile where PROFILE_ID=?", new Object[] {id});
				conn.commit();
				reinit();
				return n == 1;
			}
			catch(SQLException ex)
			{
				conn.rollback();
				throw ex;
			}
		}
		catch(SQLException ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	public synchronized boolean updateStatus(String[] idlist, int state)
	{
		return forEachId("update NBA_AlertProfile set STATE=? where PROFILE_ID=?", idlist, Integer.valueOf(state));
	}

	public boolean clearProfileEvents(String[] idlist)
	{
		return forEachId("delete from NBA_FE_ALERT where PROFILE_ID=?", idlist, null);
	}

	private boolean forEachId(String sql, String[] idlist, Object first)
	{
		try(Connection conn = RelationalAPI.getInstance().getConnection())
		{
			for(int i = 0; i < idlist.length; i++)
			{
				Integer id = Integer.valueOf(idlist[i].trim());
				run(conn, sql, first == null ? new Object[] {id} : new Object[] {first, id});
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		reinit();
		return true;
	}

	private static void deleteFilters(Connection conn, Integer id) throws SQLException
	{
		run(conn, "delete from NBA_Alert_FilterFieldRange where FID in (select FID from NBA_Alert_Filter where PROFILE_ID=?)", new Object[] {id});
		run(conn, "delete from NBA_Alert_Filter where PROFILE_ID=?", new Object[] {id});
	}

	private static int run(Connection conn, String sql, Object[] values) throws SQLException
	{
		try(PreparedStatement ps = conn.prepareStatement(sql))
		{
			for(int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
			return ps.executeUpdate();
		}
	}
}
