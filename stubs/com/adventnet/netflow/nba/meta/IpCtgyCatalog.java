// Stand-in for the host product's IP category catalog (geo locations). This host keeps no location
// database, so there is no location list.
package com.adventnet.netflow.nba.meta;

public class IpCtgyCatalog
{
	private static final IpCtgyCatalog instance = new IpCtgyCatalog();

	public static IpCtgyCatalog getInstance()
	{
		return instance;
	}

	public String[] getLocationList(int ctgy)
	{
		return null;
	}
}
