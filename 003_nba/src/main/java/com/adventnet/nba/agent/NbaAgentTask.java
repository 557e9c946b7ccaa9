package com.adventnet.nba.agent;

import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterCatalog;

/**
 * Periodic job that drives the NbaAgent dumps. Each pass calls the repeat dumps; the first of them,
 * due after the start lag, is the dump at start. NbaAgent itself decides when a dump is due.
 */
public class NbaAgentTask implements Runnable
{
	public static long news=0;
	public static long gcs=0;

	public static long runs=0;
	public static long laston=0;

	private Thread myThread=null;
	private boolean isStopped=false;

	public NbaAgentTask() {news++;}

	protected void finalize()
	{
		gcs++;
	}

	/**
	 * Reads AGENTTASK_SLEEPTIME in milliseconds. It falls back to 60000 if the parameter
	 * is missing or not numeric.
	 */
	private long getSleepTime()
	{
		try
		{
			Parameter param=(Parameter)ParameterCatalog.getInstance().get("AGENTTASK_SLEEPTIME");
			return Long.parseLong(param.getValue().trim());
		}
		catch(Exception ex)
		{
			return 60000; // 1 min.
		}
	}

	public void stop()
	{
		if(myThread!=null && myThread.isAlive())
		{
			isStopped=true;
			try {myThread.interrupt();} catch(Exception ex){}
		}
	}

	public void run()
	{
		myThread=Thread.currentThread();
		long sleeptime=getSleepTime();
		while(!isStopped)
		{
			try
			{
				// The first repeat dump comes after the start lag and is the dump at start.
				NbaAgent agent=NbaAgent.getInstance();
				agent.dumpDBRepeat();
				agent.dumpLogRepeat();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				try
				{
					runs++;laston=System.currentTimeMillis();
					Thread.sleep(sleeptime);
				}
				catch(Exception e){}
			}
		}
	}
}
