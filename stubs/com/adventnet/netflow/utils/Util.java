// Stand-in for the host product's utilities: whether a text is an IPv6 address literal.
package com.adventnet.netflow.utils;

import java.net.Inet6Address;
import java.net.InetAddress;

public class Util
{
	public static boolean isIPV6(String addr)
	{
		if(addr == null || addr.indexOf(':') == -1) return false;
		try
		{
			return InetAddress.getByName(addr) instanceof Inet6Address;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
}
