// Stand-in for the host product's NBA service: builds, starts, blocks and stops the engine and creates
// its session. The NBA add-on is a purchase and is never enabled here.
package com.adventnet.netflow.flow.collector;

import com.adventnet.nba.engine.NbaEngine;
import com.adventnet.nba.engine.NbaSession;

public class NbaServiceUtil
{
	public static boolean isNbaStarted = false;

	public static boolean isNbaAddOnEnabled()
	{
		return false;
	}

	public static void startNbaEngine()
	{
		NbaEngine engine = NbaEngine.getInstance();
		engine.build();
		engine.start();
		isNbaStarted = engine.getState() == NbaEngine.RUNNING;
	}

	public static void startNbaEngine(String sessionName)
	{
		startNbaEngine();
		createSession(sessionName);
	}

	public static NbaSession createSession(String sessionName)
	{
		NbaSession session = NbaEngine.getInstance().getSession(sessionName);
		return session != null ? session : NbaEngine.getInstance().generate(sessionName);
	}

	public static void blockNbaEngine()
	{
		NbaEngine.getInstance().block();
	}

	public static void UnblockNbaEngine()
	{
		NbaEngine.getInstance().Unblock();
	}

	public static void stopNbaEngine()
	{
		NbaEngine.getInstance().stop();
		isNbaStarted = NbaEngine.getInstance().getState() == NbaEngine.RUNNING;
	}

	public static boolean isNbaEngineRunning()
	{
		return NbaEngine.getInstance().getState() == NbaEngine.RUNNING;
	}
}
