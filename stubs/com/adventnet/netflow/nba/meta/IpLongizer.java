// Stand-in for the host product's address formatizer of the flow fields (SIP, DIP, RIP):
// dotted IPv4 text to the address as a number and back.
package com.adventnet.netflow.nba.meta;

import com.adventnet.nba.meta.Formatizer;
import com.adventnet.nba.util.NbaUtil;

import java.net.InetAddress;

public class IpLongizer implements Formatizer
{
	public Long toLong(String s)
	{
		long l = NbaUtil.tolong(s);
		return l == -1 ? null : Long.valueOf(l);
	}

	public String toString(Object obj)
	{
		if(obj instanceof InetAddress) return ((InetAddress)obj).getHostAddress();
		return obj instanceof Long ? NbaUtil.toAddr(((Long)obj).longValue()) : null;
	}
}
