/*
 * Keeps an in-memory copy of the MenRole rows, indexed two ways. roleMap maps id to role in
 * ascending id order, nameIdMap maps name to id, and add and remove keep the two in step.
 * selectConf reads rows through the persistence layer and passes each one to add on the single
 * shared instance; reinit empties the catalog and reloads every row. Both maps are null while the
 * catalog is empty, so size, isInit and every lookup treat a null map as empty. toString and
 * toTestLog dump the contents as XML for a test log.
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
 * The MenRole Catalog caches the MenRole information
 * from the database in an in-memory catalogue.
 */


public class MenRoleCatalog implements Catalog{
	
		

	/**
	 * Built by the static initializer. All callers, including selectConf, share this one instance.
	 */
	private static MenRoleCatalog roleCatalogOne = null;
	
	static {
		roleCatalogOne = new MenRoleCatalog();
	}
	
	private MenRoleCatalog(){}
	
	public static MenRoleCatalog getInstance(){
		return roleCatalogOne;
	}
	

	public int size(){
		return (roleMap == null) ? 0 : roleMap.size();
	}

	public Integer getId(String name){
		// When two roles share a name, only the id of the one added last is kept.
		return (size() == 0) ? ( (Integer) null ) : ( (Integer) nameIdMap.get(name));
	}

	public String getName(Integer id){
		MenRole r = get(id);
		return ( (r == null) ? ( (String) null ) : r.getName() );
	}

	public Integer[] getIdList(){
		if(size() == 0) return null;
		// TreeMap keys come out in ascending id order.
		Object[] keys = roleMap.keySet().toArray();
		Integer[] idList = new Integer[keys.length];
		System.arraycopy(keys,0,idList,0,keys.length);
		return idList;
	}

	public String[] getNameList(){
		if(size() == 0) return null;
		// These are HashMap keys, so the order of the names is not fixed.
		Object[] keys = nameIdMap.keySet().toArray();
		String[] nameList = new String[keys.length];
		System.arraycopy(keys,0,nameList,0,keys.length);
		return nameList;
	}


	public MenRole[] getList(){
		if(size() == 0) return null;
		Object[] values = roleMap.values().toArray();
		MenRole[] roleList = new MenRole[values.length];
		System.arraycopy(values,0,roleList,0,values.length);
		return roleList;
	}


	public MenRole get(Integer id){
		return ( (id == null || size() == 0)  ? ( (MenRole) null ) : ( (MenRole) roleMap.get(id)) );
	}


	public MenRole get(String name){
		try{
			// An unknown name gives a null id, and TreeMap.get(null) throws NullPointerException;
			// the catch turns that into null.
			return ( (size() == 0) ? ( (MenRole) null ) : ( (MenRole) roleMap.get(nameIdMap.get(name))) );
		}catch(Exception ex){
			return (MenRole) null;
		}
	}


	public void add(MenRole role){
		if(!MenRole.isValid(role)) return;
		// The first add after clear creates both maps.
		if(size() == 0){
			roleMap = new TreeMap();
			nameIdMap = new HashMap();
		}
		else{
			MenRole prevR = (MenRole) roleMap.get(role.getId());
			if(prevR != null){
				// Drops the replaced role's name, so a role renamed from "a" to "b" under id 3 no
				// longer answers to "a".
				nameIdMap.remove(prevR.getName());
			}
		}
		roleMap.put(role.getId(),role);
		nameIdMap.put(role.getName(),role.getId());
	}


	public void remove(Integer id){
		if(size() == 0) return;
		MenRole prevR = (MenRole) roleMap.remove(id);
		if(prevR != null){
			nameIdMap.remove(prevR.getName());
		}
		// Sets the maps back to null when the last role goes, so isInit returns false and the next
		// add rebuilds them.
		if(size() == 0) clear();
	}


	public void clear(){
		roleMap = null;
		nameIdMap = null;
	}


	public boolean isInit(){
		return (size() == 0) ? false : true;
	}


	public void reinit(){
		clear();
		// A key of -1 loads every row. The catalog is empty from clear until the query finishes.
		selectConf(-1);
	}

	/**
	 * Get the roles from the db
	 * and add them to the Role Catalog
	 */
	public void selectConf(int key){
		SelectQuery sqry = new SelectQueryImpl(new Table("MenRole"));
		sqry.addSelectColumn(new Column(null,"*"));
		// Any other key restricts the query by the ID column. Existing entries are kept, and a
		// loaded role replaces any entry with the same id.
		if(key != -1) sqry.setCriteria(new Criteria(new Column("MenRole","ID"),new Integer(key),0));
		try{
			DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);	
			Iterator i = sqrydo.getRows("MenRole");
			int cnt = 0;
			while(i.hasNext())
        	{
				MenRole role = new MenRole();
				Row row = (Row) i.next();
				if(row == null){
					cnt++;
					continue;
				}
        		Integer id = (Integer) row.get("ID");
        		String name = (String) row.get("NAME");
        		String desp = (String) row.get("DESP");
				// Rows without an ID are skipped. Roles that fail MenRole.isValid are dropped
				// inside add.
				if(id == null){
					cnt++;
					continue;
				}	
				
				role.setId(id);
				role.setName(name);
				role.setDesp(desp);
				MenRoleCatalog.getInstance().add(role);
        		cnt++;
        	}
		}catch(Exception ex){
			// On a failure, roles added before it stay in the catalog.
			ex.printStackTrace();
		}
	}


	private TreeMap roleMap = null;
	private HashMap nameIdMap = null;

	public void toTestLog(){
		String content = toString();
		if(content == null || content.trim().equals("")) return;
		try{
			File f = new File(System.getProperty("server.home") + File.separator + "NBA" + File.separator + "logs" + File.separator + "MenRoleCatalog_TestLog.xml");
			FileWriter fwriter = new FileWriter(f,true);
			BufferedWriter bwriter = new BufferedWriter(fwriter);
			try{
			// Writes only into an empty file, so the dump from the first call is the one kept.
			if(f.length() == 0){
				bwriter.write(content);
				bwriter.flush();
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
		// Roles appear in ascending id order.
		MenRole[] roleList = getInstance().getList();
		if(roleList == null || roleList.length == 0) return null;
		StringBuffer content = new StringBuffer();
		content.append("<MenRoleCatalog>\r\n");
		for(int i=0;i<roleList.length;i++){
			content.append("    " + roleList[i].toString()+"\r\n");
		}
		content.append("</MenRoleCatalog>");
		return content.toString();
	}

}
