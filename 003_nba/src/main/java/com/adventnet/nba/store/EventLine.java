/*
 * Holds the events of one event key in a RangeIndex and keeps usage counters on EventCache, the
 * key, its resolved stream and the key's resource. add drops events that break the size or span
 * limits, and records inserts, updates and overflows. Removal happens through remove,
 * getOverlapList, which also removes any ready events it returns, and the trimming done by
 * setMaxSize and setMaxSpan. Compound operations on the index lock on the index itself, while
 * trimming also holds this line's monitor. The stream is resolved from the key through
 * StreamCatalog and cached on first use.
 */
package com.adventnet.nba.store;

import com.adventnet.nba.data.Event;
import com.adventnet.nba.data.EventKey;
import com.adventnet.nba.dstruct.KeySet;
import com.adventnet.nba.dstruct.Range;
import com.adventnet.nba.dstruct.RangeIndex;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;

import java.util.logging.Logger;

public class EventLine
{
	private static final Logger LOGGER = Logger.getLogger(EventLine.class.getName());

	/**
	 * A line is valid only when its key passes EventKey.isValid.
	 */
	public static boolean isValid (EventLine eline)
	{
		return (eline != null && EventKey.isValid (eline.getEventKey ()));
	}

	private Stream stm = null;
	private EventKey ekey = null;
	private RangeIndex rix = null;
	private int maxsize = -1;
	/**
	 * For maxsize a negative value means no limit and 0 makes add drop every event; add checks
	 * maxspan only when it is positive.
	 */
	private long maxspan = -1;

	/**
	 * The index is asked for a synchronized map, but multi-step operations still lock on the index
	 * object.
	 */
	public EventLine (Range compar)
	{
		rix = new RangeIndex (compar);
		rix.setSyncMap (true);
	}

	public EventKey getEventKey ()
	{
		return ekey;
	}

	/**
	 * The key can change only while the line is empty, so stored events never sit under a
	 * different key. Resetting the cached stream makes the next getStream resolve it from the new
	 * key.
	 */
	public void setEventKey (EventKey ekey)
	{
		if (isEmpty ())
		{
			this.ekey = ekey;
			this.stm = null;
		}
	}

	/**
	 * Caches the resolved stream in stm. remove, getOverlapList and clear read stm directly, so it
	 * may still be null there if getStream has not run, which is why they check it.
	 */
	private Stream getStream ()
	{
                if (stm != null)
                        return stm;
		if (getEventKey () == null)
			return null;
		stm = StreamCatalog.getInstance ().getResolvedStream (getEventKey ().getStream ());
		return stm;
	}

	public Range getComparator ()
	{
		return rix.getComparator ();
	}

	public void setComparator (Range compar)
	{
		rix.setComparator (compar);
	}

	public KeySet getMerger ()
	{
		return rix.getMerger ();
	}

	public void setMerger (KeySet merger)
	{
		rix.setMerger (merger);
	}

	public Object getProcessLedger ()
	{
		return (ekey == null ? null : ekey.getProcessLedger ());
	}

	public Object getInsertLedger ()
	{
		return (ekey == null ? null : ekey.getInsertLedger ());
	}

	public int size ()
	{
                try
		{
			return rix.size ();
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	public boolean isEmpty ()
	{
                try
		{
			return rix.isEmpty ();
		}
		catch (Exception ex)
		{
			return true;
		}
	}

	/**
	 * A null span from the index is reported as 0.
	 */
	public long span ()
	{
		return (rix.getSpan () == null ? 0 : ((Long) rix.getSpan ()).longValue ());
	}

	/**
	 * Returns a copy of all events. Ready events stay on the line: the process, insert and dequeue
	 * tasks each take them from here, and the dequeue (deQueueFast) removes them once settled.
	 */
	public Event[] getList ()
	{
		Range[] rlist = null;
		Event[] elist = null;
		//## Handle synchronization in code, instead of synchronized map or list.
		synchronized (rix)
		{
			rlist = rix.getList ();
			if (rlist == null || rlist.length == 0)
				return null;
			elist = new Event[rlist.length];
			System.arraycopy (rlist, 0, elist, 0, rlist.length);
			return elist;
		}
	}

	/**
	 * Returns every event overlapping r. Events already marked ready are also removed from the
	 * index under the same lock, so later calls no longer return them, though they still appear in
	 * this returned array.
	 */
	public Event[] getOverlapList (Range r)
	{
		Range[] olaplist = null;
		Event[] elist = null;
		//## Handle synchronization in code, instead of synchronized map or list.
		synchronized (rix)
		{
			olaplist = rix.getOverlapList (r);
			if (olaplist == null || olaplist.length == 0)
				return null;
			elist = new Event[olaplist.length];
			System.arraycopy (olaplist, 0, elist, 0, olaplist.length);
			for (int i = 0; i < elist.length; i++)
			{
				if (elist[i].isReady ())
				{
					// Only a removal result of 3 is counted: the stream count is decremented and
					// delete counters rise at each level.
					if (rix.remove (elist[i]) == 3)
					{
						if (stm != null)
							stm.decrement ();
						EventCache.eventdeletes ++;
						ekey.eventdeletes ++;
						if (stm != null)
							stm.eventdeletes ++;
						ekey.getResource ().eventdeletes ++;
					}
				}
			}
			return elist;
		}
	}

	public Event get (Long time)
	{
		return (Event) rix.get (time);
	}

	/**
	 * Any exception from the index, such as on an empty line, is turned into null.
	 */
	public Event getFirst ()
	{
                try
                {
                        return (Event)rix.getFirst ();
                }
                catch (Exception nseex)
                {
                        return null;
                }
	}

	public Event getLast ()
	{
                try
                {
                        return (Event)rix.getLast ();
                }
                catch (Exception nseex)
                {
                        return null;
                }
	}

	/**
	 * The line starts at its first event's start and ends at its last event's end; both are null
	 * when the line is empty.
	 */
	public Long getStartOn ()
	{
		Event e = getFirst ();
		return (e == null ? null : e.getStartOn ());
	}

	public Long getEndOn ()
	{
		Event e = getLast ();
		return (e == null ? null : e.getEndOn ());
	}

	public void add (Event e)
	{

		// Events without a start or end, or whose key resolves to no stream, are dropped silently.
		// This call also caches stm for later removals.
		if (e == null || e.getStartOn () == null || e.getEndOn () == null || getStream () == null)
			return;

		if (getMaxSize () == 0)
			return;

		// When full, the new event is dropped and counted as an overflow at four levels; existing
		// events are not evicted.
		if (getMaxSize () > 0 && size () >= getMaxSize ())
		{
			EventCache.eventoverflows ++;
			ekey.eventoverflows ++;
			getStream ().eventoverflows ++;
			ekey.getResource ().eventoverflows ++;
			return;
		}

		// Example: the line covers 100 to 200, the new event covers 250 to 260 and maxspan is 100.
		// son is min(100, 250) = 100, eon is max(200, 260) = 260, and the span of 160 exceeds 100,
		// so the event is dropped without being counted.
		if (getMaxSpan () > 0)
		{
			long son = 0;
			if (getStartOn () == null)
				son = e.getStartOn ();
			else
				son = (getStartOn ().compareTo (e.getStartOn ()) < 0 ? getStartOn ().longValue () : e.getStartOn ().longValue ());
			long eon = 0;
			if (getEndOn () == null)
				eon = e.getEndOn ();
			else
				eon = (getEndOn ().compareTo (e.getEndOn ()) > 0 ? getEndOn ().longValue () : e.getEndOn ().longValue ());
			long rspan = eon - son;
			if (rspan > getMaxSpan ())
				return;
		}

		// A result of 1 is a new entry, so the stream count rises; 2 is an update of an existing
		// entry, so only the times and update counters change; any other result changes no
		// counter.
		int res = rix.add (e);
		if (res == 1)
		{
			getStream ().increment ();
			long laston = System.currentTimeMillis ();
			getStream ().setLastOn (laston);
			EventCache.eventlaston = laston;
			ekey.eventlaston = laston;
			ekey.getResource ().eventlaston = laston;
			EventCache.eventinserts ++;
			ekey.eventinserts ++;
			getStream ().eventinserts ++;
			ekey.getResource ().eventinserts ++;
		}
		else if (res == 2)
		{
			long laston = System.currentTimeMillis ();
			getStream ().setLastOn (laston);
			EventCache.eventlaston = laston;
			ekey.eventlaston = laston;
			ekey.getResource ().eventlaston = laston;
			EventCache.eventupdates ++;
			ekey.eventupdates ++;
			getStream ().eventupdates ++;
			ekey.getResource ().eventupdates ++;
		}

	}

	/**
	 * Counts a deletion only when the index reports 3, under the same lock as the other index
	 * edits.
	 */
	public void remove (Event e)
	{
		//## Handle synchronization in code, instead of synchronized map or list.
		synchronized (rix)
		{
			if (rix.remove (e) == 3)
			{
				if (stm != null)
					stm.decrement ();
				EventCache.eventdeletes ++;
				ekey.eventdeletes ++;
				if (stm != null)
					stm.eventdeletes ++;
				ekey.getResource ().eventdeletes ++;
			}
		}
	}

	public int getMaxSize ()
	{
		return maxsize;
	}

	/**
	 * Returns how many events were dropped. The result is 0 when the line is empty, already within
	 * the limit, or the limit is negative; a limit of 0 or a single stored event clears the line.
	 * Otherwise the first events are removed one at a time. Example: 10 events with maxsize 7 give
	 * 3 overflows, so the first three are removed and 3 is returned.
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
                                                Event fe = getFirst ();
                                                if (fe == null)
                                                {
                                                        x += size ();
                                                        clear ();
                                                        return x;
                                                }
                                                remove (fe);
                                                // If the first event is still equal to the one just
                                                // removed, the removal had no effect, so the whole
                                                // line is cleared instead of looping. The result
                                                // adds the cleared size to the removals made so far.
                                                Event nextfe = getFirst ();
                                                if (nextfe != null && fe.equals (nextfe))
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
                                        //## Nuke the EventLine.
                                        x += size ();
                                        clear ();
                                        return x;
                                }
			}
		}
	}

	public long getMaxSpan ()
	{
		return maxspan;
	}

	/**
	 * Returns how many events were dropped, using the same cases as setMaxSize but testing span.
	 * Example: span 500 with maxspan 300 removes first events until the span is at most 300. If it
	 * takes as many removals as the starting size, whatever remains is cleared.
	 */
	public int setMaxSpan (long maxspan)
	{
		this.maxspan = maxspan;
		if (isEmpty () || span () <= maxspan || maxspan < 0)
			return 0;
		else if (maxspan == 0 || size () == 1)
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
				//## Bound the loop in case removals do not shrink the span.
				int maxlimit = size ();
                                try
                                {
                                        x = 0;
                                        while (span () > maxspan)
                                        {
                                                if (x >= maxlimit)
                                                {
                                                        x += size ();
                                                        clear ();
                                                        return x;
                                                }
                                                else if (isEmpty ())
                                                        return x;
                                                Event fe = getFirst ();
                                                if (fe == null)
                                                {
                                                        x += size ();
                                                        clear ();
                                                        return x;
                                                }
                                                remove (fe);
                                                Event nextfe = getFirst ();
                                                if (nextfe != null && fe.equals (nextfe))
                                                {
                                                        x += size ();
                                                        clear ();
                                                        return x;
                                                }
                                                x ++;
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
                                        //## Nuke the EventLine.
                                        x += size ();
                                        clear ();
                                        return x;
                                }
			}
		}
	}

	public void clear ()
	{
		// Needs a key, since the key and its resource hold the counters. The current size is added
		// to the clear counters before the index is emptied.
		int clears = size ();
		EventCache.eventclears += clears;
		ekey.eventclears += clears;
		if (stm != null)
			stm.eventclears += clears;
		ekey.getResource ().eventclears += clears;
		rix.clear ();
	}

	public String toString ()
	{
		// An empty line renders as null. Otherwise an XML-like element holds the limits, the key
		// and one event per CRLF-terminated line.
		if (isEmpty ())
			return null;
		StringBuffer content = new StringBuffer ();
		content.append ("    <EventLine");
		content.append (" size=\"" + size () + "\"");
		content.append (" span=\"" + span () + "\"");
		content.append (" maxsize=\"" + getMaxSize () + "\"");
		content.append (" maxspan=\"" + getMaxSpan () + "\"");
		content.append (">\r\n");
		content.append ("    " + getEventKey ().toString () + "\r\n");
		Range[] rlist = rix.getList ();
		if (rlist != null && rlist.length > 0)
		{
			for (int i = 0; i < rlist.length; i++)
				content.append ("    " + rlist[i] + "\r\n");
		}
		content.append ("    </EventLine>");
		return content.toString ();
	}

}
