// Stand-in for the host product's API helpers: the report window written as text in the caller's zone.
package com.adventnet.netflow.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

public class APIUtil
{
	private static final APIUtil instance = new APIUtil();

	public static APIUtil getInstance()
	{
		return instance;
	}

	public String[] getStartEndTimeStamp(long[] time, String tZone)
	{
		return getStartEndTimeStamp(time, tZone, "yyyy-MM-dd HH:mm");
	}

	public String[] getStartEndTimeStamp(long[] time, String tZone, String pattern)
	{
		if(time == null) return new String[] {"", ""};
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		if(tZone != null) sdf.setTimeZone(TimeZone.getTimeZone(tZone));
		return new String[] {sdf.format(new Date(time[0])), sdf.format(new Date(time[1]))};
	}

	// The window asked for: the computed one when there is one, else the request's own values.
	public void addStartEndTime(HashMap map, long[] time, String tZone, HttpServletRequest request)
	{
		String[] st = time != null ? getStartEndTimeStamp(time, tZone) : new String[] {request.getParameter("StartTime"), request.getParameter("EndTime")};
		map.put("startTime", st[0]);
		map.put("endTime", st[1]);
	}
}
