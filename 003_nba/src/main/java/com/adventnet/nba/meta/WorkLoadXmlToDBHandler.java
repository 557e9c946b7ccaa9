/*
 * Translates the TASK and MODE text found in XML into the integer codes WorkLoad uses when data is
 * loaded into the database; other columns get null, and getAttributeValue returns one fixed marker
 * for every input.
 */
package com.adventnet.nba.meta;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.DynamicValueHandler;

public class WorkLoadXmlToDBHandler implements DynamicValueHandler
{
	public Object getColumnValue(java.lang.String tableName, java.lang.String columnName, java.util.Properties configuredDHVP, java.lang.String columnValue) throws com.adventnet.persistence.xml.DynamicValueHandlingException{
		if(columnName.equals("TASK")) {
			// These codes match WorkLoad's tasks 0 to 3; an unknown word stores -1, which
			// WorkLoad.isValid rejects, so the catalog skips that workload on load.
			if(columnValue.equals("PROCESS")) return new Integer(0);
			else if(columnValue.equals("INSERT")) return new Integer(1);
			else if(columnValue.equals("DEQUEUE")) return new Integer(2);
			else if(columnValue.equals("UPDATE")) return new Integer(3);
			else return new Integer(-1);
		}
		else if(columnName.equals("MODE")) {
			// Any value but MAXROPES, unknown words included, stores 0, the MAXSESSIONS code.
			if(columnValue.equals("MAXROPES")) return new Integer(1);
			else return new Integer(0);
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
