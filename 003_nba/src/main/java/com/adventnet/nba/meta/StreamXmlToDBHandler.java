/*
 * Translates the text values found in XML into integer codes for the TYPE, STATUS, PROCESSMODE and
 * INSERTMODE columns while data is loaded into the database, and returns null for any other
 * column. The reverse direction is not mapped: getAttributeValue answers one fixed marker for
 * every input.
 */
package com.adventnet.nba.meta;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.DynamicValueHandler;

public class StreamXmlToDBHandler implements DynamicValueHandler
{
	public Object getColumnValue(java.lang.String tableName, java.lang.String columnName, java.util.Properties configuredDHVP, java.lang.String columnValue) throws com.adventnet.persistence.xml.DynamicValueHandlingException{
		if(columnName.equals("TYPE")) {
			// A type word outside the three listed stores 0 rather than null.
			if(columnValue.equals("EVENT")) return new Integer(1);
			else if(columnValue.equals("RECORD")) return new Integer(2);
			else if(columnValue.equals("UPDATE")) return new Integer(3);
			else return new Integer(0);
		}
		else if(columnName.equals("STATUS")) {
			// Any value other than DISABLED or EXPIRED, unknown words included, stores 1.
			if(columnValue.equals("DISABLED")) return new Integer(0);
			else if(columnValue.equals("EXPIRED")) return new Integer(-1);
			else return new Integer(1);
		}
		else if(columnName.equals("PROCESSMODE")) {
			// Unlike TYPE and STATUS, an unrecognised mode word yields null instead of a default
			// code.
			if(columnValue.equals("MUSTPROCESS")) return new Integer(1);
			else if(columnValue.equals("MUSTNOTPROCESS")) return new Integer(-1);
			else if(columnValue.equals("NEUTRAL")) return new Integer(0);
			else return null;
		}
		else if(columnName.equals("INSERTMODE")) {
			if(columnValue.equals("MUSTINSERT")) return new Integer(2);
			else if(columnValue.equals("MUSTNOTINSERT")) return new Integer(-2);
			else if(columnValue.equals("NEUTRAL")) return new Integer(0);
			else return null;
		}
		else return null;
	}

	public String getAttributeValue(java.lang.String tableName, java.lang.String columnName, java.util.Properties configuredDHVP, java.lang.Object columnValue) throws com.adventnet.persistence.xml.DynamicValueHandlingException
	{
		return "NOT_AVAILABLE";
	}

    /**
     * Holds whatever set receives; get casts it, so a value that is not a DataObject makes get
     * throw ClassCastException.
     */
    private Object dataObject = null;
	public DataObject get() {
		return (DataObject) dataObject;
	}
	public void set(Object object) {
		this.dataObject = object;
	}
}
