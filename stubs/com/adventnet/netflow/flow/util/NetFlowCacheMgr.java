// Stand-in for the host product's cache manager: the interface cache is the interface catalog's map.
package com.adventnet.netflow.flow.util;

import com.adventnet.netflow.nba.meta.FlowInterfaceCatalog;

import java.util.Map;

public class NetFlowCacheMgr
{
	private static final NetFlowCacheMgr instance = new NetFlowCacheMgr();

	public static NetFlowCacheMgr getSingletonInstance()
	{
		return instance;
	}

	public Map getInterfaceHash()
	{
		return FlowInterfaceCatalog.getInstance().getNameMap();
	}
}
