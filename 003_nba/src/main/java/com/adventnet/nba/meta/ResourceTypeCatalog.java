/*
 * Keeps the shared in-memory set of resource types read from the ResourceType table, indexed by id
 * and by name. ResourceContext validation looks up type ids here, so this catalog needs to be
 * filled before contexts are loaded. selectConf feeds rows to add, reinit reloads from scratch,
 * and toString and toTestLog render the set.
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
 * Catalog of NBA Resource Types
 *
 **/
public class ResourceTypeCatalog implements Catalog{

  /**
   * Created at class load; getInstance always returns this same object.
   */
  private static ResourceTypeCatalog rtypeCatalogOne=null;
  static { rtypeCatalogOne = new ResourceTypeCatalog();}
  //private constructor
  private ResourceTypeCatalog(){}

  public static ResourceTypeCatalog getInstance(){
    return rtypeCatalogOne;
  }//End getInstance

  /**
   * Both maps are null until the first add and are reset to null when emptied. Because the TreeMap
   * is keyed by id, types added as 3, 1, 2 are listed as 1, 2, 3.
   */
  private TreeMap rtypeMap = null;
  private HashMap nameIdMap = null;

  public int size(){ return rtypeMap == null? 0: rtypeMap.size(); }

  public Integer getId(String name){
    return size()==0? null: (Integer)nameIdMap.get(name);
  }
  public String getName(Integer id){
    ResourceType t = get(id);
    return t==null? null: t.getName();
  }

  public Integer[] getIdList(){
    if ( size() == 0 ) return null;
    Object keys[] = rtypeMap.keySet().toArray();
    Integer idList[] = new Integer[keys.length];
    System.arraycopy(keys,0,idList,0,keys.length);
    return idList;
  }
  public String[] getNameList(){
    if ( size() == 0 ) return null;
    Object keys[] = nameIdMap.keySet().toArray();
    String nameList[] = new String[keys.length];
    System.arraycopy(keys,0,nameList,0,keys.length);
    return nameList;
  }

  /**
   * System.arraycopy copies the Object array into a typed array and checks each element's type at
   * runtime.
   */
  public ResourceType[] getList(){
    if ( size() == 0 ) return null;
    Object values[] =  rtypeMap.values().toArray();
    ResourceType rtypeList[] = new ResourceType[values.length];
    System.arraycopy(values,0,rtypeList,0,values.length);
    return rtypeList;
  }//End getList()

   public ResourceType get(Integer id){
     return size()==0||id==null? null: (ResourceType) rtypeMap.get(id);
   }//End get(Integer)
   public ResourceType get(String name){
     // A name with no id yields a null key, and TreeMap.get(null) throws; the catch returns null
     // instead.
     try{
       return size()==0? null: (ResourceType) rtypeMap.get(nameIdMap.get(name));
     }catch(Exception ex){
       return null;
     }
   }//End get(String)

  public void add(ResourceType rtype){
    // A type with id 0 or a blank name is skipped. For an id already present, the old name is
    // removed from nameIdMap before the new pair is stored.
    if ( !ResourceType.isValid(rtype))
      return;
    if ( size() == 0 ) {
      rtypeMap = new TreeMap();  //Thread Safe ??
      nameIdMap= new HashMap();  //Thread Safe ??
    }else {  //remove the previous if any
      ResourceType prevT = (ResourceType) rtypeMap.get(rtype.getId());
      if ( prevT != null )  nameIdMap.remove(prevT.getName());
    }//End else of if ( size() == 0 )
    rtypeMap.put(rtype.getId(),rtype);
    nameIdMap.put(rtype.getName(), rtype.getId());
  }// End add()
  
  public void remove (Integer id){
    if ( size() == 0 )
      return;
    // Removing the last entry resets both maps to null through clear.
    ResourceType prevT = (ResourceType) rtypeMap.remove(id);
    if ( prevT != null )  nameIdMap.remove(prevT.getName());
    if ( size() == 0 ) clear();
  }//End remove(Integer id)

  public void clear(){ rtypeMap = null; nameIdMap = null; }

  public boolean isInit(){ return (size()==0? false: true); }
  public void reinit(){
    // Between clear and the end of the query the catalog is empty, and it stays empty if the query
    // fails.
    clear();
    selectConf(-1);
  }

    public void selectConf(int key){
	// A key of -1 selects all rows, and any other key filters on the ID column. Rows with a null
	// ID are skipped, and errors are printed and swallowed.
	SelectQuery sqry = new SelectQueryImpl(new Table("ResourceType"));
	sqry.addSelectColumn( new Column (null, "*") );
	if ( key != -1 )
	  sqry.setCriteria(new Criteria(new Column("ResourceType","ID"), new Integer(key),0));
	try{
	  final DataObject sqrydo =  NbaPersistenceRemote.getPersistence().get(sqry);
	  Iterator i = sqrydo.getRows("ResourceType");
	  int cnt = 0;
	  for ( ; i.hasNext() ; cnt++ ){
	    ResourceType rtype = new ResourceType();
	    Row row = (Row) i.next();
	    if ( row != null ){
	      Integer id = (Integer) row.get("ID");
	      String name = (String) row.get("NAME");
	      String desp = (String) row.get("DESP");
	      if ( id != null ){
		rtype.setId(id); rtype.setName(name);
		rtype.setDesp(desp);
		getInstance().add(rtype);
	      }
	    }
	  }//End for
	} catch (Exception ex){ ex.printStackTrace(); }
    }//End selectConf(int key)

  public void toTestLog(){
    // Writes only when the log file is empty, so just the first non-empty snapshot is kept.
    String content = toString();
    if ( content == null || content.trim().equals("") ) return;
    try{
	File f = new File(System.getProperty("server.home")+File.separator+"NBA"+File.separator+"logs"+File.separator+"ResourceTypeCatalog_TestLog.xml");
	FileWriter fwriter = new FileWriter(f,true);
	BufferedWriter bwriter = new BufferedWriter(fwriter);
	try{
	  if ( f.length() == 0 ){
	    bwriter.write(content); bwriter.flush();
	  }
	}finally{ bwriter.close(); }
    }catch(Exception ioex){ ioex.printStackTrace(); }
  }//end toTestLog()

  public String toString(){
    // An empty catalog returns null, not a string.
    if ( size()==0 ) return null;
    ResourceType rtypeList[] = getInstance().getList();
    if ( rtypeList == null || rtypeList.length == 0 ) return null;
      StringBuffer content = new StringBuffer();
      content.append("<ResourceTypeCatalog>\r\n");
      for (int i =0; i<rtypeList.length; i++)
	content.append("   "+rtypeList[i].toString()+"\r\n");
      content.append("</ResourceTypeCatalog>");
    return content.toString();
  }//End toString()  
}//End Class
