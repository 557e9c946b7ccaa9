package com.adventnet.nba.meta;

/**
 * A Data Group with id, name, optional alias and description. Validity requires only a positive id
 * and a non-blank name.
 */
public class DataKind 
{
  /**
   * Check whether a particular Data Group is valid or not.
   *
   * @param dkind The Data Group to be verified.
   * @return <b>true</b> if the Data Group is valid,
   *         <b>false</b> otherwise.
   */

  public static boolean isValid(DataKind dkind)
  {
    if(dkind==null) 
    {
      return false ;
    }

    if((dkind.getId()==null)||(dkind.getId().intValue()<=0))
    {
      return false ;
    }

    if((dkind.getName()==null)||(dkind.getName().trim().equals("")))
    {
      return false ;
    }

    return true ;
  }

  /**
   * Check whether a particular Data Group set is valid or not.
   *
   * @param fid The identifier of the Data Group to be verified.
   * @return <b>true</b> if the Data Group is valid,
   *         <b>false</b> otherwise.
   */

  public static boolean isValid(Integer fid)
  {
    // True only when the id is registered in DataKindCatalog.
    return (DataKindCatalog.getInstance().get(fid)!=null) ;
  }

  /**
   * Check whether a particular Data Group name is valid or not.
   *
   * @param fname The name of the Data Group to be verified.
   * @return <b>true</b> if the Data Group is valid,
   *         <b>false</b> otherwise.
   */

  public static boolean isValid(String fname)
  {
    return (DataKindCatalog.getInstance().get(fname)!=null) ;
  }

  private Integer Id;
  private String  Name;
  private String  Alias;
  private String  Desp;

  DataKind()
  {
  }

  /**
   * The description is left null.
   */
  DataKind(Integer Id, String Name, String Alias)
  {
    setId(Id) ;
    setName(Name) ;
    setAlias(Alias) ;
  }

  /**
   * Retrieve the identifier of this Data Group.
   *
   * @return The identifier of this Data Group.
   */

  public Integer getId()
  {
    return this.Id ;
  }

  /**
   * Assign an identifier to this Data Group.
   *
   * @param  Id The identifier to be assigned to this Data Group.
   * @see    #getId()
   */

  public void setId(Integer Id)
  {
    this.Id = Id ;
  }

  /**
   * Retrieve the name of this Data Group.
   *
   * @return The name of this Data Group.
   */

  public String getName()
  {
    return this.Name ;
  }

  /**
   * Assign a name to this Data Group.
   *
   * @param  name The name to be assigned to this Data Group.
   * @see    #getName()
   */

  public void setName(String name)
  {
    this.Name = name ;
  }

  /**
   * Retrieve an alias name for this Data Group.
   * If nothing is set (using setAlias), the name of the
   * Data Group will be returned as its alias.
   *
   * @return The name of this Data Group.
   */

  public String getAlias()
  {
    // Only null falls back to the name, so an empty alias is returned as it is.
    return (this.Alias==null? getName():this.Alias) ;
  }

  /**
   * Assign an alias name to this Data Group.
   *
   * @param  alias The name to be assigned to this Data Group.
   * @see    #getAlias()
   */

  public void setAlias(String alias)
  {
    this.Alias = alias ;
  }
  
  /**
   * Retrieve the description of this Data Group.
   *
   * @return The description of this Data Group.
   */

  public String getDesp()
  {
    return this.Desp ;
  }

  /**
   * Assign a description to this Data Group.
   *
   * @param  desp The description to be assigned to this Data Group.
   * @see    #getDesp()
   */

  public void setDesp(String desp)
  {
    this.Desp = desp ;
  }
  
  /**
   * Returns a XML formatted identification of the Data Group.
   *
   * @return A XML formatted identification of the Data Group.
   */

  public String toString()
  {
    StringBuffer content = new StringBuffer() ;

    content.append("<DataKind");
    content.append(" isValid=\""+DataKind.isValid(this)+"\"") ;
    content.append(" id=\""+getId()+"\"") ;
    content.append(" name=\""+getName()+"\"") ;
    // Printed through getAlias, so this shows the name when no alias is set.
    content.append(" alias=\""+getAlias()+"\"") ;
    content.append(" desp=\""+getDesp()+"\"") ;
    content.append("/>");

    return content.toString() ;
  }

}
