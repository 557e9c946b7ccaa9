// Stand-in for the host product's flow record: one flow of stream FlowRecord (id 1, category LogRecord
// 1), its values keyed by FieldCatalog id. It also reads the plain one-line flow form of the input:
//   ROUTER SRCIP DSTIP SRCPORT DSTPORT PROTO BYTES PACKETS START END IN_IF OUT_IF
// separated by blanks; a time is epoch milliseconds, an ISO local date-time (2025-03-01T10:00:00) or
// "now" / "now-N" (N seconds before the line is read).
package com.adventnet.netflow.nba.engine;

import com.adventnet.nba.data.Record;
import com.adventnet.nba.data.RecordKey;
import com.adventnet.nba.meta.FieldCatalog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class FlowRecord implements Record
{
	private static final AtomicLong seqnos = new AtomicLong();
	private static final String[] COLUMNS = {"RIP", "SIP", "DIP", "SPORT", "DPORT", "PROTO", "OCTETS", "PACKETS", "FLOWSTART", "FLOWEND", "IINTF", "OUT_INTF"};

	private final Map values = new TreeMap();
	private final Long seqno = Long.valueOf(seqnos.incrementAndGet());
	private int state = 0;
	private boolean processed, rationalized, inserted;

	/** The flow of one input line; null for a blank line, a comment (#) or a line that can't be read. */
	public static FlowRecord parse(String line)
	{
		String[] v = line.trim().split("\\s+");
		if(line.trim().startsWith("#") || v.length != COLUMNS.length) return null;
		FlowRecord r = new FlowRecord();
		try
		{
			for(int i = 0; i < v.length; i++)
			{
				String name = COLUMNS[i];
				Object value;
				if(name.endsWith("IP")) value = (Inet4Address)InetAddress.getByName(v[i]);
				else if(name.startsWith("FLOW")) value = Long.valueOf(time(v[i]));
				else if(name.equals("OCTETS") || name.equals("PACKETS")) value = Long.valueOf(v[i]);
				else value = Integer.valueOf(v[i]);
				r.values.put(FieldCatalog.getInstance().getId(name), value);
			}
		}
		catch(Exception ex)
		{
			return null;
		}
		return r;
	}

	private static long time(String s)
	{
		if(s.startsWith("now")) return System.currentTimeMillis() - (s.length() > 4 ? Long.parseLong(s.substring(4)) * 1000 : 0);
		if(s.matches("[0-9]+")) return Long.parseLong(s);
		return LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	public Object get(Integer id)
	{
		return id == null ? null : values.get(id);
	}

	public Object get(String name)
	{
		return get(FieldCatalog.getInstance().getId(name));
	}

	public Integer getStream() { return Integer.valueOf(1); }
	public Integer getCtgy() { return Integer.valueOf(1); }
	public RecordKey getRecordKey() { return new RecordKey(getStream()); }
	public Comparable getSeqNo() { return seqno; }
	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
	public boolean isReady() { return true; }
	public int getRationalize() { return 3; }
	public boolean isRationalized() { return rationalized; }
	public void setRationalized() { rationalized = true; }
	public int getProcess() { return 1; }
	public boolean isProcessed() { return processed; }
	public void setProcessed() { processed = true; }
	public int getInsert() { return 2; }
	public boolean isInserted() { return inserted; }
	public void setInserted() { inserted = true; }
}
