package com.adventnet.nba.engine;

import com.adventnet.nba.data.Streamizable;

/**
 * To rationalize the streamized data of a stream before it is processed.
 */

public interface Rationalizelet
{
    public void rationalize(Streamizable data, NbaSession sess);
}
