/*
 * Plain bean for a resource context (id, name, type id, description) with static checks.
 * isValid(ResourceContext) tests the fields, while the Integer and String overloads test whether
 * the entry is present in ResourceContextCatalog.
 */
package com.adventnet.nba.meta;

/**
 * Meta data for an NBA resource context
 *
 **/
  public class ResourceContext{

  /**
   * getType returns an Integer, so this calls ResourceType.isValid(Integer), which requires the
   * type to be present in ResourceTypeCatalog. An id of 0 passes here.
   */
  public static boolean isValid(ResourceContext rcnxt){
    if ( rcnxt ==null) return false;
    if ( rcnxt.getId()==null || rcnxt.getId().intValue() < 0 ) return false;
    if ( rcnxt.getName()==null || rcnxt.getName().trim().equals("") ) return false;
    if ( !ResourceType.isValid(rcnxt.getType()) )  return false;
    return true;
  }//End isValid

  public static boolean isValid(Integer id){
    return ResourceContextCatalog.getInstance().get(id)!=null;
  }
  public static boolean isValid(String name){
    return ResourceContextCatalog.getInstance().get(name)!=null;
  }

  private Integer id = null;
  private String name = null;
  private Integer rtype = null;
  private String desp= null;

  ResourceContext(){}

  public Integer getId(){ return id; }
  public void setId(Integer id){ this.id = id; }

  public String getName(){ return name; }
  public void setName(String name){ this.name=name; }

  public Integer getType(){ return rtype; }
  public void setType(Integer rtype){ this.rtype=rtype; }

  public String getDesp(){ return desp; }
  public void setDesp(String desp){ this.desp = desp; }

  public String toString(){
    StringBuffer content = new StringBuffer();
    content.append("<ResourceContext");
    content.append(" isValid=\""+ResourceContext.isValid(this)+"\"");
    content.append(" id=\""+getId()+"\"");
    content.append(" name=\""+getName()+"\"");
    // Prints the type's name, or null when the type id is not in ResourceTypeCatalog.
    content.append(" type=\""+ResourceTypeCatalog.getInstance().getName(getType())+"\"");
    content.append(" desp=\""+getDesp()+"\"");
    content.append("/>");
    return content.toString();
  }//End toString()
}//End Class
