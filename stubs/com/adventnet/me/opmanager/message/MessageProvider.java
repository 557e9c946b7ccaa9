// Stand-in for the host product's UI banner messages: which action messages are shown.
package com.adventnet.me.opmanager.message;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MessageProvider
{
	private static final MessageProvider instance = new MessageProvider();
	private final Set shown = ConcurrentHashMap.newKeySet();

	public static MessageProvider getInstance()
	{
		return instance;
	}

	public void hideMessageForAction(String action)
	{
		shown.remove(action);
	}

	public void unhideMessageForAction(String action)
	{
		shown.add(action);
	}

	// true while the action's message is shown
	public boolean getStatusForAction(String action)
	{
		return shown.contains(action);
	}
}
