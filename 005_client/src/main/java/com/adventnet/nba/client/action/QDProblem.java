/*
 * Collects totals for one problem: resources keyed by name in a hash map, and timeline entries
 * keyed by timeslot in a sorted map. A new entry with an existing key replaces the old one after
 * absorbing its counts. The events counter follows the timelines added and removed, while the
 * resources counter is only ever set from outside and is not derived from the resource map.
 * getQDResourceList gives resources by descending event count and caches that array until the next
 * resource add or remove. getQDTimeLineList gives timelines by ascending timeslot, and both return
 * null when empty.
 */
package com.adventnet.nba.client.action;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeMap;

/*------------------------------------------------------------------------
 This class serves as the DTO which has getter and setter methods
 related to a Problem.
------------------------------------------------------------------------*/

public class QDProblem
{
    private Integer id = null;
    private String name = null;
    private String urlcrit = null;
    private String url = null;

    /**
     * Changed only by add(QDTimeLine), remove(Long) and setEvents.
     */
    private long events = 0;
    /**
     * Set only through setResources; adding or removing resources in rscmap does not update it.
     */
    private long rscs = 0L;

    /**
     * Keyed by QDResource.getName(); a resource with a name already present replaces the earlier
     * one.
     */
    private HashMap rscmap = null;
    /**
     * Sorted cache built by getQDResourceList and set to null by add and remove of a resource.
     */
    private QDResource[] rsclist = null;
    private TreeMap timeslotmap = null;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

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

    public long getResources()
    {
        return this.rscs;
    }

    public void setResources(long rscs)
    {
        this.rscs = rscs;
    }

    public QDResource[] getQDResourceList()
    {
        if ( (this.rscmap == null) || (this.rscmap.size() == 0) )
        {
            return null;
        }
        // The cached array is reused until a resource is added or removed, which clears it.
        if ( (this.rsclist != null) && (this.rsclist.length == this.rscmap.size()) )
        {
            return this.rsclist;
        }

        Object[] oarr = this.rscmap.values().toArray();
        // Ascending event count; the sort is stable, so ties keep the hash map's order before the
        // reversal below flips them.
        Arrays.sort(oarr,
                              new Comparator() {
                                  public int compare(Object lhs,
                                                     Object rhs)
                                  {
                                      long events1 = ((QDResource) lhs).getEvents();
                                      long events2 = ((QDResource) rhs).getEvents();
                                      return (events1==events2 ? 0 : (events1 < events2 ? -1 : 1));
                                  }
                              });

        // highest event count first
        this.rsclist = new QDResource[oarr.length];
        // Reversal turns ascending counts 1, 6, 6, 8 into 8, 6, 6, 1.
        for (int i=0; i<oarr.length; i++)
        {
            this.rsclist[i] = (QDResource) oarr[oarr.length-1-i];
        }
        return this.rsclist;
    }

    public QDTimeLine[] getQDTimeLineList()
    {
        if ( (this.timeslotmap == null) || (this.timeslotmap.size() == 0) )
        {
            return null;
        }

        // Copied into a new array each call, in ascending timeslot order; the elements are the
        // map's own objects.
        Object[] oarr = this.timeslotmap.values().toArray();
        QDTimeLine[] tlineList = new QDTimeLine[oarr.length];
        System.arraycopy(oarr, 0, tlineList, 0, oarr.length);
        return tlineList;
    }

    public void add(QDResource rsc)
    {
        if (rsc == null)
        {
            return;
        }
        if (this.rscmap == null)
        {
            this.rscmap = new HashMap();
        }

        // The replaced resource's events are added to the new one, so 5 then 2 under one name
        // leaves a single entry with 7. The passed object itself is changed.
        QDResource prevR = (QDResource) this.rscmap.put(rsc.getName(), rsc);
        this.rsclist = null;
        if (prevR != null)
        {
            rsc.setEvents(rsc.getEvents() + prevR.getEvents());
        }
    }

    public void remove(String rsc)
    {
        if ( (rsc == null) || (this.rscmap == null) || (this.rscmap.size() == 0) )
        {
            return;
        }
        // Neither the events total nor the resources counter changes here.
        QDResource prevR = (QDResource) this.rscmap.remove(rsc);
        this.rsclist = null;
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

        // Only the incoming count is added, since a previous entry in the same slot was already
        // counted. Slots added as 2 then 6 give a total of 8, equal to the merged entry.
        setEvents( getEvents() + tline.getEvents() );

        // On a repeated timeslot only events and resources are merged; the incoming timeline's
        // problems value is kept as it came.
        QDTimeLine prevT = (QDTimeLine) this.timeslotmap.put(tline.getTimeslot(), tline);
        if (prevT != null)
        {
            tline.setEvents( tline.getEvents() + prevT.getEvents() );
            tline.setResources( tline.getResources() + prevT.getResources() );
        }
    }

    public void remove(Long timeslot)
    {
        if ( (timeslot == null) || (this.timeslotmap == null) || (this.timeslotmap.size() == 0) )
        {
            return;
        }
        // Subtracting the merged entry's events removes everything added to that slot: 8 minus 8
        // in the example above.
        QDTimeLine prevT = (QDTimeLine) this.timeslotmap.remove(timeslot);
        if (prevT != null)
        {
            setEvents( getEvents() - prevT.getEvents() );
        }
    }

}
