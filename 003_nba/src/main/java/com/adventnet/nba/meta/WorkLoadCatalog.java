/*
 * Holds the single process-wide catalog of workloads and works out which workload handles each
 * stream for each task. A full rebuild runs through reinit: clear drops everything, selectConf
 * reads WorkLoad rows with their StreamLoad and CtgyLoad child rows from the persistence service
 * and adds each workload, and resolve walks every workload's stream loads to fill a map from
 * stream id to a task-indexed list of workloads. That order matters, since resolve only sees
 * workloads already added and getWorkLoad answers nothing until resolve has run. Mapping a stream
 * also records its id inside the chosen WorkLoad.
 */
package com.adventnet.nba.meta;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nba.engine.NbaPersistenceRemote;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class WorkLoadCatalog implements Catalog {
   /**
    * Built once in the static block; the private constructor keeps it the only instance.
    */
   private static WorkLoadCatalog wloadCtlgOne = null;
   private TreeMap wloadMap = null;
   private HashMap nameIdMap = null;
   /**
    * Stream id to an ArrayList indexed by task code, each element the workload serving that task
    * or null where none does.
    */
   private TreeMap resolvedMap = null;

   static {
      wloadCtlgOne = new WorkLoadCatalog ();
   }

   private WorkLoadCatalog () {}

   public static WorkLoadCatalog getInstance () {
      return wloadCtlgOne;
   }

   public int size () {
      return (wloadMap == null) ? 0 : wloadMap.size();
   }

   public Integer getId (String name) {
      return (size() == 0) ? null : (Integer) nameIdMap.get(name);
   }

   public String getName (Integer id) {
      WorkLoad w = get(id);
      return (w == null) ? null : w.getName();
   }

   public Integer[] getIdList () {
      if (size() == 0) return null;
      Object[] keys = (Object[]) wloadMap.keySet().toArray();
      Integer idList[] = new Integer[keys.length];
      System.arraycopy(keys,0,idList,0,keys.length);
      return idList;
   }

   public String[] getNameList () {
      if (size() == 0) return null;
      Object[] keys = (Object[]) nameIdMap.keySet().toArray();
      String nameList[] = new String[keys.length];
      System.arraycopy(keys,0,nameList,0,keys.length);
      return nameList;
   }

   public WorkLoad[] getList () {
      if (size() == 0) return null;
      Object[] values = (Object[]) wloadMap.values().toArray();
      WorkLoad wloadList[] = new WorkLoad[values.length];
      System.arraycopy(values,0,wloadList,0,values.length);
      return wloadList;
   }

   public WorkLoad get (Integer id) {
      return (id == null || size() == 0) ? null : (WorkLoad) wloadMap.get(id);
   }

   public WorkLoad get (String name) {
      try {
         // An unknown name gives a null id, which the TreeMap rejects with NullPointerException;
         // the catch turns that into null.
         return (size() == 0) ? null : (WorkLoad) wloadMap.get(nameIdMap.get(name));
      } catch (Exception ex) {
         return null;
      }
   }

   public void add (WorkLoad wload) {
      // Workloads failing WorkLoad.isValid are dropped silently, for example one whose task is -1.
      if (!WorkLoad.isValid(wload)) return;
      if (size() == 0) {
         wloadMap = new TreeMap ();
         nameIdMap = new HashMap ();
      } else {
         // Replacing by id: the old workload's name is removed before the new name is stored.
         WorkLoad prevW = (WorkLoad) wloadMap.get(wload.getId());
         if (prevW != null) {
            nameIdMap.remove (prevW.getName());
         }
      }
      wloadMap.put (wload.getId(), wload);
      nameIdMap.put (wload.getName(), wload.getId());
   }

   public void remove (Integer id) {
      if ((id == null) || (size() == 0)) return;
      WorkLoad prevW = (WorkLoad) wloadMap.remove(id);
      if (prevW != null) {
         nameIdMap.remove (prevW.getName());
      }
      // Once the last workload is gone, clear also discards the resolved stream map.
      if (size() == 0) clear(); 
   }

   public int streams () { return (resolvedMap == null) ? 0 : resolvedMap.size(); }

   public Integer[] getStreamIdList () {
      if (streams() == 0) return null;
      Object[] keys = resolvedMap.keySet().toArray();
      Integer[] stmidlist = new Integer[keys.length];
      System.arraycopy (keys,0,stmidlist,0,keys.length);
      return stmidlist;
   }

   /**
    * The array keeps null slots for tasks no workload serves; a stream mapped only for task 2
    * gives [null, null, W].
    */
   public WorkLoad[] getWorkLoadList (Integer stmid) {
      if ((stmid == null) || (streams() == 0)) return null;
      ArrayList idList = (ArrayList) resolvedMap.get(stmid);
      if ((idList == null) || (idList.size() == 0)) return null;
      Object[] values = idList.toArray();
      WorkLoad[] wloadlist = new WorkLoad[values.length];
      System.arraycopy (values,0,wloadlist,0,values.length);
      return wloadlist;
   }

   public WorkLoad getWorkLoad (Integer stmid, int task) {
      if ((stmid == null) || (task < 0) || streams() == 0) return null;
      ArrayList wloadlist = (ArrayList) resolvedMap.get(stmid);
      // The task is a list index: with the list [null, W], task 1 gives W, task 0 gives null, and
      // task 3 gives null because the list has only two slots.
      return ((wloadlist != null) && (wloadlist.size() > task)) ? (WorkLoad) wloadlist.get(task) : null; //No I18N
   }

   /**
    * Workloads are walked in ascending id order, and assignments pile onto any resolvedMap already
    * present; reinit clears it first.
    */
   public void resolve () {
      WorkLoad[] wloadlist = getList();
      if ((wloadlist == null) || (wloadlist.length == 0)) return;
      for (int i=0; i<wloadlist.length; i++) {

         StreamLoad[] stmloadlist = wloadlist[i].getStreamLoadList();
         if ((stmloadlist == null) || (stmloadlist.length == 0)) continue;
         for (int j=0; j<stmloadlist.length; j++) {

            Integer[] stmlist = stmloadlist[j].getStreamList();
            if ((stmlist == null) || (stmlist.length == 0)) continue;
            for (int k=0; k<stmlist.length; k++) {

               // a category load (type 1) does not replace a workload already mapped for this task
               WorkLoad prevwload = getWorkLoad(stmlist[k],wloadlist[i].getTask());
               // Example: if workload 3 already holds stream 7 for task 1, a category load of
               // stream 7 in workload 5 with task 1 is skipped, while a direct stream load (type
               // 0) from workload 5 would take the slot over.
               if ((prevwload != null) &&
                   (stmloadlist[j].getType().intValue() == 1)) continue;
               map (stmlist[k],wloadlist[i]);
            }
         }
      }
   }

   /**
    * Puts wload into the stream's slot for its task and keeps both sides in step: the displaced
    * workload forgets the stream id and wload records it.
    */
   private void map (Integer stmid, WorkLoad wload) {
      if ((stmid == null) || (wload == null)) return;
      if (streams() == 0) resolvedMap = new TreeMap ();
      ArrayList wloadlist = (ArrayList) resolvedMap.get(stmid);
      if (wloadlist == null) {
         wloadlist = new ArrayList ();
      }
      // the list is indexed by task; pad it up to this workload's task slot
      while (wloadlist.size() < wload.getTask()+1) {
         // For a new list and task 2 this grows it to [null, null, null] before the slot is
         // filled.
         wloadlist.add(null);
      }
      WorkLoad prevwload = (WorkLoad) wloadlist.get(wload.getTask());
      if (prevwload != null) prevwload.remove(stmid);
      wload.add(stmid);
      // Removing and then inserting at the same index replaces the slot without shifting later
      // entries.
      wloadlist.remove(wload.getTask());
      wloadlist.add(wload.getTask(),wload);
      // Required for a list created above; for an existing list it stores the same object again.
      resolvedMap.put(stmid,wloadlist);
   }

   public void clear () {
      wloadMap = null;
      nameIdMap = null;
      resolvedMap = null;
   }

   public boolean isInit () { return (size() != 0); }

   public void reinit () {
      clear();
      // -1 means no WID filter, so every WorkLoad row is read.
      selectConf (-1);
      resolve();
   }

   /**
    * Reads WorkLoad rows joined on WID with their StreamLoad and CtgyLoad rows; a key other than
    * -1 limits the query to that WID. Nothing is cleared here, so loading one key adds or replaces
    * only that workload. Any exception is printed and the workloads added before it stay in the
    * catalog.
    */
   public void selectConf (int key) {
      SelectQuery sqry = new SelectQueryImpl(new Table("WorkLoad")); //No I18N
      sqry.addSelectColumn(new Column(null,"*")); //No I18N
      String[] pivot = {"WID"}; //No I18N
      sqry.addJoin(new Join("WorkLoad","StreamLoad",pivot,pivot,1)); //No I18N
      sqry.addJoin(new Join("WorkLoad","CtgyLoad",pivot,pivot,1)); //No I18N
      if (key != -1) {
         sqry.setCriteria(new Criteria(new Column("WorkLoad","WID"),(new Integer(key)),0)); //No I18N
      }
      try {
         DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);
         Iterator i = sqrydo.getRows ("WorkLoad"); //No I18N
         Row row = null;
         int cnt = 0;
         Integer wid = null;
         String name = null;
         Integer task = null;
         Integer mode = null;
         Integer maxcount = null;
         Integer strength = null;
         while (i.hasNext()) {
            row = (Row) i.next();
            if (row != null) {
               wid = (Integer) row.get("WID"); //No I18N
               name = (String) row.get("NAME"); //No I18N
               task = (Integer) row.get("TASK"); //No I18N
               mode = (Integer) row.get("MODE"); //No I18N
               maxcount = (Integer) row.get("MAXCOUNT"); //No I18N
               strength = (Integer) row.get("STRENGTH"); //No I18N
               // Rows without a WID are skipped, and null columns leave WorkLoad's defaults in
               // place: task -1, mode 0, maxcount 1, strength 1.
               if (wid != null) {
                  WorkLoad wload = new WorkLoad (name);
                  wload.setId(wid);
                  if (task != null) wload.setTask(task.intValue());
                  if (mode != null) wload.setMode(mode.intValue());
                  if (maxcount != null) wload.setMaxCount(maxcount.intValue());
                  if (strength != null) wload.setStrength(strength.intValue());
               
                  Iterator j = null;
                  j = sqrydo.getRows ("StreamLoad",new Criteria(new Column("StreamLoad","WID"),wid,0)); //No I18N
                  int subcnt = 0;
                  Integer id = null;
                  Integer load = null;
                  StreamLoad strmload = null;
                  while (j.hasNext()) {
                     Row subrow = (Row) j.next();
                     if (subrow != null) {
                        id = (Integer) subrow.get("ID"); //No I18N
                        load = (Integer) subrow.get("STREAM"); //No I18N
                        if (id != null) {
                           // Each StreamLoad row with an ID becomes a type 0 load built from its
                           // STREAM column.
                           strmload = new StreamLoad(load,new Integer(0));
                           wload.add(strmload);
                        }
                     }
                  }

                  j = sqrydo.getRows ("CtgyLoad",new Criteria(new Column("CtgyLoad","WID"),wid,0)); //No I18N
                  subcnt = 0;
                  while (j.hasNext()) {
                     Row subrow = (Row) j.next();
                     if (subrow != null) {
                        id = (Integer) subrow.get("ID"); //No I18N
                        load = (Integer) subrow.get("CTGY"); //No I18N
                        if (id != null) {
                           // CtgyLoad rows become type 1 loads from the CTGY column, the type that
                           // resolve lets yield to an existing assignment.
                           strmload = new StreamLoad(load,new Integer(1));
                           wload.add(strmload);
                        }
                     }
                  }

                  // add still applies WorkLoad.isValid, so a row whose TASK was null, leaving task
                  // at -1, is dropped here.
                  add (wload);
               }
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Writes the catalog text to NBA/logs/WorkLoadCatalog_TestLog.xml under the server.home system
    * property. The file is opened for appending and is created if absent, but content is written
    * only while it is empty, so only the first call after the file is created or emptied leaves
    * output.
    */
   public void toTestLog () {
      String content = toString();
      if ((content == null) || content.trim().equals("")) return;
      try {
         File f = new File(System.getProperty("server.home")+File.separator+"NBA"+File.separator+"logs"+File.separator+"WorkLoadCatalog_TestLog.xml"); //No I18N
         FileWriter fwriter = new FileWriter (f,true);
         BufferedWriter bwriter = new BufferedWriter (fwriter);
         try {
            if (f.length() == 0) {
               bwriter.write(content);
               bwriter.flush();
            }
         } finally {
            bwriter.close();
         }
      } catch (Exception ioex) {
         ioex.printStackTrace();
      }
   }

   public String toString () {
      // Returns null for an empty catalog, which makes toTestLog write nothing.
      if (size() == 0) return null;
      WorkLoad[] wloadlist = getList();
      if ((wloadlist == null) || (wloadlist.length == 0)) return null;
      StringBuffer content = new StringBuffer ();
      content.append("<WorkLoadCatalog>\r\n");
      for (int i=0; i<wloadlist.length; i++) {
         content.append ("   "+wloadlist[i].toString()+"\r\n");
      }
      content.append("</WorkLoadCatalog>");
      return content.toString();
   }
}
