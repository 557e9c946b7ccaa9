// Stand-in for the host product's base API handler: parameter checks, the caller's time zone and the
// report window of a request.
package com.adventnet.netflow.api.handler;

import com.adventnet.netflow.beans.ReportDetailsBean;
import com.adventnet.netflow.flow.util.TimeZoneUtil;
import com.adventnet.netflow.meta.NFAI18NUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultApiHandler
{
	public DefaultApiHandler()
	{
	}

	private static String value(Map paramMap, String name)
	{
		Object v = paramMap.get(name);
		if(v instanceof String[]) return ((String[])v).length == 0 ? "" : ((String[])v)[0];
		return v == null ? null : v.toString();
	}

	// "" when every named parameter that is present has an acceptable value, else the message.
	public String checkParam(String[] names, Map paramMap)
	{
		for(int i = 0; i < names.length; i++)
		{
			String v = value(paramMap, names[i]);
			if(v != null && checkValue(v, -1) != null) return "[" + names[i] + "] " + checkValue(v, -1);
		}
		return "";
	}

	// null when every named parameter is present with a non-empty, acceptable value, else the message.
	public String checkParams(String[] names, Map paramMap)
	{
		for(int i = 0; i < names.length; i++)
		{
			String v = value(paramMap, names[i]);
			if(v == null || v.trim().length() == 0) return "[" + names[i] + "] " + NFAI18NUtil.getInstance().getString("check.param.value");
			if(checkValue(v, -1) != null) return "[" + names[i] + "] " + checkValue(v, -1);
		}
		return null;
	}

	// null when the value fits its type: 6 a state flag (0/1), 11 a numeric id, 13 a boolean, -1 text
	// free of markup and quotes. An absent value is not checked here.
	public String checkValue(String value, int type)
	{
		if(value == null) return null;
		boolean ok;
		switch(type)
		{
			case 6: ok = value.matches("[01]"); break;
			case 11: ok = value.matches("[0-9]+"); break;
			case 13: ok = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value); break;
			default: ok = !value.matches("(?s).*[<>\"'].*");
		}
		return ok ? null : NFAI18NUtil.getInstance().getString("check.param.value");
	}

	// Each key is a value, each entry its type; the first failure is returned.
	public String checkValue(Map values)
	{
		for(Iterator it = values.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry e = (Map.Entry)it.next();
			String res = checkValue((String)e.getKey(), ((Integer)e.getValue()).intValue());
			if(res != null) return res;
		}
		return null;
	}

	// The caller's zone: the timeZone parameter when it names a zone, else the server's.
	public String getTZone(HttpServletRequest request, HttpServletResponse response)
	{
		String tz = request.getParameter("timeZone");
		if(tz != null && Arrays.asList(TimeZone.getAvailableIDs()).contains(tz)) return tz;
		return TimeZone.getDefault().getID();
	}

	// {from, to} in ms from TimeFrame / StartTime / EndTime; null when the times cannot be read.
	public long[] getApiTime(HttpServletRequest request, String tZone, ReportDetailsBean rdBean)
	{
		Vector v = TimeZoneUtil.getAllStartEndTime(request.getParameter("TimeFrame"), request.getParameter("StartTime"), request.getParameter("EndTime"), tZone);
		if(v == null) return null;
		return new long[] {((Long)v.get(2)).longValue(), ((Long)v.get(3)).longValue()};
	}

	// advancedFilters as JSON: each key to the list of its values (an array or a comma list).
	public Map getFilterMap(String filter)
	{
		HashMap map = new HashMap();
		if(filter == null || filter.trim().length() == 0) return map;
		JSONObject json = new JSONObject(filter);
		for(Iterator it = json.keys(); it.hasNext(); )
		{
			String key = (String)it.next();
			Object v = json.get(key);
			ArrayList list = new ArrayList();
			if(v instanceof JSONArray) for(int i = 0; i < ((JSONArray)v).length(); i++) list.add(((JSONArray)v).get(i).toString());
			else list.addAll(Arrays.asList(v.toString().split(",")));
			map.put(key, list);
		}
		return map;
	}

	public String getNFASnapName(String snapType)
	{
		return snapType;
	}
}
