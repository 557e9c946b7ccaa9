/*
 * Converts SEVERITY text from XML into the numbers stored in the database: INFO 1, WARNING 2,
 * MAJOR 3, CRITICAL 4.
 */
package com.adventnet.nba.meta;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.DynamicValueHandler;
import com.adventnet.persistence.xml.DynamicValueHandlingException;

import java.util.Properties;

public class  ProblemXmlToDBHandler implements DynamicValueHandler{

 
 public String getAttributeValue(String tableName, String columnName, Properties configuredDHVP, Object columnValue) throws DynamicValueHandlingException{

  return "NOT_AVAILABLE";

 }

 public Object getColumnValue(String tableName, String columnName, Properties configuredDHVP, String columnValue) throws DynamicValueHandlingException
{

 // Matching is exact and case-sensitive; unknown severity text and every other column fall through
 // to null.
 if(columnName.equals("SEVERITY")){
 if (columnValue.equals ("INFO")) return new Integer(1);
 if (columnValue.equals ("WARNING")) return new Integer(2);
 if (columnValue.equals ("MAJOR")) return new Integer(3);
 if (columnValue.equals ("CRITICAL")) return new Integer(4);
 }

  return null;

 }

  /**
   * Holds whatever set receives; get casts it to DataObject.
   */
  private Object dataObject=null; 

  public DataObject get(){ return (DataObject)dataObject; }
  public void set(Object obj){ dataObject=obj; }

}
