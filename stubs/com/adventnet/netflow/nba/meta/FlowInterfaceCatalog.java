// Stand-in for the host product's interface catalog: the interfaces the flow input has registered
// (id -> name and router address); an unregistered id is named by its number.
package com.adventnet.netflow.nba.meta;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlowInterfaceCatalog
{
	private static final FlowInterfaceCatalog instance = new FlowInterfaceCatalog();
	private final Map names = new ConcurrentHashMap();
	private final Map routers = new ConcurrentHashMap();

	public static FlowInterfaceCatalog getInstance()
	{
		return instance;
	}

	public void add(Integer id, String name, String routerIp)
	{
		names.put(id, name);
		if(routerIp != null) routers.put(id, routerIp);
	}

	public String getName(Integer id)
	{
		Object name = names.get(id);
		return name != null ? (String)name : String.valueOf(id);
	}

	public String getRouter(Integer id)
	{
		return (String)routers.get(id);
	}

	public Map getNameMap()
	{
		return names;
	}
}
