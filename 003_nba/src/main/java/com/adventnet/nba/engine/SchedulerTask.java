/*
 * Keeps each configured workload running at its strength. run() polls in a loop, and on every pass
 * bulkLaunch() walks the streams that have workloads. For each work that has sessions, it starts
 * NbaTask threads until the work's thread group holds as many active threads as the workload's
 * strength. tasks counts the threads launched and is lowered through decrement() when a task
 * stops, while stop() ends the loop. The stream id list is read once when run() starts, and that
 * same array is polled on every later pass.
 */
package com.adventnet.nba.engine;

import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.meta.WorkLoad;
import com.adventnet.nba.meta.WorkLoadCatalog;

/**
 * Starts NbaTask
 */

public class SchedulerTask implements Runnable
{

    /**
     * Counts polling passes across all instances; it is bumped in the finally block, so passes
     * that threw are counted too.
     */
    public static long runs = 0L;

    private Thread myThread = null;

    private boolean isStopped = false;
    
    private int tasks = 0;

    public SchedulerTask()
    {
    }

    public int tasks()
    {
        return tasks;
    }

    public int decrement()
    {
        // Floors at zero, so the count never goes below zero however often decrement() is called.
        if(tasks == 0)
        {
            return 0;
        }
        return --tasks;
    }

    private long getSleepTime()
    {
	try
	{
	    Parameter param = ParameterCatalog.getInstance().get("SCHEDULERTASK_SLEEPTIME");
	    // A missing parameter or an unparsable value lands in the catch and falls back to 2000 ms
	    // between passes.
	    return Long.parseLong(param.getValue().trim());
	}

	catch(Exception ex)
	{
	    ex.printStackTrace();
	}

	return 2000L;
    }

    public void stop()
    {
	if((myThread != null) && (myThread.isAlive() == true))
	{
	    // The flag is set before the interrupt so that, when the interrupt breaks the sleep, the
	    // loop sees it and exits instead of starting another pass.
	    isStopped = true;

	    try
	    {
		myThread.interrupt();
	    }

	    catch(Exception ex)
	    {
	    }
	}

    }

    public void run()
    {
	// Recorded so stop() can interrupt this thread; until run() has started, stop() does nothing.
	myThread = Thread.currentThread();

	long sleeptime = getSleepTime();

        Integer[] stmidlist = WorkLoadCatalog.getInstance().getStreamIdList();

        // With no streams the method returns before looping, so this instance never launches a
        // task.
        if((stmidlist == null) || (stmidlist.length == 0))
        {
            return;
        }
        
	while(isStopped != true)
	{
	    try
            {
                // bulkLaunch counts every thread as it starts; stopping tasks lower it through decrement().
                bulkLaunch(stmidlist);
            }

            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            finally
            {
                try
                {
		    runs++;
		    // Skips the pause once stopped; an InterruptedException from the sleep is swallowed
		    // and the loop test ends the run.
		    if(isStopped == false)
		    {
			Thread.sleep(sleeptime);
                    }
                }

                catch(Exception iex)
                {
                }
            }
	}

    }

    private int bulkLaunch(Integer[] stmidlist)
    {
        int newlaunch = 0;

        for(int i = 0; i < stmidlist.length; i++)
        {
            Stream stm = StreamCatalog.getInstance().getResolvedStream(stmidlist[i]);
            
            if(stm == null)
            {
                continue;
            }

            // Only streams that are both active and in state 1 get new threads.
            if(!(stm.isActive() && (stm.getState().intValue()==1)))
            {
                continue;
            }

            WorkLoad[] wloadlist = WorkLoadCatalog.getInstance().getWorkLoadList(stmidlist[i]);

            if((wloadlist == null) || (wloadlist.length == 0))
            {
                continue;
            }

            for(int j = 0; j < wloadlist.length; j++)
            {
                if(wloadlist[j] == null) 
                {
                    continue;
                }

                NbaWork[] worklist = wloadlist[j].getWorkList();

                // A workload has no work until a session is allocated to it.
                if(worklist == null)
                {
                    continue;
                }

                for(int k = 0; k < worklist.length; k++)
                {
                    // The thread is created in worklist[k]'s group, so activeCount includes it;
                    // e.g. strength 3 with 1 active starts 2 threads. A work just created has its
                    // session added after it: a task started before would end at once, uncounted.
                    while(worklist[k].sessions() > 0 && worklist[k].activeCount() < wloadlist[j].getStrength())
		    {
                        NbaTask nbatask = newInstance(wloadlist[j].getTask());
                        
                        nbatask.setWork(worklist[k]);

                        Thread newthread = new Thread(worklist[k], nbatask);

                        // Task code 2 (DequeueTask) keeps the default priority; every other task
                        // kind runs at maximum priority.
                        if(wloadlist[j].getTask() != 2)
                        {
                            newthread.setPriority(Thread.MAX_PRIORITY);
                        }
                        
                        // Counted before the start, so a task that retires at once lowers its own count.
                        tasks++;
			newthread.start();
                        
                        newlaunch++;
		    }
                }
            }
        }

        // Number of threads started in this pass; run() does not use it.
        return newlaunch;
    }

    /**
     * Maps a workload's task code to its task class: 0 process, 1 insert, 2 dequeue, 3 update; any
     * other code yields null.
     */
    private NbaTask newInstance(int task)
    {
        if(task == 0)
        {
            return new ProcessTask();
        }
        if(task == 1)
        {
            return new InsertTask();
        }
        if(task == 2)
        {
            return new DequeueTask();
        }
        else if(task == 3)
        {
            return new UpdateTask();
        }

        return null;
    }

}
