/*
 * Singleton that copies monitoring data from a pluggable AgentProvider into the persistence layer
 * and into the engine log. Settings come from ParameterCatalog through load(), which each of the
 * four dump methods calls until one load succeeds. The database and log channels each have their
 * own on-switch, start lag, period, limit, counter and last-dump time. The isTimeToDump methods
 * compare the clock against NbaEngine.laststarton before the first counted dump and against the
 * last dump time afterwards. The First variants write the provider's first-time data without
 * advancing the counter, while the Repeat variants write regular data and advance it.
 */
package com.adventnet.nba.agent;

import com.adventnet.nba.engine.NbaEngine;
import com.adventnet.nba.engine.NbaEngineLogger;
import com.adventnet.nba.engine.NbaPersistenceRemote;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterCatalog;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.lang.reflect.Method;

/**
 * This class is used to collect and dump all the monitoring information 
 * from the core engine.
 */

public class NbaAgent
{
	// TODO check synchronization in the class

	private static NbaAgent nbaAgentOne = null;

	/**
	 * The only instance is built when the class initialises, so getInstance never returns null.
	 */
	static
	{
		nbaAgentOne = new NbaAgent();
	}

	/**
	 * Number of completed repeat database dumps; while it is zero the next dump is gated by the
	 * start lag rather than by the period.
	 */
	private long dbdumpCount=0;
	/**
	 * Clock time in milliseconds of the last successful repeat database dump.
	 */
	private long dbdumplaston=0;
	private long dbdumpPeriod=0;
	/**
	 * Maximum number of repeat database dumps; load sets -1 when the parameter is absent, and any
	 * value of zero or below turns off the limit check.
	 */
	private long dbdumpLimit=0;
	private long dbstartLag=0;
	private long dbmaxRows = 0;
	private boolean isDBDumpOn = false;

	private long logdumpCount=0;
	private long logdumplaston=0;
	private long logdumpPeriod=0;
	private long logdumpLimit=0;
	private long logstartLag=0;
	private boolean isLogDumpOn = false;

	/**
	 * DataObject batch that is reused between dumps while it is empty.
	 */
	private DataObject dobj = null;

	/**
	 * Provider cached after the first successful reflective lookup.
	 */
	private AgentProvider aProviderOne = null;

	/**
	 * Set only by a load that reads every parameter without error.
	 */
	private boolean isloaded = false;

	private NbaAgent(){}

	public static NbaAgent getInstance()
	{
		return nbaAgentOne;
	}

	public DataObject getDO()
	{
		return dobj;
	}

	/**
	 * Leaves dobj null when the persistence layer cannot construct a DataObject.
	 */
	private void newDO()
	{
		try
		{
			dobj = NbaPersistenceRemote.getPersistence().constructDataObject();
		}
		catch(Exception ignore){ dobj = null; }
	}

	/**
	 * Looks up the AGENTPROVIDER parameter, loads the class it names and calls that class's public
	 * static no-argument getInstance reflectively. Returns null when the parameter is absent or
	 * any step fails; failures are not cached, so the next call tries again.
	 */
	public AgentProvider getAgentProvider()
	{
		if(aProviderOne != null)
		{
			return aProviderOne;
		}

		try
		{
			Parameter param = ParameterCatalog.getInstance().get("AGENTPROVIDER");
		
			if(param == null)
				return null;

			String value = param.getValue();

			Class cls = Class.forName(value.trim());

			Method met = cls.getMethod("getInstance",new Class[0]);

			aProviderOne = (AgentProvider)met.invoke(null,new Object[0]);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}

		return aProviderOne;
	}
	
	/**
	 * With the load defaults, before any counted dump this turns true 300000 ms (5 minutes) after
	 * the engine's last start; after a dump it turns true 14400000 ms (4 hours) after that dump.
	 */
	public boolean isTimeToDumpDB()
	{
		if(!isDBDumpOn)
			return false;
		long laststarton = NbaEngine.laststarton;
		if(dbdumpCount==0 && System.currentTimeMillis()>=(laststarton+dbstartLag))
		{
			return true;
		}
		else if(dbdumpCount!=0 && System.currentTimeMillis()>=(dbdumplaston+dbdumpPeriod))
		{
			return true;
		}

		return false;
	}		

	/**
	 * Same rule as isTimeToDumpDB, using the log counter, lag and period.
	 */
	public boolean isTimeToDumpLog()
	{
		if(!isLogDumpOn)
			return false;
		long laststarton = NbaEngine.laststarton;
		if(logdumpCount==0 && System.currentTimeMillis()>=(laststarton+logstartLag))
		{
			return true;
		}
		else if(logdumpCount!=0 && System.currentTimeMillis()>=(logdumplaston+logdumpPeriod))
		{
			return true;
		}

		return false;
	}		

	public long getDBDumpCount()
	{
		return dbdumpCount;
	}

	public long getLogDumpCount()
	{
		return logdumpCount;
	}

	public boolean isDBDumpOn()
	{
		return isDBDumpOn;
	}

	public boolean isLogDumpOn()
	{
		return isLogDumpOn;
	}
	
	public void setDBDumpOn(boolean ison)
	{
		isDBDumpOn = ison;
	}

	public void setLogDumpOn(boolean ison)
	{
		isLogDumpOn = ison;
	}

	/**
	 * Writes one regular batch of rows from every provider table to persistence when the database
	 * channel is on and due.
	 */
	public void dumpDBRepeat()
	{
		if(!isloaded)
			load();

		if(!isDBDumpOn() || !isTimeToDumpDB())
			return;

		// With a limit of 3, the fourth due call finds the count at 3, switches the channel off
		// and writes nothing; the default of -1 never stops it.
		if(dbdumpLimit>0 && dbdumpLimit<=dbdumpCount)
		{
			setDBDumpOn(false);
			return;
		}

		try
		{
			// An empty DataObject left by an earlier dump is reused, while one that still holds
			// rows is replaced by a fresh one so old rows are not added again.
			if(getDO()==null || (!getDO().isEmpty()))
				newDO();

			String[] tnamelist = getAgentProvider().getTableList();

			for(int i=0;i<tnamelist.length;i++)
			{
				Row[] rowlist = getAgentProvider().getRowList(tnamelist[i]);

				// Tables with no rows are skipped, and null entries inside a row array are
				// dropped.
				if(rowlist==null || rowlist.length==0)
					continue;

				for(int j=0;j<rowlist.length;j++)
				{
					if(rowlist[j]!=null)
						dobj.addRow(rowlist[j]);
				}
			}

			// The counter and timestamp change only after this add returns, so an exception
			// anywhere above leaves the dump due and it is tried again on the next call.
			NbaPersistenceRemote.getPersistence().add(dobj);

			dbdumpCount++;
			dbdumplaston = System.currentTimeMillis(); 
		}
		catch(Exception ex){ex.printStackTrace();}
	}
	
	/**
	 * Writes the provider's full XML dump to the engine log, followed by the XML for five named
	 * parts, when the log channel is on and due.
	 */
	public void dumpLogRepeat()
	{
		if(!isloaded)
			load();

		if(!isLogDumpOn() || !isTimeToDumpLog())
			return;

		// Same limit rule as the database channel.
		if(logdumpLimit>0 && logdumpLimit<=logdumpCount)
		{
			setLogDumpOn(false);
			return;
		}

		if(getAgentProvider() == null)
			return;

		NbaEngineLogger.getInstance().write((getAgentProvider()).getString(getAgentProvider().XML));
		NbaEngineLogger.getInstance().write((getAgentProvider()).getString(getAgentProvider().XML,"EventCache"));
		NbaEngineLogger.getInstance().write((getAgentProvider()).getString(getAgentProvider().XML,"RecordCache"));
		NbaEngineLogger.getInstance().write((getAgentProvider()).getString(getAgentProvider().XML,"ResourceCache"));
		NbaEngineLogger.getInstance().write((getAgentProvider()).getString(getAgentProvider().XML,"StreamCatalog"));
		NbaEngineLogger.getInstance().write((getAgentProvider()).getString(getAgentProvider().XML,"WorkLoadCatalog"));
		
		logdumpCount++;
		logdumplaston = System.currentTimeMillis(); 
	}
	
	/**
	 * Writes the provider's first-row lists once the dump is due, but checks no limit and changes
	 * neither counter nor timestamp. While the counter stays zero, every due call therefore writes
	 * again.
	 */
	public void dumpDBFirst()
	{
		if(!isloaded)
			load();


		if(!isDBDumpOn() || !isTimeToDumpDB())
			return;

		try
		{
			if(getDO()==null || (!getDO().isEmpty()))
				newDO();

			String[] tnamelist = getAgentProvider().getTableList();

			for(int i=0;i<tnamelist.length;i++)
			{
				Row[] rowlist = getAgentProvider().getFirstRowList(tnamelist[i]);

				if(rowlist==null || rowlist.length==0)
					continue;

				for(int j=0;j<rowlist.length;j++)
				{
					if(rowlist[j]!=null)
						dobj.addRow(rowlist[j]);
				}
			}

			NbaPersistenceRemote.getPersistence().add(dobj);
		}
		catch(Exception ex){ex.printStackTrace();}
	}
	
	/**
	 * Log counterpart of dumpDBFirst; it also leaves the counter and timestamp unchanged.
	 */
	public void dumpLogFirst()
	{
		if(!isloaded)
			load();

		if(!isLogDumpOn() || !isTimeToDumpLog())
			return;

		if(getAgentProvider() == null)
			return;

		NbaEngineLogger.getInstance().write((getAgentProvider()).getFirstString(getAgentProvider().XML));
	}

	/**
	 * Reads the agent parameters from ParameterCatalog and uses defaults for any that are absent.
	 * A mode is turned on only by the exact string TRUE. A value that does not parse as a long
	 * throws, which leaves isloaded false so the next dump calls load again, while fields set
	 * before the bad value keep their new values.
	 */
	public void load()
	{
		try
		{
			ParameterCatalog pci = ParameterCatalog.getInstance();

			Parameter dbdumpmode = pci.get("AGENTDATABASEDUMPMODE");
			boolean isdbdumpon = (dbdumpmode==null)?false:dbdumpmode.getValue().equals("TRUE");
			setDBDumpOn(isdbdumpon);

			Parameter dbdumpperiod = pci.get("AGENTDATABASEDUMPPERIOD");
			// Default period is 4*60*60*1000 = 14400000 ms.
			dbdumpPeriod = (dbdumpperiod==null)?(4*60*60*1000):Long.parseLong(dbdumpperiod.getValue().trim());

			Parameter dbdumplimit = pci.get("AGENTDATABASEDUMPLIMIT");
			dbdumpLimit = (dbdumplimit==null)?-1:Long.parseLong(dbdumplimit.getValue().trim());

			Parameter dbstartlag = pci.get("AGENTDATABASEDUMPSTARTLAG");
			// Default start lag is 5*60*1000 = 300000 ms.
			dbstartLag = (dbstartlag==null)?(5*60*1000):Long.parseLong(dbstartlag.getValue().trim());

			Parameter dbmaxrows = pci.get("AGENTDATABASEMAXROWS");
			dbmaxRows = (dbmaxrows==null)?10000:Long.parseLong(dbmaxrows.getValue().trim());

			Parameter logdumpmode = pci.get("AGENTLOGFILEDUMPMODE");
			boolean islogdumpon = (logdumpmode==null)?false:logdumpmode.getValue().equals("TRUE");
			setLogDumpOn(islogdumpon);

			Parameter logdumpperiod = pci.get("AGENTLOGFILEDUMPPERIOD");
			logdumpPeriod = (logdumpperiod==null)?(4*60*60*1000):Long.parseLong(logdumpperiod.getValue().trim());

			Parameter logdumplimit = pci.get("AGENTLOGFILEDUMPLIMIT");
			logdumpLimit = (logdumplimit==null)?-1:Long.parseLong(logdumplimit.getValue().trim());

			Parameter logstartlag = pci.get("AGENTLOGFILEDUMPSTARTLAG");
			logstartLag = (logstartlag==null)?(5*60*1000):Long.parseLong(logstartlag.getValue().trim());

			isloaded = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			isloaded = false;
		}
	}
}
