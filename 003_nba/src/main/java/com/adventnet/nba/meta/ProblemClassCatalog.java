/*
 * Holds one process-wide catalog of ProblemClass entries from the ProblemClass table, indexed by
 * integer id and by name. selectConf queries the persistence layer and passes each row to add. add
 * validates the entry and updates the id map and the name map together, and remove and clear undo
 * that. Lookups, lists and toString read those two maps, and toTestLog writes the toString text to
 * a log file.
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
 * Catalog meta data information for NBAProblemClass
 */
public class ProblemClassCatalog implements Catalog {

  /**
   * The instance is built at class load behind a private constructor, so getInstance always
   * returns this one object and all callers share its maps.
   */
  private static ProblemClassCatalog classCtlgOne=null;
  static { classCtlgOne = new ProblemClassCatalog ();}
  //private constructor
  private ProblemClassCatalog(){}

  public static ProblemClassCatalog getInstance(){
    return classCtlgOne;
  }//End getInstance

  /**
   * Both maps are null until the first successful add, and they go back to null on clear or after
   * the last removal, so readers check size() first. The TreeMap is keyed by id, which gives
   * getIdList and getList ascending id order.
   */
  private TreeMap classMap = null;
  private HashMap nameIdMap = null;

  public int size(){ return classMap == null? 0: classMap.size(); }

  public Integer getId(String name){
    return size()==0? null: (Integer)nameIdMap.get(name);
  }
  public String getName(Integer id){
    ProblemClass c = get(id);
    return c==null? null: c.getName();
  }
  public Integer[] getIdList(){
    // An empty catalog yields null, not an empty array.
    if ( size() == 0 ) return null;
    Object keys[] = classMap.keySet().toArray();
    Integer idList[] = new Integer[keys.length];
    System.arraycopy(keys,0,idList,0,keys.length);
    return idList;
  }//End getIdList()
  public String[] getNameList(){
    if ( size() == 0 ) return null;
    Object keys[] = nameIdMap.keySet().toArray();
    String nameList[] = new String[keys.length];
    System.arraycopy(keys,0,nameList,0,keys.length);
    return nameList;
  }//End getNameList()
  public ProblemClass[] getList(){
    if ( size() == 0 ) return null;
    Object values[] =  classMap.values().toArray();
    ProblemClass classList[] = new ProblemClass[values.length];
    System.arraycopy(values,0,classList,0,values.length);
    return classList;
  }//End getList()

   public ProblemClass get(Integer id){
     return size()==0||id==null? null: (ProblemClass) classMap.get(id);
   }//End get(Integer)
   public ProblemClass get(String name){
     // An unknown name maps to a null id, and TreeMap.get(null) throws NullPointerException; the
     // catch turns that into a null result.
     try{
       return size()==0? null: (ProblemClass) classMap.get(nameIdMap.get(name));
     }catch(Exception ex){
       return null;
     }
   }//End get(String)

  public void add(ProblemClass cls){
    // Entries that fail isValid are dropped without any signal. If the id is already present its
    // old name is unlinked first, so renaming id 7 from A to B leaves only B resolving to 7.
    if ( !ProblemClass.isValid(cls))
      return;
    if ( size() == 0 ) {
      classMap = new TreeMap();  //Thread Safe ??
      nameIdMap= new HashMap();  //Thread Safe ??
    }else {  //remove the previous if any
      ProblemClass prevC = (ProblemClass) classMap.get(cls.getId());
      if ( prevC != null )  nameIdMap.remove(prevC.getName());
    }
    classMap.put(cls.getId(),cls);
    nameIdMap.put(cls.getName(), cls.getId());
  }// End add()

  public void remove (Integer id){
    if ( size() == 0 )
      return;
    ProblemClass prevC = (ProblemClass) classMap.remove(id);
    if ( prevC != null )  nameIdMap.remove(prevC.getName());
    if ( size() == 0 ) clear();
  }//End remove(Integer id)

  public void clear(){ classMap = null; nameIdMap = null; }

  public boolean isInit(){ return (size()==0? false: true); }
  public void reinit(){
    // The catalog is empty while the query runs, and it stays empty if the load fails.
    clear();
    selectConf(-1);
  }

  public void selectConf(int key){
      // A key of -1 loads every row; any other key adds a criterion on the ID column. Nothing is
      // cleared first, so a keyed call only adds or replaces entries. Exceptions are printed and
      // swallowed, and rows added before the failure are kept.
      SelectQuery sqry = new SelectQueryImpl(new Table("ProblemClass"));
      sqry.addSelectColumn( new Column (null, "*") );
      if ( key != -1 )
	sqry.setCriteria(new Criteria(new Column("ProblemClass","ID"), new Integer(key),0));
      try{
	final DataObject sqrydo =  NbaPersistenceRemote.getPersistence().get(sqry);
	Iterator i = sqrydo.getRows("ProblemClass");
	int cnt = 0;
	for ( ; i.hasNext() ; cnt++ ){
	    ProblemClass cls = new ProblemClass();
	    Row row = (Row) i.next();
	    if ( row != null ){
	      Integer id = (Integer) row.get("ID");
	      String name = (String) row.get("NAME");
	      String desp = (String) row.get("DESP");
	      if ( id != null ){
		cls.setId(id); cls.setName(name); cls.setDesp(desp);  add(cls);
	      }
	    }
	}//End for
      } catch (Exception ex){ ex.printStackTrace(); }
    }//End selectConf(int key)

    public void toTestLog(){
	// Append mode creates the file if it is absent, but content is written only while the file is
	// empty, so later calls leave an existing log unchanged.
	String content = toString();
	if ( content == null || content.trim().equals("") ) return;
	try{
	    File f = new File(System.getProperty("server.home")+File.separator+"NBA"+File.separator+"logs"+File.separator+"ProblemClassCatalog_TestLog.xml");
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
	// An empty catalog returns null rather than an empty string, and toTestLog checks for that to
	// skip writing.
	if ( size()==0 ) return null;
	ProblemClass classList[] = getInstance().getList();
	if ( classList == null || classList.length == 0 ) return null;
	StringBuffer content = new StringBuffer();
	content.append("<ProblemClassCatalog>\r\n");
	for (int i =0; i<classList.length; i++)
	    content.append("    "+classList[i].toString()+"\r\n");
	content.append("</ProblemClassCatalog>");
	return content.toString();
    }//End toString()
  }//End Class
