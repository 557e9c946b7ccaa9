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

        /**
         * The rows of the table as above, together with the rows that tie the data to the alert
         * profiles it matched (profIds, null for none).
         */
        public Row[] mapRowList(Streamizable data, String tname, NbaSession sess, Integer[] profIds);
}
