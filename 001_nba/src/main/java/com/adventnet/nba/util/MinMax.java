package com.adventnet.nba.util;

/**
    The instance of this class provides the minimum and
    maximum of the List
*/
public class MinMax {
    
    /**
    Min Value in the list
    */
    private Comparable min = null;
    /**
    Max Value in the List
    */
    private Comparable max = null;
    
    public Comparable getMin(){
        return min;
    }
    private void setMin( Comparable min ){
        this.min = min;
    }
    public Comparable getMax(){
        return max;
    }
    private void setMax( Comparable max ){
        this.max = max;
    }
    
    /**
     * Nulls are ignored and the first value becomes both min and max; ties never replace. Setting
     * 5, 2, 9 gives min 2, max 9.
     */
    public void set( Comparable value ){
        if( value == null ) return;
        if( getMin() == null 
                 ||  value.compareTo( getMin() ) < 0 ) setMin( value );
        if( getMax() == null 
                 ||  value.compareTo( getMax() ) > 0 ) setMax( value );
    }
    
    public String toString(){
        return "Min:"+getMin()+" - "+"Max:"+getMax();    
    }
    
    
}
