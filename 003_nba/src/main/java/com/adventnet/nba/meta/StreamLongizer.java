/*
 * Turns a stream name into its id as a Long through the shared StreamCatalog; formatting back to
 * text returns null.
 */
package com.adventnet.nba.meta;

public class StreamLongizer implements Formatizer {

    public Long toLong(String value) {
        if (value == null) {
            return null;
        }
        Integer id = StreamCatalog.getInstance().getId(value);
        return id == null ? null : new Long(id.longValue());
    }

    public String toString(Object value) {
        return null;
    }
}
