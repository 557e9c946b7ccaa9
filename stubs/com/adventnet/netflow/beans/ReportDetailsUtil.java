// Stand-in for the host product's report formatting: protocol names (IANA numbers) and byte amounts.
package com.adventnet.netflow.beans;

import java.util.HashMap;
import java.util.Map;

public class ReportDetailsUtil
{
	private static final Map protNames = new HashMap();

	static
	{
		String[] names = {"1", "ICMP", "2", "IGMP", "6", "TCP", "17", "UDP", "41", "IPv6", "47", "GRE", "50", "ESP", "51", "AH", "58", "IPv6-ICMP", "89", "OSPF", "132", "SCTP"};
		for(int i = 0; i < names.length; i += 2) protNames.put(Integer.valueOf(names[i]), names[i + 1]);
	}

	public ReportDetailsUtil()
	{
	}

	public String getProtNameFromProtID(int protId)
	{
		Object name = protNames.get(Integer.valueOf(protId));
		return name != null ? (String)name : String.valueOf(protId);
	}

	public String getKiloMegaBytes(Double bytes)
	{
		double b = bytes == null ? 0 : bytes.doubleValue();
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		int u = 0;
		while(b >= 1024 && u < units.length - 1)
		{
			b /= 1024;
			u++;
		}
		return u == 0 ? ((long)b) + " " + units[0] : String.format("%.2f %s", b, units[u]);
	}
}
