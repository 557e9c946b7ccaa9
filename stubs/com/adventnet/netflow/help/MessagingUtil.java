// Stand-in for the host product's collector-to-central messaging: the message names already pushed.
package com.adventnet.netflow.help;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessagingUtil
{
	private static final MessagingUtil instance = new MessagingUtil();
	public List collectorToCentMessage = new CopyOnWriteArrayList();

	public static MessagingUtil getInstance()
	{
		return instance;
	}
}
