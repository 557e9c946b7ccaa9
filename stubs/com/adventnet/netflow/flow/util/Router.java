// Stand-in for the host product's router entry: a flow exporter known by its address.
package com.adventnet.netflow.flow.util;

public class Router
{
	public int id;
	public String ip;

	public Router(int id, String ip)
	{
		this.id = id;
		this.ip = ip;
	}
}
