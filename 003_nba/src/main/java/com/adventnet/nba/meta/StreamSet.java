/*
 * Keeps a set of Stream objects indexed two ways: a TreeMap from id to Stream, which gives
 * ascending-id order for listings, and a HashMap from name to id for lookups by name. Both maps
 * are created together on the first successful add and dropped together by clear, which remove
 * also calls once the last stream is gone, so a size of zero always means there are no maps.
 * Adding a stream whose id is already present replaces it and forgets the old name.
 */
package com.adventnet.nba.meta;

import java.util.HashMap;
import java.util.TreeMap;

public class StreamSet {
   private TreeMap strmMap = null;
   private HashMap nameIdMap = null;

   public int size () {
      return (strmMap == null) ? 0 : strmMap.size();
   }

   public Integer getId (String name) {
      // An empty set answers null for every name without touching the maps, which are null then.
      return (size() == 0) ? null : (Integer) nameIdMap.get(name);
   }

   public String getName (Integer id) {
      Stream s = get(id);
      return (s == null) ? null : s.getName();
   }

   public Integer[] getIdList () {
      if (size() == 0) return null;
      // Ids come out in ascending order because the map is a TreeMap.
      Object[] keys = (Object[]) strmMap.keySet().toArray();
      Integer[] idlist = new Integer[keys.length];
      System.arraycopy (keys,0,idlist,0,keys.length);
      return idlist;
   }

   public String[] getNameList () {
      if (size() == 0) return null;
      // Names come out in HashMap iteration order, which need not line up with getIdList.
      Object[] keys = (Object[]) nameIdMap.keySet().toArray();
      String[] namelist = new String[keys.length];
      System.arraycopy (keys,0,namelist,0,keys.length);
      return namelist;
   }

   public Stream[] getList () {
      if (size() == 0) return null;
      Object[] values = (Object[]) strmMap.values().toArray();
      Stream[] strmlist = new Stream[values.length];
      System.arraycopy (values,0,strmlist,0,values.length);
      return strmlist;
   }

   public Stream get (Integer id) {
      return ((id == null) || (size() == 0)) ? null : (Stream) strmMap.get(id);
   }

   public Stream get (String name) {
      // An unknown name gives a null id, and a natural-order TreeMap throws NullPointerException
      // on a null key; the catch turns that into a null result.
      try {
         return (size() == 0) ? null : (Stream) strmMap.get(nameIdMap.get(name));
      } catch (Exception ex) {
         return null;
      }
   }

   public void add (Stream strm) {
      if (!Stream.isValid(strm)) return;
      if (size() == 0) {
         strmMap = new TreeMap ();
         nameIdMap = new HashMap ();
      } else {
         // Drop the name of the stream being replaced so it is no longer found under its old name
         // after a rename with the same id.
         Stream prevS = (Stream) strmMap.get(strm.getId());
         if (prevS != null) {
            nameIdMap.remove (prevS.getName());
         }
      }
      strmMap.put(strm.getId(),strm);
      nameIdMap.put(strm.getName(),strm.getId());
   }

   public Stream remove (Integer id) {
      if (size() == 0) return null;
      Stream prevS = (Stream) strmMap.remove (id);
      if (prevS != null) {
         nameIdMap.remove (prevS.getName());
      }
      // Resetting to null maps keeps the rule that an empty set has no maps, so the next add
      // recreates both.
      if (size() == 0) clear(); 
      return prevS;
   }

   public void clear () {
      strmMap = null;
      nameIdMap = null;
   }

   public String toString () {
      // An empty set renders as null rather than as an empty element.
      if (size() == 0) return null;
      Stream[] strmlist = getList();
      if ((strmlist == null) || (strmlist.length == 0)) return null;
      StringBuffer content = new StringBuffer ();
      content.append("<StreamSet>\r\n");
      for (int i=0; i<strmlist.length; i++) {
         content.append ("    "+strmlist[i].toString()+"\r\n");
      }
      content.append("</StreamSet>");
      return content.toString();
   }
}
