package com.adventnet.nba.engine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nba.data.Event;
import com.adventnet.nba.data.EventKey;
import com.adventnet.nba.data.Record;
import com.adventnet.nba.data.RecordKey;
import com.adventnet.nba.data.Resource;
import com.adventnet.nba.data.Streamizable;
import com.adventnet.nba.meta.FilterKey;
import com.adventnet.nba.meta.NbaRule;
import com.adventnet.nba.meta.RexistMap;
import com.adventnet.nba.meta.RuleCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.rules.Rule;
import com.adventnet.nba.rules.RuleEditDetails;
import com.adventnet.nba.rules.RuleFilterCriteria;
import com.adventnet.nba.rules.RulesEngine;
import com.adventnet.nba.store.EventCache;
import com.adventnet.nba.store.EventLine;
import com.adventnet.nba.store.NbaStore;
import com.adventnet.nba.store.RecordLine;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A NbaSession is an environment for event correlation. It maintains a
 * session-specific store/repository for the records that are input to it,
 * apply rules, triggers events into its store, and does transformations
 * on the input records and events in its store.
 * 
 * The operations provided on the session by the rules engine defines a 
 * generic data processing environment in which streams can be interconnected
 * to define flow of control on the data represented by them.
 *
 * NbaSession corresponds to an event correlation environment which correlates
 * independent events.
 */

public class NbaSession
{
  /**
   * Class-wide counters: news is bumped per constructed session and gcs per finalized one, so
   * their difference is the number of sessions not yet finalized.
   */
  public static long news=0, gcs=0;

  private static final Logger LOGGER = Logger.getLogger(NbaSession.class.getName());

  private Integer id=null;
  private String name=null;
  private boolean isinput=true;

  private NbaStore nbaStoreOne=null;

  private RulesEngine rulengi=null;
  private StreamCatalog stmcati=null;
  private Translator trntori=null;

  /**
   * The filter key used for disabling resources.
   */
  private FilterKey disablerscfkey=null;

  /**
   * The filter key used for discarding facts
   */
  private FilterKey dfactsfkey=null;

  /**
   * Constructs a session with the given id and name
   *
   * @param id  the id of the session
   * @param name  the name of the session
   */

  NbaSession (Integer id, String name)
  {
    this.id=id;
    this.name=name;

    // Each session owns its own store, built with this session as its owner; the engine, catalog
    // and translator below are shared instances.
    nbaStoreOne = new NbaStore (this);

    rulengi = RulesEngine.getInstance ();
    stmcati = StreamCatalog.getInstance ();
    trntori = Translator.getInstance ();

    news++;
  }

  protected void finalize ()
  {
    gcs++;
  }

  /**
   * Returns the id of the session
   *
   * @return the id of the session
   */

  public Integer getId ()
  {
    return (this.id);
  }

  /**
   * Returns the name of the session
   *
   * @return the name of the session
   */

  public String getName ()
  {
    return (name);
  }

  /**
   * Returns the store associated with this session
   *
   * @return the store associated with this session
   */

  public NbaStore getStore ()
  {
    return (nbaStoreOne);
  }

  /**
   * Tests if the session is an input session. Only an input session receives
   * new records through is input() method. As a record gets processed based
   * on the rules it triggered, it gets transformed into an event and inserted
   * into the store associated with the session.  
   *
   * @return true if the session is an input session; false otherwise
   */

  public boolean isInput()
  {
    return (isinput);
  }

  /**
   * Sets the specified value into the is properties.
   *
   * @see #isInput
   */

  public void setInput (boolean isinput)
  {
    this.isinput = isinput;
  }

  /**
   * Takes in a data object which is an input to the event correlation
   * environment. It could be a record, an event, or raw data. Inputting
   * raw data involves invoking the data translators; inputting a record 
   * involves queuing the record in the in-memory store.
   *
   * @param rawdata  the data object to be taken as input
   *
   * @return false if the session is not an input session at that instant,
   *         the data is null, a record is discarded by the facts filter or
   *         the translators yield no records; true otherwise
   */

  public boolean input (Object rawdata)
  {
    // A non-input session rejects everything, including records and events, before any type
    // dispatch.
    if (isInput () == false || rawdata == null)
    {
      return (false);
    }

    // The discard-facts filter applies only to records, whether given directly or produced by the
    // translators; events are stored without filtering.
    if (rawdata instanceof Record)
    {
      Long[] filters = FilterEngine.getInstance ().lookup ((Record)rawdata, getDiscardFactsFkey ());

      if (filters != null && filters.length > 0)
      {
        NbaEngine.stats_discarded_disFacts++;

        return (false);
      }

      // An entity is stored once and then given state 1; process() adds transformed results only
      // while their state is 0, so this marking keeps them from being added again.
      nbaStoreOne.add ((Record)rawdata);
      ((Record)rawdata).setState (1);
    }
    else if (rawdata instanceof Event)
    {
      nbaStoreOne.add ((Event)rawdata);
      ((Event)rawdata).setState (1);
    }
    else    // A raw data object, so invoke the translators
    {
      Record[] reclist = trntori.translate (rawdata, this);

      if (reclist == null || reclist.length == 0)
      {
        return (false);
      }

      // Each translated record is filtered on its own. The method still returns true when every
      // one of them is discarded; only a null or empty translation yields false.
      for (int i=0; i<reclist.length; i++)
      {
        Long[] filters = FilterEngine.getInstance ().lookup (reclist[i], getDiscardFactsFkey ());

        if (filters != null && filters.length > 0)
        {
          NbaEngine.stats_discarded_disFacts++;

          continue;
        }

        nbaStoreOne.add (reclist[i]);
        reclist[i].setState (1);
      }
    }

    return (true);
  }

  /**
   * Processes a record or an event in this session. It looks up rules for the specified
   * streamizable, applies the rules, then triggers events and records.
   *
   * The operations include stream context resolution, invocation of transformations,
   * querying of various streams, adding of entities to streams, et. al. The
   * processing itself follows a push-approach--i.e, a rules picks critical data and
   * pushes it through a transformation chain.    
   *
   * @param  data  the streamizable to be processed by this session
   *
   * @see  Streamizable#getState
   */

  public void process (Streamizable data)
  {
    if (data == null)
    {
      return;
    }

    try
    {
      Long[] idlist=null;
      // Rule ids found for the data are narrowed by postFilter to the rules whose Rexist
      // conditions hold.
      idlist = rulengi.lookup (data);

      if (idlist == null || idlist.length == 0)
      {
        return;
      }

      NbaRule  nbarules[]=null;
      nbarules = postFilter (data, idlist);

      if (nbarules == null || nbarules.length == 0)
      {
        return;
      }

      /* EVENT PROCESSING */

      TreeMap ekeyMap = new TreeMap (new EventKey (2));

      for (int i=0; i<nbarules.length; i++)
      {
        NbaRule nbarule = nbarules[i];

        if (nbarule == null)
        {
          continue;
        }

        Integer[] cnxtlist = nbarule.getContextList ();

        if (cnxtlist == null || cnxtlist.length == 0)
        {
          continue;
        }

        for (int j=0; j<cnxtlist.length; j++)
        {
          // Context -1 is skipped here because the record phase below uses it to fetch record
          // stream lists.
          if (cnxtlist[j].intValue () == (int)-1)
          {
            continue;
          }

          Stream resstrm = stmcati.getResolvedStream (data.getStream ());

          // Every mapped resource is paired with every stream of the context: 2 resources and 3
          // streams give 6 keys, fewer after deduplication.
          Resource[] rsclist = resstrm.getRsrcMaplet ().mapResourceList (data, cnxtlist[j], this);

          Integer[] stmidlist = nbarule.getStreamList (cnxtlist[j]);

          if (rsclist == null || stmidlist == null)
          {
            continue;
          }

          for (int k=0; k<rsclist.length; k++)
          {
            for (int m=0; m<stmidlist.length; m++)
            {
              EventKey ekey = new EventKey (stmidlist[m], rsclist[k]);
              ekey.setRuleId (nbarule.getId ());
              ekey.setRuleName (nbarule.getName ());

              ekeyMap.put (ekey, ekey);
            }
          }
        }
      }

      Object ekeylist[]=ekeyMap.keySet ().toArray ();

      for (int i=0; i<ekeylist.length; i++)
      {
        /* trigger event here */

        EventKey ekey = (EventKey)ekeylist[i];
        Stream stm = stmcati.getResolvedStream (ekey.getStream ());

        // Only streams of type 1 that have a transformlet trigger events; other keys are dropped
        // without being counted.
        if (stm == null || stm.getType ().intValue () != 1 || stm.getTransformlet () == null)
        {
          continue;
        }

        // A stream whose state is not 1 counts a discard both on the stream and engine-wide.
        if (stm.getState ().intValue () != 1)
        {
          stm.discards_stmDis++;
          NbaEngine.stats_discarded_stmDis++;
          continue;
        }

        // The disable filter is checked per resource, so a disabled resource suppresses only the
        // keys that carry it.
        Long[] filters = FilterEngine.getInstance ().lookup (ekey.getResource (), getDisableRscFkey ());

        if (filters != null && filters.length > 0)
        {
          NbaEngine.stats_discarded_rscDis++;
          continue;
        }

        Event[] elist = stm.getTransformlet ().transform (data, ekey, this);

        if (elist == null || elist.length == 0)
        {
          continue;
        }

        for (int j=0; j<elist.length; j++)
        {
          Event eve = elist[j];

          // A transformlet may hand back events that are already stored; only those still in state
          // 0 are added.
          if (eve.getState () != 0)
          {
            continue;
          }

          nbaStoreOne.add (eve);

          eve.setState (1);
        }
      }

      /* RECORD PROCESSING */

      TreeMap rkeyMap = new TreeMap ();

      for (int i=0; i<nbarules.length; i++)
      {
        NbaRule nbarule = nbarules[i];

        if (nbarule == null)
        {
          continue;
        }

        // Note: A Rexist is instantiated only against a predefining context (like resource) and since 
        // a record is not associated with any context, Rexist has no relevance. 

        Integer stmidlist[]=nbarule.getStreamList (new Integer (-1));

        if (stmidlist == null || stmidlist.length == 0)
        {
          continue;
        }

        for (int j=0; j<stmidlist.length; j++)
        {
          RecordKey rkey = new RecordKey (stmidlist[j]);

          rkeyMap.put (rkey, rkey);
        }
      }

      Object[] rkeylist = rkeyMap.keySet ().toArray ();

      for (int i=0; i<rkeylist.length; i++)
      {
        RecordKey rkey = (RecordKey)rkeylist[i];
        Stream stm = stmcati.getResolvedStream (rkey.getStream ());

        // Record streams need type 2, a transformlet and state 1. Unlike the event phase, a
        // disabled stream is not counted as a discard.
        if (stm == null || stm.getType ().intValue () != 2 || stm.getTransformlet () == null || stm.getState ().intValue () != 1)
        {
          continue;
        }

        Record[] rlist = stm.getTransformlet ().transform (data, rkey, this);

        if (rlist == null || rlist.length == 0)
        {
          continue;
        }

        for (int j=0; j<rlist.length; j++)
        {
          Record rec = rlist[j];

          if (rec.getState () != 0)
          {
            continue;
          }

          nbaStoreOne.add (rec);

          rec.setState (1);
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace ();
    }
  }

  /**
   * Keeps a rule only if all of its RexistMap conditions hold. An "exist" condition needs an
   * EventLine for the condition's stream under every mapped resource, and a "not exist" condition
   * needs none. A null resource list fails "exist" and passes "not exist"; an empty list passes
   * both. Rules without RexistMaps are kept, and rules that are not NbaRules are dropped.
   */
  private NbaRule[] postFilter (Streamizable data, Long[] idlist)
  {
    ArrayList nbarulelist = new ArrayList ();

    for (int i=0; i<idlist.length; i++)
    {
      Rule rule = rulengi.get (data.getCtgy (), idlist[i]);

      if (rule == null || rule instanceof NbaRule == false)
      {
        continue;
      }

      NbaRule nbarule = (NbaRule)rule;
      RexistMap rxstlist[] = nbarule.getRexistMapList ();

      if (rxstlist == null || rxstlist.length == 0)
      {
        nbarulelist.add (nbarule);

        continue;
      }

      boolean isadd = true;

      for (int j=0; j<rxstlist.length; j++)
      {
        RexistMap rxstmap = rxstlist[j];

        Stream resstrm = stmcati.getResolvedStream (data.getStream ());

        Resource[] rsclist = resstrm.getRsrcMaplet ().mapResourceList (data, rxstmap.getContext (), this);

        if (rsclist == null)
        {
          if (rxstmap.isExist ())
          {
            isadd = false;
            break;
          }

          continue;
        }

        EventCache ecache = nbaStoreOne.getEventCache ();

        for (int k=0; k<rsclist.length; k++)
        {
          EventLine eline = ecache.get (new EventKey (rxstmap.getStream (), rsclist[k]));

          // Presence of the line must match the required existence; the first mismatch rejects the
          // rule.
          if ((eline != null) != rxstmap.isExist ())
          {
            isadd = false;
            break;
          }
        }

        if (isadd == false)
        {
          break;
        }
      }

      if (isadd == true)
      {
        nbarulelist.add (nbarule);
      }
    }

    // The surviving rules keep the order of idlist.
    Object[] values = nbarulelist.toArray ();

    NbaRule[] nbarules = new NbaRule [values.length];

    System.arraycopy (values, 0, nbarules, 0, values.length);

    return (nbarules);
  }

  /**
   * Inserts the records and events that has been created or modified as a result of
   * rules and transformations into their respective database(s). It maps a 
   * record or an event into one or more table rows and adds them to the data object
   * of the insert task running on the current thread.
   *
   * @param  data  The streamizable to be inserted into the database(s)
   */

  public void insert (Streamizable data)
  {
    if (data == null)
    {
      return;
    }

    try
    {
      Stream resstrm = stmcati.getResolvedStream (data.getStream ());

      if (resstrm == null || resstrm.getState ().intValue () != 1)
      {
        return;
      }

      DbMaplet dmlet = resstrm.getDbMaplet ();

      // The current thread must run in an NbaWork group, and an InsertTask must be registered
      // under this thread's id. Otherwise the cast fails and the catch below returns with no rows
      // added.
      NbaWork nbawork=(NbaWork)Thread.currentThread ().getThreadGroup ();
      long itaskid=Thread.currentThread ().getId ();

      InsertTask itask = (InsertTask)nbawork.getTask (new Long (itaskid));
      DataObject dobj = itask.getDO ();

      String[] tnamelist = dmlet.mapTableList (data, this);

      // Only events carry alert ids; a Record is mapped with none.
      Integer[] profIds = (data instanceof Event) ? AttackProfile.getInstance ().getAlertIds ((Event)data) : null;

      for (int i=0; i<tnamelist.length; i++)
      {
        Row[] rowlist = dmlet.mapRowList (data, tnamelist[i], this, profIds);

        if (rowlist == null || rowlist.length == 0)
        {
          continue;
        }

        for (int j=0; j<rowlist.length; j++)
        {
          if (rowlist[j] == null)
          {
            continue;
          }

          dobj.addRow (rowlist[j]);
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace ();
    }
  }

  /**
   * Removes the records and events from the in-memory store. The removed entities
   * wont be available from the in-memory store for further processing.
   *
   * @param  data  The streamizable (a Record or an Event Object) to be removed from memory
   */

  public void deQueue (Streamizable data)
  {
    if (data == null)
    {
      return;
    }

    if (data instanceof Record)
    {
      nbaStoreOne.remove ((Record)data);
    }
    else if (data instanceof Event)
    {
      nbaStoreOne.remove ((Event)data);
    }
  }

  /**
   * Fast de-queues a record or an event because it might be guaranteed that
   * there wont be a concurrent removal of entities from the specified
   * cache line.
   *
   * @param  data  the record or the event to be de-queued fast
   * @param  obj   the RecordLine or EventLine object to the history of
   *               record or event respectively, which this object dequeues
   *               from
   *
   * @see  #deQueue
   */

  public void deQueueFast (Streamizable data, Object obj)
  {
    if (data == null || obj == null)
    {
      return;
    }

    // A mismatched pair, such as a Record with an EventLine, does nothing.
    if (data instanceof Record && obj instanceof RecordLine)
    {
      nbaStoreOne.removeFast ((Record)data, (RecordLine)obj);
    }
    else if (data instanceof Event && obj instanceof EventLine)
    {
      nbaStoreOne.removeFast ((Event)data, (EventLine)obj);
    }
  }

  /**
   * Rationalizes the specified record or event
   * before processing it.
   *  
   * Rationalization is carried out by the rationalizers. The rationalizelet tied
   * to the stream of this record/event takes care of the actual rationalization.
   * 
   * @param  data  the record or the event to be rationalized
   * 
   * @see  Streamizable#getRationalize
   */

  public void rationalize (Streamizable data)
  {
    try
    {
      if (data == null)
      {
        return;
      }

      Stream resstrm = stmcati.getResolvedStream (data.getStream ());

      // Streams whose state is not 1 are not rationalized.
      if (resstrm == null || resstrm.getState ().intValue () != 1)
      {
        return;
      }

      Rationalizelet rtzlet = resstrm.getRationalizelet ();

      if (rtzlet != null)
      {
        rtzlet.rationalize (data, this);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace ();
    }
  }

    /**
    * Sets the filter criteria of the rule from the edited
    * rule details, if the filter is active
    * @param nbaRule NbaRule Object whose filter is to be
    * changed
    * @param editedRuleDetails Holds the dest host, source host and user name lists
    */
    public void setRuleFilterForRule(NbaRule nbaRule, RuleEditDetails editedRuleDetails)
    {
         // The active flag is always updated. The criteria object is replaced only when the filter
         // is active, so an inactive edit leaves the earlier criteria on the rule.
         RuleFilterCriteria ruleFilterCriteria = new RuleFilterCriteria();
         ruleFilterCriteria.setDestHostList(editedRuleDetails.getDestHostList());
         ruleFilterCriteria.setSourceHostList(editedRuleDetails.getSourceHostList());
         ruleFilterCriteria.setUserNameList(editedRuleDetails.getUserNameList());

         nbaRule.setRuleFilter(ruleFilterCriteria.isFilterActive());
         if(nbaRule.isFilterSetForRule())
         {
             nbaRule.setFilterCriteria(ruleFilterCriteria);
         }
    }
    /**
     * Update the rule properties by fetching rule from the cache
     * and modifying based on the rule properties user has given.
     * @param ruleEditDetails 	RuleEditDetails
     */
    public void updateRule(Object ruleEditDetails)
    {
        try{
            RuleEditDetails editedRuleDetails = (RuleEditDetails)ruleEditDetails;
            if(editedRuleDetails != null) {
                Long ruleId = editedRuleDetails.getRuleId();
                Integer ruleCtgy = editedRuleDetails.getRuleCategory();
                // A rule id of -1 marks a new custom rule. For that id, only operation 1 (create)
                // is handled and other operations are ignored.
                if(ruleId != -1) {
                    // The rule must exist in the engine for this category. A null rule fails in
                    // the switch, and the failure is only logged.
                    NbaRule nbaRule = (NbaRule) rulengi.get(ruleCtgy,ruleId);
                    switch (editedRuleDetails.getRuleEditOperationType()) {
                    case 2: //Disable
                        nbaRule.setRuleStatus(false); break;
                    case 3: //Enable
                        nbaRule.setRuleStatus(true);break;
                    case 4: //Edit mode
                        RuleCatalog.getInstance().EditCustomRule(editedRuleDetails); break;
                    case 5: //Clear Filter Criteria
                        nbaRule.clearFilterCriteria();break;
                    case 6: //FilterCriteria
                        this.setRuleFilterForRule(nbaRule, editedRuleDetails);break;
                    case 7:
                        LOGGER.log(Level.INFO, "Custom rule delete action: ");
                        RuleCatalog.getInstance().deleteRule(editedRuleDetails, true, null); break;
                    default:break;
                    }
                }
                else
                //CUSTOM RULE ACTION
                    if(editedRuleDetails.getRuleEditOperationType() == 1)//create
                {
                    RuleCatalog.getInstance().CreateNewRule(editedRuleDetails, false);
                }
            }
        }catch(Exception ex){
            LOGGER.log(Level.INFO, "updateRule Exception: "+ex);
        }
    }

    public static String hostId2hostName(String hostId){
        try{
            // Accepts comma-separated host ids such as "3,5" and returns the matching DNS names
            // joined by commas. Null or empty input is returned unchanged.
            if(hostId == null || hostId.length()== 0) return hostId;
            SelectQueryImpl sql = new SelectQueryImpl(new Table("Hosts"));
            sql.addSelectColumn(new Column("Hosts","*"));
            // Loads the whole Hosts table and filters it in memory.
            DataObject db = DataAccess.get(sql);
            String[] hIds = hostId.split(",");
            Long[] hIdsLong = new Long[hIds.length];
            int i =0;
            // Empty segments are skipped, so the array can end in null slots. For example, "3,,5"
            // gives [3, 5, null]. A non-numeric id throws, and the input is returned unchanged.
            for(String s : hIds){
                if(s.length() != 0)
                    hIdsLong[i++] = Long.valueOf(s);
            }

            Criteria c = new Criteria(new Column("Hosts", "HOST_ID"), hIdsLong, 8); 
            Iterator iter = db.getRows("Hosts",c);
            StringBuilder str = new StringBuilder();
            Row r = null;
            while(iter.hasNext()){
                r = (Row)iter.next();
                // Names come out in row order, not in the order of the input ids.
                str.append(r.get("DNS_NAME")).append(",");
            }
            hostId = str.toString();
            // Removes the trailing comma. When no host matches, the builder is empty, so this
            // throws and the method returns the empty string assigned just above.
            return  str.toString().substring(0, hostId.length() -1);
        }catch(Exception ex){
            LOGGER.log(Level.INFO, "hostId2hostName Exception: "+ex);
        }
        return hostId;
    }

  /**
   * Removes all the records and events stored in the in-memory store.
   */

  public void clear ()
  {
    nbaStoreOne.clear ();
  }

  /**
   * Created on first use and reused for the session's lifetime; the discard-facts key below
   * follows the same pattern.
   */
  private FilterKey getDisableRscFkey ()
  {
    if (disablerscfkey != null)
    {
      return (disablerscfkey);
    }

    disablerscfkey = new FilterKey (new Integer (4), new Integer (-1));

    return (disablerscfkey);
  }

  private FilterKey getDiscardFactsFkey ()
  {
    if (dfactsfkey != null)
    {
      return (dfactsfkey);
    }

    dfactsfkey = new FilterKey (new Integer (3), new Integer (-1));

    return (dfactsfkey);
  }
}
