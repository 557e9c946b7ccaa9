package com.adventnet.nba.engine;

import com.adventnet.nba.data.Event;
import com.adventnet.nba.data.EventKey;
import com.adventnet.nba.data.Record;
import com.adventnet.nba.data.RecordKey;
import com.adventnet.nba.data.Streamizable;
import com.adventnet.nba.meta.Stream;

/**
 * To transform the streamized data of a stream into Events or Records.
 */

public interface Transformlet
{
    public Stream getStream();
    public void setStream(Stream stm);

    /**
     * Reads the configuration of the stream this transformlet belongs to.
     */
    public void load();

    public Event[] transform(Streamizable data, EventKey ekey, NbaSession sess);

    public Record[] transform(Streamizable data, RecordKey rkey, NbaSession sess);
}
