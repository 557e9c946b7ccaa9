/*
 * Converts the text of STATUS and FLAG columns read from XML into integers for the database. In
 * the other direction every value is reported as the fixed string NOT_AVAILABLE. set stores a
 * single object, which get returns cast to DataObject.
 */
package com.adventnet.nba.meta;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.DynamicValueHandler;
import com.adventnet.persistence.xml.DynamicValueHandlingException;

import java.util.Properties;

public class RuleXmlToDBHandler implements DynamicValueHandler
{
    public String getAttributeValue(String tableName, String columnName,
                                    Properties configuredDHVP,
                                    Object columnValue)
                                throws DynamicValueHandlingException
    {
        return "NOT_AVAILABLE";
    }

    public Object getColumnValue(String tableName, String columnName,
                                 Properties configuredDHVP,
                                 String columnValue)
                             throws DynamicValueHandlingException
    {
        // For STATUS, DISABLED maps to 0, EXPIRED maps to -1, and any other text maps to 1.
        if (columnName.equals("STATUS"))
        {
            if (columnValue.equals("DISABLED"))
            {
                return new Integer(0);
            }
            else if (columnValue.equals("EXPIRED"))
            {
                return new Integer(-1);
            }
            return new Integer(1);
        }
        else if (columnName.equals("FLAG"))
        {
            // For FLAG, EXCL or NOTEXIST maps to 1 and everything else maps to 0.
            if (columnValue.equals("EXCL")   ||
                columnValue.equals("NOTEXIST") )
            {
                return new Integer(1);
            }
            return new Integer(0);
        }
        // Columns other than STATUS and FLAG get null.
        return null;
    }

    private Object dataObject = null;

    public DataObject get()
    {
        // The cast throws ClassCastException if set was given something that is not a DataObject.
        return (DataObject) dataObject;
    }

    public void set(Object object)
    {
        dataObject = object;
    }
}
