/*
 * Runs as one thread of an NbaWork and applies queued rule edits to that work's sessions on a
 * timed loop. run() registers the task with its work under its thread id. On each pass,
 * bulkUpdate() checks every stream of the workload and, for streams of type 3, drains the edit
 * queue from NbaEventNotifier into the sessions. The task leaves the work and lowers
 * SchedulerTask's count when it finds nothing to do, when every stream is skipped, or through
 * stop(). stop() is guarded by isStopped, so it does nothing after such a retirement. Static
 * counters track instances made and finalized, passes run and the time of the last pass.
 */
package com.adventnet.nba.engine;

import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.rules.RuleEditDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Queue;

/**
 * Updates the sessions with pending rule edits.
 */

public class UpdateTask extends NbaTask
{
    /**
     * news counts constructions and gcs counts finalizations; like the pass counters, both are
     * shared by all instances.
     */
    public static long news = 0L;

    public static long gcs = 0L;

    public static long runs = 0L;

    public static long laston = 0L;

    public static long skips = 0L;

    private DataObject dobj = null;

    private Thread myThread = null;

    private boolean isStopped = false;

    /**
     * Monitor used only for the timed wait between passes.
     */
    private Object syncobj = null;

    public UpdateTask()
    {
        syncobj = new Object();

        news++;
    }

    protected void finalize()
    {
        gcs++;
    }

    public int getTask()
    {
        return 3;
    }

    public DataObject getDO()
    {
        return dobj;
    }

    private void newDO()
    {
        try
        {
            dobj = NbaPersistenceRemote.getPersistence().constructDataObject();
        }

        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reuses the data object when it exists, emptying it by deleting the rows of each of its
     * tables; a new one is made only when none exists, and a failed creation leaves dobj null.
     */
    private void initDO()
    {
        if(getDO() == null)
        {
            newDO();
        }

        else if(getDO().isEmpty() == false)
        {
            try
            {
                List tnamelist = getDO().getTableNames();

                if(tnamelist != null)
                {
                    for(int i = 0; i < tnamelist.size(); i++)
                    {
                        getDO().deleteRows((String)(tnamelist.get(i)), (Row)null);
                    }
                }
            }

            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }


    private long getSleepTime()
    {
	try
	{
	    Parameter param = ParameterCatalog.getInstance().get("UPDATETASK_SLEEPTIME");
	    return Long.parseLong(param.getValue().trim());
	}

	catch(Exception ex)
	{
	    ex.printStackTrace();
	}

	// Default pause of 10 ms when the parameter is missing or not a number.
	return 10L;
    }

    /**
     * Has no effect until run() has recorded its thread, after that thread has ended or once the
     * task has stopped.
     */
    public void stop()
    {
	if((myThread != null) && (myThread.isAlive() == true) && (isStopped == false))
	{
            // Takes the task out of its work's list under the id that run() set from its thread
            // id.
            super.getWork().remove(super.getId());
        
	    isStopped = true;

	    try
	    {
		myThread.interrupt();
	    }

	    catch(Exception ex)
	    {
	    }
            
            NbaEngine.getInstance().getSchedulerTask().decrement();
	}

    }

    public void run()
    {
	myThread = Thread.currentThread();

	long sleeptime = getSleepTime();

        // The thread's id becomes the task id, and stop() and the retirement paths use the same
        // value to remove the task from the work.
        super.setId(new Long(myThread.getId()));
        NbaWork nbawork = super.getWork();
        
        nbawork.add(this);

        // The stream and session arrays fetched here are reused on every pass.
        Integer[] stmidlist = nbawork.getWorkLoad().getStreamList();

        // With no streams or no sessions the thread leaves the work list, lowers the scheduler
        // count and ends here without looping.
        if((stmidlist == null) || (stmidlist.length == 0))
        {
            nbawork.remove(super.getId());
            isStopped = true;
            NbaEngine.getInstance().getSchedulerTask().decrement();
            return;
        }

        NbaSession[] sesslist = nbawork.getSessionList();

        if((sesslist == null) || (sesslist.length == 0))
        {
            nbawork.remove(super.getId());
            isStopped = true;
            NbaEngine.getInstance().getSchedulerTask().decrement();
            return;
        }

	while(isStopped != true)
	{
	    try
            {
                // Every stream skipped (empty and inactive): the task retires, as the other
                // tasks do, so that a shutdown waiting for the tasks ends.
                if(bulkUpdate(stmidlist, sesslist) == stmidlist.length)
                {
                    nbawork.remove(super.getId());
                    isStopped = true;
                    NbaEngine.getInstance().getSchedulerTask().decrement();
                }
            }

            catch(Exception ex)
            {
                // A failing pass is counted in the engine statistics and the loop goes on to the
                // next pass.
                NbaEngine.stats_updatetexceptions++;
                ex.printStackTrace();
            }

            finally
            {
                try
                {
		    NbaEngine.stats_updateruns++;
                    NbaEngine.stats_updatelaston = System.currentTimeMillis();
		    runs++;
                    laston = System.currentTimeMillis();
		    if(isStopped == false)
		    {
			// The wait needs the monitor held; its timeout is the pause between passes. An
			// interrupt from stop() ends it early with an exception that is printed before the
			// loop sees isStopped.
			synchronized(syncobj)
			{
			    syncobj.wait(sleeptime);
			}
                    }
                }

                catch(Exception iex)
                {
                    iex.printStackTrace();
                }
            }
	}

    }

    /**
     * Returns the number of streams counted as skipped.
     */
    private int bulkUpdate(Integer[] stmidlist, NbaSession[] sesslist)
    {
        // A stream counts as skipped when its id is null, it does not resolve, its state is not 1,
        // or it is both empty and inactive. For example, with three ids of which one is null and
        // one is in another state, 2 is returned and run() keeps going.
        int skip = 0;

        for(int i = 0; i < stmidlist.length; i++)
        {
            if(stmidlist[i] == null)
            {
                skip++;
                continue;
            }

            Stream stm = StreamCatalog.getInstance().getResolvedStream(stmidlist[i]);
            
            if(stm == null)
            {
                skip++;
                continue;
            }

            if(stm.getState().intValue() != 1)
            {
                skip++;
                continue;
            }

            // An empty inactive stream is counted as skipped, yet it still reaches the session
            // loop below.
            if(stm.isEmpty())
            {
		if(stm.isActive() == false)
                {
                    skip++;
                }
            }
            
            for(int j = 0; j < sesslist.length; j++)
	    {
                if(sesslist[j] == null) 
                {
                    continue;
                }
                Object obj = null;
               // Only type 3 streams take rule edits. Each edit is removed from the queue as it is
               // applied, so the first non-null session empties it, and later sessions in the pass
               // get only edits queued after that.
               if(stm.getType().intValue()==3){
                if(NbaEventNotifier.getInstance() != null){
                    obj = (Object)NbaEventNotifier.getInstance().getCriteria();
                    Queue filterAndCriteriaDetails = (Queue) obj;
                    
                    while(! filterAndCriteriaDetails.isEmpty())
                    {
                        RuleEditDetails ruleEditDetails = (RuleEditDetails)filterAndCriteriaDetails.remove();
                        sesslist[j].updateRule(ruleEditDetails);
                    }
                 
                }
                }
	    }
        }

        return skip;
    }

}
