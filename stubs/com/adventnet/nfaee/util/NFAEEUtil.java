// Stand-in for the host product's enterprise-edition helper: this host is a standalone server, never a
// collector of an enterprise installation.
package com.adventnet.nfaee.util;

import java.util.logging.Logger;

public class NFAEEUtil
{
	private static final NFAEEUtil instance = new NFAEEUtil();

	public static NFAEEUtil getInstance()
	{
		return instance;
	}

	public boolean isCollectorServer()
	{
		return false;
	}

	public void pushMsgChangeToCS(String action)
	{
		Logger.getLogger("NFAEEUtil").info("no central server to notify of " + action);
	}
}
