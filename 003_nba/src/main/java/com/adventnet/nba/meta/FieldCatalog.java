/*
 * Holds one process-wide registry of fields read from the Field table through
 * NbaPersistenceRemote, each with a data type and an optional formatizer. reinit empties the
 * registry and reads all rows with selectConf(-1); selectConf with another key adds only the
 * matching row. An id-sorted map and a name-to-id map are kept in step by add and remove and are
 * null while empty. Each field's type must already be registered in DataTypeCatalog, so that
 * catalog has to be loaded first or every row is rejected.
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

public class FieldCatalog implements Catalog {

    private static FieldCatalog fieldCatalogOne = null;
    static {
        fieldCatalogOne = new FieldCatalog();    
    }

    private FieldCatalog() {
    }

    public static FieldCatalog getInstance() {
        return fieldCatalogOne;
    }

    private TreeMap fieldMap = null;
    private HashMap nameIdMap = null;
    
    public int size() {
        return (fieldMap==null)?0:fieldMap.size();
    }

    /**
     * Uses the name exactly as given, unlike get(String), which upper-cases it first.
     */
    public Integer getId(String name) {
        return (size()==0)?null:(Integer)nameIdMap.get(name);
    }

    public String getName(Integer id) {
        Field f = get(id);
        return (f==null)?null:f.getName();
    }

    public Integer[] getIdList() {
        if(size()==0) return null;
        Object[] keys = fieldMap.keySet().toArray();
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

    public Field[] getList() {
        if(size()==0) return null;
        Object[] values = fieldMap.values().toArray();
        Field fieldList[] = new Field[values.length];
        System.arraycopy(values, 0, fieldList, 0, values.length);
        return fieldList;
    }

    public Field get(Integer id) {
        return (size()==0)?null:(Field)fieldMap.get(id);
    }

    public Field get(String name) {
        try {
            // The name is upper-cased while stored names keep their case, so only all-upper-case
            // names are found: a field stored as BYTES is found by get("bytes"), one stored as
            // Bytes by neither spelling. A null or unknown name throws inside the try and returns
            // null.
            return (size()==0)?null:(Field)fieldMap.get(nameIdMap.get(name.toUpperCase()));
        }
        catch(Exception ex) {
            return null;
        }    
    }


    /**
     * Fields failing Field.isValid, for example with a type id not in DataTypeCatalog, are dropped
     * silently. An existing id is replaced and its old name unmapped first.
     */
    public void add(Field field) {
        if(!Field.isValid(field)) return;
        Field prevF = null;
        if(size()==0) {
            fieldMap = new TreeMap();
            nameIdMap   = new HashMap();
        }
        else { // size()>0
            prevF = (Field)fieldMap.get(field.getId());
            if(prevF!=null) {
                nameIdMap.remove(prevF.getName());
            }
        }
        fieldMap.put(field.getId(), field);
        nameIdMap.put(field.getName(), field.getId());
    }

    public void remove(Integer id) {
        if(size()==0) return;
        Field prevF = (Field)fieldMap.remove(id);
        if(prevF!=null) {
            nameIdMap.remove(prevF.getName());
        }
        // Removing the last entry nulls both maps, so the next add starts from fresh maps.
        if(size()==0) clear();
    }

    public void clear() {
        fieldMap    = null;
        nameIdMap   = null;
    }

    public boolean isInit() { return (size()!=0); }

    public void reinit() {
        clear(); selectConf(-1);
    }

    /**
     * A key of -1 reads every row; any other key adds a criterion on the ID column with that key
     * and comparison code 0. Existing entries are not cleared first.
     */
    public void selectConf(int key) {
        SelectQuery sqry = new SelectQueryImpl(new Table("Field"));
        sqry.addSelectColumn(new Column(null, "*"));
        if(key!=-1) {
            sqry.setCriteria(
                new Criteria(
                    new Column("Field", "ID"), 
                    new Integer(key), 
                    0
                )
            );
        }
        try {
            DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);
            Iterator i = sqrydo.getRows("Field");
            for(int cnt=0; i.hasNext(); cnt++) {
                // setFormatizerName below also tries to load the named formatizer, so a bad class
                // name leaves the field without one rather than rejecting the row.
                Field field = new Field();
	        Row row = (Row)i.next();
                if(row!=null) {
                    Integer id 		= (Integer)row.get("ID");
                    String name 	= (String)row.get("NAME");
                    String alias 	= (String)row.get("FALIAS");
                    Integer type 	= (Integer)row.get("TYPE");
                    String formatizername = (String)row.get("FORMATIZER_NAME");
                    String desp 	= (String)row.get("DESP");
                    // Rows without an ID are skipped before reaching add.
                    if(id!=null) {
                        field.setId(id);
                        field.setName(name);
                        field.setAlias(alias);
                        field.setType(type);
                        field.setFormatizerName(formatizername);
                        field.setDesp(desp);
                        getInstance().add(field);
                    }
                }
            }
        }
        catch(Exception ex) {
            // A failure is printed and ends loading; fields added before it stay registered.
            ex.printStackTrace();
        }
    }

    public void toTestLog() {
        String content = toString();
        if(content == null || content.trim().equals("")) return;
        try {
		File f = new File(System.getProperty("server.home")
				+ File.separator + "NBA" + File.separator + "logs" + File.separator
                + "FieldCatalog_TestLog.xml");
		// Append mode creates a missing file, so the catalog is written only into a new or empty
		// file.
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
     * Null when empty; otherwise one line per field in id order, indented three spaces, inside
     * FieldCatalog tags.
     */
    public String toString() {
        if(size()==0) return null;
        Field fieldList[] = FieldCatalog.getInstance().getList();
        if(fieldList == null || fieldList.length == 0) return null;
        StringBuffer content = new StringBuffer();

        content.append("<FieldCatalog>\r\n");

        for(int i=0; i<fieldList.length; i++) {
            content.append("   "+fieldList[i].toString()+"\r\n");
        }
        content.append("</FieldCatalog>");

        return content.toString();
    }

} //FieldCatalog
