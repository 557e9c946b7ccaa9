/*
 * Holds one process-wide registry of data types read from the DataType table through
 * NbaPersistenceRemote. reinit empties the registry and calls selectConf(-1) to read every row;
 * selectConf with another key reads only the row with that ID and adds it without clearing. An
 * id-sorted map and a name-to-id map are kept in step by add and remove, and both are null while
 * the registry is empty. DataType and Field validity checks read this registry, so it has to be
 * loaded before fields are.
 */
package com.adventnet.nba.meta;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nba.engine.NbaPersistenceRemote;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class DataTypeCatalog implements Catalog {
   
    private static DataTypeCatalog dataTypeCatalogOne = null;
    static {
        dataTypeCatalogOne = new DataTypeCatalog();    
    }

    private DataTypeCatalog() {
    }

    public static DataTypeCatalog getInstance() {
        return dataTypeCatalogOne;
    }

    private TreeMap dataTypeMap = null;
    private HashMap nameIdMap = null;

    public int size() {
        return (dataTypeMap==null)?0:dataTypeMap.size();
    }

    public Integer getId(String name) {
        return (size()==0)?null:(Integer)nameIdMap.get(name);
    }

    public String getName(Integer id) {
        DataType t = get(id);
        return (t==null)?null:t.getName();
    }

    public Integer[] getIdList() {
        if(size()==0) return null;
        Object[] keys = dataTypeMap.keySet().toArray();
        Integer[] idList = new Integer[keys.length];
        System.arraycopy(keys, 0, idList, 0, keys.length);
        return idList;
    }

    public String[] getNameList() {
        if(size()==0) return null;
        Object[] keys = nameIdMap.keySet().toArray();
        String[] nameList = new String[keys.length];
        System.arraycopy(keys, 0, nameList, 0, keys.length);
        return nameList;
    }

    public DataType[] getList() {
        if(size()==0) return null;
        Object[] values = dataTypeMap.values().toArray();
        DataType dataTypeList[] = new DataType[values.length];
        System.arraycopy(values, 0, dataTypeList, 0, values.length);
        return dataTypeList;
    }

    /**
     * Unlike the name lookup there is no guard here: a null id throws NullPointerException from
     * the TreeMap once the catalog has entries.
     */
    public DataType get(Integer id) {
        return (size()==0)?null:(DataType)dataTypeMap.get(id);
    }

    public DataType get(String name) {
        try {
            // An unknown name maps to a null id, whose TreeMap lookup throws; the catch returns
            // null instead.
            return (size()==0)?null:(DataType)dataTypeMap.get(nameIdMap.get(name));
        }
        catch(Exception ex) {
            return null;
        }    
    }

    /**
     * Types failing DataType.isValid, such as a row with a zero id or a blank name, are dropped.
     * An existing id is replaced and its old name unmapped, so a renamed type no longer resolves
     * under the previous name.
     */
    public void add(DataType dataType) {
        if(!DataType.isValid(dataType)) return;
        DataType prevD = null;
        if(size()==0) {
            dataTypeMap = new TreeMap();
            nameIdMap   = new HashMap();
        }
        else { // size()>0
            prevD = (DataType)dataTypeMap.get(dataType.getId());
            if(prevD!=null) {
                nameIdMap.remove(prevD.getName());
            }
        }
        // Keys are fresh Integer objects, but Integer compares by value, so lookups with any equal
        // Integer still match.
        dataTypeMap.put(new Integer(dataType.getId().intValue()), dataType);
        nameIdMap.put(dataType.getName(), new Integer(dataType.getId().intValue()));
    }

    public void remove(Integer id) {
        if(size()==0) return;
        DataType prevD = (DataType)dataTypeMap.remove(id);
        if(prevD!=null) {
            nameIdMap.remove(prevD.getName());
        }
        // Removing the last entry nulls both maps, returning to the never-loaded state.
        if(size()==0) clear();
    }

    public void clear() {
        dataTypeMap = null;
        nameIdMap = null;
    }

    public boolean isInit() { return (size()!=0); }

    public void reinit() {
        clear(); selectConf(-1);
    }

    /**
     * A key of -1 selects all rows; any other key adds a criterion on the ID column with that key
     * and comparison code 0. Existing entries are kept, so a row whose ID is already registered
     * replaces the earlier type.
     */
    public void selectConf(int key) {
        SelectQuery sqry = new SelectQueryImpl(new Table("DataType"));
        sqry.addSelectColumn(new Column(null, "*"));
        if(key!=-1) {
            sqry.setCriteria(
                new Criteria(
                    new Column("DataType", "ID"), 
                   new Integer(key), 
                    0
                )
            );
        }
        try {
            DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);
            Iterator i = sqrydo.getRows("DataType");
            for(int cnt=0; i.hasNext(); cnt++) {
                DataType dataType = new DataType();
	        Row row = (Row)i.next();
                if(row!=null) {
                    Integer id = (Integer)row.get("ID");
                    String name = (String)row.get("NAME");
                    String desp = (String)row.get("DESP");
                    // Rows without an ID are skipped; the rest still pass through the validity
                    // check in add.
                    if(id!=null) {
                        dataType.setId(id);
                        dataType.setName(name);
                        dataType.setDesp(desp);
                        getInstance().add(dataType);
                    }
                }
            }
        }
        catch(Exception ex) {
            // Any failure, including from the query itself, is printed and ends the loop; types
            // added before it stay registered.
            ex.printStackTrace();
        }
    }

    public void toTestLog() {
        String content = toString();
        if(content == null || content.trim().equals("")) return;
        try {
		File f = new File(System.getProperty("server.home")
				+ File.separator + "NBA" + File.separator + "logs" + File.separator
                + "DataTypeCatalog_TestLog.xml");
		// Append mode creates a missing file, so content is written only when the file is new or
		// empty.
		FileWriter fwriter = new FileWriter(f, true);
                BufferedWriter bwriter = new BufferedWriter(fwriter);
                try {
                    if (f.length() == 0) { bwriter.write(content); bwriter.flush(); }
                } finally {
                    bwriter.close();
                }
	    }
		catch (Exception ioex) {
                ioex.printStackTrace();
        }
    }

    /**
     * Null when empty; otherwise one line per type in id order, indented three spaces and ended
     * with CRLF.
     */
    public String toString() {
        if(size()==0) return null;
        DataType dtypeList[] = DataTypeCatalog.getInstance().getList();
        if(dtypeList == null || dtypeList.length == 0) return null;
        StringBuffer content = new StringBuffer();

        content.append("<DataTypeCatalog>\r\n");

        for(int i=0; i<dtypeList.length; i++) {
            content.append("   "+dtypeList[i].toString()+"\r\n");
        }
        content.append("</DataTypeCatalog>");

        return content.toString();
    }
} //DataTypeCatalog
