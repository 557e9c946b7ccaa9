/*
 * Routes raw input to the Format whose Translatelet accepts it, then returns that translatelet's
 * records. Along the way it keeps a total output count, a per-format output count and the last
 * time each format produced records. Formats come from FormatCatalog, loaded by load() or lazily
 * by the first lookup, and clear() drops them so the next lookup reloads. The search starts at the
 * format that matched last, so a run of same-format input matches on the first test. One shared
 * instance is created when the class loads.
 */
package com.adventnet.nba.engine;

import com.adventnet.nba.data.Record;
import com.adventnet.nba.meta.Format;
import com.adventnet.nba.meta.FormatCatalog;

/**
 * Acts as a mediator between Translatelet(pluggable)s;
 * and other parts of NBA Engine.
 */

public class Translator
{
    public static long timeswappedflows = 0L;

    public static long flowsdropped = 0L;

    private static Translator trnslatorOne = null;

    static
    {
        trnslatorOne = new Translator();
    }

    /**
     * Index of the format that matched most recently; findIndex starts its scan here.
     */
    private int prev = 0;

    private Format[] fmtList = null;

    private long outputs = 0L;

    /**
     * Per-format counters indexed by format id and sized from the id of the last format in the
     * list, so each id must not exceed that one.
     */
    private long[] outputslist = null;
    
    public long[] fmtlastonlist = null;

    private Translator()
    {
    }

    public static Translator getInstance()
    {
        return trnslatorOne;
    }

    public Record[] translate(Object rawdata, NbaSession sess)
    {
        Format fmt = findFormat(rawdata);
        if(fmt != null)
        {
            if(fmt.getTranslatelet() != null)
            {
                Record[] reclist = fmt.getTranslatelet().translate(rawdata, sess);

                if(reclist == null)
                {
                    return null;
                }

                // Only non-null results are counted; an empty array adds nothing but still updates
                // the last-on time for its format.
                outputs += (long)reclist.length;
                outputslist[fmt.getId().intValue()] += reclist.length;
                fmtlastonlist[fmt.getId().intValue()] = System.currentTimeMillis();

                return reclist;
            }
        }

        return null;
    }

    public long getLastOn(int fmt)
    {
        // Returns -1 when no formats have been loaded or when the id lies beyond the counters.
        if(fmtlastonlist == null)
        {
            return -1L;
        }
        if(fmt >= fmtlastonlist.length)
        {
            return -1L;
        }
        return fmtlastonlist[fmt];
    }

    public long getOutputs()
    {
        return outputs;
    }

    public long getOutputs(int fmt)
    {
        // -1 asks for the total over all formats.
        if(fmt == -1)
        {
            return getOutputs();
        }
        if(outputslist == null)
        {
            return 0;
        }
        if(fmt >= outputslist.length)
        {
            return 0;
        }

        return outputslist[fmt];
    }

    public void load()
    {
        fmtList = FormatCatalog.getInstance().getList();
        prev = 0;

        if((fmtList == null) || (fmtList.length == 0))
        {
            return;
        }

        Integer fmtid = fmtList[fmtList.length - 1].getId();
        // Fresh arrays reset the per-format counters, while the running total in outputs is kept.
        outputslist = new long[fmtid.intValue() + 1];
        fmtlastonlist = new long[fmtid.intValue() + 1];
    }

    public Format findFormat(Object rawdata)
    {
        int i = findIndex(rawdata);
        return (i == -1 ? null : fmtList[i]);
    }

    private int findIndex(Object rawdata)
    {
        if(rawdata == null)
        {
            return -1;
        }

        if(fmtList == null)
        {
            fmtList = FormatCatalog.getInstance().getList();

            if((fmtList == null) || (fmtList.length == 0))
            {
                return -1;
            }

            Integer maxfmtid = fmtList[fmtList.length - 1].getId();
            outputslist = new long[maxfmtid.intValue() + 1];
            fmtlastonlist = new long[maxfmtid.intValue() + 1];
        }

        for(int i = 0; i < fmtList.length; i++)
        {
            // Wraps the scan around from prev: with 4 formats and prev 2, i = 0..3 tests indexes
            // 2, 3, 0, 1.
            int ci = cyclic(i);

            Format fmt = fmtList[ci];

            if(fmt != null)
            {
                if(fmt.getTranslatelet() == null)
                {
                    continue;
                }

                if(fmt.getTranslatelet().isInput(rawdata) == true)
                {
                    // Remembering the match makes the next call test this format first.
                    prev = ci;
                    return ci;
                }
            }
        }

        return -1;
    }

    private int cyclic(int i)
    {
        return ((prev + i) < fmtList.length) ? (prev + i) : (prev + i - fmtList.length);
    }

    private void rotate(int i)
    {
        Format f[] = new Format[fmtList.length];

        System.arraycopy(fmtList, i, f, 0, fmtList.length - i);
        System.arraycopy(fmtList, 0, f, fmtList.length - i, i);

        fmtList = f;
    }


    public void clear()
    {
        // The next findIndex reloads the list and rebuilds the counter arrays, resetting the
        // per-format counts.
        fmtList = null;
        prev = 0;
    }
}
