package com.adventnet.nba.meta;

import com.adventnet.nba.engine.DbMaplet;
import com.adventnet.nba.engine.Rationalizelet;
import com.adventnet.nba.engine.ResourceMaplet;
import com.adventnet.nba.engine.Thresholdlet;
import com.adventnet.nba.engine.Transformlet;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A Category's metadata: id, name, mode codes, size and time limits, names of plug-in classes, a
 * parameter set and a list of field ids. The constructor is package-private, so instances are
 * built inside this package, as DataCtgyCatalog.selectConf does.
 */
public class DataCtgy 
{
  /**
   * Check whether a particular Category is valid or not.
   *
   * @param dctgy The Category to be verified.
   * @return <b>true</b> if the Category is valid,
   *         <b>false</b> otherwise.
   */

  public static boolean isValid(DataCtgy dctgy)
  {
    if(dctgy==null) 
    {
      return false ;
    }

    // Ids must be positive, so zero and negative values are rejected.
    if((dctgy.getId()==null)||(dctgy.getId().intValue()<=0))
    {
      return false ;
    }

    // A name made only of whitespace counts as missing.
    if((dctgy.getName()==null)||(dctgy.getName().trim().equals("")))
    {
      return false ;
    }

    // Stream timeout, process mode and insert mode are required. Description, max size, max span
    // and max pending may all be null.
    if((dctgy.getStreamTO()==null)||(dctgy.getProcessMode()==null)||(dctgy.getInsertMode()==null))
    {
      return false ;
    }

    // Each plug-in name that is set must name a class that loads, builds through a public
    // no-argument constructor and implements the matching interface. Any exception, including one
    // thrown by that constructor, makes the Category invalid. A null name passes. Every call runs
    // these constructors again.
    if(dctgy.getTransformletName()!=null)
    {
      try
      {
        Class     trmlet_class = Class.forName(dctgy.getTransformletName()) ;
        Object    obj          = null ; 

        obj = trmlet_class.newInstance() ;

        if(!(obj instanceof Transformlet)) return false ;
      }
      catch(Exception ex)
      {
        return false ;
      }
    }

    if(dctgy.getThresholdletName()!=null)
    {
      try
      {
        Class     thrldlet_class = Class.forName(dctgy.getThresholdletName()) ;
        Object    obj            = null ;

        obj = thrldlet_class.newInstance() ;

        if(!(obj instanceof Thresholdlet)) return false ;
      }
      catch(Exception ex)
      {
        return false ;
      }
    }

    if(dctgy.getRsrcMapletName()!=null)
    {
      try
      {
        Class     rmaplet_class = Class.forName(dctgy.getRsrcMapletName()) ;
        Object    obj           = null ;

        obj = rmaplet_class.newInstance() ;

        if(!(obj instanceof ResourceMaplet)) return false ;
      }
      catch(Exception ex)
      {
        return false ;
      }
    }

    if(dctgy.getDbMapletName()!=null)
    {
      try
      {
        Class     dbmaplet_class = Class.forName(dctgy.getDbMapletName()) ;
        Object    obj            = null ;

        obj = dbmaplet_class.newInstance() ;

        if(!(obj instanceof DbMaplet)) return false ;
      }
      catch(Exception ex)
      {
        return false ;
      }
    }

    // The check is against the raw java.util.Comparator, so any comparator class passes whatever
    // it compares.
    if(dctgy.getComparatorName()!=null)
    {
      try
      {
        Class     compar_class    = Class.forName(dctgy.getComparatorName()) ;
        Object    obj             = null ;

        obj = compar_class.newInstance() ;

        if(!(obj instanceof Comparator)) return false ;
      }
      catch(Exception ex)
      {
        return false ;
      }
    }
    
    if(dctgy.getRationalizeletName()!=null)
    {
      try
      {
        Class     rtzlet_class    = Class.forName(dctgy.getRationalizeletName()) ;
        Object    obj             = null ;

        obj = rtzlet_class.newInstance() ;

        if(!(obj instanceof Rationalizelet)) return false ;
      }
      catch(Exception ex)
      {
        return false ;
      }
    }

    return true ;
  }

  /**
   * Check whether a particular Category set is valid or not.
   *
   * @param ctgyid The identifier of the Category to be verified.
   * @return <b>true</b> if the Category is valid,
   *         <b>false</b> otherwise.
   */

  public static boolean isValid(Integer ctgyid)
  {
    // DataCtgyCatalog.add only accepts Categories that passed isValid(DataCtgy), so this checks
    // registration rather than repeating those checks.
    return (DataCtgyCatalog.getInstance().get(ctgyid)!=null) ;
  }

  /**
   * Check whether a particular Category name is valid or not.
   *
   * @param ctgyname The name of the Category to be verified.
   * @return <b>true</b> if the Category is valid,
   *         <b>false</b> otherwise.
   */

  public static boolean isValid(String ctgyname)
  {
    return (DataCtgyCatalog.getInstance().get(ctgyname)!=null) ;
  }


  private Integer       id          = null ;
  private String        name        = null ;
  private String        desp        = null ;
  /**
   * Stream timeout and max span are held as Long. selectConf reads both columns as Integer and
   * widens them before setting.
   */
  private Long          streamto    = null ;
  private Integer       pmode       = null ;
  private Integer       imode       = null ;
  private Integer       maxsize     = null ;
  private Long          maxspan     = null ;
  private Integer       maxpending  = null ;
  private String        trmletname  = null ;
  private String        thrldletname= null ;
  private String        rmapletname = null ;
  private String        dbmapletname= null ;
  private String        comparname  = null ;
  private String        rtzletname  = null ;
  private ParameterSet  paramset    = null ;
  /**
   * Holds Integer field ids without duplicates, in insertion order. It is null rather than empty
   * when no field is held, which fields() and getFieldList rely on.
   */
  private ArrayList     fieldset    = null ;


  DataCtgy()
  {
  }


  /**
   * Retrieve the number of parameters a Category has.
   *
   * @return The total number of parameters.
   */

  public int parameters()
  {
    return (paramset==null? 0:paramset.size()) ;
  }

  /**
   * Retrieve the number of fields a Category has.
   *
   * @return The total number of fields.
   */

  public int fields()
  {
    return (fieldset==null? 0:fieldset.size()) ;
  }

  /**
   * Retrieve the identifier of this Category.
   *
   * @return The identifier of this Category.
   */

  public Integer getId()
  {
    return this.id ;
  }

  /**
   * Assign an identifier to this Category.
   *
   * @param  id The identifier to be assigned to this Category.
   * @see    #getId()
   */

  public void setId(Integer id)
  {
    this.id = id ;
  }

  /**
   * Retrieve the name of this Category.
   *
   * @return The name of this Category.
   */

  public String getName()
  {
    return this.name ;
  }

  /**
   * Assign a name to this Category.
   *
   * @param  name The name to be assigned to this Category.
   * @see    #getName()
   */

  public void setName(String name)
  {
    this.name = name ;
  }

  /**
   * Retrieve the description of this Category.
   *
   * @return The description of this Category.
   */

  public String getDesp()
  {
    return this.desp ;
  }

  /**
   * Assign a description to this Category.
   *
   * @param  desp The description to be assigned to this Category.
   * @see    #getDesp()
   */

  public void setDesp(String desp)
  {
    this.desp = desp ;
  }

  /**
   * Retrieve the stream timeout component of this Category.
   *
   * @return The stream timeout component of this Category.
   */

  public Long getStreamTO()
  {
    if(streamto==null) return null ;

    return streamto ;
  }

  /**
   * Assign a stream timeout component to this Category.
   *
   * @param  to The stream timeout component to be assigned to this Category.
   * @see    #getStreamTO()
   */

  public void setStreamTO(Long to)
  {
    streamto = to ;
  }

  /**
   * Retrieve the process mode component of this Category.
   *
   * @return The process mode component of this Category.
   */

  public Integer getProcessMode()
  {
    return pmode ;
  }

  /**
   * Assign a process mode component to this Category.
   *
   * @param  mode The process mode component to be assigned to this Category.
   * @see    #getProcessMode()
   */

  public void setProcessMode(Integer mode)
  {
    pmode = mode ;
  }

  /**
   * Retrieve the insert mode component of this Category.
   *
   * @return The insert mode component of this Category.
   */

  public Integer getInsertMode()
  {
    return imode ;
  }

  /**
   * Assign an insert mode component to this Category.
   *
   * @param  mode The insert mode component to be assigned to this Category.
   * @see    #getInsertMode()
   */

  public void setInsertMode(Integer mode)
  {
    imode = mode ;
  }

  /**
   * Retrieve the maximum number of records that can be stored associated 
   * with the connection component of this Category.
   *
   * @return The maximum number of records component of this Category.
   */

  public Integer getMaxSize()
  {
    return maxsize ;
  }

  /**
   * Assign a maximum number of records that can be stored 
   * associated with the connection component to this Category.
   *
   * @param  size The maximum number of records component 
   *              to be assigned to this Category.
   * @see    #getMaxSize()
   */

  public void setMaxSize(Integer size)
  {
    maxsize = size ;
  }

  /**
   * Retrieve the maximum time span of records that can be stored associated 
   * with the connection component of this Category.
   *
   * @return The maximum time span of records component of this Category.
   */

  public Long getMaxSpan()
  {
    if(maxspan==null) return null ;

    return maxspan ;
  }

  /**
   * Assign a maximum time span component of records that can be stored
   * associated with the connection to this Category.
   *
   * @param  span The maximum time span component to be assigned to this Category.
   * @see    #getMaxSpan()
   */

  public void setMaxSpan(Long span)
  {
    maxspan = span ;
  }

  /**
   * Retrieve the maximum number of records that can still remain in
   * the connection queue component of this Category.
   *
   * @return The maximum number of records component of this Category.
   */

  public Integer getMaxPending()
  {
    return maxpending ;
  }

  /**
   * Assign a maximum number of records that can still
   * remain in the connection queue component to this Category.
   *
   * @param  pending The maximum pending number of records component 
   *                 to be assigned to this Category.
   * @see    #getMaxPending()
   */

  public void setMaxPending(Integer pending)
  {
    maxpending = pending ;
  }

  /**
   * Retrieve the Transformlet name component of this Category.
   *
   * @return The Transformlet name component of this Category.
   */

  public String getTransformletName()
  {
    return trmletname ;
  }

  /**
   * Assign a Transformlet name component to this Category.
   *
   * @param  name The Transformlet name component 
   *                 to be assigned to this Category.
   * @see    #getTransformletName()
   */

  public void setTransformletName(String name)
  {
    trmletname = name ;
  }

  /**
   * Retrieve the Thresholdlet name component of this Category.
   *
   * @return The Thresholdlet name component of this Category.
   */

  public String getThresholdletName()
  {
    return thrldletname ;
  }

  /**
   * Assign a Thresholdlet name component to this Category.
   *
   * @param  name The Thresholdlet name component 
   *                 to be assigned to this Category.
   * @see    #getThresholdletName()
   */

  public void setThresholdletName(String name)
  {
    this.thrldletname = name ;
  }

  /**
   * Retrieve the Resourcemaplet name component of this Category.
   *
   * @return The Resourcemaplet name component of this Category.
   */

  public String getRsrcMapletName()
  {
    return rmapletname ;
  }

  /**
   * Assign a Resourcemaplet name component to this Category.
   *
   * @param  name The Resourcemaplet name component 
   *                 to be assigned to this Category.
   * @see    #getRsrcMapletName()
   */

  public void setRsrcMapletName(String name)
  {
    rmapletname = name ;
  }

  /**
   * Retrieve the Dbmaplet name component of this Category.
   *
   * @return The Dbmaplet name component of this Category.
   */

  public String getDbMapletName()
  {
    return dbmapletname ;
  }

  /**
   * Assign a Dbmaplet name component to this Category.
   *
   * @param  name The Dbmaplet name component 
   *                 to be assigned to this Category.
   * @see    #getDbMapletName()
   */

  public void setDbMapletName(String name)
  {
    dbmapletname = name ;
  }

  /**
   * Retrieve the name of the Comparator used in this Category.
   *
   * @return The name of the Comparator used in this Category.
   */

  public String getComparatorName()
  {
    return comparname ;
  }

  /**
   * Assign the name of the Comparator used in this Category.
   *
   * @param  name The name of the Comparator to be assigned to this Category.
   * @see    #getComparatorName()
   */

  public void setComparatorName(String name)
  {
    comparname = name ;
  }
  
  /**
   * Retrieve the name of the Rationalizelet used in this Category.
   *
   * @return The name of the Rationalizelet used in this Category.
   */

  public String getRationalizeletName()
  {
    return rtzletname ;
  }

  /**
   * Assign the name of the Rationalizelet used in this Category.
   *
   * @param  name The name of the Rationalizelet to be assigned to this Category.
   * @see    #getRationalizeletName()
   */

  public void setRationalizeletName(String name)
  {
    rtzletname = name ;
  }

  /**
   * Retrieve a list of parameters associated with the Category 
   * if it has at least one such parameter defined (<i>null</i> otherwise).
   *
   * @return The ParameterSet container, null if one has not been defined
   *         for this Category.
   */

  public ParameterSet getParameterSet()
  {
    return paramset ;
  }

  /**
   * Assign a list of parameters to be associated with this Category.
   *
   * @param  paramset The list of parameters to associate with this Category.
   * @see    #getParameterSet()
   */

  public void setParameterSet(ParameterSet paramset)
  {
    this.paramset = paramset ;
  }

  /**
   * Retrieve a list of Fields associated with the Category 
   * if it has at least one such Field defined (<i>null</i> otherwise).
   *
   * @return A list of Fields, null if one has not been defined
   *         for this Category.
   */

  public Integer[] getFieldList()
  {
    // Returns null, not an empty array, when there are no fields.
    if(fields()==0) return null ;

    Object[] values = fieldset.toArray() ;
    Integer[] fidlist = new Integer[values.length] ;

    // The copy into Integer[] works because add only ever stores Integer ids.
    System.arraycopy(values,0,fidlist,0,values.length) ;

    return fidlist ;
  }

  /**
   * Add a Field to be associated with this Category.
   *
   * @param  fid The identifier of the Field to be associated with this Category.
   * @see    #getFieldList()
   */

  public void add(Integer fid)
  {
    // Ids rejected by Field.isValid are ignored without error.
    if(!Field.isValid(fid)) return ;

    if(fields()==0)
    {
      fieldset = new ArrayList() ;
    }
    else
    {
      // The list is created on the first add, and repeated ids are ignored after that.
      if(fieldset.contains(fid)) return ;
    }

    fieldset.add(fid) ;
  }

  /**
   * Remove a Field from this Category's set.
   *
   * @param  fid The identifier of the Field to be removed.
   * @see    #getFieldList()
   * @see    #add(Integer fid)
   */

  public void remove(Integer fid)
  {
    if(fields()==0) return ;

    // fid is an Integer, so this is remove(Object), matching by value. Passing an int would select
    // remove(int) and remove by index instead.
    fieldset.remove(fid) ;

    // Return to null after the last removal so the null-when-empty rule holds.
    if(fields()==0)
    {
      fieldset = null ;
    }
  }

  /**
   * Returns a XML formatted identification of the Category.
   *
   * @return A XML formatted identification of the Category.
   */

  public String toString()
  {
    StringBuffer content = new StringBuffer() ;

    content.append("<DataCtgy ") ;
    // This loads and instantiates every named plug-in class each time the Category is printed.
    content.append(" isValid=\""+isValid(this)+"\"") ;
    content.append(" id=\""+getId()+"\"") ;
    content.append(" name=\""+getName()+"\"") ;
    content.append(" desp=\""+getDesp()+"\"") ;
    content.append(" streamto=\""+getStreamTO()+"\"") ;
    content.append(" maxsize=\""+getMaxSize()+"\"") ;
    content.append(" maxspan=\""+getMaxSpan()+"\"") ;
    content.append(" maxpending=\""+getMaxPending()+"\"") ;

    if(getProcessMode()!=null)
    {
     // Process mode 1 prints MUSTPROCESS, -1 prints MUSTNOTPROCESS, and any other value, such as 0
     // or 5, prints NEUTRAL. DataCtgyXmlToDBHandler maps these words back to the same codes.
     content.append(" processmode=\""+(getProcessMode().intValue()==1?"MUSTPROCESS":(getProcessMode().intValue()==-1?"MUSTNOTPROCESS":"NEUTRAL"))+"\"");
    }

    if(getInsertMode()!=null)
    {
     // Insert mode uses 2 and -2, not 1 and -1. Any other value prints NEUTRAL.
     content.append(" insertmode=\""+(getInsertMode().intValue()==2?"MUSTINSERT":(getInsertMode().intValue()==-2?"MUSTNOTINSERT":"NEUTRAL"))+"\"");
    }

    content.append(" trmletname=\""+getTransformletName()+"\"") ;
    content.append(" thrldletname=\""+getThresholdletName()+"\"") ;
    content.append(" rmapletname=\""+getRsrcMapletName()+"\"") ;
    content.append(" dbmapletname=\""+getDbMapletName()+"\"") ;
    content.append(" comparname=\""+getComparatorName()+"\"") ;
    content.append(" rtzletname=\""+getRationalizeletName()+"\"") ;
    content.append(">") ;

    if(paramset!=null)
    {
      content.append("    "+paramset.toString()+"\r\n") ;
    }

    Integer[] fidlist = getFieldList() ;

    if(fidlist!=null)
    {
      content.append("<FieldSet>") ;

      for(int i=0;i<fidlist.length;i++)
      {
        // Field names are looked up in FieldCatalog at print time, not stored here.
        content.append("    <DataCtgyField field=\""+FieldCatalog.getInstance().getName(fidlist[i])+"\"/>\r\n") ;
      }

      content.append("</FieldSet>\r\n") ;
    }

    content.append("</DataCtgy>") ;

    return content.toString() ;
  }

}
