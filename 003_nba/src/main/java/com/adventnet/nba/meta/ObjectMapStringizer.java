/*
 * Formatizer that turns a Map into its key count and key set, such as "2: [x, y]", and gives null
 * for null, empty or non-map input; toLong always returns null.
 */
package com.adventnet.nba.meta;

import java.util.Map;
import java.util.Set;

public class ObjectMapStringizer implements Formatizer
{
    //
    // Formatizer METHODS
    //
    @Override
    public Long toLong(String value) { return null; }
    
    @Override
    public String toString(Object objmap) {
        if (objmap == null)
            return null;
        try {
            Set s = ((Map) objmap).keySet();
            return s.size() == 0 ? null : s.size() + ": " + s.toString();
        } catch(Exception ex) {
            return null;
        }
    }
}
