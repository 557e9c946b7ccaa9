package com.adventnet.nba.engine;

import com.adventnet.nba.data.GenEvent;
import com.adventnet.nba.data.Streamizable;
import com.adventnet.persistence.Row;

/**
 * DbMaplet that serves only GenEvent data. Any other type, null data or a null table name gives
 * null. The session argument is not used.
 */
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
}
