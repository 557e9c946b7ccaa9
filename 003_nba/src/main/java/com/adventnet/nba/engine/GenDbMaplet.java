/*
 * Maps a GenEvent to the tables and rows it carries by asking the event itself. Any other data, or
 * a null table name, yields null.
 */
package com.adventnet.nba.engine;

import com.adventnet.nba.data.GenEvent;
import com.adventnet.nba.data.Streamizable;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;

public class GenDbMaplet implements DbMaplet {
        
        public GenDbMaplet() {}
        
        public String[] mapTableList(Streamizable data, NbaSession sess) {
                if (data == null || ((data instanceof GenEvent)==false)) {
                        return null;
                }
                return ((GenEvent)data).getTableList();
        }
        
        public Row[] mapRowList(Streamizable data, String tname, NbaSession sess) {
                if (data == null || ((data instanceof GenEvent)==false) || tname == null) {
                        return null;
                }
                return ((GenEvent)data).getRowList(tname);
        }
        
        /**
         * With the NBA_FE row come one NBA_FE_ALERT row per matched profile (PROFILE_ID, STARTON,
         * ENDON, EVENT_MESSAGE); the database gives them the EVID of the NBA_FE row added before them.
         */
        public Row[] mapRowList(Streamizable data, String tname, NbaSession sess, Integer[] profIds) {
                Row[] rowlist = mapRowList(data, tname, sess);
                // The plain rows are returned when there are none, when there are no profiles, or
                // when the table is not NBA_FE. tname is known to be non-null here because the
                // three-argument call returned rows.
                if (rowlist == null || profIds == null || !tname.equals("NBA_FE")) {
                        return rowlist;
                }
                GenEvent eve = (GenEvent)data;
                // Event rows come first and alerts after. For example, one NBA_FE row and profiles
                // {4, 7} give three rows, with the alerts at indexes 1 and 2.
                Row[] all = new Row[rowlist.length + profIds.length];
                System.arraycopy(rowlist, 0, all, 0, rowlist.length);
                for (int i = 0; i < profIds.length; i++) {
                        Row row = new Row("NBA_FE_ALERT");
                        row.set("PROFILE_ID", profIds[i]);
                        // Start and end are epoch milliseconds taken from the event, and they are
                        // the same for every alert row.
                        row.set("STARTON", new Timestamp(eve.getStartOn().longValue()));
                        row.set("ENDON", new Timestamp(eve.getEndOn().longValue()));
                        row.set("EVENT_MESSAGE", eve.getSummary());
                        all[rowlist.length + i] = row;
                }
                return all;
        }
}
