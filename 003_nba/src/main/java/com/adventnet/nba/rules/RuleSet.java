package com.adventnet.nba.rules;

import com.adventnet.nba.dstruct.KeySet;
import com.adventnet.nba.dstruct.Mergeable;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RuleSet implements KeySet
{
	private static final Logger LOGGER = Logger.getLogger(RuleSet.class.getName());
	public static final int RULESET_INTER_RULE =  1; //intersection of rulesets or ruleset and rule
	public static final int RULESET_MINUS_RULE =  2; //difference between rulesets or ruleset and rule
	public static final int RULE_MINUS_RULESET =  3; //difference between rule and ruleset
	public static final int RULESET_UNION_RULE =  4; //union of rulesets or ruleset and rule

	/**
	 * Builds a bitmap whose highest bit (at position size) marks the length;
	 * bit i is set for sequence number i + 1, inverted when isexist is false.
	 */
	static BigInteger getBitMap(Integer[] seqnolist, int size, boolean isexist)
	{
		// A non-positive size or an empty list gives null rather than a bitmap holding only the
		// length bit.
		if( (size <= 0) || (seqnolist == null || seqnolist.length == 0))
		{
			return null;
		}

		BigInteger bitmap = BigInteger.ZERO;
		// The sentinel bit at position size keeps the length when leading sequence numbers are
		// absent. For example, {1,3} with size 4 gives bits 0 and 2 plus bit 4, binary 10101 = 21.
		bitmap = bitmap.setBit(size);
		for(int i=0;i<seqnolist.length;i++)
		{
			// Sequence numbers outside 1..size are skipped silently, so they can never reach or
			// pass the sentinel bit.
			if( seqnolist[i] > 0 && seqnolist[i] <= size )
			{
				bitmap = bitmap.setBit(seqnolist[i] - 1);
			}
		}
		if(isexist)
		{
			return bitmap;
		}
		// bitLength is size + 1 because of the sentinel, so this flips exactly bits 0..size-1. For
		// example, 10101 becomes 11010 = 26, which marks the absent numbers 2 and 4.
		int exclsize = (bitmap.bitLength() - 1);
		for(int i = 0;i < exclsize; i ++)
		{
			bitmap = bitmap.flipBit(i);
		}
		return bitmap;
	}

	static Integer[] getSeqNoList(BigInteger bitmap, boolean isexist)
	{
		// Any valid bitmap has its sentinel bit set, so zero or a negative value is rejected.
		if(bitmap == null || bitmap.compareTo(BigInteger.ZERO) <= 0)
		{
			return null;
		}
		int size = bitmap.bitLength() - 1;
		// The count leaves out the sentinel bit. For example, 21 (10101) gives size 4 and ones 2,
		// so true gives {1,3} and false gives {2,4}.
		int ones = bitmap.bitCount() - 1;
		Integer[] seqnolist = isexist ? new Integer[ones] : new Integer[size - ones];
		int j = 0;
		for(int i = 0; i < size; i++){
			if(bitmap.testBit(i) == isexist){
				seqnolist[j ++] = new Integer(i + 1);
			}
		}
		return seqnolist;
	}

	/**
	 * rmap is keyed by rule id, so id, rule and range listings come back in ascending id order.
	 */
	private TreeMap rmap = null;
	private  HashMap nameIdMap = null;
	private  boolean isseq = false;
	/**
	 * Index 0 always holds a null placeholder so that sequence numbers start at 1. A null at a
	 * higher index is a freed slot.
	 */
	private  ArrayList sequencer = null;
	private  BigInteger seqbitMap = null;

	/**
	 * Creates new RuleSet 
	 */
	public RuleSet(){}

	/**
	 * Creates new RuleSet with sequence if isseq == true and vice versa
	 * @param isseq if this set is sequencable set or not
	 */
	public RuleSet(boolean isseq)
	{
		this.isseq = isseq;
	}

	public Object clone()
	{
		RuleSet newrset = new RuleSet();

		newrset.setSequence(this.isSequence());
		// An empty source has null maps, so only the sequence flag is carried over.
		if(this.isEmpty()){
			return newrset;
		}

		newrset.rmap = (TreeMap) this.rmap.clone();
		newrset.nameIdMap = (HashMap) this.nameIdMap.clone();
		if(isSequence())
		{
			newrset.sequencer = (ArrayList) this.sequencer.clone();
		}
		return newrset;

	}

	/**
	 * Returns merged RuleSet of two keysets
	 * @param rst of type keyset
	 * @return resultant RuleSet
	 */
	public RuleSet mergeTo(Mergeable rst){
		return merge(this,rst);
	}

	/**
	 * Returns the difference RuleSet between two keysets
	 * this.kst - rst.kst
	 * @param rst of type Mergeable
	 * @return resultant RuleSet
	 */
	public RuleSet demergeTo(Mergeable rst){
		return demerge(this,rst);
	}

	public RuleSet merge(Mergeable rst1, Mergeable rst2)
	{
		if(rst1 != null && !(rst1 instanceof RuleSet)){
			return null;
		}
		if(rst2 != null && !(rst2 instanceof RuleSet)){
			return null;
		}
		boolean empty1 = (rst1 == null) ? true : rst1.isEmpty();
		boolean empty2 = (rst2 == null) ? true : rst2.isEmpty();
		// Two empty or null inputs give null, not an empty set. The same applies to a non-RuleSet
		// input.
		if(empty1 && empty2){
			return null;
		}

		if(empty1)
		{
			// Copy only set2
			RuleSet newrset = new RuleSet();
			RuleSet rset2 = (RuleSet) rst2;
			newrset.setSequence(rset2.isSequence());
			newrset.rmap = (TreeMap)rset2.rmap.clone();
			newrset.nameIdMap = (HashMap)rset2.nameIdMap.clone();

			if(newrset.isSequence())
			{
				newrset.sequencer = (ArrayList)rset2.sequencer.clone();
			}
			return newrset;
		}
		else if(empty2)
		{
			// Copy only set1
			RuleSet newrset = new RuleSet();
			RuleSet rset1 = (RuleSet) rst1;
			newrset.setSequence(rset1.isSequence());
			newrset.rmap = (TreeMap)rset1.rmap.clone();
			newrset.nameIdMap = (HashMap)rset1.nameIdMap.clone();

			if(newrset.isSequence())
			{
				newrset.sequencer = (ArrayList)rset1.sequencer.clone();
			}

			return newrset;
		}
		RuleSet newrset = new RuleSet();
		RuleSet rset1 = (RuleSet) rst1;
		RuleSet rset2 = (RuleSet) rst2;

		newrset.setSequence(rset1.isSequence());
		newrset.rmap = (TreeMap) rset1.rmap.clone();
		// On a shared id, the rule from rst2 replaces the one from rst1.
		newrset.rmap.putAll(rset2.rmap);

		newrset.nameIdMap = (HashMap)rset1.nameIdMap.clone();
		Rule[] rlist2 = rset2.getList();
		for(int i = 0; i < rlist2.length; i ++)
		{
			Rule prevR = rset1.get(rlist2[i].getId());
			if(prevR != null)
			{
				newrset.nameIdMap.remove(prevR.getName());
			}
		}
		newrset.nameIdMap.putAll(rset2.nameIdMap);

		if(newrset.isSequence())
		{
			// The sequence is rebuilt from the merged ids in ascending order. Freed slots are
			// dropped, so earlier sequence numbers can change.
			newrset.sequencer =  new ArrayList();
			newrset.sequencer.add(null);// dummy starts with 1
			newrset.sequencer.addAll(1,newrset.rmap.keySet());
		}

		return newrset;
	}

	public RuleSet demerge(Mergeable rst1, Mergeable rst2)
	{
		if(rst1 != null && !(rst1 instanceof RuleSet)){
			return null;
		}
		if(rst2 != null && !(rst2 instanceof RuleSet)){
			return null;
		}
		boolean empty1 = (rst1 == null) ? true : rst1.isEmpty();
		boolean empty2 = (rst2 == null) ? true : rst2.isEmpty();
		if(empty1 && empty2){
			return null;
		}

		// Subtracting from an empty set gives null.
		if(empty1)
		{
			return null;
		}
		else if(empty2)
		{
			// Copy only set1
			RuleSet newrset = new RuleSet();
			RuleSet rset1 = (RuleSet) rst1;
			newrset.setSequence(rset1.isSequence());
			newrset.rmap = (TreeMap)rset1.rmap.clone();
			newrset.nameIdMap = (HashMap)rset1.nameIdMap.clone();

			if(newrset.isSequence())
			{
				newrset.sequencer = (ArrayList)rset1.sequencer.clone();
			}
			return newrset;
		}
		RuleSet newrset = new RuleSet();
		RuleSet rset1 = (RuleSet) rst1;
		RuleSet rset2 = (RuleSet) rst2;

		newrset.setSequence(rset1.isSequence());
		newrset.rmap = (TreeMap) rset1.rmap.clone();
		newrset.nameIdMap = (HashMap)rset1.nameIdMap.clone();

		if(newrset.isSequence())
		{
			newrset.sequencer =  (ArrayList)rset1.sequencer.clone();
		}

		// Removing ids one by one leaves freed slots in the copied sequence, so the remaining
		// rules keep their sequence numbers.
		Long[] ridlist = rset2.getIdList();
		for(int i = 0; i < ridlist.length; i ++)
		{
			newrset.remove(ridlist[i]);
		}

		return newrset;
	}

	/**
	 *  Returns number of rules in this RuleSet
	 */
	public int size()
	{
		return  rmap == null ? 0 : rmap.size();
	}

	/**
	 * Checks the RuleSet is empty or not 
	 * @return true if the RuleSet contains no rules
	 */
	public boolean isEmpty()
	{
		return (size() == 0);
	}

	/**
	 * Returns the Id of the Rule by given name
	 * @param name name of the rule in this RuleSet
	 * @return Id if present in this RuleSet null otherwise
	 */
	public Long getId(String name)
	{
		return  (size() == 0) ? null : (Long)nameIdMap.get(name);
	}

	/**
	 * Returns the name of the rule by given Id
	 * @param rid Id of the rule in this RuleSet
	 * @return String name of the rule if present in this RuleSet null otherwise
	 */
	public String getName(Long rid)
	{
		Rule rule = get(rid);
		return (rule == null) ? null : rule.getName();
	}

	public Long[] getIdList()
	{
		if(size() == 0)
		{
			return null;
		}
		Object[] keys = rmap.keySet().toArray();
		Long[] ridlist = new Long[keys.length];
		System.arraycopy(keys,0,ridlist,0,keys.length);
		return ridlist;
	}

	public String[] getNameList()
	{
		if(size() == 0)
		{
			return null;
		}
		Object[] keys = nameIdMap.keySet().toArray();
		String[] nameList = new String[keys.length];
		System.arraycopy(keys,0,nameList,0,keys.length);
		return nameList;
	}

	public Rule[] getList()
	{
		if(size() == 0)
		{
			return null;
		}
		Object[] values = rmap.values().toArray();
		Rule[] rulelist = new Rule[values.length];
		System.arraycopy(values,0,rulelist,0,values.length);
		return rulelist;
	}

	/**
	 * Gets the rule by given Id
	 * @param rid Id of the rule
	 * @return Rule is present in this RuleSet null returns otherwise
	 */
	public Rule get(Long rid)
	{
		return  ( (rid == null) || (size() == 0) ) ? null :  (Rule)rmap.get(rid);
	}
	/**
	 * Gets the rule by given name
	 * @param name name of the rule
	 * @return Rule is present in this RuleSet null returns otherwise
	 */
	public Rule get(String name)
	{
		try
		{
			// An unknown name makes the TreeMap lookup receive a null key, which throws. The catch
			// turns that into null.
			return  (size() == 0) ? null : (Rule)rmap.get(nameIdMap.get(name));
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	/**
	 * Checks if the rule id present in this RuleSet
	 * @param rid Id of the rule
	 * @return true if the Rule is present in this RuleSet
	 */
	public boolean contains(Long rid)
	{
		return (get(rid) != null);
	}

	/**
	 * Adds the given rule to this RuleSet if rule is valid.
	 * if the rule already there in this RuleSet rule is updated.
	 * @param rule instance of Rule
	 */
	public void add(Rule rule)
	{
		if(!Rule.isValid(rule))
		{
			LOGGER.log(Level.INFO, "Rule Add fail in RSET for rule::" + rule.getName());
			return;
		}
		Long rid = rule.getId();

		Rule prevR = null;
		if(size() == 0)
		{
			rmap = new TreeMap();
			nameIdMap = new HashMap();
		}
		else
		{
			// The name held by the replaced rule is removed first, so a renamed rule leaves no
			// stale name-to-id entry.
			prevR = (Rule)rmap.get(rid);
			if(prevR != null)
			{
				nameIdMap.remove(prevR.getName());
			}
		}
		rmap.put(rid,rule);
		nameIdMap.put(rule.getName(),rid);

		if(!isSequence())
		{
			return;
		}

		if(seqsize() == 0)
		{
			sequencer = new ArrayList();
			sequencer.add(null);
			sequencer.add(rid);
			return;
		}

		// A rule that is only updated keeps its existing sequence number.
		if(sequencer.contains(rid))
		{
			//updated rule
			return;
		}

		// An index greater than 0 excludes the placeholder. Only the highest freed slot is reused,
		// and otherwise the rule goes at the end.
		if(sequencer.lastIndexOf(null) > 0)
		{
			// reuse the last free slot
			int lastindex = sequencer.lastIndexOf(null);
			sequencer.remove(lastindex);
			sequencer.add(lastindex,rid);
		}
		else
		{
			sequencer.add(rid);
		}
	}

	/**
	 * Removes the rule from RuleSet by given Id
	 * @param rid Id of the Rule
	 */
	public void remove(Long rid)
	{
		if((rid == null) || (size() == 0))
		{
			return;
		}
		Rule prevR = (Rule)rmap.remove(rid);
		if(prevR == null)
		{
			return;
		}
		nameIdMap.remove( (String)prevR.getName());

		// This runs whether or not the set is sequenced, but sequencer stays null for
		// non-sequenced sets.
		if(seqsize() > 0)
		{
			int seqno = sequencer.indexOf(rid);
			if(seqno == -1)
			{
				return;
			}
			// Only the last slot is actually removed. Any other slot is nulled so the sequence
			// numbers after it do not shift.
			if(seqno == (sequencer.size() - 1))
			{
				sequencer.remove(rid);
			}
			else
			{
				sequencer.set(seqno,null);
			}
		}
	}

	public void clear()
	{
		// After a clear, size() is 0 and add rebuilds the maps and sequence.
		rmap = null;
		nameIdMap = null;
		sequencer = null;
	}

	public Integer[] getFieldList()
	{
		if(size() == 0)
		{
			return null;
		}
		Rule[] rlist = getList();
		if(rlist == null || rlist.length == 0)
		{
			return null;
		}
		TreeMap frangeMap = new TreeMap();
		for(int i=0;i<rlist.length;i++)
		{
			// Parent rules do not add fields. The TreeMap merges duplicate field ids and sorts
			// them ascending.
			if(!rlist[i].isParentRule())
			{
				frangeMap.putAll(rlist[i].getRangeMap());
			}
		}
		Object[] keys = frangeMap.keySet().toArray();
		Integer[] fidlist = new Integer[keys.length];
		System.arraycopy(keys,0,fidlist,0,keys.length);
		return fidlist;
	}

	public Integer[] getFieldList(Long rid, boolean isexist)
	{
		Rule rule = get(rid);
		if(rule == null)
		{
			return null;
		}
		Integer[] flist = getFieldList();
		if(flist == null || flist.length == 0)
		{
			return null;
		}
		ArrayList matchfidList = new ArrayList();
		for(int i = 0; i < flist.length; i ++)
		{
			// Fields are drawn from the whole set and kept when this rule has them (true) or lacks
			// them (false).
			if(rule.containsField(flist[i]) == isexist)
			{
				matchfidList.add(flist[i]);
			}
		}
		Object[] keys = matchfidList.toArray();
		Integer[] fidlist = new Integer[keys.length];
		System.arraycopy(keys,0,fidlist,0,keys.length);
		return fidlist;
	}

	public Integer[] getFieldList(Long rid, int area)
	{
		if(get(rid) == null)
		{
			return null;
		}
		if(area == RULESET_INTER_RULE)
		{
			return getFieldList(rid, true);
		}
		if(area == RULESET_MINUS_RULE)
		{
			return getFieldList(rid, false);
		}
		if(area == RULE_MINUS_RULESET)
		{
			return null; //as minus not possible
		}
		if(area == RULESET_UNION_RULE)
		{
			return getFieldList();
		}
		return null;
	}

	public Long[] getRuleList(Integer fid, boolean isexist)
	{
		if(size() == 0)
		{
			return null;
		}
		Rule[] rlist = getList();
		if(rlist == null || rlist.length == 0)
		{
			return null;
		}
		ArrayList matchridList = new ArrayList();
		for(int i = 0; i < rlist.length; i ++)
		{
			if(rlist[i].containsField(fid) == isexist)
			{
				matchridList.add(rlist[i].getId());
			}
		}
		Object[] keys = matchridList.toArray();
		Long[] ridlist = new Long[keys.length];
		System.arraycopy(keys,0,ridlist,0,keys.length);
		return ridlist;
	}

	BigInteger getSeqBitMap()
	{
		return seqbitMap;
	}

	void setSeqBitMap(BigInteger seqbitMap)
	{
		this.seqbitMap = seqbitMap;
	}

	/**
	 * if the set has sequence or not
	 * @return true if this RuleSet maintains sequence mapping else false.
	 */
	boolean isSequence()
	{
		return isseq;
	}
	/**
	 * Sets whether this RuleSet keeps a sequence; only takes effect while the set is empty.
	 */
	void setSequence(boolean isseq)
	{
		// The flag can change only while the set is empty, so existing rules never lose or gain a
		// sequence.
		if(size() == 0)
		{
			this.isseq = isseq;
		}
	}

	int seqsize()
	{
		return (sequencer == null ? 0 : sequencer.size());
	}

	Integer getSeqNo(Long rid)
	{
		if( !isSequence() || ( seqsize() == 0) )
		{
			return null;
		}
		if(rid == null)
		{
			return null;
		}
		int pos = sequencer.indexOf(rid);
		// rid is non-null here, so the placeholder at index 0 is never matched and a found
		// position is at least 1.
		return (pos == -1) ? null : new Integer(pos) ;
	}

	Long getRuleId(Integer seqno)
	{
		if(!isSequence() || ( seqsize() == 0) )
		{
			return null;
		}
		if(seqno == null || ((seqno.intValue() < 0 ) || (seqno.intValue() >= seqsize())) )
		{
			return null;
		}
		return (Long)sequencer.get(seqno.intValue());
	}

	Long[] getRuleIdList(Integer[] seqnolist)
	{
		if(!isSequence() || ( seqsize() == 0) )
		{
			return null;
		}
		if(seqnolist == null || seqnolist.length == 0)
		{
			return null;
		}
		Long[] ridlist = new Long[seqnolist.length];
		for(int i = 0; i < seqnolist.length; i ++)
		{
			// A null sequence number gives a null id at the same index.
			ridlist[i] = (seqnolist[i] == null) ? null : (Long)sequencer.get(seqnolist[i].intValue());
		}
		return ridlist;
	}

	Integer[] getSeqNoList(Long [] ridlist)
	{
		if(!isSequence() || ( seqsize() == 0) )
		{
			return null;
		}
		if(ridlist == null || ridlist.length == 0)
		{
			return null;
		}
		Integer[] seqnolist = new Integer[ridlist.length];
		for(int i = 0; i < ridlist.length; i ++)
		{
			int pos = sequencer.indexOf(ridlist[i]);
			// An id not in the sequence gives a null at the same index.
			seqnolist[i] = (pos == -1) ? null : new Integer(pos) ;
		}
		return seqnolist;
	}

	Integer[] getSeqNoList()
	{
		Long[] ridlist = getIdList();
		return (getSeqNoList(ridlist));
	}

	BigInteger getBitMapKey()
	{
		Long[] ridlist = getIdList();
		return (ridlist == null ? null : null);
	}

	BigInteger computeSeqBitMap(Long[] ridlist)
	{
		// seqsize() - 1 excludes the placeholder, so the length is the highest slot. For example,
		// sequencer [null,10,20,30] with ids {10,30} gives seqnos {1,3} and size 3, binary 1101 =
		// 13.
		return getBitMap(getSeqNoList(ridlist), seqsize() - 1, true);
	}

	public String toString()
	{
		if(size() == 0)
		{
			// An empty set gives null, not an empty element.
			return null;
		}
		Rule[] rlist = getList();
		if(rlist == null || rlist.length == 0)
		{
			return null;
		}
		StringBuffer content = new StringBuffer();
		content.append("<RuleSet" );
		content.append("  size=\"" + size() + "\"" );
		content.append("  isseq=\"" + isSequence() + "\"" );
		content.append(">\r\n");
		for(int i=0;i<rlist.length;i++)
		{
			content.append("   "+ rlist[i].toString() + "\r\n");
		}
		if(!isSequence())
		{
			content.append("</RuleSet>");
			return content.toString();
		}

		Long[] ridlist = getIdList();
		for(int i=0;i<ridlist.length;i++)
		{
			content.append("    <Sequence" );
			content.append(" ruleid=\"" + ridlist[i] + "\"" );
			content.append(" seqno=\"" + getSeqNo(ridlist[i]) + "\"" );
			content.append("/>\r\n");

		}
		content.append("</RuleSet>");
		return content.toString();
	}

}
