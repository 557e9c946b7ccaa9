package com.adventnet.nba.meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Defines an alert profile: its name, state, criteria logic (0 and, 1 or), contacts, count, and
 * its filters, each a field range on a problem and stream.
 */

public class NbaAlertProfile {

	private Integer id = null;
	private String name = null;
	private String desp = null;
	private Integer state = null;
	private Integer action = null;
	private String email = null;
	private String sms = null;
	private Integer count = null;

	// "pbmid_sid" of each filter, in the order added
	private LinkedHashSet pbmstms = new LinkedHashSet();
	// field name -> values ("start" or "start-end")
	private LinkedHashMap fieldvalues = new LinkedHashMap();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesp() {
		return desp;
	}

	public void setDesp(String desp) {
		this.desp = desp;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public void setAction(Integer action) {
		this.action = action;
	}

	public void setEmailAddress(String email) {
		this.email = email;
	}

	public void setSMS(String sms) {
		this.sms = sms;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	/**
	 * Adds one filter row. A null field (a filter without ranges) adds only its problem and stream;
	 * a value met again is kept once.
	 */
	public void addFilter(String start, String end, Integer flag, Integer field, Integer pbmId, Integer streamId) {
		if (streamId != null) {
			pbmstms.add(pbmId + "_" + streamId);
		}
		if (field == null || start == null) {
			return;
		}
		String fname = FieldCatalog.getInstance().getName(field);
		if (fname == null) {
			fname = field.toString();
		}
		String value = (end == null || end.equals(start)) ? start : start + "-" + end;
		LinkedHashSet vset = (LinkedHashSet) fieldvalues.get(fname);
		if (vset == null) {
			vset = new LinkedHashSet();
			fieldvalues.put(fname, vset);
		}
		vset.add(value);
	}

	/**
	 * The profile as the add and update requests name it: profileID, profileName, desp, state,
	 * criteriaLogic, email, SMS, maxCount, selFields (comma list) and one comma list of values per
	 * selected field.
	 */
	public HashMap getProfileDetails() {
		HashMap details = new HashMap();
		details.put("profileID", id);
		details.put("profileName", name);
		details.put("desp", desp);
		details.put("state", state);
		details.put("criteriaLogic", (action != null && action.intValue() == 0) ? "and" : "or");
		details.put("email", email);
		details.put("SMS", sms);
		details.put("maxCount", count);
		StringBuilder selfields = new StringBuilder();
		for (Iterator it = fieldvalues.keySet().iterator(); it.hasNext(); ) {
			String fname = (String) it.next();
			StringBuilder values = new StringBuilder();
			for (Iterator vt = ((LinkedHashSet) fieldvalues.get(fname)).iterator(); vt.hasNext(); ) {
				values.append(values.length() == 0 ? "" : ",").append(vt.next());
			}
			details.put(fname, values.toString());
			selfields.append(selfields.length() == 0 ? "" : ",").append(fname);
		}
		details.put("selFields", selfields.toString());
		return details;
	}

	/**
	 * The "pbmid_sid" entries of the filters, as the alert form lists its streams.
	 */
	public ArrayList getProblemStreamIdList() {
		return new ArrayList(pbmstms);
	}
}
