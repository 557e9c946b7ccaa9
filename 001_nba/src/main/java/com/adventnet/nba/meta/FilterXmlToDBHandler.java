/*
 * Converts XML text into column values when filter data is loaded into the database. FLAG EXCL
 * becomes 1, which FilterCatalog reads as exclusion, and any other FLAG text becomes 0; CTGY
 * RESERVEDIPS becomes 5.
 */
package com.adventnet.nba.meta;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.DynamicValueHandler;
import com.adventnet.persistence.xml.DynamicValueHandlingException;

import java.util.Properties;

public class  FilterXmlToDBHandler implements DynamicValueHandler{

 
 /**
  * Returns the same constant for every table and column, whatever value it is given.
  */
 public String getAttributeValue(String tableName, String columnName, Properties configuredDHVP, Object columnValue) throws DynamicValueHandlingException{

  return "NOT_AVAILABLE";

 }

 public Object getColumnValue(String tableName, String columnName, Properties configuredDHVP, String columnValue) throws DynamicValueHandlingException
{

 if(columnName.equals("FLAG")){
 if (columnValue.equals ("EXCL")) return new Integer(1);
 else return new Integer(0); 
 }
  
 // Any other category text, and every column besides FLAG and CTGY, gives null.
 if(columnName.equals("CTGY")){
 if (columnValue.equals ("RESERVEDIPS")) return new Integer(5);
else return null; 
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
