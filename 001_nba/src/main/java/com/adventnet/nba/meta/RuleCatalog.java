/*
 * Keeps the correlation rules in memory, grouped by data category into one RuleSet per category,
 * and loads them from the NbaRule table joined with FieldPoint, CorrelationFilter and RuleMap. It
 * also stores and edits multi-rules: a parent row holds a comma-separated sequence of rule ids and
 * hit counts, and each id in it gets a child rule cloned from that rule and linked back through
 * PARENTRULEID. Every path that changes rules ends the same way: it clears the index of rules
 * session 1 and rebuilds the RulesEngine for every data category from this catalog. Two static
 * maps sit beside the catalog. ruleIdToStreamFieldsMap is filled while loading, and parentRulesMap
 * holds the parent multi-rules by id.
 */
package com.adventnet.nba.meta;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.nba.dstruct.LongRange;
import com.adventnet.nba.dstruct.Range;
import com.adventnet.nba.dstruct.UniRange;
import com.adventnet.nba.engine.NbaPersistenceRemote;
import com.adventnet.nba.engine.NbaSession;
import com.adventnet.nba.rules.RuleEditDetails;
import com.adventnet.nba.rules.RuleFilterCriteria;
import com.adventnet.nba.rules.RuleSet;
import com.adventnet.nba.rules.RulesEngine;
import com.adventnet.nba.rules.RulesSession;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 *
 * The repository for Correlation Rules. 
 *
 *
 */
public class RuleCatalog implements Catalog{

	/**
	 * The single catalog, created eagerly in the static block; the private constructor leaves
	 * getInstance() as the only way to reach it.
	 */
	private static RuleCatalog rCatalogOne = null;
	/**
	 * Filled only by selectConf with the output field names of a rule's resolved stream. When a
	 * rule has several RuleMap rows, the last one stored wins. clear() does not empty this map.
	 */
	public static Map<Long,Object> ruleIdToStreamFieldsMap = null; // stores the rule id to stream output field names map
	/**
	 * Parent multi-rules by id. selectConf, CreateNewRule and EditCustomRule put entries in;
	 * deleteRule takes one out only when deleteAll is true.
	 */
	public static Map<Long,Object> parentRulesMap = null;
	/**
	 * Access rsetMap only through the methods
	 */
	private TreeMap rsetMap = null;
	static{
		rCatalogOne = new RuleCatalog();
		ruleIdToStreamFieldsMap = new HashMap<Long,Object>();
		parentRulesMap = new HashMap<Long, Object>();
	}
	
	/**
	 * Private so that no second catalog can exist beside rCatalogOne.
	 */
	private RuleCatalog(){}



	/**
	 * Returns the same eagerly built instance on every call.
	 */
	public static RuleCatalog getInstance(){
		return rCatalogOne;
	}
	/**
	 * Counts categories, not rules. A null map, which clear() leaves behind, counts as empty.
	 */
	public int size(){
		return rsetMap==null?0:rsetMap.size();
	}
	/**
	 * Returns null, not an empty array, when the catalog is empty. The ids come out in ascending
	 * order because the backing map is a TreeMap keyed by Integer category.
	 */
	public Integer[] getIdList(){
		if(size()==0){return null;}
		Object[] keys = rsetMap.keySet().toArray();
		Integer[] ctgylist = new Integer[keys.length];
		// arraycopy into an Integer[] works because every key put by add() is the rule's Integer
		// category.
		System.arraycopy(keys, 0, ctgylist, 0, keys.length);
		return ctgylist;
	}
	/**
	 * RuleSets in ascending category order, with the same null-on-empty rule as getIdList().
	 */
	public RuleSet[] getList(){
		if(size()==0){return null;}
		Object[] values = rsetMap.values().toArray();
		RuleSet[] rsetlist = new RuleSet[values.length];
		System.arraycopy(values, 0, rsetlist, 0, values.length);
		return rsetlist;
	}
	public RuleSet get(Integer ctgy){
		// A null category or an empty catalog gives null without touching the possibly null map.
		return ctgy==null || size()==0?null:(RuleSet)rsetMap.get(ctgy);
	}
	/**
	 * Rules that NbaRule.isValid rejects are logged and dropped. Otherwise the rule joins the
	 * RuleSet of its category, and a new set is made for a category not seen before.
	 */
	public void add(NbaRule rule){
		if(!NbaRule.isValid(rule)){
                    Logger.getLogger(RuleCatalog.class.getName()).log(java.util.logging.Level.INFO,"Rulecatalog..Ruled ADD fail for::" + rule.getName());
                    return;
                }
		RuleSet rset = null;
		// An empty catalog may have a null map after clear(), so the first add after a clear
		// always starts a fresh TreeMap.
		if(size()==0){
			rsetMap = new TreeMap();
			rset = new RuleSet(true);
		}else{
			rset = (RuleSet)rsetMap.get(rule.getCtgy());
			if(rset == null){
				rset = new RuleSet(true);
			}
		}
		rset.add(rule);
		// The put is needed when the set is new; for an existing set it stores the same object
		// again.
		rsetMap.put(rule.getCtgy(),rset);
	}
	/**
	 * Drops a whole category. If that leaves nothing, clear() also empties the RulesEngine.
	 */
	public void remove(Integer ctgy){
		if(size()==0){return;}
		rsetMap.remove(ctgy);
		if(size()==0){
			clear();			
		}
	}
	/**
	 * Removes the rule by id from its category's set and drops the set once it is empty. If the
	 * catalog ends empty, clear() empties the RulesEngine too.
	 */
	public void remove(NbaRule rule){
		if(size()==0){return;}
		RuleSet rset = (RuleSet)rsetMap.get(rule.getCtgy());
		if(rset!=null){
			rset.remove(rule.getId());
			if(rset.size()==0){
				rsetMap.remove(rule.getCtgy());
			}
		}
		if(size()==0){
			clear();
		}
	}
	/**
	 * any caller of this method has to take care the state change of some other
	 * objects, ... was listening for the RuleCatalog state change.
	 */
	public void clear(){
		// Nulling the map and clearing the RulesEngine together keeps both empty at the same time.
		// Callers then rebuild through reinit() or build().
		rsetMap = null;
		RulesEngine.getInstance().clear();
	}
	/**
	 * True once at least one category holds a rule.
	 */
	public boolean isInit(){
		return size()==0?false:true;
	}
	/**
	 * Empties everything, reloads all rules (key -1 means no RID filter), then rebuilds the engine
	 * for each category listed by DataCtgyCatalog. That list can include categories with no rules,
	 * and those are built with a null RuleSet.
	 */
	public void reinit(){
		clear();
		selectConf(-1);
		Integer[] ctgylist = DataCtgyCatalog.getInstance().getIdList();
		if(ctgylist==null || ctgylist.length==0){
			return;
		}
		for(int i = 0; i < ctgylist.length; i++){
			build(ctgylist[i]);
		}
	}
	/**
	 * if the caller call the build(),
	 * then it has to change the state of some objects which deals the Rule/RuleSet,
	 * log analyzer components has to subscribe for the change detection.
	 * For example: RuleSessions are using the Rule/RuleSet, for any addtion/deletion
	 * rule/ruleset update/reinit RuleSessions.reinit() call should happens,
	 * without the reinit it will use the old Rule/RuleSet data,
	 * this would not result any runtime exception, users would not know, why his addtion/deletion,
	 * action is not happening while correlation.
	 * It is always not a good idea to call build(Integer ctgy) when we need to
	 * add/delete/update a Rule, use the add(Rule) and remove(Rule) method to do the job
	 */
	private void build(Integer ctgy){
		// get() may return null for a category without rules; that null is passed on to
		// RulesEngine.build as is.
		if(ctgy == null){return;}
		RuleSet rset = get(ctgy);
		RulesEngine.getInstance().build(ctgy, rset);
	}
	/**
	 * Loads rules into this catalog. Passing -1 loads every rule; any other key loads only the
	 * rule with that RID. All child tables come back in one DataObject and are filtered per rule
	 * in memory.
	 */
	public void selectConf(int key){
		SelectQuery sqry = new SelectQueryImpl(new Table("NbaRule"));
		sqry.addSelectColumn(new Column(null,"*"));

		String[] pivot = new String[]{"RID"};
		sqry.addJoin(new Join("NbaRule","FieldPoint",pivot,pivot,1));
		sqry.addJoin(new Join("NbaRule","CorrelationFilter",pivot,new String[]{"RULEID"},1));
		sqry.addJoin(new Join("NbaRule","RuleMap",pivot,new String[]{"NBARULE"},1));

		if(key!=-1){
			sqry.setCriteria(new Criteria(new Column("NbaRule","RID"),new Integer(key),0));
		}
		try{
			// A failure of the query itself is caught by the outer handler, and nothing is loaded.
			DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);
			Iterator i = sqrydo.getRows("NbaRule");
			// Each row is parsed inside its own try, so a bad row skips only that rule and the
			// rest still load.
			for(int cnt=0;i.hasNext();cnt++){
				Row row = (Row)i.next();
				if(row != null){
					try{
					Long rid = (Long)row.get("RID");
					String name = (String)row.get("NAME");
					String desp = (String)row.get("DESP");
					Integer ctgy = (Integer)row.get("CTGY");
					Integer state = (Integer)row.get("STATUS");
                    // These two columns are unboxed, so a null value throws and the row is
                    // skipped.
                    boolean isParentRule =	(Boolean)row.get("ISPARENTRULE");
                    boolean isMultiRule	=	(Boolean)row.get("ISMULTIRULE");
                    String	ruleSeq	=	(String)row.get("RULESEQ");
                    String	ruleCount	=	(String)row.get("RULEHITCOUNT");
                    Long	threshTime	=	(Long)row.get("THRESHOLDTIME");
                    Long	cloneRuleId	=	(Long)row.get("CLONERULEID");
                    Long	parentRuleId	=	(Long)row.get("PARENTRULEID");
					// The columns are read before the RID check, so a row with a null RID is
					// dropped only if those reads did not already throw.
					if(rid == null){continue;}
					NbaRule rule = new NbaRule();
					rule.setId(rid);
					rule.setName(name);
					rule.setDesp(desp);
					rule.setCtgy(ctgy);
					rule.setState(state);
					rule.setPartOfMultiRule(isMultiRule);
					rule.setParentRule(isParentRule);
					rule.setCloneRuleId(cloneRuleId);
					rule.setParentRuleId(parentRuleId);
					// A STATUS of 0 disables the rule and any other value enables it. A null
					// STATUS throws and the row is skipped.
					if(state.intValue()==0){
						rule.setRuleStatus(false);
					}
					else {
						rule.setRuleStatus(true);
					}
					// A parent keeps its sequence as parallel comma lists. For example, RULESEQ
					// "5,9" and RULEHITCOUNT "2,3" become ids [5,9] and counts [2,3]. The count
					// list must be at least as long as the id list, and each item must be a whole
					// number; otherwise the row throws and is skipped.
					if(isParentRule){
						if(ruleSeq!=null && ruleCount!= null){
							String[] ruleIdSeq = ruleSeq.split(",");
							String[] countSeq	=	 ruleCount.split(",");
							if(ruleIdSeq !=null && countSeq!=null){
								ArrayList<Long> ruleSeqlist = new ArrayList<Long>();
								ArrayList<Long> cntSeqlist = new ArrayList<Long>();
								for(int j=0;j<ruleIdSeq.length;j++){
									ruleSeqlist.add(Long.valueOf(ruleIdSeq[j]));
									cntSeqlist.add(Long.valueOf(countSeq[j]));
								}
								rule.setRuleidSeqForMultiRule(ruleSeqlist);
								rule.setRuleHitCountForCustomRule(cntSeqlist); 
								rule.setThresholdTimeForCustomRule(threshTime);
							}
							
						} 
					}
					Iterator j=null;
					// Each FieldPoint value is turned into a long through the field's formatizer.
					// A result of -1 from tolong drops the point, and a FLAG of 1 marks the range
					// as excluded.
					j = sqrydo.getRows("FieldPoint",new Criteria(new Column("FieldPoint","RID"),rid,0));
					for(int subcnt=0;j.hasNext();subcnt++){
						Row subrow = (Row)j.next();
						if(subrow != null){
							Integer fid = (Integer)subrow.get("FIELD");
							String point = (String)subrow.get("POINTVALUE");
							Integer flag = (Integer)subrow.get("FLAG");
							if(point!=null){
								UniRange r = null;
								r = new LongRange();
								long p = tolong(fid,point);
								if(p!=-1){
									((LongRange)r).setPoint(p);
									if(flag.intValue()==1){
										r.setExcl(true);
									}
									rule.add(fid,r);
								}
							}
						}
					}
					// A RuleMap row needs both CONTEXT and STREAM. The stream's field ids are
					// resolved to names through FieldCatalog and stored for this rule; a stream
					// without a field list adds only the mapping.
					j = sqrydo.getRows("RuleMap", new Criteria(new Column("RuleMap", "NBARULE"), rid,0));
					for(int subcnt=0;j.hasNext();subcnt++){
						Row subrow = (Row)j.next();
						if(subrow != null){
							Integer cnxt = (Integer)subrow.get("CONTEXT");
							Integer strm = (Integer)subrow.get("STREAM");
							if(cnxt==null || strm==null){continue;}
							RuleMap rmap = new RuleMap(cnxt,strm);
							rule.add(rmap);
							String[] outputFieldNames = null;
							Integer[] outputFieldList = null;
							Stream stream = StreamCatalog.getInstance().getResolvedStream(strm);
							outputFieldList = stream.getFieldList();
							if(outputFieldList == null)
								continue;
							outputFieldNames = new String[outputFieldList.length];
							FieldCatalog fci = FieldCatalog.getInstance();
							for(int k=0;k<outputFieldList.length;k++)
							{
								String fieldName = fci.getName(outputFieldList[k]);
								outputFieldNames[k] = fieldName;
							}
							ruleIdToStreamFieldsMap.put(rid, outputFieldNames);
						}
					}

					// Only the three Exclude criteria are read, and a later row of the same kind
					// replaces an earlier one. Destination values are turned from host ids into
					// host names before use.
					j = sqrydo.getRows("CorrelationFilter", new Criteria(new Column("CorrelationFilter", "RULEID"), rid, 0));
					String userNameList = new String();
					String sourceHostList = new String();
					String destHostList = new String();
					for(int subcnt=0;j.hasNext();subcnt++){
						Row subrow = (Row)j.next();
						if(subrow != null){
							String filterType = (String)subrow.get("CRITERIA");
							String filterVal = (String)subrow.get("VALUE");
							if(filterType != null && filterVal != null){
								if(filterType.equals("Exclude User")){
									userNameList = filterVal;
								}
								else if(filterType.equals("Exclude Source")){
									sourceHostList = filterVal;
								}
								else if(filterType.equals("Exclude Destination")){
									destHostList = NbaSession.hostId2hostName(filterVal);	
								}
							}
						}
					}
					// With all three lists empty, the filter is switched off and old criteria are
					// cleared. Otherwise one RuleFilterCriteria takes them in the order source,
					// destination, user.
					if(userNameList.length()==0 && sourceHostList.length() == 0 && destHostList.length() == 0){
						rule.setRuleFilter(false);
						rule.clearFilterCriteria();
					}
					else{
						rule.setRuleFilter(true);
						RuleFilterCriteria ruleFilterCriteria = new RuleFilterCriteria();
						ruleFilterCriteria.setCriteria(sourceHostList,destHostList,userNameList);
						rule.setFilterCriteria(ruleFilterCriteria);
					}
					
					getInstance().add(rule);
                    // Only rules flagged both multi-rule and parent go into parentRulesMap, and
                    // the entry is made right after the add() call.
                    if(rule.getIsPartOfMultiRule() && rule.isParentRule())
                        parentRulesMap.put(rule.getId(), rule);
					}catch(Exception rex){rex.printStackTrace();}
				}
			}
		}catch(Exception ex){ex.printStackTrace();}
	}
	/**
	 * Turns a text point into a long using the field's Formatizer, or Long.parseLong when the
	 * field has none. A null fid, a null formatizer result or any exception gives -1. For example,
	 * "42" on a field without a formatizer gives 42, and "abc" gives -1.
	 */
	public long tolong(Integer fid, String value){
		if(fid==null){return -1;}
		try{
			Field field = FieldCatalog.getInstance().get(fid);
			Formatizer formatizer = field.getFormatizer();
			if(formatizer==null){
				return Long.parseLong(value);
			}
			Long val = formatizer.toLong(value);
			return val==null?-1:val.longValue();
		}catch(Exception nfex){
			nfex.printStackTrace();
			return -1;
		}
	}
	/**
	 * True only when the field's type id equals the DataTypeCatalog id registered as
	 * "Inet4Address"; a field with a null type gives false.
	 */
	private boolean isInet4Addr(Integer fid){
		FieldCatalog fci = FieldCatalog.getInstance();
		DataTypeCatalog dtci = DataTypeCatalog.getInstance();
		Integer dtype = fci.get(fid).getType();
		if(dtype==null){return false;}
		if(dtype.equals(dtci.getId("Inet4Address"))){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Writes one NbaRule row with STATUS 1, group CustomRule and ISMULTIRULE true, and returns the
	 * RID the database generated. On any failure it logs and returns null, so callers must check
	 * for null.
	 */
	public Long addNewRuleToDB(NbaRule rule, boolean isParentRule){
		Long ruleId	=	null;
		try{
		DataObject db = DataAccess.constructDataObject();
		Persistence pers=null;
		pers=PersistenceDBUtil.getPersistence();
		// add a new rule to NbaRule Table
		// 1. set the ctgy 
		// 2. set the status  -- 1 
		// 3. set the name
		// 4. set the group name --- CustomRule
		// 5. set the Parent Rule ID
		String ruleIdseq	=	null; 
		String countStr	=	null;
		
		Row expRow1 = new Row("NbaRule");
		expRow1.set("CTGY",rule.getCtgy());
		expRow1.set("STATUS",1);
		expRow1.set("NAME",rule.getName());
		expRow1.set("GROUPNAME","CustomRule");
		expRow1.set("ISMULTIRULE",true);
		expRow1.set("ISPARENTRULE",isParentRule);	
		// Only a parent gets the joined lists; for a child, RULESEQ and RULEHITCOUNT stay null.
		// The ids [5,9] with counts [2,3] become "5,9" and "2,3", and the count list must be at
		// least as long as the id list.
		if(isParentRule){
			countStr = new String();
			ruleIdseq	=	new String();
			ArrayList<Long> ruleSeq =rule.getRuleidSeqForMultiRule();
			ArrayList<Long> countSeq = rule.getRuleHitCount();
			for(int i=0;i<ruleSeq.size();i++){
				countStr	=countStr+String.valueOf(countSeq.get(i).longValue());
				ruleIdseq	=	ruleIdseq+String.valueOf(ruleSeq.get(i).longValue());
				if(i!=(ruleSeq.size()-1)){
					countStr= countStr+",";
					ruleIdseq	=	ruleIdseq+",";
				}
			}
		}
		expRow1.set("RULESEQ",ruleIdseq);
		expRow1.set("RULEHITCOUNT",countStr);
		expRow1.set("THRESHOLDTIME",rule.getThresholdTimeForCustomRule());
		expRow1.set("CLONERULEID",rule.getCloneRuleId());
		expRow1.set("PARENTRULEID",rule.getParentRuleId());
		db.addRow(expRow1);		
		DataObject ruleDO = pers.add(db);
		// The RID is read from the DataObject that add returns, which carries the generated key.
		ruleId = (Long)ruleDO.getFirstValue("NbaRule","RID");

		}catch(Exception ex){
                    Logger.getLogger(RuleCatalog.class.getName()).log(java.util.logging.Level.INFO,null,ex);
                }
		return ruleId;
		
	}
	
	
	/**
	 * toDeleteRules null means every child of the rule; otherwise, for each rule id in the list,
	 * one child cloned from that rule. The parent itself is deleted only when deleteAll is true.
	 */
	public void deleteRule(RuleEditDetails editedRuleDetails,boolean deleteAll,ArrayList<Long> toDeleteRules){
		// Finds every child of the edited parent. The two lists stay index-aligned, so index i
		// holds one child's id and the id of the rule it was cloned from. If this query fails,
		// nothing is deleted.
		ArrayList<Long> chileRuleIds = new ArrayList<Long>();
		ArrayList<Long> cloneRuleIds = new ArrayList<Long>();
		SelectQuery sqry = new SelectQueryImpl(new Table("NbaRule"));
		sqry.addSelectColumn(new Column(null,"*"));
		sqry.setCriteria(new Criteria(new Column("NbaRule","PARENTRULEID"),editedRuleDetails.getRuleId(),0));
		try{
			DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);
			Iterator i = sqrydo.getRows("NbaRule");
			for(int cnt=0;i.hasNext();cnt++){
				Row row = (Row)i.next();
				if(row != null){
					Long rid = (Long)row.get("RID");
					chileRuleIds.add(rid);
					cloneRuleIds.add((Long)row.get("CLONERULEID"));
				}
			}
		}catch(Exception ex){ex.printStackTrace();return;}
		
		
		try{
			DataAccess.constructDataObject();
			Persistence pers=null;
			pers=PersistenceDBUtil.getPersistence();
			Row expRow1 = new Row("NbaRule");
			// The parent must be known to the RulesEngine under the given category; if it is not,
			// no child or parent is deleted.
			NbaRule existingRule = (NbaRule)(RulesEngine.getInstance().get(editedRuleDetails.getRuleCategory(),editedRuleDetails.getRuleId()));
			if(existingRule == null)
				return;
			for(int i=0;i<chileRuleIds.size();i++){
				Long childrId= chileRuleIds.get(i);
				Logger.getLogger(RuleCatalog.class.getName()).log(java.util.logging.Level.INFO,"Child rid in delete rule is: "+childrId);
				// toDeleteRules names the sequence's rules, which the children were cloned from;
				// one child is deleted per listed id.
				if(toDeleteRules !=null && !toDeleteRules.remove(cloneRuleIds.get(i)))
					continue;
				
				// Each chosen child leaves the catalog first, and then its NbaRule, RuleMap and
				// FieldPoint rows are deleted by id. A matched id is removed from the caller's
				// list, so a list of [7,7] deletes two children cloned from rule 7.
				NbaRule childRule = (NbaRule)(RulesEngine.getInstance().get(editedRuleDetails.getRuleCategory(),childrId));
				getInstance().remove(childRule);
				// One Row object is reused; setting RID before each delete points it at the
				// current child.
				expRow1.set("RID",childrId);
				pers.delete(expRow1);
				Row rmap = new Row("RuleMap");
				rmap.set("NBARULE",childrId);
				pers.delete(rmap);
				Row fp = new Row("FieldPoint");
				fp.set("RID",childrId);
				pers.delete(fp);
			}
			// Only with deleteAll does the parent leave parentRulesMap, the catalog and its own
			// three tables; the children are handled before it in either case.
			if(deleteAll){
				getInstance();
				parentRulesMap.remove(existingRule.getId());
				getInstance().remove(existingRule);
				expRow1.set("RID",editedRuleDetails.getRuleId());
				pers.delete(expRow1);
				Row rmap = new Row("RuleMap");
				rmap.set("NBARULE",editedRuleDetails.getRuleId());
				pers.delete(rmap);
				Row fp = new Row("FieldPoint");
				fp.set("RID",editedRuleDetails.getRuleId());
				pers.delete(fp);
			}
			// Without rules session 1 or its rule set, the engine is not rebuilt. Otherwise the
			// session index is cleared first, so that the rebuild starts from an empty index.
			RulesSession rsess = (RulesSession)RulesEngine.getInstance().get(Integer.valueOf(1));
			if(rsess == null){return;}
			RuleSet ruleSet = rsess.getRuleSet();
			if(ruleSet == null){return;}
			rsess.getRuleSetIndex().clear();
			Integer[] ctgylist = DataCtgyCatalog.getInstance().getIdList();
			if(ctgylist==null || ctgylist.length==0){
			return;
			}
			for(int i = 0; i < ctgylist.length; i++){
			getInstance().build(ctgylist[i]);
			}
		}catch(Exception ex){
                    Logger.getLogger(RuleCatalog.class.getName()).log(java.util.logging.Level.INFO,null,ex);
                }
	}
	


	/**
	 * Rewrites a parent's sequence, hit counts and threshold. The lists are joined the same way as
	 * in addNewRuleToDB, then the existing row is read by RID, changed and written back. Any
	 * failure is logged and the stored row stays as it was.
	 */
	public void UpdateDBForExistingRule(Long rid, ArrayList<Long> ruleIdSeq,ArrayList<Long> ruleOccCount,Long thresholdTime){
		try{
			String ruleIdseqString	= null; 
			String countStr	=	null;
			countStr = new String();
			ruleIdseqString	=	new String();
			for(int i=0;i<ruleIdSeq.size();i++){
				countStr	=countStr+String.valueOf(ruleOccCount.get(i).longValue());
				ruleIdseqString	=	ruleIdseqString+String.valueOf(ruleIdSeq.get(i).longValue());
				if(i!=(ruleIdSeq.size()-1)){
					countStr= countStr+",";
					ruleIdseqString	=	ruleIdseqString+",";
				}
			}
			Persistence pers=null;
			pers=PersistenceDBUtil.getPersistence();
			SelectQuery query = new SelectQueryImpl(new Table("NbaRule"));
			query.addSelectColumn(new Column("NbaRule","*"));
			query.setCriteria(new Criteria(new Column("NbaRule","RID"),rid,0));
			DataObject doo = DataAccess.get(query);
			Row expRow1 = doo.getRow("NbaRule", new Criteria(new Column("NbaRule","RID"),rid,0));
			expRow1.set("RULESEQ",ruleIdseqString);
			expRow1.set("RULEHITCOUNT", countStr);
			expRow1.set("THRESHOLDTIME",thresholdTime);
			doo.updateRow(expRow1);
			DataAccess.update(doo);
		}catch(Exception ex){
                    Logger.getLogger(RuleCatalog.class.getName()).log(java.util.logging.Level.INFO,null,ex);
                }
		
	}


	/**
	 * Reconciles a parent's children with an edited sequence. An unchanged sequence touches no
	 * child. A shorter edit that keeps the leading ids deletes only the trailing children, a
	 * longer edit that keeps them adds only the new children, and anything else deletes every
	 * child and recreates them all. For example, with [5,9,12], the edit [5,9] deletes the child
	 * cloned from 12, [5,9,12,20] adds one for 20, and [9,5,12] rebuilds all of them.
	 */
	public void EditCustomRule(RuleEditDetails editedRuleDetails) {
		if(editedRuleDetails!=null){
			boolean isRuleSeqChanged = false;
			RulesSession rsess = (RulesSession)RulesEngine.getInstance().get(Integer.valueOf(1));
			if(rsess == null){return;}
			RuleSet ruleSet = rsess.getRuleSet();
			if(ruleSet == null){return;}
			NbaRule existingCustomRule = (NbaRule)ruleSet.get(Long.valueOf(editedRuleDetails.getRuleId()));
			if(existingCustomRule != null){
				//check if current existing rule sequence and edited rule sequence is same or not
				Long[] existingruleIdSeq = new Long[existingCustomRule.getRuleidSeqForMultiRule().size()];
				for(int i=0;i<existingCustomRule.getRuleidSeqForMultiRule().size();i++){
						 existingruleIdSeq[i] = existingCustomRule.getRuleidSeqForMultiRule().get(i);	
				}
				// With equal lengths the ids are compared position by position. Every bit is set
				// only when all positions match, so the sequence counts as changed as soon as one
				// position differs.
				if(existingruleIdSeq.length == editedRuleDetails.getRuleIdSequence().size()){
					//check if sequence are in the same order
					BitSet matchingBits = null; 
					matchingBits = new BitSet(existingruleIdSeq.length);
					for(int i=0;i<existingruleIdSeq.length;i++){
						if(existingruleIdSeq[i].equals(editedRuleDetails.getRuleIdSequence().get(i))){
							matchingBits.set(i, true);	
						}
						else{
							matchingBits.set(i, false);
						}
					}
					if(matchingBits.cardinality() != existingruleIdSeq.length){
						isRuleSeqChanged = true;
					}						
				}
				else{
					isRuleSeqChanged = true;
				}
				// if rule sequence not same need to perform following operation
				// 1. check if existing child rule exists for remoming or adding for existing correlation case
				// 2. if rules added or deleted then updating other configuration like hosts/users/source ip etc in in-memory and in DB 
				if(isRuleSeqChanged){
					// A shorter edit is handled as a deletion only when it matches the start of
					// the old sequence; otherwise every child is rebuilt.
					if(editedRuleDetails.getRuleIdSequence().size() < existingruleIdSeq.length){
						// new rule sequence are less than existing rule list so need to delete
						isRuleSeqChanged = false;
						BitSet matchingBits = null; 
						matchingBits = new BitSet(editedRuleDetails.getRuleIdSequence().size());
						for(int i=0;i<editedRuleDetails.getRuleIdSequence().size();i++){
							if(existingruleIdSeq[i].equals(editedRuleDetails.getRuleIdSequence().get(i))){
								matchingBits.set(i, true);	
							}
							else{
								matchingBits.set(i, false);
							}
						}
						if(matchingBits.cardinality() != editedRuleDetails.getRuleIdSequence().size()){
							isRuleSeqChanged = true;
						}
						if(!isRuleSeqChanged){
							ArrayList<Long> toDeleteRuleId = new ArrayList<Long>();
							// The ids past the edited length name the rules whose clones are
							// deleted. The parent stays, because deleteAll is false.
							for(int i=editedRuleDetails.getRuleIdSequence().size();i< existingruleIdSeq.length;i++){
									toDeleteRuleId.add(existingruleIdSeq[i]);
							}
							deleteRule(editedRuleDetails,false,toDeleteRuleId);
						}
						else{
							deleteRule(editedRuleDetails,false,null);
							// With true, CreateNewRule reuses the existing parent from session 1
							// instead of writing a new one, and clones one child for each id in
							// the edited sequence.
							CreateNewRule(editedRuleDetails,true);
						}
					}
					else{
						// new rule sequence are more than existing rule list need to call method to add rules en bloc
						isRuleSeqChanged = false;
						BitSet matchingBits = null; 
						matchingBits = new BitSet(existingruleIdSeq.length);
						// The longer branch also catches equal lengths that differ, because such a
						// sequence never passes the prefix test and so falls through to a full
						// rebuild.
						for(int i=0;i<existingruleIdSeq.length;i++){
							if(existingruleIdSeq[i].equals(editedRuleDetails.getRuleIdSequence().get(i))){
								matchingBits.set(i, true);	
							}
							else{
								matchingBits.set(i, false);
							}
						}
						if(matchingBits.cardinality() != existingruleIdSeq.length){
							isRuleSeqChanged = true;
						}
						if(!isRuleSeqChanged){
							// The sub-request carries only the appended ids and counts, together
							// with the parent id, category and the filter lists and strings. The
							// child-only path of CreateNewRule does not read the threshold.
							RuleEditDetails subList = new RuleEditDetails();
							ArrayList<Long> ruleSeq =new ArrayList<Long>();
							ArrayList<Long> ruleocclist = new ArrayList<Long>();
							for(int j=existingruleIdSeq.length;j<editedRuleDetails.getRuleIdSequence().size();j++){
								ruleSeq.add(editedRuleDetails.getRuleIdSequence().get(j));
								ruleocclist.add(editedRuleDetails.getRuleOccCount().get(j));
							}
							
							subList.setRuleId(editedRuleDetails.getRuleId());
							subList.setRuleIdSequence(ruleSeq);
							subList.setRuleOccCount(ruleocclist);
							subList.setRuleCtgy(editedRuleDetails.getRuleCategory());
							subList.setDestHostList(editedRuleDetails.getDestHostList());
							subList.setSourceHostList(editedRuleDetails.getSourceHostList());
							subList.setUserNameList(editedRuleDetails.getUserNameList());
							subList.commaSepUserNames = editedRuleDetails.commaSepUserNames;
							subList.commaSepDestHosts = editedRuleDetails.commaSepDestHosts;
							subList.commaSepSourceHosts = editedRuleDetails.commaSepSourceHosts;
							CreateNewRule(subList,true);
						}
						else{
							deleteRule(editedRuleDetails,false,null);
							CreateNewRule(editedRuleDetails,true);
						}
					}
				}
				// The in-memory parent takes the full edited lists and threshold only after the
				// children are reconciled, and then the same values are written to its database
				// row.
				existingCustomRule.setRuleHitCountForCustomRule(editedRuleDetails.getRuleOccCount());
				existingCustomRule.setThresholdTimeForCustomRule(editedRuleDetails.getThresholdTime());
				existingCustomRule.setRuleidSeqForMultiRule(editedRuleDetails.getRuleIdSequence());
				UpdateDBForExistingRule(existingCustomRule.getId(),editedRuleDetails.getRuleIdSequence(),editedRuleDetails.getRuleOccCount(),editedRuleDetails.getThresholdTime());
			}
			getInstance();
			if(existingCustomRule != null){
				// rsess was checked for null above, so the index clear and the rebuild always run
				// once the parent is found in session 1.
				parentRulesMap.put(existingCustomRule.getId(),existingCustomRule);
			}
			rsess.getRuleSetIndex().clear();
			Integer[] ctgylist = DataCtgyCatalog.getInstance().getIdList();
			if(ctgylist == null || ctgylist.length==0){return;}
			for(int i = 0; i < ctgylist.length; i++){
				getInstance().build(ctgylist[i]);
			}
		}
	}



	/**
	 * With onlyForChild false, a new parent is built, stored and added to the catalog. With true,
	 * the parent is taken by id from rules session 1. Either way, a child is cloned for each
	 * sequence id that the RulesEngine knows in the request's category.
	 */
	public void CreateNewRule(RuleEditDetails editedRuleDetails,boolean onlyForChild) {
		if(editedRuleDetails!=null){
			NbaRule customRule = null;
			Long customRuleId =null;
			if(!onlyForChild){
				customRule = new NbaRule();
				customRule.setCtgy(editedRuleDetails.getRuleCategory());
				customRule.setName(editedRuleDetails.getCustomRuleName());
				customRule.setState(1);
				long thresholdTime = editedRuleDetails.getThresholdTime();
				Logger.getLogger(RuleCatalog.class.getName()).log(java.util.logging.Level.INFO,"Custom Rule Thresh Time:: " + thresholdTime);
				customRule.setParentRule(true);
				customRule.setPartOfMultiRule(true );
				customRule.setRuleHitCountForCustomRule(editedRuleDetails.getRuleOccCount());
				customRule.setRuleidSeqForMultiRule(editedRuleDetails.getRuleIdSequence());
				customRule.setThresholdTimeForCustomRule(thresholdTime);
				customRuleId = (Long)addNewRuleToDB(customRule,true);
				customRule.setId(customRuleId);
				// These checks only log, except that a null id ends the creation; otherwise the
				// rule is still added below even when invalid, and add() then drops it.
				if(customRule.getId() == null){
					Logger.getLogger(RuleCatalog.class.getName()).log(java.util.logging.Level.INFO,"RuleCtlg rule invalid true for null ruleid:: " + customRule.getName());
					return;
				}
				if(customRule.getId()<=0){
					Logger.getLogger(RuleCatalog.class.getName()).log(java.util.logging.Level.INFO,"RuleCtlg rule invalid true for neg ruleid:: " + customRule.getName());
				}
				if(!DataCtgy.isValid(customRule.getCtgy())){
					Logger.getLogger(RuleCatalog.class.getName()).log(java.util.logging.Level.INFO,"RuleCtlg rule invalid true for null rule data ctgy:: "+customRule.getName());
				}
				if(customRule.getState()== null){
					Logger.getLogger(RuleCatalog.class.getName()).log(java.util.logging.Level.INFO,"RuleCtlg rule invalid true for rule state:: "+customRule.getName());
				}
				getInstance().add(customRule);
			}
			else{
				RulesSession rsess = (RulesSession)RulesEngine.getInstance().get(Integer.valueOf(1));
				if(rsess != null){
					RuleSet ruleSet = rsess.getRuleSet();
					if(ruleSet != null){
						customRule = (NbaRule)ruleSet.get(Long.valueOf(editedRuleDetails.getRuleId()));
						if(customRule == null){
							Logger.getLogger(RuleCatalog.class.getName()).log(java.util.logging.Level.INFO,"RuleCtlg rule invalid Rule for Edit Rule:: ");
							return;
						}
					}
				}
			}
			// Sequence ids the RulesEngine does not know in that category are skipped, so fewer
			// children than ids can result.
			ArrayList<Long> ruleIdSeq = editedRuleDetails.getRuleIdSequence();
			editedRuleDetails.getRuleOccCount();
			for(int i=0;i<ruleIdSeq.size();i++){
				NbaRule existingRule = (NbaRule)(RulesEngine.getInstance().get(editedRuleDetails.getRuleCategory(),ruleIdSeq.get(i)));
				if(existingRule!=null){
					NbaRule newRule = new NbaRule(); // creating newRule object so that any change in new rule should not affect existingRule.
					// The clone keeps the source rule's field points and mappings. It is then
					// renamed with the parent id; for example, source name "X" and parent 301 give
					// "X_301".
					existingRule.cloneRule(newRule); 
					newRule.setName(existingRule.getName()+"_"+String.valueOf(customRule.getId()));
					newRule.setCtgy(editedRuleDetails.getRuleCategory());
					newRule.setParentRuleId(customRule.getId());
					newRule.setPartOfMultiRule(true);
					newRule.setParentRuleName(customRule.getName());
					newRule.setState(1); 
					newRule.setRuleStatus(true);
					// A child whose RID cannot be created is skipped before any RuleMap,
					// FieldPoint or filter rows are written for it.
					newRule.setId(addNewRuleToDB(newRule,false));
					if(newRule.getId() == null){continue;}
					addRuleMapDetailsToDB(newRule);
					addFieldPointDetailsToDB(newRule);
					CreateCorrelationFilterForRule(newRule,editedRuleDetails);
					getInstance().add(newRule);
					// The child joins both this catalog and the rule set of the "LogRecord"
					// category in the RulesEngine.
					RulesEngine.getInstance().get(DataCtgyCatalog.getInstance().getId("LogRecord")).add(newRule);
				}
			}
			getInstance();
			parentRulesMap.put(customRule.getId(), customRule);
		}
		// This rebuild runs even for a null request, as long as session 1 and its rule set exist.
		RulesSession rsess = (RulesSession)RulesEngine.getInstance().get(Integer.valueOf(1));
		if(rsess != null){
			RuleSet ruleSet = rsess.getRuleSet();
			if(ruleSet != null){
				rsess.getRuleSetIndex().clear();
				Integer[] ctgylist = DataCtgyCatalog.getInstance().getIdList();
				if(ctgylist==null || ctgylist.length==0){
					return;
				}
				for(int i = 0; i < ctgylist.length; i++){
					getInstance().build(ctgylist[i]);
				}
			}
		}

	}
	/**
	 * Filter rows are stored first, then the in-memory filter is set from the same request.
	 */
	public void CreateCorrelationFilterForRule(NbaRule newRule,RuleEditDetails editedRuleDetails){
		addRuleFilterDetailsToDB(newRule,editedRuleDetails);
		setRuleFilterForRule(newRule,editedRuleDetails);
	}
	/**
	 * The filter flag follows RuleFilterCriteria.isFilterActive(), and the criteria object is
	 * attached only when the filter is active.
	 */
	public void setRuleFilterForRule(NbaRule nbaRule,RuleEditDetails editedRuleDetails){
		RuleFilterCriteria ruleFilterCriteria= new RuleFilterCriteria();
		ruleFilterCriteria.setDestHostList(editedRuleDetails.getDestHostList());
		ruleFilterCriteria.setSourceHostList(editedRuleDetails.getSourceHostList());
		ruleFilterCriteria.setUserNameList(editedRuleDetails.getUserNameList());
		nbaRule.setRuleFilter(ruleFilterCriteria.isFilterActive());
		if(nbaRule.isFilterSetForRule()){
			nbaRule.setFilterCriteria(ruleFilterCriteria);
		}
	}
	
	
	
	/**
	 * Writes one CorrelationFilter row for each non-empty comma string, using the same Exclude
	 * names that selectConf reads back. All rows go in a single add, and a failure is logged with
	 * none of them stored.
	 */
	public void addRuleFilterDetailsToDB(NbaRule newRule,RuleEditDetails editedRuleDetails){
		try{
			String filterType = new String();
			String filterVal = new String();
			DataObject db = DataAccess.constructDataObject();
			Persistence pers=null;
			pers=PersistenceDBUtil.getPersistence();
			if(editedRuleDetails.commaSepUserNames!=null && !editedRuleDetails.commaSepUserNames.isEmpty()){
				filterType = "Exclude User";
				filterVal = editedRuleDetails.commaSepUserNames;
				Row expRow1 = new Row("CorrelationFilter");
				expRow1.set("ruleid",newRule.getId());
				expRow1.set("Criteria",filterType);
				expRow1.set("Value",filterVal);
				db.addRow(expRow1);
			}
			if(editedRuleDetails.commaSepDestHosts!=null && !editedRuleDetails.commaSepDestHosts.isEmpty()){
				filterType = "Exclude Destination";
				filterVal = editedRuleDetails.commaSepDestHosts;
				Row expRow1 = new Row("CorrelationFilter");
				expRow1.set("ruleid",newRule.getId());
				expRow1.set("Criteria",filterType);
				expRow1.set("Value",filterVal);
				db.addRow(expRow1);
			}
			if(editedRuleDetails.commaSepSourceHosts!=null && !editedRuleDetails.commaSepSourceHosts.isEmpty()){
				filterType = "Exclude Source";
				filterVal = editedRuleDetails.commaSepSourceHosts;
				Row expRow1 = new Row("CorrelationFilter");
				expRow1.set("RULEID",newRule.getId());
				expRow1.set("CRITERIA",filterType);
				expRow1.set("VALUE",filterVal);
				db.addRow(expRow1);
			}
			pers.add(db);
		}catch(Exception ex){
                    Logger.getLogger(RuleCatalog.class.getName()).log(java.util.logging.Level.INFO,null,ex);
                }
	}



	/**
	 * Stores one RuleMap row with status 1, linking the rule to its first context and that
	 * context's first stream. A rule with no context or stream throws, and the error is logged
	 * with no row written.
	 */
	public void addRuleMapDetailsToDB(NbaRule newRule) {
		try{
			DataObject db = DataAccess.constructDataObject();
			Persistence pers=null;
			pers=PersistenceDBUtil.getPersistence();
			Row expRow1 = new Row("RuleMap");
			expRow1.set("NBARULE",newRule.getId());
			expRow1.set("STATUS",1);
			expRow1.set("CONTEXT",newRule.getContextList()[0]);
			expRow1.set("STREAM", newRule.getStreamList(newRule.getContextList()[0])[0]);
			db.addRow(expRow1);
			pers.add(db);
		}catch(Exception ex){
                    Logger.getLogger(RuleCatalog.class.getName()).log(java.util.logging.Level.INFO,null,ex);
                }
		
	}



	/**
	 * Stores one FieldPoint row for each range of each field, each row in its own add, so a failed
	 * row does not stop the others. Every row is stored with FLAG 0 under the EVID field. For
	 * example, ranges with points 10 and 20 become two rows with POINTVALUE "10" and "20".
	 */
	public void addFieldPointDetailsToDB(NbaRule newRule) {
		Integer[] fieldList = newRule.getFieldList();
		for(int i=0;i<fieldList.length;i++){
			Range[] rangeList = newRule.getRangeList(fieldList[i]);
			for(int j=0;j<rangeList.length;j++){
				try{
					DataObject db = DataAccess.constructDataObject();
					Persistence pers=null;
					pers=PersistenceDBUtil.getPersistence();
				
					Row expRow1 = new Row("FieldPoint");
					expRow1.set("RID",newRule.getId());
					expRow1.set("FLAG",0);
					// Each range must be a LongRange; any other type throws for that row only, and
					// the error is logged.
					LongRange lRange = (LongRange)rangeList[j];
					Long evId = lRange.getPoint();
					expRow1.set("POINTVALUE",Long.toString(evId));
					expRow1.set("FIELD",FieldCatalog.getInstance().get("EVID").getId());
					db.addRow(expRow1);
					pers.add(db);
				}
				catch(Exception ex){Logger.getLogger(RuleCatalog.class.getName()).log(java.util.logging.Level.INFO,null,ex);}
			}
		}
	}   
	/**
	 * this method is used for testing purpose, the code which needs to be tested
	 * should be added to toString()
	 * For Eg: when we use the RuleCatalog.getInstance().toTestLog(),
	 * then we should get the buffered data (xml format) in
	 * <server.home>/NBA/logs/RuleCatalog_TestLog.xml file, if that file is empty
	 * This will help to verify some changes quickly
	 */ 
	public void toTestLog(){
		// Does nothing when the catalog is empty, because toString() then returns null.
		String content = toString();
		if(content==null || content.trim().equals("")){return;}
		BufferedWriter bwriter = null;
		try{
			File f = new File(System.getProperty("server.home")+File.separator+"NBA"+File.separator+"logs"+File.separator+"RuleCatalog_TestLog.xml");
			// The file is opened for appending but written only while still empty, so it holds the
			// first dump and later calls add nothing.
			FileWriter fwriter = new FileWriter(f,true);
			bwriter = new BufferedWriter(fwriter);
			if(f.length()==0){
				bwriter.write(content);
				bwriter.flush();
			}
		}
		catch(Exception ioex){ioex.printStackTrace();}
		finally{
			if(bwriter!=null){try{bwriter.close();}catch(Exception cex){cex.printStackTrace();}}
		}
	}
	/**
	 * The logic/code/wrapping block needs to be tested has to write here..
	 * So that can verify the changes quickly using toTestLog()
	 */
	public String toString(){
		// Returns null for an empty catalog. Otherwise it wraps each category's RuleSet text in a
		// DataCtgy element named through DataCtgyCatalog.
		if(size()==0){return null;}
		StringBuffer content = new StringBuffer();
		content.append("<RuleCatalog>\r\n");
		Integer[] ctgylist = getIdList();
		for(int i = 0; i < ctgylist.length; i++){
			content.append("    <DataCtgy ctgy=\""+DataCtgyCatalog.getInstance().getName(ctgylist[i])+"\""+">"+"\r\n");
			RuleSet rset = get(ctgylist[i]);
			if(rset!=null){
				content.append("        "+rset.toString()+"\r\n");
			}
			content.append("    </DataCtgy>");
		}
		content.append("</RuleCatalog>");
		return content.toString();
	}
	
	/**
	 * Builds a fresh rule-id-to-field-names map straight from the database, without using the
	 * catalog or the static map. Each stream's field ids come from StreamField, and each name from
	 * a separate Field query. An exception stops the scan and returns what was gathered so far.
	 */
	public static Map<Long,Object> getRuleFields(){
		Map<Long,Object> ruleIdToFieldsMap = null;
		ruleIdToFieldsMap = new HashMap<Long, Object>();
		SelectQuery sqry = new SelectQueryImpl(new Table("NbaRule"));
		sqry.addSelectColumn(new Column(null,"*"));

		String[] pivot = new String[]{"RID"};
		sqry.addJoin(new Join("NbaRule","RuleMap",pivot,new String[]{"NBARULE"},1));

		try{
			DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);
			Iterator i = sqrydo.getRows("NbaRule");
			for(int cnt=0;i.hasNext();cnt++){
				Row row = (Row)i.next();
				if(row != null){
					Long rid = (Long)row.get("RID");
					if(rid == null){continue;}
					Iterator j = sqrydo.getRows("RuleMap", new Criteria(new Column("RuleMap", "NBARULE"), rid,0));
					for(int subcnt=0;j.hasNext();subcnt++){
						Row subrow = (Row)j.next();
						if(subrow != null){
							Integer strm = (Integer)subrow.get("STREAM");
							if(strm != null){
								String[] outputFieldNames = null;
								SelectQuery squery = new SelectQueryImpl(new Table("StreamField"));
								squery.addSelectColumn(new Column("StreamField","*"));
								Criteria sIdCrit = new Criteria(new Column("StreamField","SID"),strm,0);
								squery.setCriteria(sIdCrit);
								DataObject strmdo = NbaPersistenceRemote.getPersistence().get(squery);
								int resultSize = strmdo.size("StreamField");
								// A stream with no StreamField rows adds nothing, and a later
								// stream of the same rule overwrites an earlier entry.
								if(resultSize == 0){continue;}
								Integer outputFieldsize = Integer.valueOf(resultSize);
								if(outputFieldsize != null){
									Iterator stmitr = strmdo.getRows("StreamField");
									outputFieldNames = new String[outputFieldsize.intValue()];
									for(int k=0;k<outputFieldsize.intValue();k++){
										Row strmRow = (Row)stmitr.next();
										Integer fid = (Integer)strmRow.get("FIELD");
										SelectQuery fquery = new SelectQueryImpl(new Table("Field"));
										fquery.addSelectColumn(new Column("Field","*"));
										Criteria fIdCrit = new Criteria(new Column("Field","ID"),fid,0);
										fquery.setCriteria(fIdCrit);
										DataObject fielddo = NbaPersistenceRemote.getPersistence().get(fquery);
										int flistSize = fielddo.size("Field");
										// A field id with no Field row leaves a null at that
										// position in the name array.
										if(flistSize == 0){continue;}
										Iterator fielditr = fielddo.getRows("Field");
										Row fieldRow = (Row)(fielditr.next());
										outputFieldNames[k] = (String)fieldRow.get("NAME");
									}
									ruleIdToFieldsMap.put(rid, outputFieldNames);
								}
							}
						}
					}
				}
			}
		}catch(Exception ex){ex.printStackTrace();}
		return ruleIdToFieldsMap;
	}
}
