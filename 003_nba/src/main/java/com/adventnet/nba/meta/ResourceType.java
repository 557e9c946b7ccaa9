/*
 * Plain bean for a resource type (id, name, description) with static checks. isValid(ResourceType)
 * tests the fields, and the Integer and String overloads test whether the type is present in
 * ResourceTypeCatalog.
 */
package com.adventnet.nba.meta;

/**
 * Meta data for an NBA NbaResourceType
 *
 **/
public class ResourceType{

  public static boolean isValid(ResourceType rtype){
    if ( rtype ==null) return false;
    // Ids must be positive, so id 0 fails here, though a ResourceContext with id 0 passes its own
    // check.
    if ( rtype.getId()==null || rtype.getId().intValue() <= 0 ) return false;
    if ( rtype.getName()==null || rtype.getName().trim().equals("") ) return false;
    return true;
  }//End isValid

  public static boolean isValid(Integer id){
    return ResourceTypeCatalog.getInstance().get(id)!=null;
  }
  public static boolean isValid(String name){
    return ResourceTypeCatalog.getInstance().get(name)!=null;
  }
  private Integer id = null;
  private String name = null;
  private String desp = null;

  /**
   * The constructor is package-private, so only classes in this package, such as
   * ResourceTypeCatalog, create instances.
   */
  ResourceType(){}

  public Integer getId(){ return id; }
  public void setId(Integer id){ this.id = id; }

  public String getName(){ return name; }
  public void setName(String name){ this.name=name; }

  public String getDesp(){ return desp; }
  public void setDesp(String desp){ this.desp=desp; }

    public String toString(){
	StringBuffer content = new StringBuffer();
	content.append("<ResourceType");
	content.append(" isValid=\""+ResourceType.isValid(this)+"\"");
	content.append(" id=\""+getId()+"\"");
	content.append(" name=\""+getName()+"\"");
	content.append(" desp=\""+getDesp()+"\"");
	content.append("/>");
	return content.toString();
    }//End toString()
}//End Class
