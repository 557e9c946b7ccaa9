/*
 * Describes one workload: an id, a task code, a mode, a count limit and a strength, plus the
 * StreamLoad entries it was configured with and the sorted set of stream ids it ends up serving
 * once WorkLoadCatalog resolves them. It extends ThreadGroup, so its name is the group name and
 * its running work is counted and listed through the inherited group methods. isValid sets the
 * rules an instance must meet before the catalog accepts it, and the package-private constructor
 * means instances are built inside this package, as the catalog's database load does. toString
 * renders the whole thing as an XML-like element.
 */
package com.adventnet.nba.meta;

import com.adventnet.nba.engine.NbaWork;

import java.util.ArrayList;
import java.util.TreeMap;

public class WorkLoad extends ThreadGroup {
   /**
    * Mode codes; isValid accepts only these two, and WorkLoadXmlToDBHandler stores MAXROPES as 1
    * and any other word as 0.
    */
   public static final int MAXSESSIONS = 0;
   public static final int MAXROPES = 1;

   public static boolean isValid (WorkLoad wload) {
      if (wload != null) {
         // A fresh instance fails here until setId gives it a positive id, and since task starts
         // at -1, setTask with 0 to 3 is also needed.
         if ((wload.getId() == null) || (wload.getId().intValue() <= 0)) return false;
         if ((wload.getName() == null) || wload.getName().trim().equals("")) return false;
         // tasks: 0 PROCESS, 1 INSERT, 2 DEQUEUE, 3 UPDATE
         if (!((wload.getTask() == 0) ||
               (wload.getTask() == 1) ||
               (wload.getTask() == 3) ||
               (wload.getTask() == 2))
            ) return false;
         if (!((wload.getMode() == MAXROPES) ||
               (wload.getMode() == MAXSESSIONS))
            ) return false;
         if (wload.getMaxCount() < 1) return false;
         if (wload.getStrength() < 1) return false;
         return true;
      }
      return false;
   }

   /**
    * This and the String form test presence in the catalog, not the fields; the catalog only holds
    * instances that passed the object check.
    */
   public static boolean isValid (Integer id) {
      return (WorkLoadCatalog.getInstance().get(id) != null);
   }

   public static boolean isValid (String name) {
      return (WorkLoadCatalog.getInstance().get(name) != null);
   }

   private Integer id = null;
   private String name = null;
   private int task = -1;
   private int mode = 0;
   private int maxcount = 1;
   private int strength = 1;
   /**
    * Configured StreamLoad entries, kept without duplicates; null whenever empty.
    */
   private ArrayList stmloadlist = null;
   /**
    * Stream ids assigned by WorkLoadCatalog.map, each keyed to itself so the TreeMap acts as a
    * sorted set; null whenever empty.
    */
   private TreeMap resolvedMap = null;

   WorkLoad (String name) {
      super (name);
   }

   public Integer getId () { return id; }

   public void setId (Integer id) { this.id = id; }

   public int getTask () { return task; }

   public void setTask (int task) { this.task = task; }

   public int getMode () { return mode; }

   public void setMode (int mode) { this.mode = mode; }

   public int getMaxCount () { return maxcount; }

   public void setMaxCount (int maxcount) { this.maxcount = maxcount; }

   public int getStrength () { return strength; }

   public void setStrength (int strength) { this.strength = strength; }

   public int streamLoads () { return (stmloadlist == null) ? 0 : stmloadlist.size(); }

   public StreamLoad[] getStreamLoadList () { 
      if (streamLoads() == 0) return null;
      Object[] values = stmloadlist.toArray(); 
      StreamLoad[] loadlist = new StreamLoad[values.length];
      System.arraycopy (values,0,loadlist,0,values.length);
      return loadlist;
   }

   public void add (StreamLoad stmload) { 
      if (!StreamLoad.isValid(stmload)) return;
      if (streamLoads() == 0) {
         stmloadlist = new ArrayList ();
      } else if (stmloadlist.contains(stmload)) {
         return;
      }
      stmloadlist.add(stmload); 
   }

   public void remove (StreamLoad stmload) { 
      if (streamLoads() == 0) return; 
      stmloadlist.remove(stmload); 
      // Back to null so streamLoads and getStreamLoadList treat the list as empty again.
      if (streamLoads() == 0) stmloadlist = null;
   }

   public int size () { return (resolvedMap == null) ? 0 : resolvedMap.size(); }

   public Integer[] getStreamList () { 
      if (size() == 0) return null;
      Object[] keys = resolvedMap.keySet().toArray();
      Integer[] stmidlist = new Integer[keys.length];
      System.arraycopy (keys,0,stmidlist,0,keys.length);
      return stmidlist;
   }

   public boolean contains (Integer stmid) { 
      if ((stmid == null) || (size() == 0)) return false;
      return resolvedMap.containsKey(stmid); 
   }

   public void add (Integer stmid) { 
      // Ids of zero or below are ignored.
      if ((stmid == null) || (stmid.intValue() <= 0)) return;
      if (size() == 0) {
         resolvedMap = new TreeMap ();
      }
      resolvedMap.put(stmid,stmid);
   }

   public void remove (Integer stmid) { 
      if ((stmid == null) || (size() == 0)) return; 
      resolvedMap.remove(stmid);
      if (size() == 0) resolvedMap = null;
   }

   public int works () {
      // activeGroupCount is an estimate of live subgroups, so the count can change between the
      // calls in getWorkList; enumerate fills at most the array length and leaves unused slots
      // null.
      return super.activeGroupCount();
   }

   public NbaWork[] getWorkList () {
      if (works() == 0) return null;
      NbaWork[] worklist = new NbaWork [works()];
      super.enumerate (worklist);
      return worklist;
   }

   public String toString () {
      StringBuffer content = new StringBuffer();
      content.append("<WorkLoad");
      content.append(" isValid=\""+isValid(this)+"\"");
      content.append(" id=\""+getId()+"\"");
      content.append(" name=\""+getName()+"\"");
      content.append(" maxcount=\""+getMaxCount()+"\"");
      content.append(" strength=\""+getStrength()+"\"");
      if (getTask() == 0) {
         content.append(" task=\"PROCESS\"");
      } else if (getTask() == 1) {
         content.append(" task=\"INSERT\"");
      } else if (getTask() == 2) {
         content.append(" task=\"DEQUEUE\"");
      } else if (getTask() == 3) {
         content.append(" task=\"UPDATE\"");
      }
      if (getMode() == MAXROPES) {
         content.append(" mode=\"MAXROPES\"");
      } else {
         content.append(" mode=\"MAXSESSIONS\"");
      }
      content.append(">\r\n");
      Integer[] stmidlist = getStreamList();
      if ((stmidlist != null) && (stmidlist.length > 0)) {
         content.append("<StreamList>\r\n");
         for (int i=0; i<stmidlist.length; i++) {
            content.append("    <Stream ");
            // Each resolved stream id is shown by the name the StreamCatalog singleton holds for
            // it.
            content.append("name=\""+StreamCatalog.getInstance().getName(stmidlist[i])+"\"");
            content.append("/>\r\n");
         }
         content.append("</StreamList>\r\n");
      }
      content.append("</WorkLoad>");
      return content.toString();
   }
}
