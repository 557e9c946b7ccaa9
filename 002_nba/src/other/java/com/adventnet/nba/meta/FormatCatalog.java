/*
 * Holds the Format rows in memory. formatMap maps id to Format in ascending id order, nameIdMap
 * maps name to id, and add and remove change both together. selectConf loads rows, including the
 * translatelet name, through the persistence layer and adds each one to the shared instance;
 * reinit clears and reloads all rows. While the catalog is empty both maps are null, and size,
 * isInit and the getters treat that as no entries. toString and toTestLog produce and store an XML
 * dump.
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

public class FormatCatalog implements Catalog{
	
	

	/**
	 * Built by the static initializer; getInstance and selectConf both use this one object.
	 */
	private static FormatCatalog formatCatalogOne = null;
	
	static {
		formatCatalogOne = new FormatCatalog();
	}
	
	private FormatCatalog(){}
	
	public static FormatCatalog getInstance(){
		return formatCatalogOne;
	}
	

	public int size(){
		return (formatMap == null) ? 0 : formatMap.size();
	}

	public Integer getId(String name){
		// If two formats share a name, the name maps to the one added last.
		return (size() == 0) ? ( (Integer) null ) : ( (Integer) nameIdMap.get(name));
	}

	public String getName(Integer id){
		Format f = get(id);
		return ( (f == null) ? ( (String) null ) : f.getName() );
	}

	public Integer[] getIdList(){
		if(size() == 0) return null;
		// formatMap is a TreeMap, so ids come out ascending.
		Object[] keys = formatMap.keySet().toArray();
		Integer[] idlist = new Integer[keys.length];
		System.arraycopy(keys,0,idlist,0,keys.length);
		return idlist;
	}

	public String[] getNameList(){
		if(size() == 0) return null;
		// The HashMap gives names in no fixed order.
		Object[] keys = nameIdMap.keySet().toArray();
		String[] namelist = new String[keys.length];
		System.arraycopy(keys,0,namelist,0,keys.length);
		return namelist;
	}


	public Format[] getList(){
		if(size() == 0) return null;
		Object[] values = formatMap.values().toArray();
		Format[] formatlist = new Format[values.length];
		System.arraycopy(values,0,formatlist,0,values.length);
		return formatlist;
	}


	public Format get(Integer id){
		return ( (id == null || size() == 0)  ? ( (Format) null ) : ( (Format) formatMap.get(id)) );
	}


	public Format get(String name){
		try{
			// For an unknown name, nameIdMap.get returns null and TreeMap.get(null) throws
			// NullPointerException; the catch returns null instead.
			return ( (size() == 0) ? ( (Format) null ) : ( (Format) formatMap.get(nameIdMap.get(name))) );
		}catch(Exception ex){
			return (Format) null;
		}
	}


	public void add(Format format){
		if(!Format.isValid(format)) return;
		// The first add after clear creates the maps.
		if(size() == 0){
			formatMap = new TreeMap();
			nameIdMap = new HashMap();
		}
		else{
			Format prevF = (Format) formatMap.get(format.getId());
			if(prevF != null){
				// Forgets the name of the format being replaced, so a renamed format is not found
				// under its old name.
				nameIdMap.remove(prevF.getName());
			}
		}
		formatMap.put(format.getId(),format);
		nameIdMap.put(format.getName(),format.getId());
	}


	public void remove(Integer id){
		if(size() == 0) return;
		Format prevF = (Format) formatMap.remove(id);
		if(prevF != null){
			nameIdMap.remove(prevF.getName());
		}
		// When the last format is removed, the maps become null, isInit turns false and the next
		// add recreates them.
		if(size() == 0) clear();
	}


	public void clear(){
		formatMap = null;
		nameIdMap = null;
	}


	public boolean isInit(){
		return (size() == 0) ? false : true;
	}


	public void reinit(){
		clear();
		// A key of -1 selects all rows; the catalog is empty until the query finishes.
		selectConf(-1);
	}

	/**
	 * Get the formats from the db
	 * and add them to the Format Catalog
	 */
	public void selectConf(int key){
		SelectQuery sqry = new SelectQueryImpl(new Table("Format"));
		sqry.addSelectColumn(new Column(null,"*"));
		// Any other key limits the query by the ID column and keeps the other cached formats.
		if(key != -1) sqry.setCriteria(new Criteria(new Column("Format","ID"),new Integer(key),0));
		try{
			DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);	
			Iterator i = sqrydo.getRows("Format");
			int cnt = 0;
			while(i.hasNext()){
				Format format = new Format();
				Row row = (Row) i.next();
				if(row == null){
					cnt++;
					continue;
				}
				Integer id = (Integer) row.get("ID");
				String name = (String) row.get("NAME");
				String desp = (String) row.get("DESP");
				String trnletname = (String) row.get("TRANSLATELET_NAME");
				// Rows with a null ID are skipped. Formats failing Format.isValid are dropped by
				// add.
				if(id == null){
					cnt++;
					continue;
				}	
				
				format.setId(id);
				format.setName(name);
				format.setDesp(desp);
				format.setTranslateletName(trnletname);
				FormatCatalog.getInstance().add(format);
				cnt++;
			}
		}catch(Exception ex){
			// Formats added before an error remain cached.
			ex.printStackTrace();
		}
	}


	private TreeMap formatMap = null;
	private HashMap nameIdMap = null;

	public void toTestLog(){
		String content = toString();
		if(content == null || content.trim().equals("")) return;
		try{
			File f = new File(System.getProperty("server.home") + File.separator + "NBA" + File.separator + "logs" + File.separator + "FormatCatalog_TestLog.xml");
			FileWriter fwriter = new FileWriter(f,true);
			BufferedWriter bwriter = new BufferedWriter(fwriter);
			try{
			// Writes only to an empty file, so the log keeps the first dump.
			if(f.length() == 0){
				bwriter.write(content);
				bwriter.flush();
				bwriter.close();
			}
			}finally{
				bwriter.close();
			}
		}catch(Exception ioex){
            ioex.printStackTrace();
		}
	}

	@Override
	public String toString(){
		if(size() == 0) return null;
		// Formats are listed in ascending id order.
		Format[] formatlist = getInstance().getList();
		if(formatlist == null || formatlist.length == 0) return null;
		StringBuffer content = new StringBuffer();
		content.append("<FormatCatalog>\r\n");
		for(int i=0;i<formatlist.length;i++){
			content.append("   " + formatlist[i].toString()+"\r\n");
		}
		content.append("</FormatCatalog>");
		return content.toString();
	}

}
