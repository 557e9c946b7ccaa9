// Stand-in for the host product's formatizer of the input-interface field (IINTF): a routed-via entry
// "router (interface name)", as an event lists it, to the id a flow record gives IINTF for that router's
// interface (FlowInterfaceCatalog.id), so that a filter point written as the entry matches the flows in
// on that router and interface.
package com.adventnet.netflow.nba.meta;

import com.adventnet.nba.meta.Formatizer;

public class InterfaceLongizer implements Formatizer
{
	public Long toLong(String s)
	{
		return s == null ? null : Long.valueOf(FlowInterfaceCatalog.id(s));
	}

	public String toString(Object obj)
	{
		return obj == null ? null : obj.toString();
	}
}
