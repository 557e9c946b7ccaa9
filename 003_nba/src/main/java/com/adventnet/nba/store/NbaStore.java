package com.adventnet.nba.store;

import com.adventnet.nba.data.Event;
import com.adventnet.nba.data.GenEvent;
import com.adventnet.nba.data.Record;
import com.adventnet.nba.data.Resource;
import com.adventnet.nba.dstruct.Range;
import com.adventnet.nba.engine.GenLedger;
import com.adventnet.nba.engine.NbaSession;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;

/*
 * Represents the per-session store holding the record, event and resource caches
 */
public class NbaStore
{
    // Catalog
    private ParameterCatalog pci = null;

    /* Attributes */

    // Owner
    private NbaSession owner = null;

    // Record Cache
    private volatile RecordCache recCacheOne = null;

    // Event Cache
    private volatile EventCache eveCacheOne = null;

    // Resource Cache
    private volatile ResourceCache rscCacheOne = null;
    /**
     * Off by default. While off, resources passed to add(Resource) are dropped and no resource
     * cache is created.
     */
    private boolean isrscCacheOn = false;

    /**
     * Constructor
     */
    public NbaStore(NbaSession owner)
    {
        this.owner = owner;

        // Catalog
        pci = ParameterCatalog.getInstance();

        // A missing RESOURCE_CACHE parameter or null value throws inside the try below and is
        // swallowed, so the resource cache stays off.
        Parameter param = pci.get("RESOURCE_CACHE");

        try
        {
            String value = param.getValue();

            // Case-insensitive and trimmed, so " on " turns the cache on; any other value leaves
            // it off.
            if (value.trim().equalsIgnoreCase("ON"))
            {
                setResourceCacheOn(true);
            }
        }
        catch(Exception e) {}
    }

    /**********/

    /**
     * Method to return the session to which the store belongs
     */
    public NbaSession getSession()
    {
        return this.owner;
    }

    /**
     * Method to clear the store
     */
    public void clear()
    {
        // Only the references are dropped. Each cache is rebuilt empty by its next add, reading
        // the catalog parameters again. The resource cache flag is left as it is.
        recCacheOne = null;
        eveCacheOne = null;
        rscCacheOne = null;
    }

    /**********/

    /**
     * Method to determine whether resource store is on or not
     */
    public boolean isResourceCacheOn()
    {
        return this.isrscCacheOn;
    }

    /**
     * Method to turn on/off the resource store
     */
    public void setResourceCacheOn(boolean isrscCacheOn)
    {
        this.isrscCacheOn = isrscCacheOn;
        // Turning the cache off discards its contents. Turning it back on starts empty, and the
        // cache is built on the next add.
        if (!isrscCacheOn)
        {
            rscCacheOne = null;
        }
    }

    /**
     * Method to get the resource cache maintained by this store
     */
    public ResourceCache getResourceCache()
    {
        return rscCacheOne;
    }

    /**
     * Method to add a resource into the cache
     */
    public void add(Resource rsc)
    {
        /*
         * Sanity check
         */
        if (!isResourceCacheOn() || rsc == null)
        {
            return;
        }

        /*
         * Add a resource into the cache
         */
        if (rscCacheOne == null)
        {
            // Double-checked creation under the store's lock. The second null check stops two
            // threads that both saw null from each building a cache and one replacing the other.
            synchronized(this)
            {
                if (rscCacheOne == null)
                {
                    rscCacheOne = genResourceCache();
                }
            }
        }

        // Add the resource
        rscCacheOne.add(rsc);
    }

    /**
     * Method to remove a resource from the cache
     */
    public void remove(Resource rsc)
    {
        /*
         * Sanity check
         */
        if (rsc == null)
        {
            return;
        }

        // This does not check isResourceCacheOn; it removes from whatever cache exists. A missing
        // or empty cache makes this a no-op.
        if (rscCacheOne == null || rscCacheOne.isEmpty())
        {
            return;
        }

        /*
         * Remove a resource from the cache
         */
        rscCacheOne.remove(rsc);
    }

    /**********/

    /**
     * Method to get the record cache maintained by this store
     */
    public RecordCache getRecordCache()
    {
        return recCacheOne;
    }

    /**
     * Method to add a record into the cache
     */
    public void add(Record rec)
    {
        /*
         * Sanity check
         */
        if (rec == null || rec.getRecordKey() == null || rec.getSeqNo() == null)
        {
            // The record key selects the line and the sequence number orders the record within it,
            // so a record missing either is ignored.
            return;
        }

        /*
         * Add a record into the cache
         */
        if (recCacheOne == null)
        {
            synchronized(this)
            {
                if (recCacheOne == null)
                {
                    recCacheOne = genRecordCache();
                }
            }
        }

        // Get the line
        RecordLine rline = recCacheOne.get(rec.getRecordKey());
        // New lines are created only under the record cache's lock. The key is looked up again
        // after locking, so two threads adding the first record for one key end up sharing a
        // single line.
        if (rline == null)
        {
            synchronized(recCacheOne)
            {
                // Get the line again
                rline = recCacheOne.get(rec.getRecordKey());

                // Create a new line
                if (rline == null)
                {
                    // Resolve the stream
                    Stream stm = StreamCatalog.getInstance().getResolvedStream(rec.getStream());

                    // Sanity check - record streams only
                    if (stm == null || stm.getType().intValue() != 2)
                    {
                        // Only type 2 streams get record lines. Records of any other or unresolved
                        // stream are dropped without creating a line.
                        return;
                    }

                    // Create the line
                    rline = new RecordLine(rec.getRecordKey());

                    // Set the maximum size
                    if (stm.getMaxSize() != null)
                    {
                        // A null stream max size leaves the line unlimited (RecordLine defaults to
                        // -1).
                        rline.setMaxSize(stm.getMaxSize().intValue());
                    }

                    // The record goes into the line before the line is published. If the record
                    // cache is full or has max size 0, RecordCache.add rejects the line and this
                    // record is lost with it.
                    rline.add(rec);
                    recCacheOne.add(rline);
                }
                else
                {
                    rline.add(rec);
                }
            }
        }
        else  // Add a record into the line
        {
            // Under the cache lock: removeFast drops a line that it finds empty under this lock, so a
            // line no longer in the cache is made anew rather than added to and lost.
            synchronized(recCacheOne)
            {
                if (recCacheOne.get(rec.getRecordKey()) == rline)
                {
                    rline.add(rec);
                    return;
                }
            }
            add(rec);
        }
    }

    /**
     * Method to remove a record from the cache
     */
    public void remove(Record rec)
    {
        /*
         * Sanity check
         */
        if (rec == null || rec.getRecordKey() == null || rec.getSeqNo() == null)
        {
            return;
        }

        // Nothing cached means nothing to remove.
        if (recCacheOne == null || recCacheOne.isEmpty())
        {
            return;
        }

        /*
         * Remove a record from the cache
         */

        // Get the line
        RecordLine rline = recCacheOne.get(rec.getRecordKey());
        if (rline == null)
        {
            return;
        }

        // Remove the record
        rline.remove(rec.getSeqNo());

        // Remove the line if necessary
        if (rline.isEmpty())
        {
            // Dropping an empty line is rechecked under the cache lock, so a line that regained a
            // record after the first check is kept. In process mode -1 or insert mode -2,
            // RecordLine.remove removes nothing, so the line never empties here.
            synchronized(recCacheOne)
            {
                // Check the line again, and that the key still holds it: a drained line dropped
                // before may have been made anew for the key, with records still to process
                if (rline.isEmpty() && recCacheOne.get(rec.getRecordKey()) == rline)
                {
                    recCacheOne.remove(rec.getRecordKey());
                }
            }
        }
    }

    /**
     * Method to remove a record from the cache - faster
     */
    public void removeFast(Record rec, RecordLine rline)
    {
        /*
         * Sanity check
         */
        if (rec == null || rec.getSeqNo() == null)
        {
            // The caller supplies the line holding rec, which skips the key lookup. The record key
            // is used only to drop the line from the cache once it is empty.
            return;
        }

        if (rline == null)
        {
            return;
        }

        /*
         * Remove a record from the cache
         */
        rline.remove(rec.getSeqNo());

        // Remove the line if necessary
        if (rline.isEmpty())
        {
            // This locks recCacheOne, so it relies on the supplied line having come from this
            // store's existing record cache.
            synchronized(recCacheOne)
            {
                // Check the line again, and that the key still holds it: a drained line dropped
                // before may have been made anew for the key, with records still to process
                if (rline.isEmpty() && recCacheOne.get(rec.getRecordKey()) == rline)
                {
                    recCacheOne.remove(rec.getRecordKey());
                }
            }
        }
    }

    /**********/

    /**
     * Method to get the event cache maintained by this store
     */
    public EventCache getEventCache()
    {
        return eveCacheOne;
    }

    /**
     * Method to add an event into the cache
     */
    public void add(Event eve)
    {
        /*
         * Sanity check
         */
        if (eve == null || eve.getEventKey() == null || eve.getStartOn() == null || eve.getEndOn() == null)
        {
            // An event needs a key, a start and an end to be cached.
            return;
        }

        /*
         * Add an event into the cache
         */
        if (eveCacheOne == null)
        {
            synchronized(this)
            {
                if (eveCacheOne == null)
                {
                    eveCacheOne = genEventCache();
                }
            }
        }

        // Get the line
        EventLine eline = eveCacheOne.get(eve.getEventKey());
        if (eline == null)
        {
            // This uses the same create-under-lock and recheck pattern as record lines, so one
            // line exists per event key.
            synchronized(eveCacheOne)
            {
                // Get the line again
                eline = eveCacheOne.get(eve.getEventKey());

                if (eline == null)
                {
                    // Resolve the stream
                    Stream stm = StreamCatalog.getInstance().getResolvedStream(eve.getStream());

                    // Sanity check - event streams only
                    if (stm == null || stm.getType().intValue() != 1)
                    {
                        // Only type 1 streams get event lines. Returning here also skips linking
                        // the event to a line.
                        return;
                    }

                    // Get the comparator
                    Range evecmptr = null;

                    // Streams without their own comparator order their line with a GenEvent.
                    evecmptr = (stm.getComparator() == null) ? new GenEvent() : stm.getComparator();

                    // Create a new line
                    eline = new EventLine(evecmptr);

                     // Set the event key
                    eline.setEventKey(eve.getEventKey());

                    // Set the maximum size
                    if (stm.getMaxSize() != null)
                    {
                        eline.setMaxSize(stm.getMaxSize().intValue());
                    }

                    // Set the maximum span
                    if (stm.getMaxSpan() != null)
                    {
                         // A null max size or max span leaves that limit unset on the line.
                         eline.setMaxSpan(stm.getMaxSpan().longValue());
                    }

                    // Add the event into the line
                    eline.add(eve);

                    // Add the line into the cache
                    eveCacheOne.add(eline);
                }
                else  // Add a event into the line
                {
                    eline.add(eve);
                }
            }
        }
        else  // Add a event into the line
        {
            // After any successful path the event is cast to GenEvent and pointed at its line, so
            // every event passed here must be a GenEvent. As for records, a line that removeFast has
            // dropped is made anew.
            synchronized(eveCacheOne)
            {
                if (eveCacheOne.get(eve.getEventKey()) != eline)
                {
                    add(eve);
                    return;
                }
                eline.add(eve);
            }
        }

        // Set the event line into the event
        ((GenEvent)eve).setEventLine(eline);
    }

    /**
     * Method to remove an event from the cache
     */
    public void remove(Event eve)
    {
        /*
         * Sanity check
         */
        if (eve == null || eve.getEventKey() == null || eve.getStartOn() == null || eve.getEndOn() == null)
        {
            return;
        }

        if (eveCacheOne == null || eveCacheOne.isEmpty())
        {
            return;
        }

        /*
         * Remove an event from the cache
         */

        // Get the line
        EventLine eline = eveCacheOne.get(eve.getEventKey());
        if (eline == null)
        {
            return;
        }

        // Remove the event
        eline.remove(eve);

        // Remove the line if necessary
        if (eline.isEmpty())
        {
            // Get the process and insert ledgers
            GenLedger pledger = (GenLedger) eline.getProcessLedger();
            GenLedger iledger = (GenLedger) eline.getInsertLedger();

            // An empty line is kept while either its process or insert ledger is present and not
            // clear. It is removed only when both ledgers are absent or clear.
            if ((pledger == null || pledger.isClear()) && (iledger == null || iledger.isClear()))
            {
                synchronized(eveCacheOne)
                {
                    // Check the line again
                    if (eline.isEmpty() && (pledger == null || pledger.isClear()) && (iledger == null || iledger.isClear())
                        && eveCacheOne.get(eve.getEventKey()) == eline)
                    {
                        // The emptiness, ledger state and line are checked again under the lock, since
                        // another thread may have added to the line, touched a ledger or replaced the line meanwhile.
                        eveCacheOne.remove(eve.getEventKey());
                    }
                }
            }
        }
    }

    /**
     * Method to remove an event from the cache - faster
     */
    public void removeFast(Event eve, EventLine eline)
    {
        /*
         * Sanity check
         */
        if (eve == null || eve.getEventKey() == null || eve.getStartOn() == null || eve.getEndOn() == null)
        {
            return;
        }

        // The caller must pass the line that holds eve; no key lookup is done.
        if (eline == null)
        {
            return;
        }

        /*
         * Remove the event
         */
        eline.remove(eve);

        // Remove the line if necessary
        if (eline.isEmpty())
        {
            // Get the process and insert ledgers
            GenLedger pledger = (GenLedger) eline.getProcessLedger();
            GenLedger iledger = (GenLedger) eline.getInsertLedger();

            if ((pledger == null || pledger.isClear()) && (iledger == null || iledger.isClear()))
            {
                synchronized(eveCacheOne)
                {
                    // Check the line again
                    if (eline.isEmpty() && (pledger == null || pledger.isClear()) && (iledger == null || iledger.isClear())
                        && eveCacheOne.get(eve.getEventKey()) == eline)
                    {
                        eveCacheOne.remove(eve.getEventKey());
                    }
                }
            }
        }
    }

    /**********/

    /**
     * Method to add a pending event into the cache
     */
    public void addPendingEvent(Event eve)
    {
        /*
         * Sanity check
         */
        if (eve == null || eve.getStream() == null)
        {
            // Pending events are grouped by stream only, so no key or time fields are required.
            return;
        }

        /*
         * Add a pending event into the cache
         */
        if (eveCacheOne == null)
        {
            synchronized(this)
            {
                if (eveCacheOne == null)
                {
                    eveCacheOne = genEventCache();
                }
            }
        }

        // Get the event list
        EventList elist = eveCacheOne.getPendingEventList(eve.getStream());
        if (elist == null)
        {
            synchronized(eveCacheOne)
            {
                // Get the event list again
                elist = eveCacheOne.getPendingEventList(eve.getStream());

                if (elist == null)
                {
                    // Resolve the stream
                    Stream stm = StreamCatalog.getInstance().getResolvedStream(eve.getStream());

                    // Sanity check - event streams only
                    if (stm == null || stm.getType().intValue() != 1)
                    {
                        // Only type 1 streams get a pending list; other events are dropped.
                        return;
                    }

                    // Create a new list
                    elist = new EventList();

                    // Set the stream
                    elist.setStream(stm);

                    // Set the maximum size
                    if (stm.getMaxPending() != null)
                    {
                        // The stream's max pending count bounds the list; a null value leaves it
                        // unbounded.
                        elist.setMaxSize(stm.getMaxPending().intValue());
                    }

                    // Add the event into the pending list
                    elist.add(eve);

                    // Add the list into the cache
                    eveCacheOne.addPendingEvents(elist);
                }
                else  // Add a pending event into the list
                {
                    elist.add(eve);
                }
            }
        }
        else  // Add a pending event into the list
        {
            synchronized(eveCacheOne)
            {
                if (eveCacheOne.getPendingEventList(eve.getStream()) == elist)
                {
                    elist.add(eve);
                    return;
                }
            }
            addPendingEvent(eve);
        }
    }

    /**
     * Method to remove a pending event from the cache
     */
    public void removePendingEvent(Event eve)
    {
        /*
         * Sanity check
         */
        if (eve == null || eve.getStream() == null)
        {
            return;
        }

        if (eveCacheOne == null || eveCacheOne.isPendingEmpty())
        {
            return;
        }

        /*
         * Remove a pending event from the cache
         */

        // Get the list
        EventList elist = eveCacheOne.getPendingEventList(eve.getStream());
        if (elist == null)
        {
            return;
        }

        // Remove the event
        elist.remove(eve);

        // Remove the list if necessary
        if (elist.isEmpty())
        {
            // The list is dropped only if it is still empty after taking the lock, so an event
            // added in between keeps it alive.
            synchronized(eveCacheOne)
            {
                // Check the list again
                if (elist.isEmpty() && eveCacheOne.getPendingEventList(eve.getStream()) == elist)
                {
                    eveCacheOne.removePendingEvents(eve.getStream());
                }
            }
        }
    }

    /**
     * Method to remove a pending event from the cache - faster
     */
    public void removePendingEventFast(Event eve, EventList elist)
    {
        /*
         * Sanity check
         */
        if (eve == null || eve.getStream() == null)
        {
            return;
        }

        // The caller must pass the pending list for eve's stream; no lookup is done.
        if (elist == null)
        {
            return;
        }

        /*
         * Remove a pending event from the cache
         */
        elist.remove(eve);

        // Remove the list if necessary
        if (elist.isEmpty())
        {
            synchronized(eveCacheOne)
            {
                // Check the list again
                if (elist.isEmpty() && eveCacheOne.getPendingEventList(eve.getStream()) == elist)
                {
                    eveCacheOne.removePendingEvents(eve.getStream());
                }
            }
        }
    }

    /**********/

    /**
     * Method to generate a new resource cache
     */
    private ResourceCache genResourceCache()
    {
        ResourceCache rscCache = new ResourceCache();

        /* Catalog */

        try
        {
            // Set the resource cache maximum size if exists
            Parameter param = pci.get("RESOURCE_MAXSIZE");
            String value = param.getValue();
            // A missing, null or non-numeric RESOURCE_MAXSIZE falls back to 100000. " 500 " gives
            // 500 after trimming.
            rscCache.setMaxSize(Integer.parseInt(value.trim()));
        }
        catch(Exception ex)
        {
            // Set the default resource cache size
            rscCache.setMaxSize(100000);
        }

        // Each of these flags can only switch a feature on. Absent or non-ON values keep the
        // cache's own default.
        try
        {
            // Set the resource counting if exists
            Parameter param = pci.get("RESOURCE_COUNTING");
            String value = param.getValue();
            if (value.trim().equalsIgnoreCase("ON"))
            {
                rscCache.setSegmenterOn(true);
            }
        }
        catch(Exception e) {}

        try
        {
            // Set the resource scoring if exists
            Parameter param = pci.get("RESOURCE_SCORING");
            String value = param.getValue();
            if (value.trim().equalsIgnoreCase("ON"))
            {
                rscCache.setScoringOn(true);
            }
        }
        catch(Exception e) {}

        /*************/

        return rscCache;
    }

    /**
     * Method to generate a new record cache
     */
    private RecordCache genRecordCache()
    {
        RecordCache recCache = new RecordCache();

        /* Catalog */

        try
        {
            // Set the record cache maximum size if exists
            Parameter param = pci.get("RECORDKEY_MAXSIZE");
            String value = param.getValue();
            // If RECORDKEY_MAXSIZE is absent or not a number, at most 10 record keys (lines) are
            // kept per store.
            recCache.setMaxSize(Integer.parseInt(value.trim()));
        }
        catch(Exception ex)
        {
            // Set the default record cache size
            recCache.setMaxSize(10);
        }

        /*************/

        return recCache;
    }

    /**
     * Method to generate a new event cache
     */
    private EventCache genEventCache()
    {
        EventCache eveCache = new EventCache();

        /* Catalog */

        try
        {
            // Set the event key cache maximum size if exists
            Parameter param = pci.get("EVENTKEY_MAXSIZE");
            String value = param.getValue();
            // Defaults are 100000 event keys and 1000 pending keys when the parameters are absent
            // or not numbers.
            eveCache.setEkeyMaxSize(Integer.parseInt(value.trim()));
        }
        catch(Exception ex)
        {
            // Set the default event key cache size
            eveCache.setEkeyMaxSize(100000);
        }

        try
        {
            // Set the pending event key cache maximum size if exists
            Parameter param = pci.get("PENDINGKEY_MAXSIZE");
            String value = param.getValue();
            eveCache.setPendingkeyMaxSize(Integer.parseInt(value.trim()));
        }
        catch(Exception ex)
        {
            // Set the default pending event key cache size
            eveCache.setPendingkeyMaxSize(1000);
        }

        try
        {
            // Set the resource stream sorting computation if exists
            Parameter param = pci.get("RESOURCE_STREAM_SORT");
            String value = param.getValue();
            if (value.trim().equalsIgnoreCase("ON"))
            {
                eveCache.setResourceStreamSortOn(true);
            }
        }
        catch(Exception e) {}

        try
        {
            // Set the stream segmenter computation if exists
            Parameter param = pci.get("STREAM_SEGMENTER");
            String value = param.getValue();
            if (value.trim().equalsIgnoreCase("ON"))
            {
                // Each segmenter parameter switches on its own numbered slot (1 to 4)
                // independently of the others.
                eveCache.setSegmenterOn(1, true);
            }
        }
        catch(Exception e) {}

        try
        {
            // Set the stream rule type segmenter computation if exists
            Parameter param = pci.get("STREAM_RTYPE_SEGMENTER");
            String value = param.getValue();
            if (value.trim().equalsIgnoreCase("ON"))
            {
                eveCache.setSegmenterOn(2, true);
            }
        }
        catch(Exception e) {}

        try
        {
            // Set the rule type segmenter computation if exists
            Parameter param = pci.get("RTYPE_SEGMENTER");
            String value = param.getValue();
            if (value.trim().equalsIgnoreCase("ON"))
            {
                eveCache.setSegmenterOn(3, true);
            }
        }
        catch(Exception e) {}

        try
        {
            // Set the resource segmenter computation if exists
            Parameter param = pci.get("RESOURCE_SEGMENTER");
            String value = param.getValue();
            if (value.trim().equalsIgnoreCase("ON"))
            {
                eveCache.setSegmenterOn(4, true);
            }
        }
        catch(Exception e) {}

        try
        {
            // Set the event key scoring if exists
            Parameter param = pci.get("EVENTKEY_SCORING");
            String value = param.getValue();
            if (value.trim().equalsIgnoreCase("ON"))
            {
                eveCache.setScoringOn(true);
            }
        }
        catch(Exception e) {}

        /*************/

        return eveCache;
    }
}
