/*
 * Converts mode names from XML attributes into integer column values when category rows are loaded
 * into the database, and holds a data object through set and get. The reverse conversion, from
 * column to attribute, returns one fixed string for every input.
 */
package com.adventnet.nba.meta;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.DynamicValueHandler;
import com.adventnet.persistence.xml.DynamicValueHandlingException;

import java.util.Properties;

public class DataCtgyXmlToDBHandler implements DynamicValueHandler
{
    public DataCtgyXmlToDBHandler()
    {
    }

    public String getAttributeValue(String tableName, String columnName, Properties configuredDHVP, Object columnValue) throws DynamicValueHandlingException
    {
        return "NOT_AVAILABLE";
    }

    public Object getColumnValue(String tableName, String columnName, Properties configuredDHVP, String attributeValue) throws DynamicValueHandlingException
    {
        // These codes match what DataCtgy.toString prints: PROCESSMODE gets 1 and -1, INSERTMODE
        // gets 2 and -2, and any other text, such as NEUTRAL, becomes 0.
        if(columnName.equals("PROCESSMODE"))
        {
            if(attributeValue.equals("MUSTPROCESS"))
            {
                return new Integer(1);
            }
            else if(attributeValue.equals("MUSTNOTPROCESS"))
            {
                return new Integer(-1);
            }
            else
            {
                return new Integer(0);
            }
        }
        if(columnName.equals("INSERTMODE"))
        {
            if(attributeValue.equals("MUSTINSERT"))
            {
                return new Integer(2);
            }
            else if(attributeValue.equals("MUSTNOTINSERT"))
            {
                return new Integer(-2);
            }
            else
            {
                return new Integer(0);
            }
        }
        
        // Any column other than the two mode columns yields null.
        return null;
    }

    public DataObject get()
    {
        // set accepts any object, but this cast requires it to be a DataObject or null.
        return (DataObject)dataObject;
    }


    public void set(Object arg0)
    {
        dataObject = arg0;
    }
    
    private Object dataObject = null;

}
