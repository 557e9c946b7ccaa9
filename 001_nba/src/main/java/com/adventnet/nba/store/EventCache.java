package com.adventnet.nba.store;

import com.adventnet.nba.data.EventKey;
import com.adventnet.nba.data.Resource;
import com.adventnet.nba.dstruct.SegmentedKeyMap;
import com.adventnet.nba.engine.NbaEngine;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

public class EventCache {


  private static final int EVENTKEY=0;
  public static final int STREAM=1;
  public static final int STREAM_RTYPE=2;
  public static final int RTYPE=3;
  public static final int RESOURCE=4;

  /**
   * These counters are static, so every EventCache instance adds to the same totals.
   */
  public static long eventinserts=0,eventupdates=0,eventdeletes=0,eventclears=0,eventoverflows=0,eventlaston=0,eventsprocessed=0,eventsskipped=0, eventsinserted=0, eventsdropped=0;       // this number need not be reset

  public static long peinserts=0,peupdates=0,pedeletes=0,peclears=0,pelaston=0,peoverflows=0;   // this number need not be reset ,peupdates is a dummy
  public static long pestrminserts=0,pestrmupdates=0,pestrmdeletes=0,pestrmclears=0,pestrmlaston=0,pestrmoverflows=0;   // this number need not be reset ,pestrmupdates is a dummy

  public static long ekeyinserts=0,ekeyupdates=0,ekeydeletes=0,ekeyclears=0,ekeylaston=0,ekeyoverflows=0;   // this number need not be reset
  /**
   * true if the query is supported.
   * @param query request query Mode.
   * Only 1(stream),2(stream,resourcetype), 3 (resourcetype) and 4 (resource) are valid to check.
   * @return true if query is supported.
   */
  public static boolean isQuery(int query)
  {
   // Valid query modes are 1 to 4. Mode 0, the event-key view, is only used inside this class.
   if((query>0) && (query<5))
   {
    return true;
   }
   return false;
  }
  /**
   * true if the input is compatible for the given query.
   * @param query request query Mode.
   * @param input Comparable input to check for compatible.
   * @return true if the input is compatible for the given query.
   * (Only 1(stream),2(stream,resourcetype), 3 (resourcetype) and 4 (resource) are valid to check.)
   */
  public static boolean isCompatible(int query,Comparable input)
  {
    // STREAM and RTYPE segments are Integer, STREAM_RTYPE is a BigInteger, and RESOURCE is either
    // a Resource or a BigInteger. The lookup methods below refuse any other pairing.
    if((query==STREAM)&&(input instanceof Integer)) //NO I18N
    {
	return true;
    }
    else if((query==STREAM_RTYPE)&&(input instanceof BigInteger)) //NO I18N
    {
	return true;
    }
    else if((query==RTYPE)&&(input instanceof Integer)) //NO I18N
    {
	return true;
    }
    else if((query==RESOURCE)&&((input instanceof Resource)||(input instanceof BigInteger)))  //NO I18N
    {
     return true;
    }
    return false;
  }

  /**
   * Stream-resource ordering is on by default, so a new cache stores lines without any setup.
   */
  private boolean isStmRscSortOn=true, isRscStmSortOn=false;
  private boolean isStmSegrOn=false, isStmRtypeSegrOn=false, isRtypeSegrOn=false, isRscSegrOn=false, isScoringOn=false;

  /**
   * emap1 backs the stream-resource ordering and emap2 the resource-stream ordering. When both
   * orderings are on, both maps hold the same keys.
   */
  private volatile SegmentedKeyMap emap1=null, emap2 = null;
  private EventKeySegmenter esegr=null;
  /**
   * -1 means no limit for both event keys and pending streams.
   */
  private int ekeymaxsize=-1,pkeymaxsize=-1;
  private SortedMap escoreMap=null;
  private long ekeyscore=0;
  /**
   * Pending event lists keyed by stream id, created on the first add.
   */
  private SortedMap penEmap=null;

  public EventCache()
  {
  }

  // returns true if StreamResource sorting is on
  public boolean isStreamResourceSortOn() {
    return isStmRscSortOn;
  }

  /**
   * Set Stream-Resource sorting On/Off
   * @param isOn
   *
   */
  public void setStreamResourceSortOn(boolean isOn) {
    isStmRscSortOn=isOn;
    // Turning this ordering off empties its map, and getMap stops returning it.
    if(!isOn)
    {
	if(emap1!=null)
		emap1.clear();
    }
  }

  // returns true if ResourceStream sorting is on
  public boolean isResourceStreamSortOn() {
    return isRscStmSortOn;
  }

  /**
   * Set Resource-Stream sorting On/Off
   * @param isOn
   *
   */
  public void setResourceStreamSortOn(boolean isOn) {
    isRscStmSortOn=isOn;
    // Turning this ordering off empties its map, and getMap stops returning it.
    if(!isOn)
    {
	if(emap2!=null)
           emap2.clear();
    }
  }

  /**
   * true if the Segmentation is ON for specified keyfield
   * @param qtype specifies keyfield
   * @return true if the Segmentation is ON for specified keyfield
   *
   */
  public boolean isSegmenterOn(int qtype) {
    if(qtype==STREAM)
    {
	return isStmSegrOn;
    }
    else if(qtype==STREAM_RTYPE)
    {
	return isStmRtypeSegrOn;
    }
    if(qtype==RTYPE)
    {
	return isRtypeSegrOn;
    }
    if(qtype==RESOURCE)
    {
	return isRscSegrOn;
    }
    return false;
  }
  /**
   * Set segmentation for specified basic keyfield, like(stream,resourcetype(basic),resource)
   * @param qtype specifies keyfield
   * @param isOn
   *
   */
  public void setSegmenterOn(int qtype,boolean isOn) {

    if(qtype==STREAM)
    {
    	isStmSegrOn=isOn;
    }
    else if(qtype==STREAM_RTYPE)
    {
    	isStmRtypeSegrOn=isOn;
    }
    else if(qtype==RTYPE)
    {
    	isRtypeSegrOn=isOn;
    }
    else if(qtype==RESOURCE)
    {
    	isRscSegrOn=isOn;
    }
    // Turning segmentation off discards the counts for that field. After it is turned back on,
    // counts cover only keys inserted since then.
    if(!isOn)
    {
	if(getMap(EVENTKEY)!=null)
	  ((EventKeySegmenter)getMap(EVENTKEY).getSegmenter()).clearSegMap(qtype);
    }
  }
  // returns true if Scoring is on
  public boolean isScoringOn() {
    return isScoringOn;
  }

  /**
   * Set Scoring On/Off
   * @param isOn
   *
   */
  public void setScoringOn(boolean isOn) {
    isScoringOn=isOn;
    if(!isOn)
    {
        if(escoreMap!=null)
	 escoreMap.clear();
    }
  }

  // return the SegmentedKeyMap for the given query
  private SegmentedKeyMap getMap(int request) {
    // Request 0 is the event-key view: the stream-resource map when that sort is on, else the
    // resource-stream map. STREAM and STREAM_RTYPE only read emap1, and RTYPE and RESOURCE only
    // read emap2. Null is returned when the needed ordering is off.
    if(request==0)
    {
	if(this.isStreamResourceSortOn())
	  return(emap1);
	else if(this.isResourceStreamSortOn())
	  return(emap2);
    }
    else if(request==STREAM||request==STREAM_RTYPE)
    {
	if(this.isStreamResourceSortOn())
	  return(emap1);
    }
    else if(request==RTYPE||request==RESOURCE)
    {
      if(this.isResourceStreamSortOn())
	  return(emap2);
    }
    return(null);
  }

  // gets the segmenter object
  private EventKeySegmenter getSegmenter() {
        // One segmenter is created lazily and shared by both maps.
        if(esegr!=null)
         return esegr;
        esegr=new EventKeySegmenter();
        return esegr;
  }

  /**
   * Obtain segments count for the given query
   * @param query request query Mode.
   * @return segments count for the given query.
   *
   */
  public int segments(int query) {
    try
    {
      if((!isQuery(query))||(getMap(query)==null))
        return 0;

      EventKeySegmenter esegr=(EventKeySegmenter)getMap(query).getSegmenter();

      if(esegr==null)
        return 0;

      return(esegr.segments(query));
    }
    catch(Exception ex)
    {
       return 0;
    }
  }

  /**
   * Obtain the total no of events in this cache.
   * @return the total no of events in this cache.
   *
   */
  public long events(){
    // Counts events summed over all lines of the active ordering, whereas size() counts keys.
    try
    {
        Object values[]=null;
	int size=0;
        if(getMap(0)==null)
		return 0;

        values=getMap(0).getList();

        if(values==null||values.length==0)
          return 0;

        for(int i=0;i<values.length;i++)
        {
          if(values[i]==null)
		continue;
          size+=((EventLine)values[i]).size();
        }
        return(size);
    }
    catch(Exception ex)
    {
      return 0;
    }
  }

  /**
   * True if this unit is empty.
   * @return True if this unit is empty.
   *
   */
  public boolean isEmpty(){
    try
    {
      return((getMap(0)==null)?true:getMap(0).isEmpty());
    }
    catch(Exception ex)
    {
      return true;
    }
  }

  /**
   * True if the segment for the given query and comparable inputs is empty.
   * @param query request query_mode.
   * @param seg Comparable input.
   * @return True if the segment for the given query and comparable inputs is empty.
   *
   */
  public boolean isEmpty(int query,Comparable seg){
    try
    {
      // When segmentation is on for this query, the segmenter's count answers without building a
      // sub-map.
      if(isSegmenterOn(query)&&(getMap(query)!=null))
      {
        EventKeySegmenter esegr=(EventKeySegmenter)getMap(query).getSegmenter();

        if(esegr!=null)
          return(esegr.size(query,seg)<=0);
      }
      SortedMap submap=getSubMap(query,seg);

      return((submap==null)?true:submap.isEmpty());
    }
    catch(Exception ex)
    {
      return true;
    }
  }

  /**
   * Obtain the total no of event_key present in this cache
   * @return the total no of event_key present in this cache
   *
   */
  public int size(){
   try
   {
    if(getMap(0)==null)
       return(0);

    return(getMap(0).size());//This Cache
   }
   catch(Exception ex)
   {
    return(0);
   }
  }

  /**
   * Obtain linecount for segment in this cache.
   * @param query request query mode.
   * @param seg key for the query map.
   * @return linecount for segment in this cache.
   *
   */
  public int size(int query,Comparable seg){
   try
   {
    if(isSegmenterOn(query)&&(getMap(query)!=null))
    {
      EventKeySegmenter esegr=(EventKeySegmenter)getMap(query).getSegmenter();

      if(esegr!=null)
      return(esegr.size(query,seg));
    }
    SortedMap submap=getSubMap(query,seg);

    return((submap==null)?0:submap.size());
   }
   catch(Exception ex)
   {
    return 0;
   }
  }

  /**
   * Obtain keyfield list for specified query
   * @param query request query mode.
   * @return keyfield list for specified query
   *
   */
  public Comparable[] getSegmentList(int query){
    if((!isQuery(query))||(getMap(query)==null))
       return null;

    EventKeySegmenter esegr=(EventKeySegmenter)getMap(query).getSegmenter();

    return(esegr.getSegmentList(query));
  }

  /**
   * Obtain the list for a given smode(segment mode).
   * @param smode for smode.
   * @return the list for a given smode.
   *
   */
  public Object[] getList(int smode){
   // smode 1 lists in stream order and 2 in resource order. Any other value gives null.
   if(smode==1)
     return getList(STREAM,null);
   else if(smode==2)
     return getList(RESOURCE,null);
   else
    return null;
  }

  /**
   * Obtain the list for a given query and key.
   * @param query request query mode.
   * @param seg Comparable key.
   * @return the list for a given query and key.
   *
   */
  public Object[] getList(int query,Comparable seg){

    Object[] ret=null;
    // A null seg selects the whole ordering, and an incompatible seg yields null.
    if(isQuery(query)&&(getMap(query)!=null)&&((seg==null)||isCompatible(query,seg)))
    ret=getMap(query).getList(seg);
    return(ret);
  }

  // returns the subMap for the given query and comparable key(seg)
  //  sort order maintained
  public SortedMap getSubMap(int query,Comparable seg){
     if(isQuery(query)&&(getMap(query)!=null)&&((seg==null)||isCompatible(query,seg)))
        return(getMap(query).getSubMap(seg));
      return(null);
  }

  // obtain the first key(sort order) for the qRequest and seg(comparable_segment)
  public EventKey getFirstKey(int query,Comparable seg){
    try{
    if((!isQuery(query))||(getMap(query)==null)||((seg!=null)&&!isCompatible(query,seg)))
       return(null);

    return((EventKey)(getMap(query).getFirstKey(seg)));
   }catch(Exception nseex){
    return(null);
   }
  }

  // obtain the last key(sort order) for the qRequest and seg(comparable_segment)
  public EventKey getLastKey(int query,Comparable seg){
    try{
    if((!isQuery(query))||(getMap(query)==null)||((seg!=null)&&!isCompatible(query,seg)))
       return(null);

    return((EventKey)(getMap(query).getLastKey(seg)));
   }catch(Exception nseex){
    return(null);
   }
  }

  // true if the segment for the qRequest and seg(comparable_segment) is not empty
  public boolean contains(int query,Comparable seg){
    return !isEmpty(query,seg);
  }

  // true if the cache holds the target_key(ekey)
  public boolean contains(EventKey ekey){
     return((getMap(0)==null)?false:getMap(0).contains(ekey));
  }

  /**
   * Obtain set of events(events group) for key(ekey)
   * @param ekey
   * @return events(set) for the given key, or null if it is not found
   *
   */
  public EventLine get(EventKey ekey) {
    if(getMap(0)==null)
      return(null);

    EventLine oldEline=(EventLine)getMap(0).get(ekey);
    // A hit while scoring is on gives the key a new, highest score, so reading a key keeps it from
    // eviction.
    if(oldEline!=null&&this.isScoringOn())
    {
       EventKey oldEkey=oldEline.getEventKey();
       removeScore(oldEkey);
       addScore(oldEkey);
       return(oldEline);
    }
    return(oldEline);
  }


  // add events to the target
  public void add(EventLine eline) {
    if(!isStreamResourceSortOn()&&!isResourceStreamSortOn())
     return;

    // A limit of zero disables storing, and a negative limit means no limit.
    if(this.getEkeyMaxSize()==0)
      return;

    // Without scoring, a full cache refuses the line. This check runs before any lookup, so a line
    // for a key already held is refused too. With scoring the line is stored and the lowest-scored
    // keys are evicted afterwards.
    if((!this.isScoringOn())&&(getEkeyMaxSize()>0)&&(this.size()>=getEkeyMaxSize()))
    {
      NbaEngine.stats_ekeyoverflows++;
      this.ekeyoverflows++;
      return;
    }
    if((eline==null)||(eline.getEventKey()==null)||(eline.getEventKey().getStream()==null)||(eline.getEventKey().getResource()==null))
       return;

    EventKey ekey=eline.getEventKey();
    EventLine oldEline=null, prevEline=null;

    boolean isInsert = true;

    // The same key goes into each active ordering. oldEline keeps the first previous line found,
    // so insert versus update is decided once even when both maps hold the key.
    if(isStreamResourceSortOn()){

        // create map if it is not being created so far
        if(getMap(STREAM)==null)
          synchronized (this){   // double check
           if(getMap(STREAM)==null){

             SegmentedKeyMap map1 = new SegmentedKeyMap(new EventKey(1),this.getSegmenter());

             map1.setSyncMap(true);

             emap1 = map1;

           }
          }
         prevEline = (EventLine)getMap(STREAM).put(ekey,eline);
         if(oldEline==null)
          oldEline=prevEline;
    }

   if(isResourceStreamSortOn()){

        // create map if it is not being created so far
        if(getMap(RESOURCE)==null)
          synchronized (this){   // double check
           if(getMap(RESOURCE)==null){

            SegmentedKeyMap map2 = new SegmentedKeyMap(new EventKey(2),this.getSegmenter());

            map2.setSyncMap(true);

            emap2 = map2;

           }
          }
         prevEline = (EventLine)getMap(RESOURCE).put(ekey,eline);
         if(oldEline==null)
          oldEline=prevEline;
    }

    // Segment counters change only on a real insert. Replacing the line of a key already held
    // leaves them unchanged.
    isInsert=(oldEline==null);

    if(isInsert){
       EventKeySegmenter esegr=(EventKeySegmenter)getMap(EVENTKEY).getSegmenter();
       if(this.isSegmenterOn(STREAM)) esegr.increment(STREAM,ekey.getSegment(STREAM));
       if(this.isSegmenterOn(STREAM_RTYPE)) esegr.increment(STREAM_RTYPE,ekey.getSegment(STREAM_RTYPE));
       if(this.isSegmenterOn(RTYPE)) esegr.increment(RTYPE,ekey.getSegment(RTYPE));
       if(this.isSegmenterOn(RESOURCE)) esegr.increment(RESOURCE,ekey.getSegment(RESOURCE));

       // add score
       if(isScoringOn())
        this.addScore(ekey);

      //stat
      this.ekeyinserts++;
      this.ekeylaston = System.currentTimeMillis();

    }else{       //Update

      // add score
       if(isScoringOn())
       {
        // The score lives on the stored key object, so the old line's key is unscored and the
        // incoming key is scored in its place.
        this.removeScore(oldEline.getEventKey());
        this.addScore(ekey);
       }

     //stat
      this.ekeyupdates++;
      this.ekeylaston = System.currentTimeMillis();
    }
    // With scoring on, the cache can go one key over the limit before this trim brings it back.
    // The number removed goes into both overflow counters.
    if(isScoringOn()&&(getEkeyMaxSize() > 0)&&(this.size() > getEkeyMaxSize())){
                          int x=setEkeyMaxSize(getEkeyMaxSize()); // evict lowest scored keys down to the limit
                             NbaEngine.stats_ekeyoverflows+=x;
                         this.ekeyoverflows+=x;
    }
  }

  /**
   * Remove events for a key(ekey)
   * @param ekey EventKey
   *
   */
  public void remove(EventKey ekey){

    if(ekey==null)
     return;

    EventLine oldEline=null, prevEline=null;

    if(getMap(STREAM)!=null){
       prevEline = (EventLine)getMap(STREAM).remove(ekey);
       if(oldEline==null)
          oldEline=prevEline;
    }

    if(getMap(RESOURCE)!=null){
       prevEline = (EventLine)getMap(RESOURCE).remove(ekey);
       if(oldEline==null)
          oldEline=prevEline;
    }
     // Segment counts and scores change only when some map held the key, so removing an absent key
     // does nothing.
     if(oldEline==null)
       return;

    EventKeySegmenter esegr=(EventKeySegmenter)getMap(EVENTKEY).getSegmenter();
    if(this.isSegmenterOn(STREAM)) esegr.decrement(STREAM,ekey.getSegment(STREAM));
    if(this.isSegmenterOn(STREAM_RTYPE)) esegr.decrement(STREAM_RTYPE,ekey.getSegment(STREAM_RTYPE));
    if(this.isSegmenterOn(RTYPE)) esegr.decrement(RTYPE,ekey.getSegment(RTYPE));
    if(this.isSegmenterOn(RESOURCE)) esegr.decrement(RESOURCE,ekey.getSegment(RESOURCE));

    //Stat
     this.ekeydeletes++;

    // The score is taken from the stored line's key, which need not be the same object as the
    // argument.
    if(isScoringOn())  // remove score
     this.removeScore(oldEline.getEventKey());
  }

  /**
   * Each call stamps the key with the next value of a running counter, so a higher score means the
   * key was added or read more recently. The lowest entry in escoreMap is evicted first. Example:
   * keys scored 1, 2 and 3, then a get on the first raises it to 4, so trimming to two keys
   * removes the one scored 2.
   */
  private synchronized void addScore(EventKey e){
     if( escoreMap == null ) escoreMap = Collections.synchronizedSortedMap( new TreeMap(new EventScore()) );
     e.setScore(++this.ekeyscore);
     long score = e.getScore();
     EventScore newescore = new EventScore(score);
     // If an entry comparing equal to the new score was already present, put replaces it. Its keys
     // are therefore copied into the new entry below so they stay scoreable.
     EventScore prevescore = (EventScore)escoreMap.put(newescore,newescore);
     newescore.add(e);
     if(prevescore==null)
        return;
     EventKey[] prevelist = prevescore.getList();
     if(prevelist==null)
        return;
     for(int i=0;i<prevelist.length;i++){
         newescore.add(prevelist[i]);
     }
  }

  /**
   * A score of zero or less marks a key that was never scored, so there is nothing to remove.
   */
  private synchronized void removeScore(EventKey e){
     if((escoreMap==null)||(e.getScore()<=0))
        return;
     EventScore oldescore = (EventScore)escoreMap.remove(new Long(e.getScore()));
     if(oldescore==null)
        return;

     // An entry holding a single key stays out of the map. An entry holding several has just this
     // key dropped and is put back.
     if(oldescore.size()>1){
     oldescore.remove(e);
     escoreMap.put(oldescore,oldescore);
    }
  }

  // obtains event(key) maximum size(in linecounts summary)
  public int getEkeyMaxSize(){
     return(ekeymaxsize);
  }

  /**
   * Set up event(key) maximum size(in linecounts summary)
   * @param ekeymaxsize must positive value. if it is zero means disables storing them,
   * if it's negative value then no limitation
   * @return clearing(overflowing or Listoverflowing) linecounts while clearing the old values and setting new one
   *
   */
  public int setEkeyMaxSize(int ekeymaxsize){

    // Returns the number of keys dropped. A negative limit means no limit, and zero empties the
    // cache. Without scoring the whole cache is cleared rather than trimmed, because escoreMap is
    // only kept up while scoring is on.
    this.ekeymaxsize = ekeymaxsize;

    if((isEmpty())||((size()<=ekeymaxsize))||(ekeymaxsize<0))
        return 0;

    if((ekeymaxsize==0)||(size()==1)) {  // clear it
       int s = this.size();
       this.clear();
       return s;
    }

    if(!isScoringOn()){
       int s = this.size();
       this.clear();
       return s;
    }

    int x=0;
    // scoring is on
    synchronized ( this ) {
      // Trimming removes the lowest-scored key one at a time. Example: 10 keys with a limit of 7
      // gives 3 removals and a return of 3. The loop also stops early once size falls to the
      // limit.
      int overflows = size()-ekeymaxsize;
      try {
       for(x=0;(x < overflows)&&(!isEmpty())&&(size() > ekeymaxsize);x++){
         EventScore minscore = (EventScore)escoreMap.firstKey();
         if(minscore==null)
         {
            x+=this.size();
            clear();
            return(x);
         }
         EventKey[] ekeylist = minscore.getList();
         // An empty score entry holds no key to evict, so it is discarded and x is stepped back to
         // keep it out of the count. If discarding it fails, the whole cache is cleared and its
         // remaining keys are counted.
         if( (ekeylist == null)||(ekeylist.length==0)){
             if(escoreMap.remove(minscore)==null)
               {
                x+=this.size();
                clear();       //  corruption occurs
                return(x);
               }
             x--;
             continue;
         }
         // remove also drops this key's score entry, so the next pass sees the next lowest score.
         this.remove(ekeylist[0]); //first one
      }
      }catch(Exception nseex){
            x+=this.size();
            clear(); // remove and reinitialize
            return(x);

      }catch(Error e){
            x+=this.size();
            clear(); // remove and reinitialize
            return(x);

      }
      return(x);
    }
  }

  /**
   * Clear this units's data and initialize it
   *
   */
  public void clear(){  // clear this unit
     if(emap1!=null) // clear ekeys
     {

      ekeyclears+=emap1.size();
      eventclears+=this.events();
      emap1.clear();
     } 

     if(emap2!=null) // clear ekeys
     {

      ekeyclears+=emap2.size();
      eventclears+=this.events();
      emap2.clear();
     } 
    // Scores are discarded together with the keys they rank.
    if(escoreMap!=null)
      escoreMap.clear(); // clear score map
    if(penEmap!=null) // clear pending events
     {
      peclears+=this.pendingevents();
      pestrmclears+=this.pendingsize();
      penEmap.clear();
     }
  }

  /////////////////////////Pending Events/////////////////////////*

  public boolean isPendingEmpty(){
      return((penEmap==null) ? true:penEmap.isEmpty());
  }

  public boolean isPendingEmpty(Integer stmid){
      if((stmid == null)||(isPendingEmpty()))
         return true;

      EventList elist=(EventList)penEmap.get(stmid);
      return((elist==null) ? true:elist.isEmpty());
  }

  public int pendingsize(){  // streams count
      try
      {
        return( (penEmap==null) ? 0:penEmap.size());
      }
      catch(Exception ex)
      {
       return 0;
      }
  }

  public int pendingevents(){
    try
    {
        Object values[]=null;
	int size=0;
        if(isPendingEmpty())
		return 0;

         values=penEmap.values().toArray();

        if(values==null||values.length==0)
          return 0;

        for(int i=0;i<values.length;i++)
        {
          if(values[i]==null)
		continue;
          size+=((EventList)values[i]).size();
        }
        return(size);
    }
    catch(Exception ex)
    {
      return 0;
    }
  }

  public EventList getPendingEventList(Integer stm){
    if(isPendingEmpty())
      return(null);
     return((EventList)penEmap.get(stm));
  }

  public void addPendingEvents(EventList elist){

       // The pending limit counts streams, not events.
       if((elist==null)||(elist.getStream()==null))
          return;

       if(this.getPendingkeyMaxSize()==0)
          return;

       // Example: with a limit of 2 and streams 3 and 5 pending, a list for stream 9 is refused,
       // and so is a new list for stream 3.
       if((this.getPendingkeyMaxSize()>0)&&(this.pendingsize()>=getPendingkeyMaxSize()))
       {
          pestrmoverflows++;
          return;
       }
       

       // Created lazily under the instance lock.
       if(penEmap == null)
         synchronized ( this ){
            if(penEmap == null)
               penEmap = Collections.synchronizedSortedMap( new TreeMap() );
         }

       // A stream holds at most one pending list, and a new one replaces the old.
       penEmap.put(elist.getStream().getId(),elist);  // replace if already exists, overwrite
       //stat
      this. pestrminserts++;
       this.pestrmlaston = System.currentTimeMillis(); 
  }

  public void removePendingEvents(Integer stm){
   if((stm==null)||(penEmap==null))
      return;

   penEmap.remove(stm);
   pestrmdeletes++;
  }

  public int getPendingkeyMaxSize(){
     return(pkeymaxsize);
  }

  /**
   * Set up Pending events over flow linecounts
   * @param pkeymaxsize must positive value. if it is zero means disables storing them,
   * if it's negative value then no limitation
   * @return clearing(overflowing or ListOverflowing) linecounts while clearing the old values and setting new one
   *
   */
  public int setPendingkeyMaxSize(int pkeymaxsize){

       // Returns the number of streams dropped. A negative limit means no limit, and zero clears
       // every pending list.
       this.pkeymaxsize = pkeymaxsize;

       if((isPendingEmpty())||(pendingsize()<=pkeymaxsize)||(pkeymaxsize<0))
            return 0;

       if((pkeymaxsize==0)||(pendingsize()==1)) { // clear it
        int s= pendingsize();
        clearPendingEvents();
        return s;
       }

       int x=0;
       synchronized ( this ) {
          // Streams are dropped in ascending id order, since penEmap is a TreeMap on Integer keys.
          // Example: streams 3, 5 and 9 with a limit of 1 drop 3 and 5 and return 2.
          int overflows = pendingsize()-pkeymaxsize;
          try {
           for(x=0;((x<overflows)&&(!isPendingEmpty())&&(pendingsize()>pkeymaxsize));x++){
              Integer fstmid=(Integer)penEmap.firstKey();  // first one
              if(fstmid==null)
              {
                 x+=this.pendingsize();
                 clearPendingEvents();
                 return(x);
              }

              this.removePendingEvents(fstmid);

              Integer nextstmid=(Integer)penEmap.firstKey(); // next one

              // If the removed id is still first, the removal did not take effect, so the map is
              // cleared rather than looping on the same id.
              if((nextstmid)!=null&&(fstmid.equals(nextstmid))){ // if same one then corruption
                 x+=this.pendingsize();
                 clearPendingEvents();
                 return(x);
              }
          }
          }catch(Exception nseex){
                x+=this.pendingsize();
              clearPendingEvents(); // remove and reinitialize
              return(x);

          }catch(Error e){
                x+=this.pendingsize();
              clearPendingEvents(); // remove and reinitialize
              return(x);

          }
          return(x);
       }
  }

  public void clearPendingEvents(){
    if(penEmap!=null) // clear pending events
     {
      peclears+=this.pendingevents();
      pestrmclears+=this.pendingsize();
      penEmap.clear();
     }
  }

  public void clearPendingEvents(Integer stm)
  {
    // Empties the stream's list but keeps its entry, so it still counts toward pendingsize and the
    // pending limit.
    if((stm==null)||(penEmap==null))
      return;
     EventList elist=(EventList)penEmap.get(stm);
     if(elist!=null)
      elist.clear();
  }

  ////////////////////////////////// logging into the test log file //////////////////////////////////

  public void toTestLog(){

   // The dump goes under server.home and is written only while the log file is empty, so the file
   // keeps the first non-empty snapshot.
   String content=this.toString();

   if(content==null||content.trim().equals(""))
     return;

   try
   {
    File f=new File(System.getProperty("server.home")+File.separator+"server"+File.separator+"default"+File.separator+"log"+File.separator+"EventCache_TestLog.xml");

	FileWriter fwriter=new FileWriter(f,true);
	BufferedWriter bwriter=new BufferedWriter(fwriter);
	try
	{
   	if(f.length()==0)
	{
	  bwriter.write(content);
          bwriter.flush();
        }
	}
	finally
	{
	  bwriter.close();
	}
   }
   catch(Exception ioex)
   {
   ioex.printStackTrace();
   }
}


  // returns EventCache Content
  @Override
  public String toString(){

    StringBuffer content=new StringBuffer();

    content.append("<EventCache");
    content.append("  size=\""+size()+"\"");
    content.append("  maxsize=\""+ekeymaxsize+"\"");
    content.append(">"+"\r\n");

     if(isEmpty())
     {
        content.append("</EventCache>");
        return(content.toString());
     }

    Comparable[] stmlist=null,rsclist=null;

    Object[] elist=null;

    EventKeySegmenter esegr=(EventKeySegmenter)getMap(0).getSegmenter();

    stmlist=esegr.getSegmentList(STREAM);
	if(stmlist!=null&&stmlist.length>0){
         content.append("<StreamList>"+"\r\n");
         for(int i=0;i<stmlist.length;i++){
           content.append("<Stream ="+"\""+StreamCatalog.getInstance().getName((Integer)stmlist[i])+"\"");
           content.append(" size ="+"\""+esegr.size(STREAM,stmlist[i])+"\"");
           content.append(">"+"\r\n");
          }
         content.append("</StreamList>");
        }

     rsclist=esegr.getSegmentList(RESOURCE);
	if(rsclist!=null&&rsclist.length>0){
         content.append("<ResourceList>"+"\r\n");
         for(int i=0;i<rsclist.length;i++){
           content.append("<Resource ="+"\""+rsclist[i]+"\"");
           content.append(" size ="+"\""+esegr.size(RESOURCE,rsclist[i])+"\"");
           content.append(">"+"\r\n");
          }
         content.append("</ResourceList>");
        } 

        elist=getMap(0)==null?null:getMap(0).getList();

        if(elist!=null&&elist.length>0)
        {
          for(int j=0;j<elist.length;j++)
             content.append(((EventLine)elist[j]).toString()+"\r\n");
        }
     if(!isPendingEmpty())
      {
       Object[] values=penEmap.values().toArray();
       boolean header=false;

       if(values!=null&&values.length>0)
       {
           for(int i=0;i<values.length;i++)
           {
              if(values[i]==null||((EventList)values[i]).isEmpty())
                continue;
              if(!header)
              {
                 header=true;
             	 content.append("PendingEvents:"+"\r\n");
              }
              content.append("     "+values[i]);
            }
       }
     }
     content.append("</EventCache>");
      return(content.toString());
    }

  /**
   * Per-key counters are read from each EventKey. The laston values of the total and
   * pending-stream sections stay raw milliseconds here, while getLogString formats them all as
   * timestamps.
   */
  public String getString(){

    StringBuffer content=new StringBuffer();

    content.append("\r\n<EventCache>" + "\r\n");

        EventKey ekey=null;
        Stream stm;
        Object[] elist = null;
        int currcnt=0;
    
    elist=getMap(0)==null?null:getMap(0).getList();

    if(elist!=null&&elist.length>0)
    {
           for(int i=0;i<elist.length;i++)
           {
              ekey=((EventLine)elist[i]).getEventKey();
              currcnt=((EventLine)elist[i]).size();
       
              stm = StreamCatalog.getInstance().getResolvedStream(ekey.getStream());
       
              content.append("   <EventKey ");
              if(stm!=null)
              content.append(" stream="+"\""+stm.getName()+"\"");
              content.append(" resource="+"\""+ekey.getResource().getName()+"\">"+"\r\n");
              content.append("      <Event ");
    		  content.append(" inserts=\""+ekey.eventinserts +"\"");
    		  content.append(" updates=\""+ekey.eventupdates +"\"");
    		  content.append(" deletes=\""+ekey.eventdeletes +"\"");
    		  content.append(" clears=\""+ekey.eventclears +"\"");
    		  content.append(" overflows=\""+ekey.eventoverflows +"\"");
              content.append(" currcnt=\""+currcnt+"\"");
              content.append(" isempty=\""+((EventLine)elist[i]).isEmpty()+"\"");
              content.append(" laston=\""+new Timestamp(ekey.eventlaston)+"\"");
              content.append(" />"+"\r\n");
              content.append("   </EventKey>"+"\r\n");
            }
     }

    content.append("   <TotalEvents ");
    content.append(" inserts=\""+eventinserts+"\"");
    content.append(" updates=\""+eventupdates+"\"");
    content.append(" deletes=\""+eventdeletes+"\"");
    content.append(" clears=\""+eventclears+"\"");
    content.append(" overflows=\""+eventoverflows+"\"");
	content.append(" currcnt=\""+events()+"\"");
    content.append(" isEmpty=\""+isEmpty()+"\"");
    content.append(" laston=\""+eventlaston+"\"");
    content.append(" />"+"\r\n");
    content.append("   <TotalEventkey ");
    content.append(" insets=\""+ekeyinserts+"\"");
    content.append(" updates=\""+ekeyupdates+"\"");
    content.append(" deletes=\""+ekeydeletes+"\"");
    content.append(" clears=\""+ekeyclears+"\"");
    content.append(" overflows=\""+ekeyoverflows+"\"");
    content.append(" currcnt=\""+size()+"\"");
    content.append(" isEmpty=\""+isEmpty()+"\"");
    content.append(" laston=\""+new Timestamp(ekeylaston)+"\"");
    content.append("/>"+"\r\n");

    Stream stream=null;
    
    if(!isPendingEmpty())
    {
       Object[] stmlist=penEmap.keySet().toArray(); 

       if(stmlist!=null&&stmlist.length>0)
       {
           for(int i=0;i<stmlist.length;i++)
           {
               stream = StreamCatalog.getInstance().getResolvedStream((Integer)stmlist[i]);
              if(stream==null)
                continue;
              content.append("   <Stream name=\""+stream.getName()+"\">"+"\r\n");
              content.append("      <PendingEvent");
              content.append(" inserts=\""+stream.peinserts +"\"");
              content.append(" updates=\""+stream.peupdates +"\"");
              content.append(" deletes=\""+stream.pedeletes +"\"");
              content.append(" clears=\""+stream.peclears +"\"");
              content.append(" overflows=\""+stream.peoverflows +"\"");
              EventList pelist=getPendingEventList(stream.getId());
              if(pelist!=null)
              content.append(" currcnt=\""+pelist.size()+"\"");
              content.append(" isempty=\""+isPendingEmpty((Integer)stmlist[i])+"\"");
              content.append(" laston=\""+stream.pelaston+"\"");
   
              content.append(" />"+"\r\n");
              content.append("   </Stream>"+"\r\n");
            }
       }
     }
         content.append("   <TotalPendigEvent");
         content.append(" inserts=\""+peinserts+"\"");
         content.append(" updates=\""+peupdates+"\"");
         content.append(" deletes=\""+pedeletes+"\"");
         content.append(" clears=\""+peclears+"\"");
         content.append(" overflows=\""+peoverflows+"\"");
         content.append(" currcnt=\""+pendingevents()+"\"");
         content.append(" isempty=\""+isPendingEmpty()+"\"");
         content.append(" laston=\""+pelaston+"\"");
         content.append(" />"+"\r\n");
         content.append("   <TotalStream");
         content.append(" inserts=\""+pestrminserts+"\"");
         content.append(" updates=\""+pestrmupdates+"\"");
         content.append(" deletes=\""+pestrmdeletes+"\"");
         content.append(" clears=\""+pestrmclears+"\"");
         content.append(" overflows=\""+pestrmoverflows+"\"");
         content.append(" currcnt=\""+pendingsize()+"\"");
         content.append(" isempty=\""+isPendingEmpty()+"\"");
         content.append(" laston=\""+pestrmlaston+"\"");
         content.append(" />"+"\r\n");
     content.append("</EventCache>");
      return(content.toString());
    }

     /**
      * Same totals as getString without the per-key lines, and with every laston shown as a
      * Timestamp.
      */
     public String getLogString(){

    StringBuffer content=new StringBuffer();

    content.append("\r\n<EventCache>" + "\r\n"); 

    content.append("   <TotalEvents ");
    content.append(" inserts=\""+eventinserts+"\"");
    content.append(" updates=\""+eventupdates+"\"");
    content.append(" deletes=\""+eventdeletes+"\"");
    content.append(" clears=\""+eventclears+"\"");
    content.append(" overflows=\""+eventoverflows+"\"");
	content.append(" currcnt=\""+events()+"\"");
    content.append(" isEmpty=\""+isEmpty()+"\"");
    content.append(" laston=\""+new Timestamp(eventlaston)+"\"");
    content.append(" />"+"\r\n");
    content.append("   <TotalEventkey ");
    content.append(" insets=\""+ekeyinserts+"\"");
    content.append(" updates=\""+ekeyupdates+"\"");
    content.append(" deletes=\""+ekeydeletes+"\"");
    content.append(" clears=\""+ekeyclears+"\"");
    content.append(" overflows=\""+ekeyoverflows+"\"");
    content.append(" currcnt=\""+size()+"\"");
    content.append(" isEmpty=\""+isEmpty()+"\"");
    content.append(" laston=\""+new Timestamp(ekeylaston)+"\"");
    content.append("/>"+"\r\n");

    Stream stream=null;
    
    if(!isPendingEmpty())
    {
       Object[] stmlist=penEmap.keySet().toArray(); 

       if(stmlist!=null&&stmlist.length>0)
       {
           for(int i=0;i<stmlist.length;i++)
           {
               stream = StreamCatalog.getInstance().getResolvedStream((Integer)stmlist[i]);
              if(stream==null)
                continue;
              content.append("   <Stream name=\""+stream.getName()+"\">"+"\r\n");
              content.append("      <PendingEvent");
              content.append(" inserts=\""+stream.peinserts +"\"");
              content.append(" updates=\""+stream.peupdates +"\"");
              content.append(" deletes=\""+stream.pedeletes +"\"");
              content.append(" clears=\""+stream.peclears +"\"");
              content.append(" overflows=\""+stream.peoverflows +"\"");
              EventList pelist=getPendingEventList(stream.getId());
              if(pelist!=null)
              content.append(" currcnt=\""+pelist.size()+"\"");
              content.append(" isempty=\""+isPendingEmpty((Integer)stmlist[i])+"\"");
              content.append(" laston=\""+new Timestamp(stream.pelaston)+"\"");
   
              content.append(" />"+"\r\n");
              content.append("   </Stream>"+"\r\n");
            }
       }
     }
         content.append("   <TotalPendigEvent");
         content.append(" inserts=\""+peinserts+"\"");
         content.append(" updates=\""+peupdates+"\"");
         content.append(" deletes=\""+pedeletes+"\"");
         content.append(" clears=\""+peclears+"\"");
         content.append(" overflows=\""+peoverflows+"\"");
         content.append(" currcnt=\""+pendingevents()+"\"");
         content.append(" isempty=\""+isPendingEmpty()+"\"");
         content.append(" laston=\""+new Timestamp(pelaston)+"\"");
         content.append(" />"+"\r\n");
         content.append("   <TotalStream");
         content.append(" inserts=\""+pestrminserts+"\"");
         content.append(" updates=\""+pestrmupdates+"\"");
         content.append(" deletes=\""+pestrmdeletes+"\"");
         content.append(" clears=\""+pestrmclears+"\"");
         content.append(" overflows=\""+pestrmoverflows+"\"");
         content.append(" currcnt=\""+pendingsize()+"\"");
         content.append(" isempty=\""+isPendingEmpty()+"\"");
         content.append(" laston=\""+new Timestamp(pestrmlaston)+"\"");
         content.append(" />"+"\r\n");
     content.append("</EventCache>");
     return(content.toString());
    }
  
}
