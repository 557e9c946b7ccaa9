package com.adventnet.nba.meta;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
 * Single catalog of Categories. dctgyMap is a TreeMap keyed by id, so getIdList and getList come
 * in ascending id order. nameIdMap maps each name to its id.
 */
public class DataCtgyCatalog implements Catalog
{

  private static DataCtgyCatalog  dctgyOne     = null ;

  static {
    // The instance is created once at class load, so getInstance never returns null.
    dctgyOne = new DataCtgyCatalog() ;
  }
  
  /**
   * Both maps are null together or set together. size() only checks dctgyMap, so every other
   * method relies on that pairing.
   */
  private TreeMap                 dctgyMap     = null ;
  private HashMap                 nameIdMap    = null ;

  private DataCtgyCatalog()
  {
  }

  /**
   * Retrieve the only instance of DataCtgyCatalog that exists
   *
   * @return The only instance of DataCtgyCatalog.
   */

  public static DataCtgyCatalog getInstance()
  {
      return dctgyOne ;
  }

  /**
   * Retrieve the size of the Category repository.
   *
   * @return The total number of Categories in the catalog.
   */

  public int size()
  {
      return (dctgyMap==null? 0 : dctgyMap.size()) ;
  }  

  /**
   * Retrieve the identifier of a particular Category.
   *
   * @param  name The name of a specific Category.
   * @return the identifier associated with the specified Category.
   * @see    #getName(Integer id)
   * @see    DataCtgy#getId()
   * @see    DataCtgy#getName()
   */

  public Integer getId(String name)
  {
      return (size()==0? null:(Integer)nameIdMap.get(name)) ;
  }

  /**
   * Retrieve the name of a particular Category.
   *
   * @param  id The identifier of a specific Category.
   * @return the name associated with the specified Category.
   * @see    #getId(String name)
   * @see    DataCtgy#getId()
   * @see    DataCtgy#getName()
   */

  public String getName(Integer id)
  {
      DataCtgy dctgy = get(id) ;

      return (dctgy==null? null:dctgy.getName()) ;
  }

  /**
   * Retrieve a list of all the Category identifiers in the repository.
   *
   * @return The container with all the Category identifiers, <i>null</i> if empty.
   * @see    #getNameList()
   */

  public Integer[] getIdList()
  {
    if(size()==0) return null ;

    // Ids come out ascending. getNameList reads a HashMap with no defined order, so positions in
    // the two arrays do not correspond.
    Object[] keys = dctgyMap.keySet().toArray() ;
    Integer[] idlist = new Integer[keys.length] ;

    System.arraycopy(keys,0,idlist,0,keys.length) ;

    return idlist ;
  }

  /**
   * Retrieve a list of all the Category names in the repository.
   *
   * @return The container with all the Category names, <i>null</i> if empty.
   * @see    #getIdList()
   */

  public String[] getNameList()
  {
    if(size()==0) return null ;

    Object[] keys = nameIdMap.keySet().toArray() ;
    String[] namelist = new String[keys.length] ;

    System.arraycopy(keys,0,namelist,0,keys.length) ;

    return namelist ;
  }    

  /**
   * Retrieve a list of all the Category objects in the repository.
   *
   * @return The container with all the Category objects, <i>null</i> if empty.
   * @see    DataCtgy
   */

  public DataCtgy[] getList()
  {
    if(size()==0) return null ;

    Object[] values = dctgyMap.values().toArray() ;
    DataCtgy[] dctgylist = new DataCtgy[values.length] ;

    System.arraycopy(values,0,dctgylist,0,values.length) ;

    return dctgylist ;
  }

  /**
   * Retrieve a Category object from the catalog.
   *
   * @param   id The id of the Category to retrieve.
   * @return  The Category object if the identifier is found, <i>null</i> otherwise.
   * @see     DataCtgy#getId()
   */

  public DataCtgy get(Integer id)
  {
    return ((id==null || size()==0)? null:(DataCtgy)dctgyMap.get(id)) ;
  }

  /**
   * Retrieve a Category object from the catalog.
   *
   * @param   ctgyname The name of the Category to retrieve.
   * @return  The Category object if the identifier is found, <i>null</i> otherwise.
   * @see     DataCtgy#getName()
   */

  public DataCtgy get(String ctgyname)
  {
    try {
     // An unknown or null name yields a null id. TreeMap.get(null) then throws
     // NullPointerException under natural ordering, and the catch turns that into a null result.
     return (size()==0? null:(DataCtgy)dctgyMap.get(nameIdMap.get(ctgyname))) ;
    }
    catch(Exception ex)
    {
      return null ;
    }
  }

  /**
   * Add a Category object to the catalog.
   *
   * @param   dctgy The Category to be added.
   * @see     DataCtgy
   */

  public void add(DataCtgy dctgy)
  {
    // Invalid Categories are dropped without any signal to the caller.
    if(!DataCtgy.isValid(dctgy)) return ;

    if(size()==0)
    {
      dctgyMap  = new TreeMap() ;
      nameIdMap = new HashMap() ;
    }
    else
    {
      // Drop the name mapping of an entry being replaced under the same id

      DataCtgy prevD = (DataCtgy)dctgyMap.get(dctgy.getId()) ;

      if(prevD!=null && dctgy.getId().equals(nameIdMap.get(prevD.getName())))
      {
        nameIdMap.remove(prevD.getName()) ;
      }
    }

    dctgyMap.put(dctgy.getId(),dctgy) ;
    // If another id already uses this name, the name now points to the new id. The older Category
    // stays reachable by id only.
    nameIdMap.put(dctgy.getName(),dctgy.getId()) ;
  }

  /**
   * Remove a Category.
   *
   * @param id The identifier of a Category to be deleted
   * 
   * @see     DataCtgy
   */

  public void remove(Integer id)
  {
    if(size()==0) return ;

    // An unknown id leaves both maps unchanged.
    DataCtgy prevD = (DataCtgy)dctgyMap.remove(id) ;

    if(prevD!=null && id.equals(nameIdMap.get(prevD.getName())))
    {
      nameIdMap.remove(prevD.getName()) ;
    }

    // Emptying the catalog resets both maps to null, keeping the empty state uniform.
    if(size()==0) clear() ;
  }
  /**
   * Clear all the Category information in the catalog.
   *
   * @see     DataCtgy
   */

  public void clear()
  {
    dctgyMap   = null ;
    nameIdMap  = null ;
  }

  /**
   * Check whether the catalog has been initialized.
   *
   * @return <b>true</b> if it is initialized, false otherwise.
   * @see    #reinit()
   */

  public boolean isInit()
  {
    // Initialized means holding at least one Category, so a load that finds no valid rows leaves
    // this false.
    return (size()!=0) ;
  }

  /**
   * Clear the catalog and bulk load all Categories from the database.
   *
   * @see     #isInit()
   */

  public void reinit()
  {
    // Clearing first ensures Categories no longer in the table do not linger.
    clear() ;

    selectConf(-1) ;
  }

    /**
     * Load Categories from the DataCtgy table; a key of -1 loads all of them.
     * @see    DataCtgyCatalog#reinit 
     */
    
  public void selectConf(int key)
  {
    SelectQuery sqry = new SelectQueryImpl(new Table("DataCtgy")) ;

    sqry.addSelectColumn(new Column(null,"*")) ;

    String[] pivot = {"DCID"} ;

    sqry.addJoin(new Join("DataCtgy","DataCtgyParameter",pivot,pivot,1)) ;
    // Parameter and field rows come back in the same fetch. Below they are picked out per Category
    // by DCID.
    sqry.addJoin(new Join("DataCtgy","DataCtgyField",pivot,pivot,1)) ;

      // A key of -1 adds no criteria and loads every row. Any other key loads that DCID only,
      // without clearing, and replaces an entry already held under that id.
      if(key!=-1)
      {
          sqry.setCriteria(new Criteria(new Column("DataCtgy","DCID"),new Integer(key),0)) ;
      }

    try
    {
      DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry) ;

      Integer   dcid        ;
      String    name        ;
      String    desp        ;
      Integer   streamto    ;
      Integer   pmode       ;
      Integer   imode       ;  
      Integer   maxsize     ;
      Integer   maxspan     ;
      Integer   maxpending  ;
      String    trmletname  ;
      String    thrldletname;
      String    rmapletname ;
      String    dbmapletname;
      String    comparname  ;
      String    rtzletname  ;
     
      Iterator i = sqrydo.getRows("DataCtgy") ; Row row ;
      Iterator j = null ; Row subrow ;
      int cnt=0;
      cnt=0;
      while(i.hasNext())
      {
        row = (Row)i.next() ;
        if(row!=null)
        {
          dcid          = (Integer)row.get("DCID") ;
          name          = (String)row.get("NAME") ;
          desp          = (String)row.get("DESP") ;
          pmode         = (Integer)row.get("PROCESSMODE") ;
          imode         = (Integer)row.get("INSERTMODE") ;
          // STREAMTO and MAXSPAN are read as Integer and widened to Long below. A null value
          // leaves the field unset.
          streamto      = (Integer)row.get("STREAMTO") ;
          maxsize       = (Integer)row.get("MAXSIZE") ;
          maxspan       = (Integer)row.get("MAXSPAN") ;
          maxpending    = (Integer)row.get("MAXPENDING") ;
          trmletname    = (String)row.get("TRANSFORMLET_NAME") ; 
          thrldletname  = (String)row.get("THRESHOLDLET_NAME") ; 
          rmapletname   = (String)row.get("RESOURCEMAPLET_NAME") ; 
          dbmapletname  = (String)row.get("DBMAPLET_NAME") ; 
          comparname    = (String)row.get("COMPARATOR_NAME") ; 
          rtzletname    = (String)row.get("RATIONALIZELET_NAME") ; 
      
          if(dcid!=null)
          {
            DataCtgy dctgy = new DataCtgy() ;

            dctgy.setId(dcid) ;
            dctgy.setName(name) ;
            dctgy.setDesp(desp) ;
            dctgy.setProcessMode(pmode) ;
            dctgy.setInsertMode(imode) ;
            dctgy.setMaxSize(maxsize) ;
            dctgy.setMaxPending(maxpending) ;
            dctgy.setTransformletName(trmletname) ;
            dctgy.setThresholdletName(thrldletname) ;
            dctgy.setRsrcMapletName(rmapletname) ;
            dctgy.setDbMapletName(dbmapletname) ;
            dctgy.setComparatorName(comparname) ;
            dctgy.setRationalizeletName(rtzletname) ;

            if(streamto!=null)
            {
              dctgy.setStreamTO(new Long(streamto.longValue())) ;
            }
            
            if(maxspan!=null)
            {
              dctgy.setMaxSpan(new Long(maxspan.longValue())) ;
            }

            j = null ;
            j = sqrydo.getRows("DataCtgyParameter",new Criteria(new Column("DataCtgyParameter","DCID"),dcid,0)) ;
            Integer id     ;
            String  paramname   ;
            String  value    ;

            ParameterSet paramset = new ParameterSet() ;
            int subcnt=0;
            subcnt=0;

            while(j.hasNext())
            {
             
              subrow = (Row)j.next() ;
              if(subrow!=null)
              {
                id          = (Integer)subrow.get("ID") ;
                paramname         = (String)subrow.get("NAME") ;
                value         = (String)subrow.get("PVALUE") ;

                // Parameter rows without an ID are skipped.
                if(id!=null)
                {
                  Parameter param = new Parameter(id,paramname,value) ;
                  paramset.add(param) ;
                }

              }
			  subcnt++;

            }
          
	          // The set is assigned even when empty, so getParameterSet is non-null while
	          // parameters() may be 0.
	          dctgy.setParameterSet(paramset) ;

            j = sqrydo.getRows("DataCtgyField",new Criteria(new Column("DataCtgyField","DCID"),dcid,0)) ;
            Integer fid     ;
            subcnt=0;
            subcnt=0;

            while(j.hasNext())
            {
              subrow = (Row)j.next() ;
              if(subrow!=null)
              {
                fid          = (Integer)subrow.get("FIELD") ;

                // Field ids go through DataCtgy.add, which drops ids Field.isValid rejects and
                // drops duplicates.
                dctgy.add(fid) ;
              }
			  subcnt++;

            }
      
            // add validates again, so a row missing stream timeout or a mode, or naming an
            // unusable plug-in class, is left out without notice.
            DataCtgyCatalog.getInstance().add(dctgy) ;

          }
        }
        cnt++;
      }
    }
    catch(Exception ex)
    {
      // Any exception stops the load. Categories added before it remain in the catalog.
      ex.printStackTrace() ;
    }
  }

  /**
   * Write the catalog to the test log file if that file is still empty.
   */

  public void toTestLog()
  {
    String content = toString() ;

    if(content==null || content.trim().equals("")) return ;

    try
    {
      File f   = new File(System.getProperty("server.home")+File.separator+"NBA"+File.separator+"logs"+File.separator+"DataCtgyCatalog_TestLog.xml") ;
      // Append mode creates the file if it is absent, and existing content is never overwritten.
      FileWriter fwriter = new FileWriter(f,true);

      BufferedWriter bwriter = new BufferedWriter(fwriter);

      try
      {
        if(f.length()==0)                       // Write out Catalog only when file empty
        {
          bwriter.write(content);
          bwriter.flush() ;
        }
      }
      finally
      {
        bwriter.close() ;
      }
    }
    catch(Exception ioex)
    {
      ioex.printStackTrace();
    }
  }

  /**
   * Returns a XML formatted representation of the Category repository.
   *
   * @return A XML formatted identification of the Category repository.
   */

  public String toString()
  {
    // Returns null rather than an empty document, which makes toTestLog write nothing.
    if(size()==0) return null ;

    DataCtgy[] ctgylist = getInstance().getList() ;

    if(ctgylist==null || ctgylist.length==0) return null ;

    StringBuffer content = new StringBuffer() ;

    content.append("<DataCtgyCatalog>\r\n") ;

    for(int i=0;i<ctgylist.length;i++)
    {
      content.append("    "+ctgylist[i].toString()+"\r\n") ;
    }

    content.append("</DataCtgyCatalog>") ;

    return content.toString() ;
  }

}
