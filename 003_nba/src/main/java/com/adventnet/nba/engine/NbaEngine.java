package com.adventnet.nba.engine;

import com.adventnet.nba.agent.NbaAgentTask;
import com.adventnet.nba.meta.Catalog;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.meta.WorkLoad;
import com.adventnet.nba.meta.WorkLoadCatalog;
import com.adventnet.nba.rules.RulesEngine;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.TreeMap;

/** The <code>NbaEngine</code> class represents the analysis session space. 
 ** It holds the analysis catalogs, the scheduler, data management and agent 
 ** tasks, and the analysis sessions allocated to the workloads. 
 **/

public class NbaEngine
{
  /** The engine is frozen. No operation can be performed.
   ** A state change is in progress or did not complete. 
   **/
  public static final int FREEZE = -1;
  
  /** The engine is in fresh state. 
   ** The engine has been initialised but not yet built. 
   **/
  public static final int FRESH = 0;
  
  /** The engine has been built.
   ** The engine has been built and can be started or unbuilt.
   **/
  public static final int BUILT = 1;
  
  /** The engine is in RUNNING mode.
   ** The engine is in running state and can be blocked or stopped.
   **/
  public static final int RUNNING = 2;
  
  /** The engine is in blocked mode.
   ** The engine is in blocked state and can be unblocked or stopped.
   **/
  public static final int BLOCKED = 3;

  /* Engine statistics counters */
  public static long stats_booton = 0L;
  public static long stats_eventsinserted = 0L;
  public static long stats_eventsdropped = 0L;
  public static long stats_qurlapproxd = 0L;
  public static long stats_recdoverflows = 0L;
  public static long stats_ekeyoverflows = 0L;
  public static long stats_rsrcoverflows = 0L;
  public static long stats_insertminevents = 0L;
  public static long stats_insertmaxevents = 0L;
  public static long stats_insertcount = 0L;
  public static long stats_processruns = 0L;
  public static long stats_insertruns = 0L;
  public static long stats_processlaston = 0L;
  public static long stats_insertlaston = 0L;
  public static long stats_processexceptions = 0L;
  public static long stats_insertexceptions = 0L;
  public static long stats_updateruns = 0L;
  public static long stats_updatelaston = 0L;
  public static long stats_updatetexceptions = 0L;
  public static long stats_eventsignored = 0L;
  public static long stats_flowsdiscarded = 0L;
  public static long stats_discarded_rscDis = 0L;
  public static long stats_discarded_stmDis = 0L;
  public static long stats_discarded_disFacts = 0L;
  public static long laststarton = 0L;
  public static int  ndMaxRows = 0; 


  /** A single instance of the analysis engine exists. 
   **/
  
  private static NbaEngine nbaEngineOne = null;

  /** Returns a single instance of the <code>NbaEngine</code> singleton class. 
   *
   * @return NbaEngine
   **/

  public static NbaEngine getInstance()
  { return nbaEngineOne; }

  /** Initialise the singleton instance. 
   **/
  
  static { nbaEngineOne = new NbaEngine(); }

  /** Default private constructor. 
   **/
  
  private NbaEngine()
  {}

//########################  Analysis Engine  ###############################  

  private int state = FRESH;

  /** Returns the current state of the <code>NbaEngine</code> analysis engine.
   ** 
   ** @return int
   **/
 
  public int getState()
  { return state; }

//########################  Scheduler Task  ###############################  

  private SchedulerTask schtaskOne = null;
  private Thread schthreadOne = null;

  /* FlowEventData Mgmt Task */
  private FlowEventDataMgmtTask dmtaskOne = null;
  private Thread dmthreadOne = null;

  /* Agent Task */
  private NbaAgentTask agntaskOne = null;
  private Thread agnthreadOne = null;

  /** Returns the <code>SchedulerTask</code> instance held by the 
   ** <code>NbaEngine</code> instance.
   ** 
   ** @return SchedulerTask
   **/
  
  public SchedulerTask getSchedulerTask()
  { return schtaskOne; }

//########################  Build Building Block  ###############################  

  /** Build the <code>NbaEngine</code> instance.
   **/

  public void build()
  { 
    if(getState() != FRESH) return;

    // FREEZE marks the build in progress. If catalog loading fails, the state stays FREEZE, and
    // then neither build nor unbuild will run again.
    state = FREEZE; 
    boolean retflg = loadCatalogs();
    if(retflg == false) return;
    Translator.getInstance().load();
    state = BUILT;
  } 

  /** Build the <code>NbaEngine</code> instance.
   **/

  public void build(String[] ctlgs)
  { 
    // This overload loads the named catalogs without checking or changing the engine state, and
    // its result is discarded.
    loadCatalogs(ctlgs);
  } 

  private boolean loadCatalogs()
  {
    // The parameter catalog is reinitialised first so the catalog lists are read fresh.
    ParameterCatalog.getInstance().reinit();
    String[] engctlgs = null;
    Parameter eparam = ParameterCatalog.getInstance().get("ENGINE_CATALOGS");
    if(eparam != null)
    {
      String value = eparam.getValue();
      engctlgs = value.split(",");
    }
    String[] applnctlgs = null;
    Parameter aparam = ParameterCatalog.getInstance().get("APPLICATION_CATALOGS");
    if(aparam != null)
    {
      String value = aparam.getValue();
      applnctlgs = value.split(",");
    }
    int ectlgsval = (engctlgs == null)?0:engctlgs.length;
    int actlgsval = (applnctlgs == null)?0:applnctlgs.length;
    // Engine catalogs come first, then application catalogs, and they load in that order. E.g. 2
    // engine and 3 application names give 5 entries, with application names at 2 to 4.
    String[] ctlgs = new String[ectlgsval + actlgsval];
    for(int i=0;i<ectlgsval;i++) ctlgs[i] = engctlgs[i];
    for(int i=0;i<actlgsval;i++) ctlgs[i+ectlgsval] = applnctlgs[i];
    return loadCatalogs(ctlgs);
  }

  private boolean loadCatalogs(String[] ctlgs)
  {
    // No configured catalogs counts as a failed build.
    if(ctlgs == null || ctlgs.length == 0) return false;
    try
    {
      Class cls = null;
      Catalog ctlg = null;
      Method met = null;

      for(int i=0;i<ctlgs.length;i++)
      {
        // Each name must be a class with a public static no-argument getInstance returning a
        // Catalog. Names are trimmed, so "a.B, c.D" works.
        cls = Class.forName(ctlgs[i].trim());
        met = cls.getMethod("getInstance");
        ctlg = (Catalog)met.invoke(null);
        // Catalogs already initialised are not reloaded. A catalog still uninitialised after
        // reinit ends the build, and later catalogs are not loaded.
        if(ctlg.isInit() == false) 
        {
          ctlg.reinit();
          if(ctlg.isInit() == false) 
          {
            return false;
          }
        }
      }
    }
    catch(Exception ex)
    {
      // Any reflection or cast failure fails the whole build.
      ex.printStackTrace(); 
      return(false);
    }
    return true;
  }

  /** Unbuild the <code>NbaEngine</code> instance.
   **/

  public void unbuild()
  {
    if(getState() != BUILT) return; 
    state = FREEZE;
    clearCatalogs();
    Translator.getInstance().clear();
    state = FRESH;
  } 

  /** Unbuild the <code>NbaEngine</code> instance.
   **/

  public void unbuild(String[] ctlgs)
  {
    clearCatalogs(ctlgs);
    // Unlike unbuild(), this overload also clears the rules engine, and it leaves the engine state
    // untouched.
    RulesEngine.getInstance().clear();
    Translator.getInstance().clear();
  } 

  private void clearCatalogs()
  {
    String[] engctlgs = null;
    Parameter eparam = ParameterCatalog.getInstance().get("ENGINE_CATALOGS");
    if(eparam != null)
    {
      String value = eparam.getValue();
      engctlgs = value.split(",");
    }
    String[] applnctlgs = null;
    Parameter aparam = ParameterCatalog.getInstance().get("APPLICATION_CATALOGS");
    if(aparam != null)
    {
      String value = aparam.getValue();
      applnctlgs = value.split(",");
    }
    int ectlgsval = (engctlgs == null)?0:engctlgs.length;
    int actlgsval = (applnctlgs == null)?0:applnctlgs.length;
    String[] ctlgs = new String[ectlgsval + actlgsval];
    for(int i=0;i<ectlgsval;i++) ctlgs[i] = engctlgs[i];
    for(int i=0;i<actlgsval;i++) ctlgs[i+ectlgsval] = applnctlgs[i];
    // Catalog names are read before the parameter catalog is cleared, because clearing it loses
    // ENGINE_CATALOGS and APPLICATION_CATALOGS.
    ParameterCatalog.getInstance().clear();
    clearCatalogs(ctlgs);
  }

  private void clearCatalogs(String[] ctlgs)
  {
    if(ctlgs == null || ctlgs.length == 0) return;
    try
    {
      Class cls = null;
      Catalog ctlg = null;
      Method met = null;

      for(int i=0;i<ctlgs.length;i++)
      {
        cls = Class.forName(ctlgs[i].trim());
        met = cls.getMethod("getInstance");
        ctlg = (Catalog)met.invoke(null);
        // Only initialised catalogs are cleared. An exception ends the loop and is only printed,
        // so later catalogs stay loaded.
        if(ctlg.isInit() == true) ctlg.clear();
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace(); 
    }
  }

//########################  Start Building Block  ###############################  

  /** Starts an <code>NbaEngine</code> instance.
   **/

  public void start()
  {
    if(getState() != BUILT) return; 

    state = FREEZE;
    Integer[] stmlist = WorkLoadCatalog.getInstance().getStreamIdList();
    // With no workload streams the engine stays FREEZE and no thread starts.
    if(stmlist == null || stmlist.length == 0) return;

    for(int i=0;i<stmlist.length;i++)
    {
      Stream stm = StreamCatalog.getInstance().getResolvedStream(stmlist[i]);
      if(stm != null) stm.setActive(true);
    }

    schtaskOne = new SchedulerTask();
    schthreadOne = new Thread(schtaskOne);

    dmtaskOne = new FlowEventDataMgmtTask();
    dmthreadOne = new Thread(dmtaskOne);

    agntaskOne = new NbaAgentTask();
    agnthreadOne = new Thread(agntaskOne);

    Parameter param = ParameterCatalog.getInstance().get("ENGINE_AS_DAEMON");
    // Only the scheduler thread follows ENGINE_AS_DAEMON. The other two threads inherit the daemon
    // status of the calling thread.
    if(param != null) schthreadOne.setDaemon(param.getValue().equals("true"));

    try 
    { 
      // If one start throws, threads already started keep running and the state stays FREEZE.
      schthreadOne.start(); 
      dmthreadOne.start(); 
      agnthreadOne.start(); 
    }
    catch(Exception itsex)
    { return; }

    // RUNNING is set before the attack profile loads, so a failure there still leaves the engine
    // running.
    state = RUNNING;
    
    /* Time for which the engine has been On */
    long booton = System.currentTimeMillis();
    stats_booton = booton;
    laststarton = booton;
    
    try
    {
      Class cls = Class.forName("com.adventnet.netflow.nba.meta.NBAAttackProfile");
      Method met = cls.getMethod("getInstance");
      AttackProfile inst = (AttackProfile)met.invoke(null);
      inst.reinit();
      inst.load();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /** Blocks an <code>NbaEngine</code> instance.
   **/

  public void block()
  {
    if(getState() != RUNNING) return; 

    state = FREEZE;
    NbaSession[] sesslist = getSessionList();
    // With no sessions, there is no input to block and the engine goes straight to BLOCKED.
    if(sesslist == null || sesslist.length == 0) { state = BLOCKED; return; }

    for(int i=0;i<sesslist.length;i++) 
      sesslist[i].setInput(false);
    state = BLOCKED;
  }

  /** Unblocks an <code>NbaEngine</code> instance.
   **/

  public void Unblock()
  {
    if(getState() != BLOCKED) return; 

    state = FREEZE;
    NbaSession[] sesslist = getSessionList();
    if(sesslist == null || sesslist.length == 0) { state = RUNNING; return; }

    for(int i=0;i<sesslist.length;i++) 
      sesslist[i].setInput(true);
    state = RUNNING;
  }

  /** Stops an <code>NbaEngine</code> instance.
   **/

  public void stop()
  {
    // This proceeds from RUNNING through block, or directly from BLOCKED. Any other state makes
    // stop a no-op.
    block();
    if(getState() != BLOCKED) return; 
    
    state = FREEZE;
    Integer[] stmlist = WorkLoadCatalog.getInstance().getStreamIdList();
    if(stmlist == null || stmlist.length == 0) return;

    for(int i=0;i<stmlist.length;i++)
    {
      Stream stm = StreamCatalog.getInstance().getResolvedStream(stmlist[i]);
      if(stm != null) stm.setActive(false);
    }

    WorkLoad[] wloadlist = WorkLoadCatalog.getInstance().getList();
    if(wloadlist == null || wloadlist.length == 0) return;

    for(int i=0;i<wloadlist.length;i++)
    {
      NbaWork[] worklist = wloadlist[i].getWorkList();
      if(worklist == null || worklist.length == 0) continue;

      for(int j=0;j<worklist.length;j++)
      {
        NbaTask[] tasklist = worklist[j].getTaskList();
        if(tasklist == null || tasklist.length == 0) continue;

        for(int k=0;k<tasklist.length;k++)
          tasklist[k].stop();
      }
    }
    // Workload tasks stop first, then data management, the agent and the scheduler, in that order.
    dmtaskOne.stop();
    agntaskOne.stop();
    schtaskOne.stop();
  
    NbaSession sesslist[] = getSessionList();
    if(sesslist != null) for(int i=0;i<sesslist.length;i++) sesslist[i].clear();
    clearSessions();

    state = BUILT;
    state = FRESH;
    
    /**
      * After Shutdown time of engine should be Zero;
      */
    stats_booton = 0l;
    laststarton = 0l;    
  }

  /** Stops and shuts down an <code>NbaEngine</code> instance operation.
   **/

  public void shutdown()
  {
    block();
    if(getState() != BLOCKED) return; 
    
    state = FREEZE;
    Integer[] stmlist = WorkLoadCatalog.getInstance().getStreamIdList();
    if(stmlist == null || stmlist.length == 0) return;

    for(int i=0;i<stmlist.length;i++)
    {
      Stream stm = StreamCatalog.getInstance().getResolvedStream(stmlist[i]);
      if(stm != null) stm.setActive(false);
    }

    // Unlike stop, shutdown does not stop each task itself. It polls every 2 seconds until the
    // scheduler reports no tasks, with no upper limit on the wait.
    while(schtaskOne.tasks() > 0) try { Thread.sleep(2000); } catch (Exception e) {}

    dmtaskOne.stop();
    agntaskOne.stop();
    schtaskOne.stop();
  
    NbaSession sesslist[] = getSessionList();
    if(sesslist != null) for(int i=0;i<sesslist.length;i++) sesslist[i].clear();
    clearSessions();

    state = BUILT;
    state = FRESH;
    
    /**
      * After Shutdown time of engine should be Zero;
      */
    stats_booton = 0l;
    laststarton = 0l;
  }

//######################  End Management Block  #############################  

  /** Returns the number of analysis sessions associated with this instance 
   ** of 'NbaEngine'.
   ** 
   ** @return int
   **/
  
  public int sessions()
  {
    // Sessions are held either in sessOne alone or in sessMap and nameIdMap, never both. A
    // non-null sessOne means exactly one session.
    if(sessOne != null) return(1);
    return((sessMap == null) ? 0: sessMap.size());
  }
  
  /** Returns the session identifier for the specified session name. 
   *
   * @return Integer
   **/
  
  public Integer getSessionId(String name)
  {
    if(name == null) return(null);
    if(sessOne != null) 
      return((sessOne.getName().equals(name)) ? sessOne.getId(): null);
    if(sessMap != null) 
      return((Integer)nameIdMap.get(name));
    return(null);
  }

  /** Returns the session name for the specified session identifier. 
   *
   * @return String 
   **/
  
  public String getSessionName(Integer id)
  {
    NbaSession session = getSession(id);
    return((session == null) ? null: session.getName());
  }

  /** Returns the list of session identifiers associated with this instance 
   * of 'NbaEngine'.
   **/
  
  public Integer[] getSessionIdList()
  {
    if(sessOne != null) return(new Integer[] { sessOne.getId() });
    if(sessMap == null || sessMap.size() <= 0) return null;
    
    // TreeMap keys come out in ascending id order. Names from the HashMap come out in no fixed
    // order.
    Object[] keys = sessMap.keySet().toArray();
    Integer[] idlist = new Integer[keys.length];
    System.arraycopy(keys, 0, idlist, 0, keys.length);
    return(idlist);
  }

  /** Returns the list of session names associated with this instance of
   ** 'NbaEngine'.
   ** 
   ** @return String[]
   **/
  
  public String[] getSessionNameList()
  {
    if(sessOne != null) return(new String[] { sessOne.getName() });
    if(nameIdMap == null || nameIdMap.size() <= 0) return null;
    
    Object[] keys = nameIdMap.keySet().toArray();
    String[] namelist = new String[keys.length];
    System.arraycopy(keys, 0, namelist, 0, keys.length);
    return(namelist);
  }

  /** Returns the list of session instances associated with this instance of
   ** 'NbaEngine'.
   ** 
   ** @return NbaSession[]
   **/
  
  public NbaSession[] getSessionList()
  {
    if(sessOne != null) return(new NbaSession[] { sessOne });
    if(sessMap == null || sessMap.size() <= 0) return null;
    
    Object[] values = sessMap.values().toArray();
    NbaSession[] sesslist = new NbaSession[values.length];
    System.arraycopy(values, 0, sesslist, 0, values.length);
    return(sesslist);
  }

  /** Returns the specified session instances.
   ** 
   ** @return NbaSession
   **/
  
  public NbaSession getSession(Integer id)
  {
    if(id == null) return(null);
    if(sessOne != null) 
      return((sessOne.getId().equals(id)) ? sessOne: null);
    if(sessMap != null) 
      return((NbaSession)sessMap.get(id));
    return(null);
  }

  /** Returns the specified session instances.
   ** 
   ** @return NbaSession
   **/
  
  public NbaSession getSession(String name)
  {
    if(name == null) return(null);
    if(sessOne != null) 
      return((sessOne.getName().equals(name)) ? sessOne: null);
    // The catch turns a failed name lookup into null.
    try { return((sessMap == null) ? null: (NbaSession)sessMap.get(nameIdMap.get(name))); }
    catch (Exception ex) { return null; }
  }

  /** Generate a session for this instance of 'NbaEngine'.
   ** 
   ** @return NbaSession
   **/
  
  public NbaSession generate(String name)
  {
    if(getState() != RUNNING) return(null);

    // Names must be unique. A null or duplicate name returns null without allocating.
    if(name == null || getSession(name) != null) return(null);
    // The session is allocated to works before it is registered with the engine.
    NbaSession session = new NbaSession(generateSessionId(), name);
    allocate(session);
    addSession(session);
    return(session);
  }

  /** Check the session identifier allocation issues. 
   *
   * @return Integer
   **/
  
  private Integer generateSessionId()
  {
    // The first session gets id 1 and the second one above the first's id. After that each id is one above the highest
    // id in sessMap, e.g. ids {1,2,5} give 6, so a freed top id is reused.
    if(sessions() == 0) return(1);
    if(sessions() == 1) return(sessOne.getId().intValue() + 1);
    Integer lastkey = (Integer)sessMap.lastKey(); 
    return(lastkey.intValue() + 1); 
  }

  /** Check the work identifier allocation issues. 
   *
   * @return Integer
   **/
  
  private int workid = 0;

  private Integer generateWorkId()
  {
    // Work ids start at 1 and only grow for the life of the engine.
    return(new Integer(++workid));
  }

  /** Allocate associations for each session in this instance of 'NbaEngine'.
   ** 
   **/
  
  private void allocate(NbaSession session)
  {
    WorkLoad wloadlist[] = WorkLoadCatalog.getInstance().getList();
    if(wloadlist == null || wloadlist.length == 0) return;

    for(int i=0;i<wloadlist.length;i++)
    {
      NbaWork work = null;

      // Mode 0 uses the first work holding fewer than getMaxCount sessions. Mode 1 picks the least
      // loaded work, but only once the workload has getMaxCount works. Other modes are skipped.
      if(wloadlist[i].getMode() == 0)
      {
        if(wloadlist[i].works() > 0)
        {
          NbaWork[] worklist = wloadlist[i].getWorkList();
          if(worklist == null || worklist.length == 0) continue;
          for(int j=0;j<worklist.length;j++)
          {
            if(worklist[j].sessions() < wloadlist[i].getMaxCount())
            { work = worklist[j]; break; }
          }
        }
      }
      else if(wloadlist[i].getMode() == 1)
      {
        if(wloadlist[i].works() == wloadlist[i].getMaxCount())
        {
          NbaWork[] worklist = wloadlist[i].getWorkList();
          if(worklist == null || worklist.length == 0) continue;
          // On a tie, the earliest work in the list is kept.
          int minsessions = worklist[0].sessions(); 
          int minj = 0;
          for(int j=1;j<worklist.length;j++)
          {
            if(worklist[j].sessions() < minsessions) 
            { minsessions = worklist[j].sessions(); minj = j; }
          }
          work = worklist[minj];
        }
      }
      else continue;
      // When no work qualifies, a new one is named after the workload plus "_" and the next count,
      // e.g. "wl_3" when 2 works exist.
      if(work == null) 
      {	    
        String workname = wloadlist[i].getName() + "_" + (wloadlist[i].works() + 1);
        work = new NbaWork(wloadlist[i], workname);
        work.setId(generateWorkId());
      }
      work.add(session);
    }
  }

  /** Adds the session instance to the list of sessions. 
   ** 
   **/
  
  private TreeMap sessMap = null;
  private HashMap nameIdMap = null;
  private NbaSession sessOne = null;

  private void addSession(NbaSession session)
  {
    if(session == null) return; 
    // An incoming session with the same id as sessOne replaces it instead of starting the maps.
    if(sessions() == 0 || (sessions() == 1 && sessOne.getId().equals(session.getId()))) 
    { 
      sessOne = session;
      return; 
    }
    if(sessions() == 1)
    { 
      // The second session promotes storage from sessOne to the two maps.
      sessMap = new TreeMap();
      nameIdMap = new HashMap();

      sessMap.put(sessOne.getId(), sessOne); 
      nameIdMap.put(sessOne.getName(), sessOne.getId());
      sessOne = null;
    }
    else
    {
      // When an id is replaced, its old name is dropped so that nameIdMap stays in step with
      // sessMap.
      NbaSession prevS = (NbaSession)sessMap.get(session.getId());
      if(prevS != null) nameIdMap.remove(prevS.getName());
    }
    sessMap.put(session.getId(), session);
    nameIdMap.put(session.getName(), session.getId());
  }

  /** Deallocate associations for each session in this instance of 
   ** 'NbaEngine'.
   ** 
   * @param sessid session identifier
   **/
  
  public void deallocate(Integer sessid)
  {
    NbaSession session = removeSession(sessid);
    if(session == null) return; 

    WorkLoad wloadlist[] = WorkLoadCatalog.getInstance().getList();
    if(wloadlist == null || wloadlist.length == 0) return;

    for(int i=0;i<wloadlist.length;i++)
    {  
      NbaWork[] worklist = wloadlist[i].getWorkList();
      if(worklist == null || worklist.length == 0) continue;
      for(int j=0;j<worklist.length;j++)
      {
        // Per workload, the session is removed from at most the first work that holds it.
        session = worklist[j].remove(sessid);
        if(session != null) break;
      }
    }
  }

  /** Remove the session instance from the list of sessions. 
   * @param sessid session identifier
   * @return NbaSession session instance
   **/
  
  private NbaSession removeSession(Integer sessid)
  {
    if(sessid == null) return(null);

    NbaSession prevS = null; 
    if(sessOne != null)
    {
      if(sessOne.getId().equals(sessid))
      { prevS = sessOne; sessOne = null; }
    }
    else 
    {
      if(sessMap != null) 
      {
        prevS = (NbaSession)sessMap.remove(sessid);
        if(prevS != null) nameIdMap.remove(prevS.getName());
        // When only one session remains, it moves back to sessOne and the maps are discarded,
        // keeping the single-or-maps rule.
        if(sessMap.size() == 0) clearSessions();
        else if(sessMap.size() == 1)
        {
          NbaSession sess = (NbaSession)sessMap.remove((Integer)sessMap.firstKey());
          sessOne = sess;
          sessMap = null;
          nameIdMap = null;
        }
      }
    }
    return(prevS);
  }

  /** Clears the list of sessions in this instance of 'NbaEngine'. 
   **/
  
  public void clearSessions()
  {
    sessOne = null;
    sessMap = null;
    nameIdMap = null;
  }
}
