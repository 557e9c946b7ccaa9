/*
 * Holds one process-wide registry of data kinds, reachable by id or by name. The static
 * initializer creates the instance that getInstance returns; load registers nine fixed kinds, and
 * reinit empties the registry before loading again. An id-sorted map and a name-to-id map are kept
 * in step by add and remove, and both are null while the registry is empty, so readers test size
 * first.
 */
package com.adventnet.nba.meta;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.TreeMap;

public class DataKindCatalog implements Catalog {
    public final static int SAGG = 1;
    public final static int DAGG = 2;
    public final static int SHAGG = 3;
    public final static int DHAGG = 4;
    public final static int FAGG = 5;
    public final static int LAGG = 6;
    public final static int RAGG = 7;
    public final static int OCOR = 8;
    public final static int TCOR = 9;
    public final static int SNETAGG=10;
    public final static int DNETAGG=11;
    public final static int SRCUSERAGG = 12;
    public final static int LOGONTYPEAGG = 13;
    private static DataKindCatalog dkindCtlgOne = null;
    static {
        dkindCtlgOne = new DataKindCatalog();    
    }

    private DataKindCatalog() {
    }

    public static DataKindCatalog getInstance() {
        return dkindCtlgOne;
    }

    /**
     * Null, not empty, when there are no entries; size relies on that to report zero.
     */
    private TreeMap dataKindMap = null;
    private HashMap nameIdMap = null;

    public int size() {
        return (dataKindMap==null)?0:dataKindMap.size();
    }

    public Integer getId(String name) {
        return (size()==0)?null:(Integer)nameIdMap.get(name);
    }

    public String getName(Integer id) {
        DataKind k = get(id);
        return (k==null)?null:k.getName();
    }

    /**
     * Ids come out ascending since they are TreeMap keys; an empty catalog gives null rather than
     * an empty array.
     */
    public Integer[] getIdList() {
        if(size()==0) return null;
        Object[] keys = dataKindMap.keySet().toArray();
        Integer[] idList = new Integer[keys.length];
        System.arraycopy(keys, 0, idList, 0, keys.length);
        return idList;
    }

    /**
     * Names follow HashMap order, which need not match the id order of getIdList.
     */
    public String[] getNameList() {
        if(size()==0) return null;
        Object[] keys = nameIdMap.keySet().toArray();
        String[] nameList = new String[keys.length];
        System.arraycopy(keys, 0, nameList, 0, keys.length);
        return nameList;
    }

    public DataKind[] getList() {
        if(size()==0) return null;
        Object[] values = dataKindMap.values().toArray();
        DataKind dkindlist[] = new DataKind[values.length];
        System.arraycopy(values, 0, dkindlist, 0, values.length);
        return dkindlist;
    }

    public DataKind get(Integer id) {
        return (id == null || size()==0)?null:(DataKind)dataKindMap.get(id);
    }

    /**
     * An unknown name gives a null id, and the TreeMap throws NullPointerException on a null key,
     * so the catch turns that case into a null result.
     */
    public DataKind get(String name) {
        try {
            return (size()==0)?null:(DataKind)dataKindMap.get(nameIdMap.get(name));
        }
        catch(Exception ex) {
            return null;
        }    
    }

    /**
     * Kinds failing DataKind.isValid are dropped silently. A kind whose id is already present
     * replaces the old one, whose name is unmapped first; e.g. replacing id 1 named SAgg with id 1
     * named SA leaves only SA resolving to 1.
     */
    public void add(DataKind dkind) {
        if(!DataKind.isValid(dkind)) return;
        DataKind prevK = null;
        if(size()==0) {
            dataKindMap = new TreeMap();
            nameIdMap   = new HashMap();
        }
        else { // size()>0
            prevK = (DataKind)dataKindMap.get(dkind.getId());
            if(prevK!=null) {
                nameIdMap.remove(prevK.getName());
            }
        }
        dataKindMap.put(dkind.getId(), dkind);
        nameIdMap.put(dkind.getName(), dkind.getId());
    }

    public void remove(Integer id) {
        if(size()==0) return;
        DataKind prevK = (DataKind)dataKindMap.remove(id);
        if(prevK!=null) {
            nameIdMap.remove(prevK.getName());
        }
        // Removing the last entry nulls both maps, so add rebuilds them exactly as for a fresh
        // catalog.
        if(size()==0) clear();
    }

    public void clear() {
        dataKindMap = null;
        nameIdMap = null;
    }

    public boolean isInit() { return (size()!=0); }

    public void reinit() {
        clear(); load();
    }

    public void load() {  
        add(new DataKind(SAGG, "SAgg", "Source Aggregation"));
        add(new DataKind(DAGG, "DAgg", "Destination Aggregation"));
        add(new DataKind(SHAGG, "SHAgg", "SourceHost Aggregation"));
        add(new DataKind(DHAGG, "DHAgg", "DestinationHost Aggregation"));
        add(new DataKind(RAGG, "RAgg", "Router Aggregation"));
        add(new DataKind(SNETAGG, "SNetAgg", "Source Network Aggregation"));
        add(new DataKind(DNETAGG, "DNetAgg", "Destination Network Aggregation"));
       	add(new DataKind(SRCUSERAGG, "SrcUsrAgg", "Source User Aggregation"));
       	add(new DataKind(LOGONTYPEAGG, "LogonTypeAgg", "Logon Type Aggregation"));
    }

    public void toTestLog() {
        String content = toString();
        if(content == null || content.trim().equals("")) return;
        try {
		File f = new File(System.getProperty("server.home")
				+ File.separator + "NBA" + File.separator + "logs" + File.separator
                + "DataKindCatalog_TestLog.xml");
		// Opening in append mode creates a missing file, so the length check sees 0 and the
		// catalog is written once; a file that already has content is left unchanged.
		FileWriter fwriter = new FileWriter(f, true);
                BufferedWriter bwriter = new BufferedWriter(fwriter);
                try { if (f.length() == 0) { bwriter.write(content); bwriter.flush(); } } finally { bwriter.close(); }
	    }
	catch (Exception ioex) {
                ioex.printStackTrace();
        }
    }

    /**
     * Null when empty; otherwise one line per kind in id order, indented four spaces and ended
     * with CRLF, inside DataKindCatalog tags.
     */
    public String toString() {
        if(size()==0) return null;
        DataKind dkindList[] = getList();
        if(dkindList == null || dkindList.length == 0) return null;
        StringBuffer content = new StringBuffer();

        content.append("<DataKindCatalog>\r\n");

        for(int i=0; i<dkindList.length; i++) {
            content.append("    "+dkindList[i].toString()+"\r\n");
        }
        content.append("</DataKindCatalog>");

        return content.toString();
    }
} //DataKindCatalog
