// Stand-in for the host product's time-window helper: a window is StartTime..EndTime (epoch ms or
// "yyyy-MM-dd HH:mm[:ss]" in the caller's zone) or else the TimeFrame last milliseconds up to now. Window
// texts are "yyyy-MM-dd HH:mm:ss" in the server's zone, as the database compares them.
package com.adventnet.netflow.flow.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class TimeZoneUtil
{
	private static Long parse(String time, String tZone)
	{
		if(time == null || time.trim().length() == 0) return null;
		time = time.trim();
		if(time.matches("[0-9]+")) return Long.valueOf(time);
		String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"};
		for(int i = 0; i < patterns.length; i++)
		{
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat(patterns[i]);
				sdf.setLenient(false);
				if(tZone != null) sdf.setTimeZone(TimeZone.getTimeZone(tZone));
				return Long.valueOf(sdf.parse(time).getTime());
			}
			catch(Exception ex)
			{
			}
		}
		return null;
	}

	// {from, to} in ms; {0, now} when nothing is asked; null when the asked times cannot be read.
	private static long[] window(String tFrame, String fromTime, String toTime, String tZone)
	{
		long now = System.currentTimeMillis();
		if(fromTime != null || toTime != null)
		{
			Long f = parse(fromTime, tZone), t = parse(toTime, tZone);
			return (f == null || t == null) ? null : new long[] {f.longValue(), t.longValue()};
		}
		if(tFrame != null && tFrame.trim().length() > 0)
			return tFrame.trim().matches("[0-9]+") ? new long[] {now - Long.parseLong(tFrame.trim()), now} : null;
		return new long[] {0L, now};
	}

	private static String format(long ms)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(ms));
	}

	// The window as two texts; both null when no window is asked or it cannot be read.
	public static String[] getStartEndTime(String tFrame, String fromTime, String toTime, String tZone)
	{
		boolean asked = fromTime != null || toTime != null || (tFrame != null && tFrame.trim().length() > 0);
		long[] w = asked ? window(tFrame, fromTime, toTime, tZone) : null;
		return w == null ? new String[] {null, null} : new String[] {format(w[0]), format(w[1])};
	}

	// [from text, to text, Long from ms, Long to ms]; null when the asked times cannot be read.
	public static Vector getAllStartEndTime(String tFrame, String fromTime, String toTime, String tZone)
	{
		long[] w = window(tFrame, fromTime, toTime, tZone);
		if(w == null) return null;
		Vector v = new Vector();
		v.add(format(w[0]));
		v.add(format(w[1]));
		v.add(Long.valueOf(w[0]));
		v.add(Long.valueOf(w[1]));
		return v;
	}

	public static String getFormattedDate(Timestamp time, String tZone, Locale locale)
	{
		return getFormattedDate(time, tZone, locale, Boolean.FALSE);
	}

	// withSeconds adds the seconds to the "yyyy-MM-dd HH:mm" form.
	public static String getFormattedDate(Timestamp time, String tZone, Locale locale, Boolean withSeconds)
	{
		if(time == null) return null;
		SimpleDateFormat sdf = new SimpleDateFormat(Boolean.TRUE.equals(withSeconds) ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm", locale == null ? Locale.getDefault() : locale);
		if(tZone != null) sdf.setTimeZone(TimeZone.getTimeZone(tZone));
		return sdf.format(time);
	}
}
