/*
 * Wraps a long score that orders and compares equal against other EventScores and plain Long
 * values, so a score can be looked up with a bare Long. It also holds a set of event keys. One key
 * is kept in a single field, and two or more move into a HashMap that maps each key to itself.
 * Removing back down to one entry moves the last key into the field again.
 */
package com.adventnet.nba.store;

import com.adventnet.nba.data.EventKey;

import java.util.Comparator;
import java.util.HashMap;

public class EventScore implements Comparable, Comparator
{
	private long score = -1;
	private EventKey ekeyone = null;
	private HashMap ekeyMap = null;

	public EventScore ()
	{
	}

	public EventScore (long score)
	{
		this.score = score;
	}

	public long getScore ()
	{
		return score;
	}

	public void setScore (long score)
	{
		this.score = score;
	}

	/**
	 * Uses the same formula as Long.hashCode, so a score and a Long of equal value hash alike,
	 * matching equals.
	 */
	public int hashCode ()
	{
		return (int) (getScore () ^ (getScore () >>> 32));
	}

	public boolean equals (Object o)
	{
		try
		{
			return (compare (this, o) == 0 ? true : false);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	public int compareTo (Object o)
	{
		return compare (this, o);
	}

	/**
	 * Compares any mix of EventScore and Long by value and returns -1, 0 or 1. Example: EventScore
	 * 5 against Long 7 gives -1. A null argument gives -100, which equals reads as not equal.
	 */
	public int compare (Object o1, Object o2)
	{
		long l1 = 0, l2 = 0;
		if (o1 instanceof EventScore && o2 instanceof EventScore)
		{
			l1 = ((EventScore) o1).getScore ();
			l2 = ((EventScore) o2).getScore ();
		}
		else if (o1 instanceof Long && o2 instanceof EventScore)
		{
			l1 = ((Long) o1).longValue ();
			l2 = ((EventScore) o2).getScore ();
		}
		else if (o1 instanceof EventScore && o2 instanceof Long)
		{
			l1 = ((EventScore) o1).getScore ();
			l2 = ((Long) o2).longValue ();
		}
		else if (o1 instanceof Long && o2 instanceof Long)
		{
			l1 = ((Long) o1).longValue ();
			l2 = ((Long) o2).longValue ();
		}
		else if (o1 == null || o2 == null)
		{
			return(-100);
		}
		else
		{
			EventScore es1 = (EventScore) o1;
			EventScore es2 = (EventScore) o2;
			return(-100);
		}
		return(l1 < l2 ? -1 : (l1 == l2 ? 0 : 1));
	}

	/**
	 * A key held in the single field counts as 1 without touching the map.
	 */
	public int size ()
	{
		if (ekeyone != null)
			return 1;
		return (ekeyMap == null ? 0 : ekeyMap.size ());
	}

	public boolean contains (EventKey ekey)
	{
		return (get (ekey) != null);
	}

	public EventKey get (EventKey ekey)
	{
		if (ekey == null)
			return null;
		if (ekeyone != null)
			return(ekeyone.equals (ekey) ? ekeyone : null);
		if (ekeyMap != null)
			return (EventKey) ekeyMap.get (ekey);
		return null;
	}

	public EventKey[] getList ()
	{
		if (ekeyone != null)
			return new EventKey[] {ekeyone};
		if (ekeyMap == null || ekeyMap.size () <= 0)
			return null;
		Object[] keys = ekeyMap.keySet ().toArray ();
		EventKey[] ekeylist = new EventKey[keys.length];
		System.arraycopy (keys, 0, ekeylist, 0, keys.length);
		return ekeylist;
	}

	//## Uniqueness.
	public void add (EventKey ekey)
	{
		if (ekey == null)
			return;
		// Example: the first key goes into the single field, and an equal key replaces it there. A
		// different key moves both into a new map, where each key maps to itself so get returns
		// the stored instance.
		if (size () == 0)
			ekeyone = ekey;
		else if (size () == 1 && ekeyone.equals (ekey))
			ekeyone = ekey;
		else
                {
                        if (size () == 1)
                        {
			        ekeyMap = new HashMap ();
			        ekeyMap.put (ekeyone, ekeyone);
                                ekeyone = null;
                        }

		        ekeyMap.put (ekey, ekey);
                }
	}

	public void remove (EventKey ekey)
	{
		if (ekey == null)
                        return;
		// While one key is held, a non-matching key leaves it in place.
		if (ekeyone != null)
		{
	        	if (ekeyone.equals (ekey))
				ekeyone = null;
			return;
		}
		if (ekeyMap != null)
		{
			ekeyMap.remove (ekey);
                        // An emptied map is dropped, and a map left with one entry moves that key
                        // back to the single field. The key is also its own value, so the value
                        // works as the remove argument.
                        if (ekeyMap.size () == 0)
                                ekeyMap = null;
                        else if (ekeyMap.size () == 1)
                        {
                                Object[] objlist = ekeyMap.values ().toArray ();
                                EventKey evekey = (EventKey) ekeyMap.remove (objlist[0]);
                                ekeyone = evekey;
                                ekeyMap = null;
                        }
		}
	}

        /**
         * Drops every key; the score is left unchanged.
         */
        public void clear ()
        {
		ekeyone = null;
                ekeyMap = null;
        }
}
