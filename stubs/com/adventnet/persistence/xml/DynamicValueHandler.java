// Stand-in for the host product's XML import API: converts a column's XML text to its database value and
// back while configuration data is imported or exported.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

import java.util.Properties;

public interface DynamicValueHandler {
	Object getColumnValue(String tableName, String columnName, Properties configuredDHVP, String columnValue) throws DynamicValueHandlingException;

	String getAttributeValue(String tableName, String columnName, Properties configuredDHVP, Object columnValue) throws DynamicValueHandlingException;

	void set(Object dataObject);

	DataObject get();
}
