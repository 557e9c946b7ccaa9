/*
 * Formatizer that turns an ArrayList into "size: [elements]", such as "2: [a, b]", and gives null
 * for null, empty or non-list input; toLong always returns null.
 */
package com.adventnet.nba.meta;

import java.util.ArrayList;

public class ObjectListStringizer implements Formatizer
{
    //
    // Formatizer METHODS
    //
    @Override
    public Long toLong(String value) { return null; }
    
    @Override
    public String toString(Object objlist) {
        if (objlist == null)
            return null;
        try {
            ArrayList values = (ArrayList) objlist;
            return values.size() == 0 ? null : values.size() + ": " + values.toString();
        } catch(Exception ex) {
            return null;
        }
    }
}
