/*
 * Holds every filter in memory, grouped into one RuleSet per FilterKey inside a SegmentedKeyMap,
 * and keeps the FilterEngine in step with that map. The map's FilterKeySegmenter counts keys per
 * segment. Filters arrive through add, either from selectConf or from updateDB. selectConf reads
 * the Filter table with its point, range and network child tables; updateDB first deletes and then
 * rewrites each filter's rows. The reinit methods tie these together: they load or write, then
 * rebuild the FilterEngine entry of each affected key. An empty catalog counts as uninitialised,
 * so most readers return null or zero before any filter exists.
 */
package com.adventnet.nba.meta;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nba.dstruct.Ipv6;
import com.adventnet.nba.dstruct.Ipv6Range;
import com.adventnet.nba.dstruct.LongRange;
import com.adventnet.nba.dstruct.Range;
import com.adventnet.nba.dstruct.SegmentedKeyMap;
import com.adventnet.nba.dstruct.UniRange;
import com.adventnet.nba.engine.FilterEngine;
import com.adventnet.nba.engine.NbaPersistenceRemote;
import com.adventnet.nba.rules.RuleSet;
import com.adventnet.nba.util.NbaUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;

public class FilterCatalog implements Catalog { 

/**
 * Created once by the static initializer; the private constructor keeps other code from making a
 * second catalog.
 */
private static FilterCatalog fCatalogOne = null;
private FilterCatalog(){};
static {
	fCatalogOne = new FilterCatalog();
}

public static FilterCatalog getInstance(){ return fCatalogOne; }

/**
 * Stays null until the first valid add, and add replaces it with a new map whenever size is zero,
 * including after clear.
 */
private SegmentedKeyMap	rsetMap = null;

public int size(){ return (rsetMap == null) ? 0 : rsetMap.size(); }

public FilterKey[] getKeyList(){ return getKeyList(null); }

/**
 * Copies the sub-map's keys into a typed array because keySet().toArray() yields Object[]; returns
 * null rather than an empty array when nothing matches.
 */
public FilterKey[] getKeyList(Integer ctgy){
	if(size() == 0)
		return null;

	SortedMap qmap = getSubMap(ctgy);
	if((qmap == null) || (qmap.size() == 0))
		return null;

	Object[] keys = qmap.keySet().toArray();
	FilterKey[] fkeylist = new FilterKey[keys.length];
	System.arraycopy(keys, 0, fkeylist, 0, keys.length);

	return fkeylist;
}

public RuleSet[] getList(){ return getList(null); }

/**
 * Values come straight from SegmentedKeyMap.getList for the category and are copied into a RuleSet
 * array; null, not an empty array, means no match.
 */
public RuleSet[] getList(Integer ctgy){
	if(size() == 0)
		return null;

	Object[] values = rsetMap.getList(ctgy);
	if((values == null) || (values.length == 0))
		return null;

	RuleSet[] rsetlist = new RuleSet[values.length];
	System.arraycopy(values, 0, rsetlist, 0, values.length);

	return rsetlist;
}

public SortedMap getSubMap(Integer ctgy){ return (size() == 0) ? null : rsetMap.getSubMap(ctgy); }

public RuleSet get(FilterKey f){ return (size() == 0) ? null : (RuleSet)rsetMap.get(f); }

/**
 * Invalid filters are dropped silently. The segment count rises only when a key gets its first
 * RuleSet, so it counts keys, not filters. A second filter under the same key just joins the
 * existing RuleSet.
 */
public void add(Filter f){
	if(!Filter.isValid(f))
		return;

	if(size() == 0)
		rsetMap = new SegmentedKeyMap(new FilterKey(), new FilterKeySegmenter());

	RuleSet rset = (RuleSet)rsetMap.get(f.getFilterKey());
	if(rset == null){
		rset = new RuleSet(true);
		rsetMap.put(f.getFilterKey(), rset); 
		
		FilterKeySegmenter fsegr = (FilterKeySegmenter)rsetMap.getSegmenter();
		fsegr.increment(f.getFilterKey().getSegment());
	}

	rset.add(f);
}

/**
 * Decrements the segment count only when a RuleSet was actually removed, so removing one key twice
 * leaves the counts matching the map.
 */
public void remove(FilterKey fkey){
	if((size() == 0) || (fkey == null))
		return;
		
	RuleSet prevrset = (RuleSet)rsetMap.remove(fkey);
	if(prevrset != null){
		FilterKeySegmenter fsegr = (FilterKeySegmenter)rsetMap.getSegmenter();
		fsegr.decrement(fkey.getSegment());
	}
}

/**
 * Removes the filter by id from its key's RuleSet and drops the key once that RuleSet is empty.
 */
public void remove(Filter f){
	if((size() == 0) || (f == null) || (f.getFilterKey() == null))
		return;

	RuleSet rset = (RuleSet)rsetMap.get(f.getFilterKey());
	if(rset != null){
		rset.remove(f.getId());

		if(rset.size() == 0)
			remove(f.getFilterKey());
	}

	// Once the last key is gone, clear also empties the FilterEngine caches.
	if(size() == 0)
		clear();
}

public void clear(){
	if(rsetMap != null)
		rsetMap.clear();

	// clear FilterEngine caches as well
	FilterEngine.getInstance().clear();
}

public boolean isInit(){ return (size() == 0) ? false : true; }

/**
 * Order matters. clear empties both the map and the FilterEngine before selectConf(-1) reloads
 * every enabled filter, and only then is each key rebuilt.
 */
public void reinit(){
	clear();

	// initialize from idb
	selectConf(-1); 
	
	// build FilterEngine
	FilterKey[] fkeylist = getKeyList();
	if((fkeylist == null) || (fkeylist.length == 0))
		return;

	for(int i = 0; i < fkeylist.length; i++)
		build(fkeylist[i]);
}

/**
 * Writes the filters to the database, which also updates memory, then rebuilds each distinct key
 * once. The HashMap relies on FilterKey equality to fold filters that share a key; for example,
 * three filters over two keys cause two builds.
 */
public void reinit(Filter[] flist){
	if((flist == null) || (flist.length == 0))
		return;

	// update idb
	updateDB(flist);

	// update build FilterEngine
	HashMap fkeymap = new HashMap();
	for(int i = 0; i < flist.length; i++){
		if(flist[i] == null)
			continue;

		fkeymap.put(flist[i].getFilterKey(), flist[i].getFilterKey());
	}

	Object[] fkeylist = fkeymap.values().toArray();
	for(int i = 0; i < fkeylist.length; i++)
		build((FilterKey)fkeylist[i]);
}

/**
 * Removes the old engine entry before building from the current RuleSet; get returns null here
 * when the key no longer holds any filter.
 */
public void build(FilterKey fkey){
	if(fkey == null)
		return;

	// clear old rulelist
	FilterEngine.getInstance().remove(fkey);

	// build FilterEngine
	FilterEngine.getInstance().build(fkey, get(fkey));
}

// database operations
public void updateDB(Filter[] flist){
	if((flist == null) || (flist.length == 0))
		return;

	// Errors are printed and rethrown. New rows are stored by the single add after the loop.
	try{
		DataObject dobj = NbaPersistenceRemote.getPersistence().constructDataObject();
		
		for(int i = 0; i < flist.length; i++){
			if(flist[i] == null)
				continue;
	
			Filter f = flist[i];
	
 			// overwrite existing filter information
			Criteria criteria = new Criteria(new Column("Filter", "FID"), f.getId(), 0);
			DataAccess.delete(criteria);
			remove(f); // remove from memory as well 
	
			// write filter 
			if(Filter.isValid(f)){
				Row frow = new Row("Filter");
	
				frow.set("FID", f.getId());
				frow.set("NAME", f.getName());
				frow.set("DESP", f.getDesp());
				frow.set("CTGY", f.getCtgy());
				frow.set("STMID", f.getFilterKey().getStream());
				frow.set("ACTIONS", f.getActions());
				frow.set("STATUS", f.getState());
				dobj.addRow(frow);
	
				// write filter fields information 
				Integer[] fidlist = f.getFieldList();
				if((fidlist != null) && (fidlist.length != 0)){
					for(int j = 0; j < fidlist.length; j++){
						Range[] rlist = f.getRangeList(fidlist[j]);
						// Every range must be a UniRange. isRange sends it to FilterFieldPoint
						// with one value or to FilterFieldRange with start and end, and both carry
						// the exclusion flag.
						for(int k = 0; k < rlist.length; k++){
							UniRange r = (UniRange)rlist[k];
							int excl = r.getExcl();
							
							Row row = null;
							if(!r.isRange()){
								row = new Row("FilterFieldPoint");
								row.set("FID", f.getId());
								row.set("FIELD", fidlist[j]);
								row.set("POINTVALUE", r.getPointString());
								row.set("FLAG", new Integer(excl));
							}else{
								row = new Row("FilterFieldRange");
								row.set("FID", f.getId());
								row.set("FIELD", fidlist[j]);
								row.set("STARTVALUE", r.getStartString());
								row.set("ENDVALUE", r.getEndString());
								row.set("FLAG", new Integer(excl));
							}
		
							if(row != null) // add to dataobject
								dobj.addRow(row);
						}
					}
	
					// Put back in memory only when it has at least one field, inside the same
					// block that wrote its field rows.
					add(f); // add it to catalog
				}
			}
		}
	
		dobj = NbaPersistenceRemote.getPersistence().add(dobj);
	}catch(Exception ex){
		ex.printStackTrace();
		throw new RuntimeException(ex);
	}
}

public void selectConf(int key){ 
	// Filter rows are joined to all three child tables by FID and limited to STATUS 1; each
	// filter's child rows are later picked out of the returned DataObject by FID.
	SelectQuery sqry = new SelectQueryImpl(new Table("Filter"));
	sqry.addSelectColumn(new Column(null, "*"));

	String[] pivot = {"FID"};
	sqry.addJoin(new Join("Filter", "FilterFieldPoint", pivot, pivot, 1));
	sqry.addJoin(new Join("Filter", "FilterFieldRange", pivot, pivot, 1));
	sqry.addJoin(new Join("Filter", "FilterFieldNetwork", pivot, pivot, 1));
	sqry.setCriteria(new Criteria(new Column("Filter", "STATUS"), new Integer(1), 0));

	// -1 loads all enabled filters; any other value selects that FID if it is enabled.
	if(key != -1)
		sqry.setCriteria(sqry.getCriteria().and(new Criteria(new Column("Filter", "FID"), new Integer(key), 0)));

	try{
		DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);//select Filter
		Iterator i = sqrydo.getRows("Filter"); 
		int cnt = 0;

		for(cnt = 0; i.hasNext(); cnt++){
			Row row = (Row)i.next(); 
			if(row == null) 
				continue;

			Long fid = (Long)row.get("FID");
			String name = (String)row.get("NAME");
			Integer ctgy = (Integer)row.get("CTGY");
			Integer stmid = (Integer)row.get("STMID");
			String actions = (String)row.get("ACTIONS");
			String desp = (String)row.get("DESP");
			Integer state = (Integer)row.get("STATUS");

			if(fid == null)
				continue; // fid required

			Filter filter = new Filter();
			filter.setId(fid); 
			filter.setName(name);
			filter.setCtgy(ctgy);
			// The key is built from category and stream, so filters sharing both land in one
			// RuleSet.
			filter.setFilterKey(new FilterKey(ctgy, stmid));
			filter.setActions(actions);
			filter.setDesp(desp);
			filter.setState(state);

			Iterator j = null;

			j = sqrydo.getRows("FilterFieldPoint", new Criteria(new Column("FilterFieldPoint", "FID"), fid, 0)); 
			for(int subcnt = 0; j.hasNext(); subcnt++){
				Row subrow = (Row)j.next(); 
				if(subrow == null) 
					continue;	
				Integer field = (Integer)subrow.get("FIELD");
				String point = (String)subrow.get("POINTVALUE");
				Integer flag = (Integer)subrow.get("FLAG");

				if(point == null)
					continue; // point value required

				UniRange r = null;
				Field f = FieldCatalog.getInstance().get(field);
				// IPv6 fields are recognised by field name and kept as an Ipv6Range over a
				// BigInteger; all other fields become LongRange values converted by tolong.
				if(f.getName().equals("IPV6") || f.getName().equals("SIPV6") || f.getName().equals("DIPV6") || f.getName().equals("RIPV6")){
					r = new Ipv6Range();
					BigInteger p = NbaUtil.getBigInt(point);
					
					((Ipv6Range)r).setPointString(point);
					((Ipv6Range)r).setPoint(new Ipv6(p));

					// FLAG 1 marks the value as excluded; FilterXmlToDBHandler maps the XML text
					// EXCL to this 1.
					if(flag.intValue() == 1)
						((Ipv6Range)r).setExcl(true);

					filter.add(field, r);
				} else {
					r = new LongRange();
					long p = tolong(f, point);
					
					// tolong returns -1 on any failure, so a point that converts to -1 is skipped.
					if(p != -1){
						((LongRange)r).setPointString(point);
						((LongRange)r).setPoint(p);
						
						if(flag.intValue() == 1)
							((LongRange)r).setExcl(true);
	
						filter.add(field, r);
					}
				}
			}

			j = sqrydo.getRows("FilterFieldRange", new Criteria(new Column("FilterFieldRange", "FID"), fid, 0)); 
			for(int subcnt = 0; j.hasNext(); subcnt++){
				Row subrow = (Row)j.next(); 
				if(subrow == null) 
					continue;
				Integer field = (Integer)subrow.get("FIELD");
				String start = (String)subrow.get("STARTVALUE");
				String end = (String)subrow.get("ENDVALUE");
				Integer flag = (Integer)subrow.get("FLAG");

				if((start == null) || (end == null))
					continue; // both start & end values required

				UniRange r = null;
				Field f = FieldCatalog.getInstance().get(field);
				if(f.getName().equals("IPV6") || f.getName().equals("SIPV6") || f.getName().equals("DIPV6") || f.getName().equals("RIPV6")){
					r = new Ipv6Range();
					
					((Ipv6Range)r).setStartString(start);
					((Ipv6Range)r).setEndString(end);
					
					BigInteger s = NbaUtil.getBigInt(start);
					BigInteger e = NbaUtil.getBigInt(end);
					
					((Ipv6Range)r).setStart(new Ipv6(s));
					((Ipv6Range)r).setEnd(new Ipv6(e));

					if(flag.intValue() == 1)
						r.setExcl(true);

					filter.add(field, r);
				} else {
					r = new LongRange();

					long s = tolong(f, start);
					long e = tolong(f, end);

					// Both bounds must convert; if either gives -1 the whole row is dropped.
					if((s != -1) && (e != -1)){
						r.setStartString(start);
						r.setEndString(end);
						
						((LongRange)r).setStart(s);
						((LongRange)r).setEnd(e);
						
						if(flag.intValue() == 1)
							r.setExcl(true);
						
						filter.add(field, r);
					}
				}
			}

			// Network rows hold a net and a mask and are turned into a start-to-end range with
			// NbaUtil's network and broadcast helpers, so they match like FilterFieldRange rows.
			j = sqrydo.getRows("FilterFieldNetwork", new Criteria(new Column("FilterFieldNetwork", "FID"), fid, 0)); 
			for(int subcnt = 0; j.hasNext(); subcnt++){
				Row subrow = (Row)j.next(); 
				if(subrow == null) 
					continue;	
				Integer field = (Integer)subrow.get("FIELD");
				// Only fields whose data type is Inet4Address or Inet6Address are read from the
				// network table.
				if(!isInet4Addr(field) && !isInet6Addr(field))
					continue;
				
				String net = (String)subrow.get("NETVALUE");
				String mask = (String)subrow.get("MASKVALUE");
				Integer flag = (Integer)subrow.get("FLAG");

				if((net == null) || (mask == null))
					continue; // net and mask values required

				UniRange r = null;
				Field f = FieldCatalog.getInstance().get(field);
				if(f.getName().equals("IPV6") || f.getName().equals("SIPV6") || f.getName().equals("DIPV6") || f.getName().equals("RIPV6")){
					r = new Ipv6Range();
					
					BigInteger nip = NbaUtil.getBigInt(net);
					long maskval = tolong(f, mask);
					
					((Ipv6Range)r).setStart(new Ipv6(NbaUtil.getNetIp(nip, (byte)maskval)));
					((Ipv6Range)r).setEnd(new Ipv6(NbaUtil.getBroadcast(nip, (byte)maskval)));
					
					if(flag.intValue() == 1)
						r.setExcl(true);
						
					filter.add(field, r);
				} else {
					r = new LongRange();

					long n = tolong(f, net);
					long m = tolong(f, mask);

					if((n != -1) && (m != -1)){
						((LongRange)r).setStart(NbaUtil.getNetIp(n, m));
						((LongRange)r).setEnd(NbaUtil.getBroadcastIp(n, m));
					
						if(flag.intValue() == 1)
							r.setExcl(true);
							
						filter.add(field, r);
					}
				}
			}

			// A filter is added even if none of its field rows survived; add still needs
			// Filter.isValid to accept it.
			add(filter); // add filter to catalog
		}
	}catch(Exception ex){
		ex.printStackTrace();
	}	
}

/**
 * Uses the field's Formatizer when it has one and plain Long.parseLong otherwise; for example,
 * "80" on a field without a formatizer gives 80. A null field, a null result or any exception
 * gives -1, so -1 also stands for failure.
 */
public long tolong(Field field, String value){
	if(field == null)
		return -1;

	try{
		Formatizer formatizer = field.getFormatizer();
		if(formatizer == null)
			return Long.parseLong(value);

		Long val = formatizer.toLong(value);
		return (val == null) ? -1 : val.longValue();
	}catch(Exception nfex){ nfex.printStackTrace(); }

	return -1;
}

/**
 * True only when the field's type id equals the id DataTypeCatalog gives for Inet4Address; unknown
 * fields give false.
 */
private boolean isInet4Addr(Integer field){
	DataTypeCatalog dtci = DataTypeCatalog.getInstance();

	if(field == null)
		return false;

	Field f = FieldCatalog.getInstance().get(field);
	if((f != null) && (f.getType() != null) && f.getType().equals(dtci.getId("Inet4Address")))
		return true;

	return false;
}

/**
 * Same test as isInet4Addr, against the Inet6Address type id.
 */
private boolean isInet6Addr(Integer field){
	DataTypeCatalog dtci = DataTypeCatalog.getInstance();

	if(field == null)
		return false;

	Field f = FieldCatalog.getInstance().get(field);
	if((f != null) && (f.getType() != null) && f.getType().equals(dtci.getId("Inet6Address")))
		return true;

	return false;
}

/**
 * Writes the toString dump under server.home/NBA/logs and skips an empty or null dump. The writer
 * opens in append mode, which creates a missing file, and content is written only while the file
 * is still empty, so only the first dump is kept.
 */
public void toTestLog(){
	String content = toString();

	if((content == null) || content.trim().equals(""))
		return;

	BufferedWriter bwriter = null;
	try{
		File f = new File(System.getProperty("server.home") + java.io.File.separator + "NBA" + java.io.File.separator  
					+ "logs" + java.io.File.separator + "FilterCatalog_TestLog.xml");
		FileWriter fwriter = new FileWriter(f, true);
		bwriter = new BufferedWriter(fwriter);

		if(f.length() == 0){
			bwriter.write(content);
			bwriter.flush();
		}
	}catch(Exception ioex){ ioex.printStackTrace(); }
	finally{
		if(bwriter != null){
			try{ bwriter.close(); }catch(Exception cex){ cex.printStackTrace(); }
		}
	}
}

/**
 * Produces an XML-like dump with one Filter element per key holding the key and its RuleSet;
 * returns null when empty, which toTestLog treats as nothing to write.
 */
public String toString(){ 
	if(size() == 0)
		return null;

	StringBuffer content = new StringBuffer();

	content.append("<FilterCatalog>\r\n");

	FilterKey[] fkeylist = getKeyList();
	for(int i = 0; i < fkeylist.length; i++){
		content.append("   <Filter>\r\n");

		content.append("       " + fkeylist[i].toString() + "\r\n");
		RuleSet rset = get(fkeylist[i]);
		if(rset != null) 
			content.append("         " + rset.toString() + "\r\n");

		content.append("   </Filter>");
	}
	
	content.append("</FilterCatalog>");

	return content.toString();
}

/**
 * These segment figures come from the FilterKeySegmenter counts kept by add and remove(FilterKey);
 * each returns 0 or null while the catalog is empty.
 */
public int segments(){
	if(size() == 0)
		return 0;

	FilterKeySegmenter fsegr = (FilterKeySegmenter)rsetMap.getSegmenter();
	return fsegr.segments();
}

public int size(Integer ctgy){
	if(size() == 0)
		return 0;

	FilterKeySegmenter fsegr = (FilterKeySegmenter)rsetMap.getSegmenter();
	return fsegr.size(ctgy);
}

public Integer[] getSegmentList(){
	if(size() == 0)
		return null;

	FilterKeySegmenter fsegr = (FilterKeySegmenter)rsetMap.getSegmenter();
	return fsegr.getSegmentList();
}

}
