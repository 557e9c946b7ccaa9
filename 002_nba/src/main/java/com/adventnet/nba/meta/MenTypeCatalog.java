/*
 * Caches the MenType rows in memory. typeMap is ordered by id and holds the types, and nameIdMap
 * lets a name be resolved to its id; add and remove update both together. selectConf queries the
 * MenType table and hands each usable row to add on the shared singleton; reinit clears and then
 * reloads everything. An empty catalog has both maps null, and size, isInit and every getter read
 * that as zero entries. toString renders the types as XML, and toTestLog writes that text once
 * into a log file under server.home.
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

/**
 * The MenType Catalog caches the MenType information
 * from the database in an in-memory catalogue.
 */


public class MenTypeCatalog implements Catalog{
	
			
		

	/**
	 * Created in the static initializer and shared by every caller, selectConf included.
	 */
	private static MenTypeCatalog typeCatalogOne = null;
	
	static {
		typeCatalogOne = new MenTypeCatalog();
	}
	
	private MenTypeCatalog(){}
	
	public static MenTypeCatalog getInstance(){
		return typeCatalogOne;
	}
	

	public int size(){
		return (typeMap == null) ? 0 : typeMap.size();
	}

	public Integer getId(String name){
		// A name held by several types resolves to the id of the one added last.
		return (size() == 0) ? ( (Integer) null ) : ( (Integer) nameIdMap.get(name));
	}

	public String getName(Integer id){
		MenType t = get(id);
		return ( (t == null) ? ( (String) null ) : t.getName() );
	}

	public Integer[] getIdList(){
		if(size() == 0) return null;
		// Ids come back sorted ascending because typeMap is a TreeMap.
		Object[] keys = typeMap.keySet().toArray();
		Integer[] idList = new Integer[keys.length];
		System.arraycopy(keys,0,idList,0,keys.length);
		return idList;
	}

	public String[] getNameList(){
		if(size() == 0) return null;
		// Name order follows the HashMap and is not fixed.
		Object[] keys = nameIdMap.keySet().toArray();
		String[] nameList = new String[keys.length];
		System.arraycopy(keys,0,nameList,0,keys.length);
		return nameList;
	}


	public MenType[] getList(){
		if(size() == 0) return null;
		Object[] values = typeMap.values().toArray();
		MenType[] typeList = new MenType[values.length];
		System.arraycopy(values,0,typeList,0,values.length);
		return typeList;
	}


	public MenType get(Integer id){
		return ( (id == null || size() == 0)  ? ( (MenType) null ) : ( (MenType) typeMap.get(id)) );
	}


	public MenType get(String name){
		try{
			// With an unknown name, nameIdMap yields null and TreeMap.get(null) throws
			// NullPointerException, which the catch converts to null.
			return ( (size() == 0) ? ( (MenType) null ) : ( (MenType) typeMap.get(nameIdMap.get(name))) );
		}catch(Exception ex){
			return (MenType) null;
		}
	}


	public void add(MenType type){
		if(!MenType.isValid(type)) return;
		// Maps are created lazily by the first add after clear.
		if(size() == 0){
			typeMap = new TreeMap();
			nameIdMap = new HashMap();
		}
		else{
			MenType prevT = (MenType) typeMap.get(type.getId());
			if(prevT != null){
				// Removes the old name of the type being replaced, so after a rename the old name
				// no longer resolves.
				nameIdMap.remove(prevT.getName());
			}
		}
		typeMap.put(type.getId(),type);
		nameIdMap.put(type.getName(),type.getId());
	}


	public void remove(Integer id){
		if(size() == 0) return;
		MenType prevT = (MenType) typeMap.remove(id);
		if(prevT != null){
			nameIdMap.remove(prevT.getName());
		}
		// Removing the last type nulls both maps, so isInit becomes false and the next add starts
		// fresh.
		if(size() == 0) clear();
	}


	public void clear(){
		typeMap = null;
		nameIdMap = null;
	}


	public boolean isInit(){
		return (size() == 0) ? false : true;
	}


	public void reinit(){
		clear();
		// A key of -1 means no criteria, so every row is loaded.
		selectConf(-1);
	}

	/**
	 * Get the types from the db
	 * and add them to the Type Catalog
	 */
	public void selectConf(int key){
		SelectQuery sqry = new SelectQueryImpl(new Table("MenType"));
		sqry.addSelectColumn(new Column(null,"*"));
		// Another key restricts the query by the ID column without clearing, so only that type is
		// refreshed or added.
		if(key != -1) sqry.setCriteria(new Criteria(new Column("MenType","ID"),new Integer(key),0));
		try{
			DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);	
			Iterator i = sqrydo.getRows("MenType");
			int cnt = 0;
			while(i.hasNext())
        	{
				MenType type = new MenType();
				Row row = (Row) i.next();
				if(row == null){
					cnt++;
					continue;
				}
        		Integer id = (Integer) row.get("ID");
        		String name = (String) row.get("NAME");
        		String desp = (String) row.get("DESP");
				// Types with no ID are skipped. Types rejected by MenType.isValid are ignored by
				// add.
				if(id == null){
					cnt++;
					continue;
				}	
				
				type.setId(id);
				type.setName(name);
				type.setDesp(desp);

				MenTypeCatalog.getInstance().add(type);
        		cnt++;
        	}
		}catch(Exception ex){
			// Types added before an error stay cached.
			ex.printStackTrace();
		}
	}


	private TreeMap typeMap = null;
	private HashMap nameIdMap = null;

	public void toTestLog(){
		String content = toString();
		if(content == null || content.trim().equals("")) return;
		BufferedWriter bwriter = null;
		try{
			File f = new File(System.getProperty("server.home") + File.separator + "NBA" + File.separator + "logs" + File.separator + "MenTypeCatalog_TestLog.xml");
			FileWriter fwriter = new FileWriter(f,true);
			bwriter = new BufferedWriter(fwriter);
			// Content goes only into an empty file, so repeated calls do not add duplicate dumps.
			if(f.length() == 0){
				bwriter.write(content);
				bwriter.flush();
			}
		}catch(Exception ioex){
            ioex.printStackTrace();
		}finally{
			// bwriter stays null if opening the file failed, so there is nothing to close.
			if(bwriter != null){
				try{
					bwriter.close();
				}catch(Exception cex){
					cex.printStackTrace();
				}
			}
		}
	}

	@Override
	public String toString(){
		if(size() == 0) return null;
		// Listed in ascending id order.
		MenType[] typeList = getInstance().getList();
		if(typeList == null || typeList.length == 0) return null;
		StringBuffer content = new StringBuffer();
		content.append("<MenTypeCatalog>\r\n");
		for(int i=0;i<typeList.length;i++){
			content.append("   " + typeList[i].toString()+"\r\n");
		}
		content.append("</MenTypeCatalog>");
		return content.toString();
	}

}
