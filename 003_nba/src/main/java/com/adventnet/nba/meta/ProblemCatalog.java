/*
 * Keeps in memory the problem definitions read from the Problem table, indexed by id, by name, by
 * class id and by base-problem name. selectConf and reinit read rows through NbaPersistenceRemote
 * and pass each one to add, which keeps the four indexes consistent when a problem is inserted or
 * replaced; remove takes the same entries out. The maps stay null until the first add and return
 * to null when the catalog empties, so the readers check size() first. updateState writes status
 * changes to the database and only then to the cached Problem objects.
 */
package com.adventnet.nba.meta;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nba.engine.NbaPersistenceRemote;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Accesses problem info. For example, CPUBusyness, Ping Problems.
 *
 */
public class ProblemCatalog implements Catalog {

	//one and only one instance of ProblemCatalog in NBAServer
	private static ProblemCatalog pbmCtlgOne = null;

	public static ProblemCatalog getInstance() {
		return pbmCtlgOne;
	}

	static {
		// Created when the class loads, so getInstance never returns null; the catalog stays empty
		// until selectConf or reinit runs.
		pbmCtlgOne = new ProblemCatalog();
	}

	/**
	 * <pbmid, Problem>
	 */
	private TreeMap pbmMap = null;

	/**
	 * <pbmname, pbmid>
	 */
	private HashMap nameIdMap = null;

	/**
	 * <Class, List<Problem>>
	 */
	private TreeMap clsPbmMap = null;

	/**
	 * <Baseproblem, List<Problem>>
	 */
	private HashMap basePbmMap = null;
	/**
	 * Cache for getBaseProblemList; add, remove and clear reset it to null so the next call
	 * rebuilds it.
	 */
	private Problem[] basepbmlist = null;

	private ProblemCatalog() {

	}

    public int size() {
        return pbmMap == null ? 0 : pbmMap.size();
    }

	/**
	 * Gets problem id for the specified name
	 *
	 * @param   name String; to be translated
	 * @return 		Integer	return problem id if the problem name found in the ProblemCatalog
	 *			otherwise return NULL
	 */
	public Integer getId(String name) {
		return size() == 0 ? null : (Integer) nameIdMap.get(name);
	}

	public String getName(Integer id) {
		Problem p = get(id);
		return p == null ? null : p.getName();
	}

	public Integer[] getIdList() {
		if (size() == 0) {
			return null;
		}

		Object[] keys = pbmMap.keySet().toArray();
		Integer[] idList = new Integer[keys.length];
		System.arraycopy(keys, 0, idList, 0, keys.length);
		return idList;
	}

	public String[] getNameList() {
		if (size() == 0) {
			return null;
		}
		Object[] keys = nameIdMap.keySet().toArray();
		String[] nameList = new String[keys.length];
		System.arraycopy(keys, 0, nameList, 0, keys.length);
		return nameList;
	}

	/**
	 * Gets all defined problems
	 *
	 * @return 	Problem[]; It returns NULL, if no problems available
	 * 					  otherwise returns array of problems
	 */
	public Problem[] getList() {
		if (size() == 0) {
			return null;
		}

		Object[] values = pbmMap.values().toArray();
		Problem[] pbmList = new Problem[values.length];
		System.arraycopy(values, 0, pbmList, 0, values.length);
		return pbmList;
	}

	public Problem get(Integer id) {
		return size() == 0 || id == null ? null : (Problem) pbmMap.get(id);
	}

	public Problem get(String name) {
		try {
			// An unknown name gives a null id, and TreeMap.get(null) throws NullPointerException;
			// the catch reports that as no match.
			return size() == 0 ? null : (Problem) pbmMap.get((Integer) nameIdMap.get(name));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns Problem objects for a given class
	 *
	 * @param 	cls Integer
	 * 			class id; if NULL, all problems are returned
	 * @return 	Problem[]
	 * 			It returns NULL, if cls is invalid or
	 * 							no problems defined for the class
	 */
	public Problem[] getList(Integer cls) {
		if (cls == null) {
			return getList();
		}

		if (size() == 0) {
			return null;
		}

		// The index list is copied into a new array in insertion order, so callers cannot reorder
		// or shrink it.
		ArrayList pbmList = (ArrayList) clsPbmMap.get(cls);
		if (pbmList == null || pbmList.size() == 0) {
			return null;
		}

		Object[] values = pbmList.toArray();
		Problem[] pbmlist = new Problem[values.length];
		System.arraycopy(values, 0, pbmlist, 0, values.length);
		return pbmlist;
	}

	/**
	 * Gets all defined base problems
	 *
	 * @return 	Problem[]
	 * 			It returns NULL, if no base problems available
	 * 			otherwise returns array of base problems
	 */
	public Problem[] getBaseProblemList() {
		if (size() == 0) {
			return null;
		}

		// Served from the cache; callers share this same array until the catalog changes.
		if (basepbmlist != null && basepbmlist.length > 0) {
			return basepbmlist;
		}

		Object[] keys = basePbmMap.keySet().toArray();
		// Base-problem names are sorted in String natural order and each is looked up as a problem
		// name, so a base name with no problem of that name is left out. Keys "Ping" and "CPU"
		// yield the CPU problem, then the Ping problem.
		Arrays.sort(keys);

		ArrayList pbmList = new ArrayList();
		for (int i = 0; i < keys.length; i++) {
			Problem pbm = get(((String) keys[i]).trim());
			if (pbm != null) {
				pbmList.add(pbm);
			}
		}

		// Nothing is cached on a null result, so the scan repeats on the next call.
		if (pbmList.size() == 0) {
			return null;
		}

		Object[] values = pbmList.toArray();
		basepbmlist = new Problem[values.length];
		System.arraycopy(values, 0, basepbmlist, 0, values.length);
		return basepbmlist;
	}

	/**
	 * Gets all problems for a given base problem
	 *
	 * @param 	name String
	 * 			base problem name, a mandatory argument
	 *
	 * @return 	Problems[]
	 * 			problems which belongs to the given base problem
	 * 			It returns NULL if no problems defined for the given base problem
	 */
	public Problem[] getList(String name) {
		if (size() == 0) {
			return null;
		}

		ArrayList pbmList = (ArrayList) basePbmMap.get(name);
		if (pbmList == null || pbmList.size() == 0) {
			return null;
		}
		Object[] values = pbmList.toArray();
		Problem[] pbmlist = new Problem[values.length];
		System.arraycopy(values, 0, pbmlist, 0, values.length);
		return pbmlist;
	}

	public void add(Problem pbm) {
		// Problems failing Problem.isValid, including those whose class is not yet in
		// ProblemClassCatalog, are silently skipped.
		if (!Problem.isValid(pbm)) {
			return;
		}

		ArrayList pbmlist1 = null;
		ArrayList pbmlist2 = null;

		// First problem: create the four indexes and fresh lists for its class and base problem.
		if (size() == 0) {
			pbmMap = new TreeMap();
			nameIdMap = new HashMap();
			clsPbmMap = new TreeMap();
			basePbmMap = new HashMap();
			pbmlist1 = new ArrayList();
			pbmlist2 = new ArrayList();
		} else {
			// When an id is replaced, the old object is unlinked from the name, class and base
			// indexes first, so a changed name, class or base does not stay listed under its old
			// key. ArrayList.remove matches by equals, which Problem does not override, so the
			// stored object itself is removed.
			Problem prevP = (Problem) pbmMap.get(pbm.getId());
			if (prevP != null) {
				// Removes the name entry whose value is the old id, which works even when the new
				// problem has a different name.
				nameIdMap.values().remove(prevP.getId());

				ArrayList prevpbms = (ArrayList) clsPbmMap.get(prevP.getCls());
				if (prevpbms != null) {
					prevpbms.remove(prevP);
				}

				// Empty lists are dropped so no index key is left with no problems behind it.
				if (prevpbms != null && prevpbms.size() == 0) {
					clsPbmMap.remove(prevP.getCls());
				}

				ArrayList prevbpms = (ArrayList) basePbmMap.get(prevP.getBaseProblem());
				if (prevbpms != null) {
					prevbpms.remove(prevP);
				}

				if (prevbpms != null && prevbpms.size() == 0) {
					basePbmMap.remove(prevP.getBaseProblem());
				}
			}
			pbmlist1 = (ArrayList) clsPbmMap.get(pbm.getCls());
			if (pbmlist1 == null) {
				pbmlist1 = new ArrayList();
			}

			pbmlist2 = (ArrayList) basePbmMap.get(pbm.getBaseProblem());
			if (pbmlist2 == null) {
				pbmlist2 = new ArrayList();
			}
		}

		pbmMap.put(pbm.getId(), pbm);
		nameIdMap.put(pbm.getName(), pbm.getId());

		pbmlist1.add(pbm);
		// This stores a newly created list; for an existing list it puts back the same reference.
		clsPbmMap.put(pbm.getCls(), pbmlist1);

		pbmlist2.add(pbm);
		basePbmMap.put(pbm.getBaseProblem(), pbmlist2);

		// Any change to the problem set can change the base-problem list, so the cache is dropped.
		basepbmlist = null;
	}

	public void remove(Integer id) {
		if(size() == 0) {
			return;
		}

		// An unknown id leaves the indexes and the cache unchanged.
		Problem prevP = (Problem)pbmMap.remove(id);
		if(prevP != null){
			nameIdMap.values().remove(prevP.getId());
            ArrayList pbmlist = (ArrayList)clsPbmMap.get(prevP.getCls());
            if(pbmlist != null){
            	pbmlist.remove(prevP);
            }
            if(pbmlist != null && pbmlist.size() == 0){
            	clsPbmMap.remove(prevP.getCls());
			}

            ArrayList bpbmlist = (ArrayList)basePbmMap.get(prevP.getBaseProblem());
            if(bpbmlist != null){
            	bpbmlist.remove(prevP);
            }
            if(bpbmlist != null && bpbmlist.size() == 0){
            	basePbmMap.remove(prevP.getBaseProblem());
			}
			basepbmlist = null;
        }
		// Once empty, every index returns to null, matching a catalog that was never loaded.
		if(size() == 0) {
			clear();
		}
    }

    /**
     * Only ids the catalog knows are updated, and only to ENABLED or DISABLED; EXPIRED and null
     * are refused. All known ids go into one UPDATE: for ids 3, 9 and 42 with 42 unknown, the
     * criteria become the id-3 criterion OR the id-9 criterion.
     */
    public void updateState(Integer[] pbmidlist, Integer state){

    	if(pbmidlist == null || pbmidlist.length == 0){
		return;
	}

	if(state == null || !(state.intValue() == Problem.ENABLED || state.intValue() == Problem.DISABLED)) {
		return;
	}

	UpdateQueryImpl updateQ = new UpdateQueryImpl("Problem");

    	updateQ.setUpdateColumn("STATUS", state);

	ArrayList pbms = new ArrayList();
	for(int i=0; i<pbmidlist.length; i++){
		Problem pbm = get(pbmidlist[i]);
		if(pbm != null) {
			// The in-memory state is set only after the database update succeeds. If the update
			// fails, the error is only printed and memory keeps the old state.
			pbms.add(pbm);
        	Criteria crit = new Criteria(new Column("Problem", "ID"), pbmidlist[i], 0);
        	Criteria oldcrit = updateQ.getCriteria();
        	crit = oldcrit == null ? crit : oldcrit.or(crit);
        	updateQ.setCriteria(crit);
		}
	}

	// No listed id was known, so no query is sent.
	if(updateQ.getCriteria() == null){
		return;
	}

	try{
		NbaPersistenceRemote.getPersistence().update(updateQ);
		for(int i=0; i<pbms.size(); i++){
			((Problem) pbms.get(i)).setState(state);
		}
	}
	catch(Exception ex){
		ex.printStackTrace();
	}
    }

	public void clear() {
		pbmMap = null;
		nameIdMap = null;
		clsPbmMap = null;
		basePbmMap = null;
		basepbmlist = null;
	}

	public boolean isInit(){
		return size() != 0;
	}

        /**
         * Drops everything and reloads all rows; between the two steps the catalog is empty.
         */
        public void reinit(){
		clear();
		selectConf(-1);
        }

        /**
         * A key of -1 loads every row; any other key loads only that ID and replaces the in-memory
         * problem with the same id through add, while a missing row leaves the catalog as it was.
         * Rows with a null ID are skipped. On an exception the trace is printed and problems added
         * before it stay loaded.
         */
        public void selectConf(int key){
                SelectQuery sqry = new SelectQueryImpl(new Table("Problem")); //NO I118N
                sqry.addSelectColumn(new Column(null, "*")); // No I18N
                if(key !=-1) {
                sqry.setCriteria(new Criteria(new Column("Problem", "ID"), new Integer(key), 0)); // NO I18N
                }
                try {
                        DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);
                        Iterator i = sqrydo.getRows("Problem");
                        int cnt = 0; //NO I18N
                        SeverityCatalog sci = SeverityCatalog.getInstance();
                        for (cnt = 0; i.hasNext(); cnt++) {
                                Problem pbm = new Problem();
                                Row row = (Row)i.next();
                                if(row != null)
                                {
                                        Integer id = (Integer)row.get("ID"); //NO I18N
                                        String name = (String)row.get("NAME"); //NO I18N
                                        Integer cls = (Integer)row.get("PROBLEMCLASS"); //NO I18N
                                        String basepbm = (String)row.get("BASEPROBLEM"); //NO I18N
                                        String severity = (String)row.get("SEVERITY"); //NO I18N
                                        Integer state = (Integer)row.get("STATUS"); //NO I18N
                                        String desp = (String)row.get("DESP"); //NO I18N

                                        if(id != null)
                                        {
                                                pbm.setId(id);
                                                pbm.setName(name);
                                                pbm.setCls(cls);
                                                pbm.setBaseProblem(basepbm);
                                                // A problem counts as a base problem when its
                                                // BASEPROBLEM column equals its own name.
                                                pbm.setBase(basepbm.equals(name));
                                                // SEVERITY holds a name, which SeverityCatalog
                                                // converts to the id the Problem stores.
                                                pbm.setSeverity(sci.getId(severity));
                                                pbm.setState(state);
                                                pbm.setDesp(desp);
                                                add(pbm);
                                        }
                                }
                        }
                }
                catch(Exception ex) {
                        ex.printStackTrace();
                }
        }

	/**
	 * Appends to ProblemCatalog_TestLog.xml in the NBA logs directory under server.home, but
	 * writes only while the file is empty, so the first dump is kept and later calls add nothing.
	 * Append-mode FileWriter creates a missing file, so a first run sees length 0 and writes.
	 */
	public void toTestLog() {
		String content = toString();
		if (content == null || content.trim().equals("")) {
			return;
		}

		try {
			//Testcase
			File f = new File(System.getProperty("server.home") + File.separator + "NBA" + File.separator + "logs" + File.separator + "ProblemCatalog_TestLog.xml");
			FileWriter fwriter = new FileWriter(f, true);
			BufferedWriter bwriter = new BufferedWriter(fwriter);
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

    public String toString(){
        if(size() == 0) {
            return null;
        }

        Problem[] pbmList = getInstance().getList();
		if(pbmList == null || pbmList.length == 0) {
			return null;
		}

        StringBuffer content = new StringBuffer();
        content.append("<ProblemCatalog>\r\n");  //No I18N
        for(int i=0; i<pbmList.length; i++)  //No I18N
        {
            content.append("    "+pbmList[i].toString()+"\r\n");  //No I18N
        }
        content.append("</ProblemCatalog>");  //No I18N
        return content.toString();
    }
}
