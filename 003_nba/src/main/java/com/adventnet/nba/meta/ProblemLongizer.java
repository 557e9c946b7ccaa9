/*
 * Turns a problem name into its numeric id as a Long through ProblemCatalog.getId, giving null for
 * a null or unknown name; toString always returns null.
 */
package com.adventnet.nba.meta;

public class ProblemLongizer implements Formatizer{

  public String toString(Object obj){
    return null;
  }

  public Long toLong(String id){
    if ( id == null ) return null;
    Integer pid = ProblemCatalog.getInstance().getId(id);
    return ( pid == null? null: new Long(pid.longValue()));
  }

}
