/*
 * Bean pairing a resource context id with a stream id and an existence flag. isValid requires the
 * context id to be in ResourceContextCatalog and the stream id to pass Stream.isValid. toString
 * shows both ids as their names in the two catalogs.
 */
package com.adventnet.nba.meta;

/**
 * Map of Resource Existence & Resource Context/Resource Streams
 *
 **/

public  class RexistMap {
  /**
   * Integer codes for existence; instances store existence in the boolean field exist instead.
   */
  public static final int EXIST = 0;
  public static final int NOTEXIST = 1;

  public static boolean isValid(RexistMap rxstmap){
    if ( rxstmap == null ) return false;
    if ( !ResourceContext.isValid (rxstmap.getContext()) ) return false;
    if ( !Stream.isValid (rxstmap.getStream()) ) return false;
    return true;
  }
  private Integer cnxt = null;
  private Integer strm = null;
  /**
   * Starts as true, including for instances made with the two-id constructor.
   */
  private boolean exist = true;

  RexistMap(){}
  RexistMap(Integer cnxt, Integer strm){
    setContext(cnxt);
    setStream(strm);
  }
  public Integer getContext(){ return cnxt; }
  public void setContext(Integer cnxt){ this.cnxt = cnxt; }

  public Integer getStream(){ return strm; }
  public void setStream(Integer strm){ this.strm = strm; }

  public boolean isExist(){ return exist; }
  public void setExist(boolean exist){ this.exist=exist; }

  public String toString(){
    StringBuffer content = new StringBuffer();
    content.append("<RexistMap");
    content.append(" isValid=\""+RexistMap.isValid(this)+"\"");
    // An id missing from its catalog prints as null.
    content.append(" Context=\""+ResourceContextCatalog.getInstance().getName(getContext())+"\"");
    content.append(" Stream=\""+StreamCatalog.getInstance().getName(getStream())+"\"");
    content.append(" isExist=\""+this.isExist()+"\"");
    content.append("/>\r\n");
    return content.toString();
  }//End toString()
  }//End Class
