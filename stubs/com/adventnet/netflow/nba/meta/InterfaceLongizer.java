// Stand-in for the host product's formatizer of the input-interface field (IINTF): a routed-via entry
// "router (interface name)", as an event lists it, to the id of the interface of that name
// (FlowInterfaceCatalog; an unregistered interface is named by its id), the value a flow record gives
// IINTF, so that a filter point written as the entry matches the flows in on that interface.
package com.adventnet.netflow.nba.meta;

import com.adventnet.nba.meta.Formatizer;

import java.util.Map;

public class InterfaceLongizer implements Formatizer
{
	public Long toLong(String s)
	{
		String e = s == null ? "" : s.trim();
		if(e.indexOf('(') < 0 || !e.endsWith(")")) return null;
		String name = e.substring(e.indexOf('(') + 1, e.length() - 1).trim();
		for(Object o : FlowInterfaceCatalog.getInstance().getNameMap().entrySet())
			if(name.equals(((Map.Entry)o).getValue())) return Long.valueOf(((Number)((Map.Entry)o).getKey()).longValue());
		return name.matches("[0-9]+") ? Long.valueOf(name) : null;
	}

	public String toString(Object obj)
	{
		return obj == null ? null : obj.toString();
	}
}
