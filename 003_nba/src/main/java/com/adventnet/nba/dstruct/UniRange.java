/*
 * Abstract base for Range types that keeps their common state in plain fields: a range flag, an
 * int and a flag that are each set through the overloaded setExcl, an int incl, strings for the
 * point, start and end values, and a KeySet mapping. Subclasses supply the successor, span and sum
 * of Comparable keys, and the resolve and exclude of two ranges, each returning a Range array.
 */
package com.adventnet.nba.dstruct;

abstract public class UniRange implements Range {
        
   private boolean           isrange=false;

   private int                   incl=0, excl=0;
   private boolean            isexcl=false;

   /**
    * The three strings are set independently, and nothing here keeps them consistent with the
    * range flag.
    */
   private String             ovalstr=null, svalstr=null, evalstr=null;
   private KeySet                mapping=null;

   /**
    * Object.clone copies fields shallowly, so a clone shares the same KeySet and strings. Any
    * exception, such as CloneNotSupportedException when the concrete class is not Cloneable, makes
    * this return null.
    */
   public Object clone() {
        try {
                return super.clone();
        }
        catch(Exception ex) {}
        return null;
   }

   public KeySet getMapping() {return mapping;}

   public void setMapping(KeySet mapping) {this.mapping=mapping;}

   public boolean isRange() {return isrange;}
   
   public void setRange(boolean isrange) {this.isrange=isrange;}
   
   public void setIncl(int incl) {this.incl=incl;}
   public int getIncl() {return incl;}
   
   /**
    * setExcl is overloaded: the int form sets excl and the boolean form sets isexcl, which are two
    * separate fields.
    */
   public void setExcl(int excl) {this.excl=excl;}
   public int getExcl() {return excl;}
   
   public boolean isExcl() {return isexcl;}
   
   public void setExcl(boolean isexcl) {this.isexcl=isexcl;}
   
   public String getPointString() {return ovalstr;}
   
   public void setPointString(String ovalstr) {this.ovalstr=ovalstr;}
   
   public String getStartString() {return svalstr;}
   
   public void setStartString(String svalstr) {this.svalstr=svalstr;}
   
   public String getEndString() {return evalstr;}
   
   public void setEndString(String evalstr) {this.evalstr=evalstr;}
   
   public abstract Comparable getSuccessor(Comparable key);
   public abstract Comparable getSpan(Comparable skey, Comparable ekey);
   public abstract Comparable getSum(Comparable key1, Comparable key2);

   public abstract Range[] resolve(Range orange, Range erange);
   public abstract Range[] exclude(Range orange, Range erange);
}
