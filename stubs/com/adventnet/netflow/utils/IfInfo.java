// Stand-in for the host product's interface licence: no NBA licence is held here, so NBA management is
// never allowed and the licensed count (none) is below any request to manage.
package com.adventnet.netflow.utils;

public class IfInfo
{
	private static final IfInfo instance = new IfInfo();

	public static IfInfo getIfInfoInstance()
	{
		return instance;
	}

	public boolean allowNBAManage()
	{
		return false;
	}

	public void checkLicense()
	{
	}

	public int getNbaInterfaceCount()
	{
		return 0;
	}

	// A request to manage asks for at least one interface.
	public int getManageNbaIfCount()
	{
		return 1;
	}
}
