/*
 * Loads rows of the ResourceContext table into one shared in-memory catalog and answers lookups by
 * id or by name. selectConf turns each row into a ResourceContext and hands it to add, which keeps
 * it only if ResourceContext.isValid passes. That check includes finding the type id in
 * ResourceTypeCatalog, so ResourceTypeCatalog has to be filled first or every context is dropped.
 * add and remove update the id map and the name map together, and toString and toTestLog render
 * the whole set.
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
 * Resource Context Catalog meta data
 *
 **/
public class ResourceContextCatalog implements Catalog{

  /**
   * Singleton created at class load; the private constructor leaves getInstance as the only way to
   * reach it.
   */
  private static ResourceContextCatalog rcnxtCatalogOne=null;
  static { rcnxtCatalogOne = new ResourceContextCatalog();}
  //private constructor
  private ResourceContextCatalog(){}

  public static ResourceContextCatalog getInstance(){
    return rcnxtCatalogOne;
  }//End getInstance

  /**
   * rcnxtMap maps id to context and nameIdMap maps name to id. Both are null until the first add
   * and are reset to null when the catalog empties, and size() reports null as 0.
   */
  private TreeMap rcnxtMap = null;
  private HashMap nameIdMap = null;

  public int size(){ return rcnxtMap == null? 0: rcnxtMap.size(); }

  /**
   * The size() guard keeps this from touching a null nameIdMap.
   */
  public Integer getId(String name){
    return size()==0? null: (Integer)nameIdMap.get(name);
  }
  public String getName(Integer id){
    ResourceContext c = get(id);
    return c==null? null: c.getName();
  }
  public Integer[] getIdList(){
    if ( size() == 0 ) return null;
    Object keys[] = rcnxtMap.keySet().toArray();
    Integer idList[] = new Integer[keys.length];
    System.arraycopy(keys,0,idList,0,keys.length);
    return idList;
  }//End getIdList()
  public String[] getNameList(){
    if ( size() == 0 ) return null;
    // Names come out in HashMap order, not sorted like getIdList.
    Object keys[] = nameIdMap.keySet().toArray();
    String nameList[] = new String[keys.length];
    System.arraycopy(keys,0,nameList,0,keys.length);
    return nameList;
  }//End getNameList()
  public ResourceContext[] getList(){
    if ( size() == 0 ) return null;
    Object values[] =  rcnxtMap.values().toArray();
    ResourceContext rcnxtList[] = new ResourceContext[values.length];
    System.arraycopy(values,0,rcnxtList,0,values.length);
      return rcnxtList;
  }//End getList()

   public ResourceContext get(Integer id){
     // The null check avoids TreeMap.get(null), which would throw.
     return size()==0||id==null? null: (ResourceContext) rcnxtMap.get(id);
   }//End get(Integer)
   public ResourceContext get(String name){
     try{
       return size()==0? null: (ResourceContext) rcnxtMap.get(nameIdMap.get(name));
     }catch(Exception ex){
       return null;
     }
   }//End get(String)

  /**
   * Re-adding an existing id replaces the context and unlinks its previous name. A name reused by
   * a different id is repointed to the id added last.
   */
  public void add(ResourceContext rcnxt){
    if ( !ResourceContext.isValid(rcnxt))
      return;
    if ( size() == 0 ) {
      rcnxtMap = new TreeMap();  //Thread Safe ??
      nameIdMap= new HashMap();  //Thread Safe ??
    }else {  //remove the previous if any
      ResourceContext prevC = (ResourceContext) rcnxtMap.get(rcnxt.getId());
      if ( prevC != null )  nameIdMap.remove(prevC.getName());
    }
    rcnxtMap.put(rcnxt.getId(),rcnxt);
    nameIdMap.put(rcnxt.getName(), rcnxt.getId());
  }// End add()

  /**
   * Unknown ids are ignored; removing the last entry calls clear, so the maps return to null.
   */
  public void remove (Integer id){
    if ( size() == 0 )
      return;
    ResourceContext prevC = (ResourceContext) rcnxtMap.remove(id);
    if ( prevC != null )  nameIdMap.remove(prevC.getName());
    if ( size() == 0 ) clear();
  }//End remove(Integer id)

  public void clear(){ rcnxtMap = null; nameIdMap = null; }

  public boolean isInit(){ return (size()==0? false: true); }
  public void reinit(){
    clear();
    selectConf(-1);
  }
 
    public void selectConf(int key){
      // Existing entries are not cleared. A key of -1 loads every row; otherwise a criterion on
      // the ID column narrows the query. add keeps a row only if its TYPE resolves in
      // ResourceTypeCatalog. Failures are printed and swallowed.
      SelectQuery sqry = new SelectQueryImpl(new Table("ResourceContext"));
      sqry.addSelectColumn( new Column (null, "*") );
      if ( key != -1 )
	sqry.setCriteria(new Criteria(new Column("ResourceContext","ID"), new Integer(key),0));
      try{
	final DataObject sqrydo =  NbaPersistenceRemote.getPersistence().get(sqry);
	Iterator i = sqrydo.getRows("ResourceContext");
	int cnt = 0;
	for ( ; i.hasNext() ; cnt++ ){
	    ResourceContext rcnxt = new ResourceContext();
	    Row row = (Row) i.next();
	    if ( row != null ){
	      Integer id = (Integer) row.get("ID");
	      String name = (String) row.get("NAME");
	      Integer type = (Integer) row.get("TYPE");
	      String desp = (String) row.get("DESP");
	      if ( id != null ){
		rcnxt.setId(id); rcnxt.setName(name);
		rcnxt.setType(type); rcnxt.setDesp(desp);
		getInstance().add(rcnxt);
	      }
	    }
	}//End for
      } catch (Exception ex){ ex.printStackTrace(); }
  }//End selectConf(int key)

  public void toTestLog(){
    String content = toString();
    if ( content == null || content.trim().equals("") ) return;
    try{
	// If the server.home property is unset, the path begins with the text null, because string
	// concatenation renders a null reference that way.
	File f = new File(System.getProperty("server.home")+File.separator+"NBA"+File.separator+"logs"+File.separator+"ResourceContextCatalog_TestLog.xml");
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
    if ( size()==0 ) return null;
    ResourceContext rcnxtList[] = getInstance().getList();
    if ( rcnxtList == null || rcnxtList.length == 0 ) return null;
    StringBuffer content = new StringBuffer();
    content.append("<ResourceContext>\r\n");
    for (int i =0; i<rcnxtList.length; i++)
      content.append("   "+rcnxtList[i].toString()+"\r\n");
    content.append("</ResourceContext>");
    return content.toString();
  }//End toString()
}//End Class
