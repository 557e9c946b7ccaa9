/*
 * Holds the stream configuration in memory and keeps four views of it in step: the streams as
 * loaded, the same streams grouped by category in a sorted map, resolved copies indexed by stream
 * id, and an inverted index from chosen parameter names and values to streams. selectConf reads
 * the Stream table with its parameter and field rows and passes each stream to add, which files
 * it, resolves a clone against its data category defaults and indexes that clone. remove undoes
 * these steps, and the update methods write to the database and then change the resolved copies.
 */
package com.adventnet.nba.meta;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nba.engine.NbaPersistenceRemote;
import com.adventnet.nba.engine.Transformlet;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Logger;

public class StreamCatalog implements Catalog {

    /**
     * Shared instance returned by getInstance, set once by the static block when the class loads.
     */
    private static StreamCatalog strmCatalogOne = null;
    /**
     * Streams as loaded, before category defaults are applied. size() counts these, and the id and
     * name lookups treat a null or empty set as an empty catalog.
     */
    private StreamSet strmset = null;
    /**
     * Category id to the StreamSet of streams in that category. Because it is a TreeMap,
     * getCtgyList and getStreamSetList return categories in ascending order.
     */
    private TreeMap strmsetMap = null;
    /**
     * Resolved streams stored at the index equal to their id, so slot 0 and any unused ids hold
     * null. Removal puts null back in the slot rather than shifting later entries.
     */
    private ArrayList resolvedList = null;
    /**
     * Inverted index: parameter name maps to a map of parameter value to the StreamSet of resolved
     * streams whose merged parameter set has that name and value.
     */
    private HashMap pstrmMap = null;
    /**
     * Cached comma-split names from the STREAM_INVIDX_PARAMS parameter. clear() does not reset it,
     * so the names stay fixed once they are read.
     */
    private String[] invidxpnames = null; 

    private StreamCatalog() {
    }

    public static StreamCatalog getInstance() {
        return strmCatalogOne;
    }

    /**
     * Returns a separate, empty catalog that is not the shared instance returned by getInstance.
     */
    public static StreamCatalog newInstance() {
        return new StreamCatalog();
    }

    public int size() {
        return (strmset == null ? 0 : strmset.size());
    }

    public int countStrmSet() {
        return (strmsetMap == null ? 0 : strmsetMap.size());
    }

    public int invidxparams() {
        return (pstrmMap == null ? 0 : pstrmMap.size());
    }

    public Integer getId(String name) {
        return (size() == 0 ? null : strmset.getId(name));
    }

    public String getName(Integer id) {
        return (size() == 0 ? null : strmset.getName(id));
    }

    public Integer[] getIdList() {
        return (size() == 0 ? null : strmset.getIdList());
    }

    public String[] getNameList() {
        return (size() == 0 ? null : strmset.getNameList());
    }

    public Stream[] getList() {
        return (size() == 0 ? null : strmset.getList());
    }

    public Stream get(Integer id) {
        return (size() == 0 ? null : strmset.get(id));
    }

    public Stream get(String name) {
        return (size() == 0 ? null : strmset.get(name));
    }

    /**
     * Copies the whole resolved list, so the array keeps the id-indexed null slots and callers
     * must skip null entries.
     */
    public Stream[] getResolvedStreamList() {
        if ((resolvedList == null) || (resolvedList.size() == 0)) {
            return null;
        } else {
            Object[] values = resolvedList.toArray();
            Stream[] stmlist = new Stream[values.length];
            System.arraycopy(values, 0, stmlist, 0, values.length);
            return stmlist;
        }
    }

    /**
     * Keeps only non-null resolved streams whose state equals the given one. With no match it
     * returns an empty array, not null, while a null state returns the full list including null
     * slots.
     */
    public Stream[] getResolvedStreamList(Integer state) {
        if (state == null) {
            return getResolvedStreamList();
        } else if ((resolvedList == null) || (resolvedList.size() == 0)) {
            return null;
        } else {
            ArrayList slist = new ArrayList();
            for (int i = 0; i < resolvedList.size(); i++) {
                Stream stm = (Stream) resolvedList.get(i);
                if (stm != null && stm.getState().equals(state)) {
                    slist.add(stm);
                }
            }
            Object[] values = slist.toArray();
            Stream[] stmlist = new Stream[values.length];
            System.arraycopy(values, 0, stmlist, 0, values.length);
            return stmlist;
        }
    }

    /**
     * Indexes the resolved list directly by id, so id 3 needs a list of at least 4 entries. Ids of
     * zero or below, or past the end, give null, as does a slot emptied by remove.
     */
    public Stream getResolvedStream(Integer id) {
        if ((id == null) || (id.intValue() <= 0) || (resolvedList == null) || (resolvedList.size() <= id.intValue())) {
            return null;
        } else {
            return (Stream) resolvedList.get(id);
        }
    }

    /**
     * Maps the name to an id through the raw stream set, then reads the resolved slot with that
     * id.
     */
    public Stream getResolvedStream(String name) {
        Integer stmid = getId(name);
        if ((stmid == null) || (resolvedList == null) || (resolvedList.size() <= stmid.intValue())) {
            return null;
        } else {
            return (Stream) resolvedList.get(stmid);
        }
    }

    public StreamSet getStreamSet(Integer ctgy) {
        return (ctgy == null || countStrmSet() == 0 ? null : (StreamSet) strmsetMap.get(ctgy));
    }

    public Integer[] getCtgyList() {
        if (size() == 0) {
            return null;
        }
        Object[] keys = strmsetMap.keySet().toArray();
        Integer[] ctgylist = new Integer[keys.length];
        System.arraycopy(keys, 0, ctgylist, 0, keys.length);
        return ctgylist;
    }

    public StreamSet[] getStreamSetList() {
        if (size() == 0) {
            return null;
        }
        Object[] values = strmsetMap.values().toArray();
        StreamSet[] strmsetlist = new StreamSet[values.length];
        System.arraycopy(values, 0, strmsetlist, 0, values.length);
        return strmsetlist;
    }

    /**
     * Files the stream in order: first the raw set, then the set for its category, then its
     * resolved clone in the id-indexed list and the inverted index. The first stream added to an
     * empty catalog starts a new raw set and a new resolved list.
     */
    public void add(Stream strm) {
        if (size() == 0) {
            strmset = new StreamSet();
            resolvedList = new ArrayList();
        }
        strmset.add(strm);

        StreamSet streamset = null;

        // A new category map is made only when none holds entries. Otherwise the stream joins the
        // existing set for its category or a fresh one, and the put stores that set back under the
        // category.
        if (countStrmSet() == 0) {
            strmsetMap = new TreeMap();
            streamset = new StreamSet();
        } else {
            streamset = (StreamSet) strmsetMap.get(strm.getCtgy());
            if (streamset == null) {
                streamset = new StreamSet();
            }
        }
        streamset.add(strm);
        strmsetMap.put(strm.getCtgy(), streamset);

        Stream resolvedStrm = resolve(strm);
        if (resolvedStrm == null) {
            return;
        }
        // Pads the list with nulls up to the stream's id and then swaps that slot. Adding id 3 to
        // an empty list gives [null, null, null, null], and the stream then goes in at index 3.
        // Adding the same id again replaces its earlier resolved copy in place.
        int stmid = resolvedStrm.getId();
        if (resolvedList == null) {
            resolvedList = new ArrayList();
        }
        while (resolvedList.size() < (stmid + 1)) {
            resolvedList.add(null);
        }
        resolvedList.remove(stmid);
        resolvedList.add(stmid, resolvedStrm);
        // Indexes the resolved copy, so parameters inherited from the category also count toward
        // the inverted index.
        addInvIdxParams(resolvedStrm);
    }

    /**
     * Works on a clone rather than on the stream passed in. Each attribute left null on the stream
     * takes its value from the stream's data category. When the category is unknown, the clone
     * comes back with only the stream's own values.
     */
    private Stream resolve(Stream strm) {
        if (strm == null) {
            return null;
        }
        Stream resolvedStrm = (Stream) strm.clone();
        DataCtgy dctgy = DataCtgyCatalog.getInstance().get(resolvedStrm.getCtgy());
        if (dctgy == null) {
            return resolvedStrm;
        }
        if (resolvedStrm.getStreamTO() == null) {
            resolvedStrm.setStreamTO(dctgy.getStreamTO());
        }
        if (resolvedStrm.getProcessMode() == null) {
            resolvedStrm.setProcessMode(dctgy.getProcessMode());
        }
        if (resolvedStrm.getInsertMode() == null) {
            resolvedStrm.setInsertMode(dctgy.getInsertMode());
        }
        if (resolvedStrm.getMaxSize() == null) {
            resolvedStrm.setMaxSize(dctgy.getMaxSize());
        }
        if (resolvedStrm.getMaxSpan() == null) {
            resolvedStrm.setMaxSpan(dctgy.getMaxSpan());
        }
        if (resolvedStrm.getMaxPending() == null) {
            resolvedStrm.setMaxPending(dctgy.getMaxPending());
        }
        if (resolvedStrm.getTransformletName() == null) {
            resolvedStrm.setTransformletName(dctgy.getTransformletName());
        } else {
            resolvedStrm.getTransformlet().setStream(resolvedStrm);
        }
        if (resolvedStrm.getThresholdletName() == null) {
            resolvedStrm.setThresholdletName(dctgy.getThresholdletName());
        }
        if (resolvedStrm.getRsrcMapletName() == null) {
            resolvedStrm.setRsrcMapletName(dctgy.getRsrcMapletName());
        }
        if (resolvedStrm.getDbMapletName() == null) {
            resolvedStrm.setDbMapletName(dctgy.getDbMapletName());
        }
        if (resolvedStrm.getComparatorName() == null) {
            resolvedStrm.setComparatorName(dctgy.getComparatorName());
        }
        if (resolvedStrm.getRationalizeletName() == null) {
            resolvedStrm.setRationalizeletName(dctgy.getRationalizeletName());
        }

        // The resolved parameter set is a merge of the stream's parameters and the category's
        // parameters, built into a new set.
        ParameterSet pset        = new ParameterSet();
        ParameterSet stmpset     = resolvedStrm.getParameterSet();
        ParameterSet dctgypset   = dctgy.getParameterSet();
        resolvedStrm.setParameterSet(pset.merge(stmpset, dctgypset));

        // The category's field ids are added on top of the fields the stream already lists.
        Integer[] dctgyfids      = dctgy.getFieldList();

        if (dctgyfids != null && dctgyfids.length > 0) {
            for (int i = 0; i < dctgyfids.length; i++) {
                resolvedStrm.add(dctgyfids[i]);
            }
        }
        return resolvedStrm;
    }

    /**
     * Undoes add for one id. If this empties the raw set, clear() drops every structure at once.
     * Otherwise the stream leaves its category set, the category is dropped when its set empties,
     * its resolved slot becomes null and it leaves the inverted index.
     */
    public void remove(Integer id) {
        if (size() == 0) {
            return;
        }
        Stream strmS = strmset.remove(id);
        if (size() == 0) {
            clear();
            return;
        }
        // A stream not found in the raw set, or a catalog with no categories, leaves the resolved
        // list and the index as they are.
        if (strmS == null || countStrmSet() == 0) {
            return;
        }
        StreamSet streamset = (StreamSet) strmsetMap.get(strmS.getCtgy());
        if (streamset == null) {
            return;
        }
        streamset.remove(strmS.getId());
        if (streamset.size() == 0) {
            strmsetMap.remove(strmS.getCtgy());
        }
        // Removing and then inserting null at the same index keeps every later stream at the index
        // that matches its id.
        Stream resolvedS = (Stream) resolvedList.remove(id.intValue());
        resolvedList.add(id.intValue(), null);
        // The resolved copy is preferred because its merged parameters are what addInvIdxParams
        // indexed. The raw stream is used when the slot was already empty.
        removeInvIdxStream(resolvedS == null ? strmS : resolvedS);
    }

    /**
     * Reads the configuration and caches the split names. While the parameter is missing or empty
     * nothing is cached, so later calls look it up again. A value of "a, b" gives two names, which
     * are trimmed where they are used.
     */
    private String[] getInvIdxParamNames() {
        if (invidxpnames != null) {
            return invidxpnames;
        }
        Parameter param = ParameterCatalog.getInstance().get("STREAM_INVIDX_PARAMS");
        if (param == null || param.getValue() == null || param.getValue().equals("") ) {
            return null;
        }
        invidxpnames = param.getValue().split(",");
        return invidxpnames; 
    } 
    
    /**
     * Returns the streams whose indexed parameter pname has exactly the value pvalue. The result
     * is null when nothing is indexed or there is no match.
     */
    public StreamSet getStreamSet(String pname, String pvalue) {
        if (invidxparams() == 0 || pname == null || pvalue == null) {    
            return null;
        } else {
            HashMap valueMap = (HashMap) pstrmMap.get(pname); 
            return valueMap == null ? null : (StreamSet) valueMap.get(pvalue);
        }  
    } 

    /**
     * Only the configured parameter names are indexed. The parameter is found by the trimmed
     * configured name, but the index key is the name stored on the parameter itself.
     */
    private void addInvIdxParams(Stream stm) {
        if (stm == null) {
            return;
        }
        String[] pnamelist = getInvIdxParamNames();
        if (pnamelist == null || pnamelist.length == 0) {
            return;
        }
        for (int i = 0; i < pnamelist.length; i++) {
            ParameterSet pset = stm.getParameterSet();
            Parameter p = pset == null ? null : pset.get(pnamelist[i].trim());
            if (p != null) {
                add(p, stm); 
            }
        } 
    }

    /**
     * Creates the outer map and each per-name value map on first use, so adding never leaves empty
     * entries in the index.
     */
    private void add(Parameter p, Stream stm) {
        if (p == null || stm == null) {
            return;
        }
        if (invidxparams() == 0) {
            pstrmMap = new HashMap();
        } 
        HashMap valueMap = (HashMap) pstrmMap.get(p.getName()); 
        if (valueMap == null) {
            valueMap = new HashMap();
            pstrmMap.put(p.getName(), valueMap);
        }
        StreamSet stmset = (StreamSet) valueMap.get(p.getValue());
        if (stmset == null) {
            stmset = new StreamSet();
            valueMap.put(p.getValue(), stmset);
        }
        stmset.add(stm);
    } 
            
    /**
     * Mirrors addInvIdxParams: the stream is taken out of the set for each configured parameter
     * value it carries. Empty value sets are removed, then empty name maps, so getStreamSet
     * returns null rather than an empty set.
     */
    private void removeInvIdxStream(Stream stm) {
        if (invidxparams() == 0) {
            return;
        }
        ParameterSet pset = stm.getParameterSet();
        if (pset == null) {
            return;
        }
        String[] pnamelist = getInvIdxParamNames();
        if (pnamelist == null || pnamelist.length == 0) {
            return;
        }
        for (int i = 0; i < pnamelist.length; i++) {
            Parameter p = pset.get(pnamelist[i].trim());
            if (p != null) {
                HashMap valueMap = (HashMap) pstrmMap.get(p.getName()); 
                if (valueMap != null) {
                    StreamSet stmset = (StreamSet) valueMap.get(p.getValue()); 
                    if (stmset != null) {
                        stmset.remove(stm.getId());
                        if (stmset.size() == 0) {
                            valueMap.remove(p.getValue());
                        }
                    }
                    if (valueMap.size() == 0) {
                        pstrmMap.remove(p.getName());
                    }
                }
            }
        } 
    } 

    /**
     * Only states 0 and 1 are accepted. One update statement covers every id that has a resolved
     * stream, with the SID criteria joined by OR. Ids without a resolved stream are skipped, and
     * if none remain no database call is made.
     */
    public void updateState(Integer[] stmidlist, Integer state) {
        if (stmidlist == null || stmidlist.length == 0) {
            return;
        }
        if (state == null || !(state.intValue() == 1 || state.intValue() == 0)) {
            return;
        }
        UpdateQueryImpl updateQ = new UpdateQueryImpl("Stream");
        updateQ.setUpdateColumn("STATUS", state);
        ArrayList stms = new ArrayList();
        for (int i = 0; i < stmidlist.length; i++) {
            Stream stm = getResolvedStream(stmidlist[i]);
            if (stm == null) {
                continue;
            }
            // The in-memory state changes only after the database update succeeds. A failed
            // update is only printed, and the in-memory state stays unchanged.
            stms.add(stm);
            Criteria crit = new Criteria(new Column("Stream", "SID"), stmidlist[i], 0);
            Criteria oldcrit = updateQ.getCriteria();
            crit = (oldcrit == null ? crit : oldcrit.or(crit));
            updateQ.setCriteria(crit);
        }
        if (updateQ.getCriteria() == null) {
            return;
        }
        try {
            NbaPersistenceRemote.getPersistence().update(updateQ);
            for (int i = 0; i < stms.size(); i++) {
                ((Stream) stms.get(i)).setState(state);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * paramMap maps a stream id to an array of Parameter objects to store. For each parameter, the
     * existing StreamParameter row with that id is deleted, a replacement row is queued in one
     * DataObject, and the parameter is added to the resolved stream's set. The stream's
     * transformlet is then reloaded, and all queued rows are written by the single add at the end.
     */
    public void updateParameter(HashMap paramMap) {
        if ((paramMap == null) || (paramMap.size() == 0)) {
            return;
        }
        try {
            DataObject dobj = NbaPersistenceRemote.getPersistence().constructDataObject();
            Object[] keys = paramMap.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                Stream stm = getResolvedStream((Integer) keys[i]);
                if (stm == null) {
                    continue;
                }
                ParameterSet paramset = ((stm == null) ? null : stm.getParameterSet());
                Parameter[] paramlist = (Parameter[]) paramMap.get(keys[i]);
                for (int j = 0; j < paramlist.length; j++) {
                    Criteria delcrit = new Criteria(new Column("StreamParameter", "ID"), paramlist[j].getId(), 0);
                    // This delete runs right away through DataAccess, outside the DataObject that
                    // is written at the end.
                    DataAccess.delete(delcrit);
                    Row row = new Row("StreamParameter");
                    row.set("ID", paramlist[j].getId());
                    row.set("SID", (Integer) keys[i]);
                    row.set("NAME", paramlist[j].getName());
                    row.set("PVALUE", paramlist[j].getValue());
                    if (row != null) {
                        dobj.addRow(row);
                    }
                    paramset.add(paramlist[j]);
                }
                Transformlet trlet = stm.getTransformlet();
                if (trlet != null) {
                    trlet.load();
                }
            }
            dobj = NbaPersistenceRemote.getPersistence().add(dobj);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Drops all four structures but keeps the cached parameter names, so the next add starts from
     * empty sets.
     */
    public void clear() {
        strmset         = null;
        strmsetMap      = null;
        resolvedList    = null;
        pstrmMap        = null;
    }

    public boolean isInit() {
        return size() != 0;
    }

    /**
     * Rebuilds the whole catalog from the database, because key -1 makes selectConf load every
     * stream.
     */
    public void reinit() {
        clear();
        selectConf(-1);
    }

    public void printThresholdLetName() {
        Stream[] list = getResolvedStreamList();
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i] == null) {
                continue;
            }
            list[i].getName();
            list[i].getThresholdletName();
        }
    }

    // key: -1 loads all streams, -2 those with STATUS 1, -3 those with STATUS 0, otherwise the stream with that SID
    public void selectConf(int key) {
        // Fetches Stream rows joined on SID with their StreamParameter and StreamField rows in one
        // query. It then builds each Stream from its columns and child rows and passes it to add.
        SelectQuery sqry = new SelectQueryImpl(new Table("Stream"));
        sqry.addSelectColumn(new Column(null, "*"));
        String[] pivot = {"SID"};
        sqry.addJoin(new Join("Stream", "StreamParameter", pivot, pivot, 1));
        sqry.addJoin(new Join("Stream", "StreamField", pivot, pivot, 1));
        if (key != -1) {
            if (key == -2) {
                sqry.setCriteria(new Criteria(new Column("Stream", "STATUS"), new Integer(1), 0));
            } else if (key == -3) {
                sqry.setCriteria(new Criteria(new Column("Stream", "STATUS"), new Integer(0), 0));
            } else {
                sqry.setCriteria(new Criteria(new Column("Stream", "SID"), new Integer(key), 0));
            }
        }
        try {
            // The parameter and field rows for each stream are picked out of this one DataObject
            // by SID, with no further query per stream.
            DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);
            Iterator i = sqrydo.getRows("Stream");
            Iterator j = null;
            int cnt = 0;
            int subcnt = 0;
            while (i.hasNext()) {
                Row row = (Row) i.next();
                if (row != null) {
                    Integer sid = (Integer) row.get("SID");
                    String name = (String) row.get("NAME");
                    String alias = (String) row.get("SALIAS");
                    String desp = (String) row.get("DESP");
                    Integer ctgy = (Integer) row.get("CTGY");
                    Integer type = (Integer) row.get("TYPE");
                    Integer state = (Integer) row.get("STATUS");
                    Integer pmode = (Integer) row.get("PROCESSMODE");
                    Integer imode = (Integer) row.get("INSERTMODE");
                    Integer inactiveto = (Integer) row.get("STREAMTO");
                    Integer maxsize = (Integer) row.get("MAXSIZE");
                    Integer maxspan = (Integer) row.get("MAXSPAN");
                    Integer maxpending = (Integer) row.get("MAXPENDING");
                    String trmletname = (String) row.get("TRANSFORMLET_NAME");
                    String thrldletname = (String) row.get("THRESHOLDLET_NAME");
                    String rmapletname = (String) row.get("RESOURCEMAPLET_NAME");
                    String dbmapletname = (String) row.get("DBMAPLET_NAME");
                    String comparname = (String) row.get("COMPARATOR_NAME");
                    String rtzletname = (String) row.get("RATIONALIZELET_NAME");

                    // Rows without an SID are skipped. STREAMTO and MAXSPAN are read as Integer
                    // and widened to Long for the stream.
                    if (sid != null) {
                        Stream strm = new Stream();
                        strm.setId(sid);
                        strm.setName(name);
                        strm.setAlias(alias);
                        strm.setDesp(desp);
                        strm.setCtgy(ctgy);
                        strm.setType(type);
                        strm.setState(state);
                        strm.setProcessMode(pmode);
                        strm.setInsertMode(imode);
                        strm.setMaxSize(maxsize);
                        strm.setMaxPending(maxpending);
                        strm.setTransformletName(trmletname);
                        strm.setThresholdletName(thrldletname);
                        strm.setRsrcMapletName(rmapletname);
                        strm.setDbMapletName(dbmapletname);
                        strm.setComparatorName(comparname);
                        strm.setRationalizeletName(rtzletname);
                        if (inactiveto != null) {
                            strm.setStreamTO(new Long(inactiveto.longValue()));
                        }
                        if (maxspan != null) {
                            strm.setMaxSpan(new Long(maxspan.longValue()));
                        }
                        j = null;
                        j = sqrydo.getRows("StreamParameter", new Criteria(new Column("StreamParameter", "SID"), sid, 0));
                        ParameterSet paramset = new ParameterSet();
                        subcnt = 0;
                        while (j.hasNext()) {
                            Row subrow = (Row) j.next();
                            if (subrow != null) {
                                Integer id = (Integer) subrow.get("ID");
                                String paramname = (String) subrow.get("NAME");
                                String value = (String) subrow.get("PVALUE");
                                // Parameter rows without an ID are skipped. The rest form the
                                // stream's own set, and add merges the category defaults into it
                                // later.
                                if (id != null) {
                                    Parameter param = new Parameter(id, paramname, value);
                                    paramset.add(param);
                                }
                            }
                            subcnt++;
                        }
                        strm.setParameterSet(paramset);
                        j = sqrydo.getRows("StreamField", new Criteria(new Column("StreamField", "SID"), sid, 0));
                        subcnt = 0;
                        while (j.hasNext()) {
                            Row subrow = (Row) j.next();
                            if (subrow != null) {
                            	Integer fid = (Integer) subrow.get("FIELD");
                                strm.add(fid);
                            }
                            subcnt++;
                        }
                        // The stream is resolved and indexed here. selectConf does not clear the
                        // catalog first, so loading a single SID into a filled catalog replaces
                        // that stream's resolved slot.
                        add(strm);
                    }
                }
                cnt++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends to StreamCatalog_TestLog.xml under NBA/logs in the server.home directory, but writes
     * only when the file is empty. The first snapshot written is kept, and later calls add
     * nothing.
     */
    public void toTestLog() {
        String content = toString();
        if (content == null || content.trim().equals("")) {
            return;
        }
        BufferedWriter bwriter = null;
        try {
            File f = new File(System.getProperty("server.home")
                    + File.separator + "NBA" + File.separator + "logs"
                    + File.separator + "StreamCatalog" + "_TestLog.xml");
            FileWriter fwriter = new FileWriter(f, true);
            bwriter = new BufferedWriter(fwriter);

            // Opening the FileWriter in append mode creates a missing file, so a new file has
            // length 0 here.
            if (f.length() == 0) {
                bwriter.write(content);
                bwriter.flush();
            }
        } catch (Exception ioex) {
            ioex.printStackTrace();
        } finally {
            if (bwriter != null) {
                try {
                    bwriter.close();
                } catch (Exception cex) {
                    cex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null for an empty catalog. Otherwise each non-null resolved stream's toString goes
     * on its own indented, CRLF-ended line inside a StreamCatalog element.
     */
    public String toString() {
        if (size() == 0) {
            return null;
        }
        Stream[] strmList = getResolvedStreamList();
        if (strmList == null || strmList.length == 0) {
            return null;
        }
        StringBuffer content = new StringBuffer();
        content.append("<StreamCatalog>\r\n");
        for (int i = 0; i < strmList.length; i++) {
            if (strmList[i] != null) {
                content.append("   " + strmList[i].toString() + "\r\n");
            }
        }
        content.append("</StreamCatalog>");
        return content.toString();
    }

    /**
     * Unlike toString, this always returns the enclosing element, which is empty when there are no
     * resolved streams, and it uses each stream's getString.
     */
    public String getString() {
        StringBuffer content = new StringBuffer();
        Stream[] stmlist = getResolvedStreamList();
        content.append("\r\n<StreamCatalog>\r\n");
        for (int i = 0; stmlist != null && i < stmlist.length; i++) {
            if (stmlist[i] != null) {
                content.append(stmlist[i].getString());
            }
        }
        content.append("</StreamCatalog>");
        return content.toString();
    }

    static {
        // Creates the shared instance when the class is first loaded.
        strmCatalogOne = null;
        strmCatalogOne = new StreamCatalog();
    }

	private static final Logger LOGGER = Logger.getLogger(StreamCatalog.class
			.getName());
}
