/*
 * Collects the events of one stream in a list in arrival order, with an optional cap on how many
 * it holds. Every add, remove, overflow and clear updates the matching counters on both EventCache
 * and the stream, and add and remove also adjust the stream's own count. The list is created on
 * the first accepted add. setMaxSize trims from the front, which is the earliest added event. The
 * stream must be set before add, remove or clear, because they update its counters.
 */
package com.adventnet.nba.store;

import com.adventnet.nba.data.Event;
import com.adventnet.nba.meta.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventList
{
	public static boolean isValid (EventList elist)
	{
		return (elist != null && Stream.isValid (elist.getStream ()));
	}

	private Stream stm = null;
	/**
	 * A negative value means no limit, 0 makes add drop every event, and a positive value caps the
	 * size.
	 */
	private int maxsize = -1;
	/**
	 * Null until the first accepted add; size and isEmpty treat null as empty.
	 */
	private List syncelist = null;

	public int size ()
	{
		return (syncelist == null ? 0 : syncelist.size ());
	}

	public boolean isEmpty ()
	{
		return (syncelist == null ? true : syncelist.isEmpty ());
	}

	public Stream getStream ()
	{
		return stm;
	}

	public void setStream (Stream stm)
	{
		this.stm = stm;
	}

	/**
	 * Returns null when empty, otherwise a snapshot array in insertion order.
	 */
	public Object[] getList ()
	{
		if (size () == 0)
			return null;
		return syncelist.toArray ();
	}

	public synchronized void add (Event e)
	{

		if (e == null)
			return;

		if (getMaxSize () == 0)
			return;

		// When full, the new event is dropped and counted as an overflow; nothing already in the
		// list is evicted.
		if (getMaxSize () > 0 && size () >= getMaxSize ())
		{
			EventCache.peoverflows ++;
			stm.peoverflows ++;
			return;
		}

		if (syncelist == null)
                {
		        // The method already holds this monitor, so the inner block re-enters the same
		        // lock and only one list is ever created.
		        synchronized (this)
                        {
                                if (syncelist == null)
                                {
			                syncelist = Collections.synchronizedList (new ArrayList ());
                                }
                        }
                }

		long laston = System.currentTimeMillis ();

		if (syncelist.add (e))
		{
			stm.increment ();
			EventCache.peinserts ++;
			stm.peinserts ++;
			EventCache.pelaston = laston;
			stm.pelaston = laston;
		}
		// The stream's last-on time is updated even if the list did not accept the event.
		stm.setLastOn (laston);

	}

	/**
	 * Counters change only when the list actually held the event; the method is not synchronized
	 * and relies on the synchronized list.
	 */
	public void remove (Event e)
	{
		if (e == null || syncelist == null)
			return;

		if (syncelist.remove (e))
		{
			stm.decrement ();
			EventCache.pedeletes ++;
			stm.pedeletes ++;
		}
	}

	public int getMaxSize ()
	{
		return maxsize;
	}

	/**
	 * Returns how many events were dropped, using the same cases as EventLine.setMaxSize but
	 * always removing index 0. Example: 5 events with maxsize 2 remove the first three and return
	 * 3.
	 */
	public int setMaxSize (int maxsize)
	{
		this.maxsize = maxsize;
		if (isEmpty () || size () <= maxsize || maxsize < 0)
			return 0;
		else if (maxsize == 0 || size () == 1)
		{
			int s = size ();
			clear ();
			return s;
		}
		else
		{
			int x = 0;
			synchronized (this)
			{
				int overflows = size () - maxsize;
                                try
                                {
                                        for (x = 0; x < overflows && !isEmpty () && size () > maxsize; x++)
                                        {
                                                Event fe = (Event) syncelist.get (0);
                                                if (fe == null)
                                                {
                                                        x += size ();
                                                        clear ();
                                                        return x;
                                                }
                                                int before = size ();
                                                remove (fe);
                                                Event nextfe = (Event) syncelist.get (0);
                                                // If the removal did not shrink the list, the whole
                                                // list is cleared instead of looping.
                                                if (nextfe != null && size () >= before)
                                                {
                                                        x += size ();
                                                        clear ();
                                                        return x;
                                                }
                                        }
                                        return x;
                                }
                                catch (Exception nseex)
                                {
                                        x += size ();
                                        clear ();
                                        return x;
                                }
                                catch (Error error)
                                {
                                        //## Nuke the EventList.
                                        x += size ();
                                        clear ();
                                        return x;
                                }
			}
		}
	}

	/**
	 * Uses both the list and the stream, so it needs a prior accepted add and a set stream. The
	 * stream count is lowered by the whole size at once.
	 */
	public void clear ()
	{
		int size = size ();
		syncelist.clear ();
		stm.decrement (size);
		EventCache.peclears += size;
		stm.peclears += size;
	}

	public String toString ()
	{
		// An empty list renders as null; otherwise each event appears on its own CRLF-terminated
		// line under the stream name and limits.
		if (isEmpty ())
			return null;
		StringBuffer content = new StringBuffer ();
		content.append ("    <EventList");
		content.append (" stream=\"" + stm.getName () + "\"");
		content.append (" size=\"" + size () + "\"");
		content.append (" maxsize=\"" + getMaxSize () + "\"");
		content.append (">\r\n");
		Object[] elist = getList ();
		if (elist != null && elist.length > 0)
		{
			for (int i = 0; i < elist.length; i++)
				content.append ("    " + ((Event) elist[i]) + "\r\n");
		}
		content.append ("    </EventList>");
		return content.toString ();
	}

}
