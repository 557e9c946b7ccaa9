package com.adventnet.nba.store;

import com.adventnet.nba.data.RecordKey;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/*
 * Represents a cache of record lines sorted by record key
 */
public class RecordCache
{
    /* Statistics Counters */

       // By Engine
       public static long recdinserts = 0, recdupdates = 0, recddeletes = 0, recdclears = 0;
       /**
        * These counters are static, so they sum over every cache in the JVM rather than per store.
        */
       public static long recdoverflows = 0, recdlaston = 0;

       public static long recdsprocessed = 0, recdsskipped = 0;
       public static long recdsinserted = 0, recdsdropped = 0;

       public static long rkeyinserts = 0, rkeyupdates = 0, rkeydeletes = 0, rkeyclears = 0;
       public static long rkeyoverflows = 0, rkeylaston = 0;

    /*******************/

    /* Attributes */

    // Key-sorted Synchronized Record Line Map
    private SortedMap syncrlineMap = null;

    // No. of Record Keys in the cache - Provisional - May not match with actual no.
    private int maxsize = -1;  // Default Unlimited

    /**
     * Method to get the size of the cache
     */
    public int size()
    {
        try
        {
            // Any failure reading the map reports size 0 instead of throwing.
            return ((syncrlineMap == null) ? 0 : syncrlineMap.size());
        }
        catch(Exception ex)
        {
            return 0;
        }
    }

    /**
     * Method to determine whether the cache is empty or not
     */
    public boolean isEmpty()
    {
        try
        {
            return (syncrlineMap == null) ? true : syncrlineMap.isEmpty();
        }
        catch(Exception ex)
        {
            return true;
        }
    }

    /**
     * Method to get the no. of records
     */
    public long records()
    {
        try
        {
            // This sums the records of every line in a snapshot. Lines of 3 and 5 records give 8.
            if (size() == 0)
            {
                return 0;
            }
            Object[] values = (Object[]) getList();
            if (values == null || values.length == 0)
            {
                return 0;
            }
            long size = 0;
            for (int i = 0; i < values.length; i++)
            {
                if (values[i] != null)
                {
                    size = size + ((RecordLine)values[i]).size();
                }
            }
            return size;
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    /**
     * Method to return all the record lines in the cache as list (bulk arrangement)
     */
    public Object[] getList()
    {
        if (isEmpty())
        {
            return null;
        }

        // toArray takes a snapshot in key order, so callers iterate without holding the map's
        // lock. An empty cache yields null, not an empty array.
        Object[] values = syncrlineMap.values().toArray();
        if (values == null || values.length == 0)
        {
            return null;
        }

        return values;
    }

    /**
     * Method to get the record line for the given Record Key
     */
    public RecordLine get(RecordKey rkey)
    {
        // A null key or empty cache returns null without touching the map, which may not exist
        // yet.
        return ((rkey == null || isEmpty()) ? (RecordLine) null : (RecordLine)syncrlineMap.get(rkey));
    }

    /**
     * Method to add a record line into the cache
     */
    public void add(RecordLine rline)
    {
        // Runtime Overflow handling
        if (getMaxSize() == 0)
        {
            // A max size of 0 rejects every line and does not count it as an overflow.
            return;
        }
        // A full cache rejects the new line and counts an overflow. Nothing is evicted, and a line
        // whose key is already present is rejected too.
        if (getMaxSize() > 0 && size() >= getMaxSize())
        {
            synchronized(RecordCache.class)
            {
                RecordCache.rkeyoverflows++;
            }
            return;
        }

        // Sanity checks
        if (rline == null || rline.getRecordKey() == null || rline.getRecordKey().getStream() == null)
        {
             return;
        }

        // Create a line map lazily
        if (syncrlineMap == null)
        {
            synchronized(this)
            {
                if (syncrlineMap == null)
                {
                    // With no comparator the TreeMap orders by natural ordering, so record keys
                    // must be Comparable.
                    syncrlineMap = Collections.synchronizedSortedMap(new TreeMap());
                }
            }
        }

        // Put the line into the map
        syncrlineMap.put(rline.getRecordKey(), rline);
        // This counts replacements of an existing key as inserts too.
        synchronized(RecordCache.class)
        {
            RecordCache.rkeyinserts++;
            RecordCache.rkeylaston = System.currentTimeMillis();
        }
    }

    /**
     * Method to remove the record line from the cache
     */
    public void remove(RecordKey rkey)
    {
        if (rkey != null && !isEmpty())
        {
            RecordLine rline = (RecordLine)syncrlineMap.remove(rkey);
            // This counts a delete even when the key was not present.
            RecordCache.rkeydeletes++;
        }
    }

    /**
     * Method to get the max. size of the cache
     */
    public int getMaxSize()
    {
        return this.maxsize;
    }

    /**
     * Method to set the max. size of the cache
     */
    public int setMaxSize(int maxsize)
    {
        this.maxsize = maxsize;

        // A negative max means unlimited, and fitting contents are kept; both return 0.
        if (isEmpty() || size() <= maxsize || maxsize < 0)
        {
            return 0;
        }

        if (maxsize == 0)
        {
            int s = size();
            clear();

            return s;
        }

        // Shrinking below the current size clears the whole cache rather than trimming it. With 12
        // lines, setMaxSize(10) drops all 12 and returns 12.
        int s = size();
        clear();

        return s;
    }

    /**
     * Method to clear the cache
     */
    public void clear()
    {
        // Cleared lines are added to rkeyclears before the map is emptied.
        if (syncrlineMap != null)
        {
            /* Statistics */
            RecordCache.rkeyclears += size();

            syncrlineMap.clear();
        }
    }

    /**
     * Method to get the string representation of the cache
     */
    public String toString()
    {
        // An empty cache yields null, not an empty element.
        if (isEmpty())
        {
            return null;
        }

        StringBuffer content = new StringBuffer();

        content.append("<RecordCache");
        content.append(" size=\"" + size() + "\"");
        content.append(">\r\n");

        // Lines
        Object[] rlineList = getList();
        if (rlineList != null && rlineList.length > 0)
        {
            for (int i=0; i < rlineList.length; i++)
            {
                content.append("   " + ((RecordLine)rlineList[i]).toString() + "\r\n");
            }

        }

        content.append("</RecordCache>");

        return content.toString();
    }
}
