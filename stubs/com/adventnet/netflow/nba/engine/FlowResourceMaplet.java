// Stand-in for the host product's flow resource maplet: the address a resource context names (1 Source
// = SIP, 2 Destination = DIP) as a resource of type Ip named by the dotted address.
package com.adventnet.netflow.nba.engine;

import com.adventnet.nba.data.Resource;
import com.adventnet.nba.data.Streamizable;
import com.adventnet.nba.engine.NbaSession;
import com.adventnet.nba.engine.ResourceMaplet;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.nba.meta.ResourceTypeCatalog;

import java.math.BigInteger;
import java.net.InetAddress;

public class FlowResourceMaplet implements ResourceMaplet
{
	public Resource[] mapResourceList(Streamizable strmbl, Integer context, NbaSession session)
	{
		if(context == null || context.intValue() < 1 || context.intValue() > 2) return null;
		Object ip = strmbl.get(FieldCatalog.getInstance().getId(context.intValue() == 1 ? "SIP" : "DIP"));
		if(!(ip instanceof InetAddress)) return null;
		Resource rsc = new Resource();
		rsc.setType(ResourceTypeCatalog.getInstance().getId("Ip"));
		rsc.setName(((InetAddress)ip).getHostAddress());
		rsc.setBigId(new BigInteger(1, ((InetAddress)ip).getAddress()));
		return new Resource[] {rsc};
	}
}
