package com.adventnet.nba.engine;

import com.adventnet.nba.data.Record;
import com.adventnet.nba.meta.Format;

/**
 * To translate the raw-data given into Record.
 */

public interface Translatelet
{
    public Format getFormat();
    public void setFormat(Format fmt);
    
    /**
     * Translator uses this to choose the format before calling translate.
     */
    public boolean isInput(Object rawdata);

    public Record[] translate(Object rawdata, NbaSession sess);
}
