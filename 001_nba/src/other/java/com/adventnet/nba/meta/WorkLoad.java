package com.adventnet.nba.meta;

import com.adventnet.nba.engine.NbaWork;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Configures the work-loads of the Instance of NBA-Server.
 */
public class WorkLoad extends ThreadGroup {

//Configures the work-load by setting the Task,Count and Strength.

public  static final int MAXSESSIONS=0;
public  static final int MAXROPES=1;

/**
 * Returns true if the supplied work-load is valid false otherwise.
 * Valid tasks are 0 (PROCESS), 1 (INSERT), 2 (DEQUEUE) and 3 (UPDATE).
 */
public static boolean isValid(WorkLoad wload){
    // A fresh instance fails this check until setTask is called, since task starts at -1; id must
    // be positive, name non-blank, maxcount and strength at least 1.
    if( wload==null
            || wload.getId() == null || wload.getId().intValue() <= 0
            || wload.getName() == null || wload.getName().trim().equals("")
            || !( wload.getTask() == 0
                        || wload.getTask() == 1
                        || wload.getTask()== 3
                        || wload.getTask() == 2 )
            || !( wload.getMode() == WorkLoad.MAXROPES
                                || wload.getMode() == WorkLoad.MAXSESSIONS)
            || wload.getMaxCount() < 1
            || wload.getStrength() < 1  ) return false;

    return true;

}
/**
 * Returns true if the supplied work-load-id is valid false otherwise.
 */
public static boolean isValid( Integer id ){

	// Checks only that the id is registered in the catalog, not the fields of that work-load.
	return ( WorkLoadCatalog.getInstance().get( id ) != null );

}
/**
 * Returns true if the supplied work-load-name is valid false otherwise.
 */
public static boolean isValid( String name ){
	return ( WorkLoadCatalog.getInstance().get( name ) != null );
}

	/**
	 * id of the work-load.
	 */
	private Integer id = null;
	/**
	 * The name of the work-load.
	 */
	private String name = null;
	/** The task for which this work-load is meant. */
	private int task = -1;
	/**
	 * The mode of this work-load.
	 * One of MAXSESSIONS or MAXROPES
	 *
	 * @see #MAXSESSIONS
	 * @see #MAXROPES
	 */

	private int mode = MAXSESSIONS;
	/**
	 * The count of the work-load.
	 */
	private int maxcount = 1;
	/**
	 * The strength of the work-load.
	 */

	private int strength = 1;

	/**
	 * The list of Stream-Loads associated with this WorkLoad.
	 */
	private ArrayList stmloadlist=null;

	/**
	 * The Map of all the streams that are a part of this work-load.
	 */
	private TreeMap resolvedMap = null;

    //construtor
	WorkLoad(String name){

		// The name becomes the ThreadGroup name, which getName returns and isValid requires to be
		// non-blank.
		super( name );

	}

	public Integer getId(){
		return id;
	}
	public void setId( Integer id ){
		this.id = id;
	}
	public int getTask(){
		return task;
	}
	public void setTask( int task ){
		this.task = task;
	}
	public int getMode(){
		return mode;
	}
	public void setMode( int mode ){
		this.mode = mode;
	}
	public int getMaxCount(){
		return maxcount;
	}
	public void setMaxCount( int maxcount ){
		this.maxcount = maxcount;
	}
	public int getStrength(){
		return strength;
	}
	public void setStrength( int strength ){
		this.strength = strength;
	}

	public int streamLoads(){
		return ( (stmloadlist == null)? 0 : stmloadlist.size() );
	}

	public StreamLoad[] getStreamLoadList(){

		if( streamLoads() == 0 ) return null;


		Object[] values = stmloadlist.toArray();

		StreamLoad[] loadlist = new StreamLoad[ values.length ];

		System.arraycopy(values, 0, loadlist, 0, values.length);

		return loadlist;

	}

	public void add( StreamLoad stmload ){

		// Invalid loads are dropped silently, and a load already present by equals is not added
		// twice.
		if( !StreamLoad.isValid( stmload ) ) return;

		if( streamLoads() == 0 ){
			stmloadlist = new ArrayList();
		}else if( stmloadlist.contains( stmload ) ) return;

		stmloadlist.add( stmload );
	}

	public void remove( StreamLoad stmload ){

		if( streamLoads() == 0 ) return;

		stmloadlist.remove( stmload );

		if( streamLoads() == 0 ){
			// Reset to null once empty, so getStreamLoadList returns null rather than an empty
			// array.
			stmloadlist = null;
		}

	}

	public int size(){

		return ( (resolvedMap == null)? 0 : resolvedMap.size() ) ;

	}

	public Integer[] getStreamList(){

		if( size() == 0 ) return null;


		Object[] keys = resolvedMap.keySet().toArray();

		Integer[] stmidlist = new Integer[ keys.length ];

		System.arraycopy(keys, 0, stmidlist, 0, keys.length);

		return stmidlist;

	}
	public boolean contains( Integer stmid ){

		// The null check is needed because a naturally ordered TreeMap throws on a null key.
		return ( ( (stmid == null) || size() == 0) ? false : resolvedMap.containsKey( stmid ) );

	}

	public void add( Integer stmid ){

		if( (stmid == null) || ( stmid.intValue() <= 0 ) ) return;

		if( size() == 0 ){
			resolvedMap = new TreeMap();
		}

		// Each id maps to itself; the TreeMap keeps keys ascending, so adding 7, 3, 5 makes
		// getStreamList return {3, 5, 7}.
		resolvedMap.put( stmid , stmid );

	}

	public void remove( Integer stmid ){

		if( (stmid == null) || size() == 0 ) return;

		resolvedMap.remove( stmid );

		if( size() == 0 ){
			resolvedMap = null;
		}

	}
    public int works() {
        // Counts active subgroups of this group, not threads.
        return super.activeGroupCount();
    }
    public NbaWork[] getWorkList(  ){

        if( works() == 0 ) return null;

        // enumerate fills at most the array's length; if the count changes between the two calls,
        // extra entries are dropped or trailing slots stay null.
        NbaWork[] worklist = new NbaWork[ works() ];

        super.enumerate( worklist );

        return worklist;

    }


	public String toString(){

		StringBuffer content = new StringBuffer();
		content.append("<WorkLoad" );
		content.append( " isValid=\""+ WorkLoad.isValid( this ) +"\"" );
	    content.append( " id=\""+ getId() +"\"" );
	    content.append( " name=\""+ getName() +"\"" );
	    content.append( " maxcount=\""+ getMaxCount() +"\"" );
	    content.append( " strength=\""+ getStrength() +"\"" );
		if(getTask() == 0){
			content.append( " task=\"PROCESS\"" );
		}else if(getTask() == 1){
			content.append( " task=\"INSERT\"" );
		}else if(getTask() == 2){
			content.append( " task=\"DEQUEUE\"" );
		}else if(getTask() == 3){
			content.append( " task=\"UPDATE\"" );
		}
				
		// Any mode other than MAXROPES prints as MAXSESSIONS; an unknown task leaves out the task
		// attribute.
		if( getMode() == WorkLoad.MAXROPES ){
			content.append( " mode=\"MAXROPES\"" );
		}else {
			content.append( " mode=\"MAXSESSIONS\"" );
		}
		content.append(">\r\n");

		Integer[] stmidlist = getStreamList();
		if(stmidlist != null && stmidlist.length > 0){
			content.append("<StreamList>\r\n");		
			for( int i = 0 ; i < stmidlist.length ; i++ ){
				content.append("    <Stream ");
				content.append("name=\""+StreamCatalog.getInstance().getName( stmidlist[i] )+ "\"" +  "/>"+ "\r\n");
			}
			content.append("</StreamList>\r\n");
		}
		content.append("</WorkLoad>");

		return content.toString();
	}

}
