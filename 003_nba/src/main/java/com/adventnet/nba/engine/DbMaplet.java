package com.adventnet.nba.engine;

import com.adventnet.nba.data.Streamizable;
import com.adventnet.persistence.Row;

/**
 * Maps one stream data item, within a session, to the table names it is stored in and the rows for
 * each table.
 */
public interface DbMaplet {

        public String[] mapTableList(Streamizable data, NbaSession sess);
        
        public Row[] mapRowList(Streamizable data, String tname, NbaSession sess);
}
