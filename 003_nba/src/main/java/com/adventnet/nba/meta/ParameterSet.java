/*
 * Holds a set of Parameter objects looked up by name and, in id mode, also by integer id. In id
 * mode a TreeMap from id to Parameter keeps entries sorted, and a HashMap from name to id links
 * names to them. In name mode only the HashMap is used, and it maps each name straight to its
 * Parameter. The mode can change only while the set is empty. Both maps stay null until the first
 * add and go back to null when the last entry is removed, so the readers check size() before
 * touching them.
 */
package com.adventnet.nba.meta;

import java.util.HashMap;
import java.util.TreeMap;

public class ParameterSet {

	/**
	 * Id mode only: id to Parameter, sorted, so getIdList and getList come out in ascending id
	 * order.
	 */
	private TreeMap paramMap = null;
	/**
	 * In id mode this maps name to id; in name mode it maps name to Parameter, so the value type
	 * depends on isidon.
	 */
	private HashMap nameIdMap = null;

	private boolean isidon = true;

	/**
	 * Leaves the set in id mode, the field's initial value.
	 */
	ParameterSet() {  //No I18N

	}

	ParameterSet(boolean isidon) {
		setIdOn(isidon);
	}

	public void setIdOn(boolean isidon) {
		// Once entries exist the maps hold one mode's value types, so a later switch is ignored.
		if(size() == 0){
			this.isidon = isidon;
		}
	}

	public boolean isIdOn() {
		return isidon;
	}

	public int size() {
		if(isIdOn()) {
			return paramMap == null ? 0 : paramMap.size();
		}
		return nameIdMap == null ? 0 : nameIdMap.size();
	}

	public Integer getId(String name) {
		if(!isIdOn()){
			return null;
		}
		return size() == 0 || name == null ? null : (Integer)nameIdMap.get(name);
	}

	public String getName(Integer id) {
		Parameter p = get(id);
		return p == null ? null : p.getName();
	}

	public Integer[] getIdList() {
		if(!isIdOn() || size() == 0) {
			return null;
		}

		Object[] keys = paramMap.keySet().toArray();
		Integer[] idlist = new Integer[keys.length];
		System.arraycopy(keys, 0, idlist, 0, keys.length);
		return idlist;

	}
	/**
	 * Returns names in both modes, in HashMap order, which is not fixed.
	 */
	public String[] getNameList() {
		if(size() == 0) {
			return null;
		}
		Object[] keys = nameIdMap.keySet().toArray();
		String[] namelist = new String[keys.length];
		System.arraycopy(keys, 0, namelist, 0, keys.length);
		return namelist;
	}

	public Parameter[] getList() {
		if(size() == 0) {
			return null;
		}

		// Id mode reads from paramMap in ascending id order; name mode reads the Parameters
		// directly from nameIdMap.
		Object[] values = isIdOn() ? paramMap.values().toArray() : nameIdMap.values().toArray();
		Parameter[] paramlist = new Parameter[values.length];
		System.arraycopy(values, 0, paramlist, 0, values.length);
		return paramlist;
	}

	public Parameter get(Integer id) {
		if(!isIdOn()){
			return null;
		}
		return size() == 0 || id == null ? null : (Parameter)paramMap.get(id);
	}

	public Parameter get(String name) {
		if(size() == 0 || name == null){
			return null;
		}

		// In id mode an unknown name gives a null id, and TreeMap.get(null) throws
		// NullPointerException under natural ordering; the catch turns that into a null result.
		try{
			return isIdOn() ? (Parameter)paramMap.get((Integer)nameIdMap.get(name)) : (Parameter)nameIdMap.get(name);
		}
		catch(Exception ex){
			return null;
		}
	}

	/**
	 * Reads only its arguments, never this set. A non-null result is in name mode, and on a name
	 * clash pset1 wins: pset1 {a, b} and pset2 {b, c} give a, b from pset1, and c. Returns null
	 * when both inputs are null or empty.
	 */
	public ParameterSet merge(ParameterSet pset1,ParameterSet pset2) {  //No I18N

		boolean empty1 = pset1 == null ? true : pset1.size() == 0;
		boolean empty2 = pset2 == null ? true : pset2.size() == 0;
		if(empty1 && empty2){
			return null;
		}

		ParameterSet newpset = new ParameterSet(false);
		if(empty1){
			//pset1 is null/empty, so add pset2 parameters in the res newpset
			Parameter[] plist2 = pset2.getList();
			for(int i=0; i<plist2.length; i++){
				newpset.add(plist2[i]);
			}
		}
		else if(empty2){
			//pset2 is null/empty, so add pset1 parameters in the res newpset
			Parameter[] plist1 = pset1.getList();
			for(int i=0; i<plist1.length; i++){
				newpset.add(plist1[i]);
			}
		}
		else{
			//res newpset = pset1 U pset2
			//step1: add pset1 parameters in the res newpset
			Parameter[] plist1 = pset1.getList();
			for(int i=0; i<plist1.length; i++){
				newpset.add(plist1[i]);
			}

			//step2: iterate pset2 parameters and if name is not defined in newpset, add it into the newpset
			//so the pset1 parameter will be given preference
			Parameter[] plist2 = pset2.getList();
			for(int i=0; i<plist2.length; i++){
				Parameter p = newpset.get(plist2[i].getName());
				if(p == null){
					newpset.add(plist2[i]);
				}
			}
		}
		return newpset;
	}

	/**
	 * Parameters failing Parameter.isValid are silently dropped; the maps are created lazily on
	 * the first add.
	 */
	public void add(Parameter param) {
		if(!Parameter.isValid(param)) {
			return;
		}

		if(isIdOn()){
			if(size() == 0) {
				paramMap = new TreeMap();
				nameIdMap = new HashMap();
			}
			else{
				// When an id is replaced, its old name is unmapped first, so a renamed parameter
				// does not leave the former name pointing at this id.
				Parameter prevP = (Parameter)paramMap.get(param.getId());
				if(prevP != null) {
					nameIdMap.remove(prevP.getName());
				}
			}
			paramMap.put(param.getId(), param);
			nameIdMap.put(param.getName(), param.getId());
		}
		else{
			if(size() == 0) {
				nameIdMap = new HashMap();
			}
			if(nameIdMap.containsKey(param.getName())){
				nameIdMap.remove(param.getName());
			}
			nameIdMap.put(param.getName(), param);
		}
	}

	/**
	 * Has an effect only in id mode; name-mode sets are emptied through remove(String).
	 */
	public void remove(Integer id) {
		if(!isIdOn() || size() == 0) {
			return;
		}

		Parameter prevP = (Parameter)paramMap.remove(id);
		if(prevP != null) {
			nameIdMap.remove(prevP.getName());
		}
		// Puts the maps back to null, the state of a new set, so the next add recreates them.
		if(size() == 0) {
			clear();
		}
    }

	/**
	 * Has an effect only in name mode; an unknown name changes nothing.
	 */
	public void remove(String name) {
		if(isIdOn() || size() == 0) {
			return;
		}

		nameIdMap.remove(name);
		if(size() == 0) {
			clear();
		}
	}

	public void clear() {
		if(isIdOn()) {
			paramMap = null;
			nameIdMap = null;
		}
		else{
			nameIdMap = null;
		}
    }


	/**
	 * Returns null for an empty set; otherwise writes one indented line per parameter in getList
	 * order, with CRLF line endings.
	 */
	public String toString() {
		if(size() == 0){
			return null;
		}

		Parameter[] paramlist = getList();
		if(paramlist == null || paramlist.length == 0){
			return null;
		}

		StringBuffer content = new StringBuffer();
		content.append("<ParameterSet>\r\n");
		for(int i=0; i<paramlist.length; i++) {
			content.append("    "+paramlist[i].toString()+"\r\n");
		}
		content.append("</ParameterSet>");
		return content.toString();
	}

}
