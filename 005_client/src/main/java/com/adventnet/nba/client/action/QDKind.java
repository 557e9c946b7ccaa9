/*
 * Collects totals for one kind: resources keyed by name in a hash map, and timeline entries keyed
 * by timeslot in a sorted map. Entries that share a key are merged by adding the old counts into
 * the new object. The kind's events counter grows with each timeline added and shrinks by the
 * stored total of a timeline removed, while adding or removing resources leaves it unchanged.
 * getQDResourceList returns resources in descending event order and caches the sorted array, and
 * getQDTimeLineList returns timelines in ascending timeslot order. Both return null, not an empty
 * array, when nothing has been added.
 */
package com.adventnet.nba.client.action;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeMap;

/*------------------------------------------------------------------------
 This class serves as the DTO which has getter and setter methods
 related to a Kind.
------------------------------------------------------------------------*/

public class QDKind
{
    private Integer id = null;
    private String name = null;
    private String urlcrit = null;
    private String url = null;

    /**
     * Changed only by add(QDTimeLine), remove(Long) and setEvents; resource adds and removes never
     * touch it.
     */
    private long events = 0;

    /**
     * Keyed by QDResource.getName(), so a later resource with the same name replaces the earlier
     * one.
     */
    private HashMap rscmap = null;
    /**
     * Sorted copy of rscmap's values, built on demand by getQDResourceList and set to null by add
     * and remove of a resource.
     */
    private QDResource[] rsclist = null;
    /**
     * A TreeMap, so its values come out in ascending timeslot order.
     */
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
        // The comparator sorts by ascending event count. Arrays.sort on objects is stable, so
        // equal counts keep the hash map's iteration order, which the reversal below then flips.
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
        // Reverses the ascending array: counts 2, 5, 9 come out as 9, 5, 2.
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

        // A new array is built on each call, so callers may reorder it. The QDTimeLine objects in
        // it are the same ones held in the map.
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

        // put returns the entry it replaced, and its events are folded into the new object. An x
        // with 4 events followed by another x with 3 leaves one x with 7. The passed object is
        // changed and the old one is dropped.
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
        // Removing a resource leaves this kind's events total as it was.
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

        // The total grows by the incoming timeline's own count before any merge, because a
        // previous entry's count is already included. After 4 then 3 in the same slot, the total
        // is 7, matching the merged entry.
        setEvents( getEvents() + tline.getEvents() );

        // A timeslot already present is replaced, and the new object absorbs the old one's events,
        // resources and problems.
        QDTimeLine prevT = (QDTimeLine) this.timeslotmap.put(tline.getTimeslot(), tline);
        if (prevT != null)
        {
            tline.setEvents( tline.getEvents() + prevT.getEvents() );
            tline.setResources( tline.getResources() + prevT.getResources() );
            tline.setProblems( tline.getProblems() + prevT.getProblems() );
        }
    }

    public void remove(Long timeslot)
    {
        if ( (timeslot == null) || (this.timeslotmap == null) || (this.timeslotmap.size() == 0) )
        {
            return;
        }
        // Subtracting the stored entry's events undoes every add into that slot at once; in the
        // example above the total drops from 7 to 0.
        QDTimeLine prevT = (QDTimeLine) this.timeslotmap.remove(timeslot);
        if (prevT != null)
        {
            setEvents( getEvents() - prevT.getEvents() );
        }
    }

}
