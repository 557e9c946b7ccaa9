/*
 * Collects totals for one resource: problems keyed by their Integer id in a hash map, and timeline
 * entries keyed by timeslot in a sorted map. A new entry with an existing key replaces the old one
 * after absorbing its counts. The events counter follows the timelines added and removed, while
 * the problems counter is only ever set from outside and is not derived from the problem map.
 * getQDProblemList returns problems by descending event count and caches that array until the next
 * problem add or remove. getQDTimeLineList returns timelines by ascending timeslot, and both
 * return null when nothing has been added.
 */
package com.adventnet.nba.client.action;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeMap;

/*------------------------------------------------------------------------
 This class serves as the DTO which has getter and setter methods
 related to a Resource.
------------------------------------------------------------------------*/

public class QDResource
{
    private String name = null;
    private String urlcrit = null;
    private String url = null;

    /**
     * Changed only by add(QDTimeLine), remove(Long) and setEvents.
     */
    private long events = 0;
    /**
     * Set only through setProblems; adding or removing entries in pbmmap does not update it.
     */
    private long pbms = 0L;

    /**
     * Keyed by QDProblem.getId(); a problem whose id is already present replaces the earlier one.
     */
    private HashMap pbmmap = null;
    /**
     * Sorted cache built by getQDProblemList and set to null by add and remove of a problem.
     */
    private QDProblem[] pbmlist = null;
    private TreeMap timeslotmap = null;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getUrlCriteria()
    {
        return urlcrit;
    }

    public void setUrlCriteria(String urlcrit)
    {
        this.urlcrit = urlcrit;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public long getEvents()
    {
        return events;
    }

    public void setEvents(long events)
    {
        this.events = events;
    }

    public long getProblems()
    {
        return pbms;
    }

    public void setProblems(long pbms)
    {
        this.pbms = pbms;
    }

    public QDProblem[] getQDProblemList()
    {
        if ( (this.pbmmap == null) || (this.pbmmap.size() == 0) )
        {
            return null;
        }
        // The cached array is reused until a problem is added or removed, which clears it.
        if ( (this.pbmlist != null) && (this.pbmlist.length == this.pbmmap.size()) )
        {
            return this.pbmlist;
        }

        Object[] oarr = this.pbmmap.values().toArray();
        // Ascending event count; the stable sort keeps ties in hash map order, and the reversal
        // below then flips them.
        Arrays.sort(oarr,
                              new Comparator() {
                                  public int compare(Object lhs,
                                                     Object rhs)
                                  {
                                      long events1 = ((QDProblem) lhs).getEvents();
                                      long events2 = ((QDProblem) rhs).getEvents();
                                      return (events1==events2 ? 0 : (events1 < events2 ? -1 : 1));
                                  }
                              });

        // highest event count first
        this.pbmlist = new QDProblem[oarr.length];
        // Reversal turns ascending counts 2, 4, 9 into 9, 4, 2.
        for (int i=0; i<oarr.length; i++)
        {
            this.pbmlist[i] = (QDProblem) oarr[oarr.length-1-i];
        }
        return this.pbmlist;
    }

    public QDTimeLine[] getQDTimeLineList()
    {
        if ( (this.timeslotmap == null) || (this.timeslotmap.size() == 0) )
        {
            return null;
        }

        // A new array each call, in ascending timeslot order; the elements are the map's own
        // objects.
        Object[] oarr = this.timeslotmap.values().toArray();
        QDTimeLine[] tlineList = new QDTimeLine[oarr.length];
        System.arraycopy(oarr, 0, tlineList, 0, oarr.length);
        return tlineList;
    }

    public void add(QDProblem pbm)
    {
        if (pbm == null)
        {
            return;
        }
        if (this.pbmmap == null)
        {
            this.pbmmap = new HashMap();
        }

        // The replaced problem's events are added into the new one, so 6 then 1 under one id
        // leaves a single entry with 7. The passed object is changed.
        QDProblem prevP = (QDProblem) this.pbmmap.put(pbm.getId(), pbm);
        this.pbmlist = null;
        if (prevP != null)
        {
            pbm.setEvents(pbm.getEvents() + prevP.getEvents());
        }
    }

    public void remove(Integer id)
    {
        if ( (id == null) || (this.pbmmap == null) || (this.pbmmap.size() == 0) )
        {
            return;
        }
        // Neither the events total nor the problems counter changes here.
        QDProblem prevP = (QDProblem) this.pbmmap.remove(id);
        this.pbmlist = null;
    }

    public void add(QDTimeLine tline)
    {
        if (tline == null)
        {
            return;
        }
        if (this.timeslotmap == null)
        {
            this.timeslotmap = new TreeMap();
        }

        // Only the incoming count is added, because an earlier entry in the slot was counted on
        // arrival. Adding 5 then 2 to one slot gives a total of 7, equal to the merged entry.
        setEvents( getEvents() + tline.getEvents() );

        // On a repeated timeslot only events and problems are merged; the incoming timeline's
        // resources value is kept as it came.
        QDTimeLine prevT = (QDTimeLine) this.timeslotmap.put(tline.getTimeslot(), tline);
        if (prevT != null)
        {
            tline.setEvents( tline.getEvents() + prevT.getEvents() );
            tline.setProblems( tline.getProblems() + prevT.getProblems() );
        }
    }

    public void remove(Long timeslot)
    {
        if ( (timeslot == null) || (this.timeslotmap == null) || (this.timeslotmap.size() == 0) )
        {
            return;
        }
        // Subtracting the merged entry's events removes everything added to that slot: 7 minus 7
        // in the example above.
        QDTimeLine prevT = (QDTimeLine) this.timeslotmap.remove(timeslot);
        if (prevT != null)
        {
            setEvents( getEvents() - prevT.getEvents() );
        }
    }

}
