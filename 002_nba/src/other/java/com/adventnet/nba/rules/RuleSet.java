package com.adventnet.nba.rules;

import com.adventnet.nba.dstruct.KeySet;
import com.adventnet.nba.dstruct.Mergeable;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/** ---------------------------------------------------------------------------
* A rule set is a <tt>KeySet</tt> of <tt>Rule</tt> objects.  Rules contained in a rule set are
* uniquely identified by their ids.  The id to name mapping of the rules is
* also maintained.<br>
* <p>
* Rules in a rule set can be either unsequenced or sequenced according to their
* index position.  If the <tt>isSequence</tt> flag is set to <tt>true</tt>, then
* the rules in the set are sequenced.</p>
*/
public class RuleSet implements KeySet
{
	/** internal map of rules.<br>
	 */
	private TreeMap rmap=null;

	/** internal map of rule to name mapping.<br>
	 */
	private HashMap nameIdMap=null;

	/** flag to indicate whether this <code>RuleSet</code> is sequenced or not.<br>
	 */
	private boolean isseq=false;

	/** list of sequence ids of the rules.<br>
	 */
	private ArrayList sequencer=null;

	/** bitmap representing the rules existing in the rule sequence<br>
	 */
	private BigInteger seqbitMap=null;

	/** Area constant (rule set intersect rule).<br>
	 */
	public static final int RULESET_INTER_RULE=1;
	/** Area constant (rule set minus rule).<br>
	 */
	public static final int RULESET_MINUS_RULE=2;
	/** Area constant (rule minus rule set).<br>
	 */
	public static final int RULE_MINUS_RULESET=3;
	/** Area constant (rule set union rule).<br>
	 */
	public static final int RULESET_UNION_RULE=4;
	
	/** Constructs an empty, non-sequenced rule set.
	 */
	public RuleSet()
	{
	}
	/** Constructor to construct a nonsequenced or sequenced rule set.<br>
	 * The rule set is not complete at this point and needs to be populated.<br>
	 *
	 *  @param isSeq boolean value to indicate whether this rule set is sequenced or not.<br>
	 *  		 <code>true</code> indicates a sequenced rule set.<br>
	 * 				<code>false</code> indicates a non-sequenced rule set.<br>
	 */
	public RuleSet(boolean isSeq)
	{
		isseq=isSeq;
	}
	/** Returns a copy (<bold>cloned</bold> copy) of this <code>
	 * RuleSet</code> instance.<br>
	 *
	 * @return an object representing a copy of this <code>RuleSet</code> instance.<br>
	 * 			An empty <code>RuleSet</code> will be returned if the current rule set is empty.<br>
	 */
	public Object clone()
	{
		RuleSet newrset=new RuleSet();
		// The flag is set while the copy is still empty, because setSequence ignores changes once
		// the set holds rules. The maps are shallow copies, so the Rule objects are shared with
		// this set.
		newrset.setSequence(this.isSequence());
		if(this.isEmpty()) return newrset;
		newrset.rmap=(TreeMap)this.rmap.clone();
		newrset.nameIdMap=(HashMap)this.nameIdMap.clone();
		if(this.isSequence()) newrset.sequencer=(ArrayList)this.sequencer.clone();
		return newrset;
	}
	/** Returns a rule set that is got by merging the supplied <code>KeySet</code>
	 * instance with the current rule set.<br>
	 * This method internally invokes the <code>merge</code> method and returns
	 * the merged <code>RuleSet</code> result.<br>
	 * Only the rule ids <bold>union</bold> should be performed.<br>
	 *
	 * @param rst a <code>KeySet</code> instance that should be merged with current rule set.<br>
	 *
	 * @return a rule set object representing the merged result.<br>
	 * 		<code>null</code> if the <code>RuleSet</code> could not be merged.<br>
	 * @see #merge(Mergeable rst1,Mergeable rst2)
	 */
	public RuleSet mergeTo(Mergeable rst)
	{
		// Returns a new set and leaves this set unchanged.
		return this.merge(this,rst);
	}
	/** Returns a rule set that is got by demerging the supplied <code>KeySet</code>
	 * instance from the current rule set.<br>
	 * This method internally invokes the <code>demerge</code> method and returns
	 * the demerged <code>RuleSet</code> result.<br>
	 * Only the rule ids <bold>minus</bold> should be performed.<br>
	 *
	 * @param rst a <code>KeySet</code> instance that should be demerged with current rule set.<br>
	 *
	 * @return a rule set object representing the demerged result.<br>
	 * 		<code>null</code> if the <code>RuleSet</code> could not be demerged.<br>
	 * @see #demerge(Mergeable rst1,Mergeable rst2)
	 */
	public RuleSet demergeTo(Mergeable rst)
	{
		// Returns a new set and leaves this set unchanged.
		return this.demerge(this,rst);
	}
	/** Returns a rule set that is got by merging the two supplied <code>KeySet</code>s.<br>
	 * If both <code>KeySet</code> objects are themselves <code>RuleSet</code>s, then the
	 * merged result includes both the sets of rule ids.<br>
	 * If any of the supplied <code>KeySet</code> is not <code>null</code> and not a <code>RuleSet</code>,
	 * then <code>null</code> will be returned.<br>
	 * If one of the supplied <code>KeySet</code>s is <code>null</code> or empty,
	 * then a <code>RuleSet</code> containing the rules of the other <code>KeySet</code>
	 * will be returned.<br>
	 * If both <code>KeySet</code> objects are <code>null</code> or empty,
	 * then <code>null</code> will be returned.<br>
	 *
	 * @param rst1 <code>KeySet</code> object representing the first set.<br>
	 * @param rst2 <code>KeySet</code> object representing the second set.<br>
	 *
	 * @return a rule set object representing the merged result.<br>
	 * 		<code>null</code> if both <code>KeySet</code>s could not be merged.<br>
	 */
	public RuleSet merge(Mergeable rst1,Mergeable rst2)
	{
		// Both arguments must be null or RuleSet; any other Mergeable makes the whole merge return
		// null.
		if((rst1 != null && !(rst1 instanceof RuleSet)) || (rst2 != null && !(rst2 instanceof RuleSet))) return null;
		boolean empty1=(rst1 == null) ? true:rst1.isEmpty();
		boolean empty2=(rst2 == null) ? true:rst2.isEmpty();
		// both rule sets are empty
		if(empty1 && empty2) return null;
		if(empty1)
		{
			RuleSet newrset=new RuleSet();
			RuleSet rset2=(RuleSet)rst2;
			newrset.setSequence(rset2.isSequence());
			newrset.rmap=(TreeMap)rset2.rmap.clone();
			newrset.nameIdMap=(HashMap)rset2.nameIdMap.clone();
			if(newrset.isSequence())
			{
				newrset.sequencer=(ArrayList)rset2.sequencer.clone();
			}
			return newrset;
		}
		if(empty2)
		{
			RuleSet newrset=new RuleSet();
			RuleSet rset1=(RuleSet)rst1;
			newrset.setSequence(rset1.isSequence());
			newrset.rmap=(TreeMap)rset1.rmap.clone();
			newrset.nameIdMap=(HashMap)rset1.nameIdMap.clone();
			if(newrset.isSequence())
			{
				newrset.sequencer=(ArrayList)rset1.sequencer.clone();
			}
			return newrset;
		}
		RuleSet newrset=new RuleSet();
		RuleSet rset1=(RuleSet)rst1;
		RuleSet rset2=(RuleSet)rst2;
		newrset.setSequence(rset1.isSequence());
		newrset.rmap=(TreeMap)rset1.rmap.clone();
		// On a duplicate id, the rule from the second set replaces the one from the first.
		newrset.rmap.putAll(rset2.rmap);
		newrset.nameIdMap=(HashMap)rset1.nameIdMap.clone();
		newrset.nameIdMap.putAll(rset2.nameIdMap);
		if(newrset.isSequence())
		{
			// The merged sequence is rebuilt in ascending id order after the placeholder, so
			// earlier positions from either set are not kept.
			newrset.sequencer=new ArrayList();
			newrset.sequencer.add(null);
			newrset.sequencer.addAll(1,newrset.rmap.keySet());
		}
		return newrset;
	}
	/** Returns a rule set that is got by demerging the second supplied <code>KeySet</code>
	 * from the first.<br>
	 * If any of the supplied <code>KeySet</code> is not <code>null</code> and not a <code>RuleSet</code>,
	 * then <code>null</code> will be returned.<br>
	 * If the first <code>KeySet</code> is <code>null</code> or empty,
	 * then <code>null</code> will be returned.<br>
	 * If the second <code>KeySet</code> is <code>null</code> or empty,
	 * then a rule set containing the first <code>KeySet</code> will be returned.<br>
	 * If both <code>KeySet</code> objects are non-empty <code>RuleSet</code>s, then the
	 * demerged result contains the rules of the first set minus the rule ids of the second.<br>
	 *
	 * @param rst1 <code>KeySet</code> object representing the first set.<br>
	 * @param rst2 <code>KeySet</code> object representing the second set.<br>
	 *
	 * @return a rule set object representing the demerged result.<br>
	 * 		<code>null</code> if the first <code>KeySet</code> could not be merged.<br>
	 */
	public RuleSet demerge(Mergeable rst1,Mergeable rst2)
	{
		if((rst1 != null && !(rst1 instanceof RuleSet)) || (rst2 != null && !(rst2 instanceof RuleSet))) return null;
		boolean empty1=(rst1 == null) ? true:rst1.isEmpty();
		boolean empty2=(rst2 == null) ? true:rst2.isEmpty();
		// both rule sets are empty
		if(empty1 && empty2) return null;
		// Subtracting from an empty or null first set yields null, not an empty set.
		if(empty1) return null;
		if(empty2)
		{
			RuleSet newrset=new RuleSet();
			RuleSet rset1=(RuleSet)rst1;
			newrset.setSequence(rset1.isSequence());
			newrset.rmap=(TreeMap)rset1.rmap.clone();
			newrset.nameIdMap=(HashMap)rset1.nameIdMap.clone();
			if(newrset.isSequence())
			{
				newrset.sequencer=(ArrayList)rset1.sequencer.clone();
			}
			return newrset;
		}
		RuleSet newrset=new RuleSet();
		RuleSet rset1=(RuleSet)rst1;
		RuleSet rset2=(RuleSet)rst2;
		newrset.setSequence(rset1.isSequence());
		newrset.rmap=(TreeMap)rset1.rmap.clone();
		newrset.nameIdMap=(HashMap)rset1.nameIdMap.clone();
		if(newrset.isSequence())
		{
			newrset.sequencer=(ArrayList)rset1.sequencer.clone();
		}
		Integer ridlist[]=rset2.getIdList();
		// Each removal leaves a hole in the copied sequence rather than renumbering, as remove()
		// does.
		for(int i=0;i<ridlist.length;i++) newrset.remove(ridlist[i]);
		return newrset;
	}

	/** Returns the current size of the rule set.<br>
	 *
	 * @return an integer value representing the current size of the rule set.<br>
	 * 			0 if there are no <code>Rule</code>s contained in the <code>RuleSet</code>.<br>
	 */
	public int size()
	{
		return (rmap == null) ? 0:rmap.size();
	}

	/** Returns <tt>true</tt> if the rule set is empty, <tt>false</tt> otherwise.<br>
	 *
	 * @return a boolean value indicating whether the <code>RuleSet</code> is empty.<br>
	 */
	public boolean isEmpty()
	{
		return (size() == 0);
	}
	/** Returns the id of the <code>Rule</code> whose name is as specified.<br>
	 *
	 * @param name name of the target <code>Rule</code>.<br>
	 *
	 * @return <tt>Integer</tt> object representing the id of the <code>Rule</code> if a
	 * 			<code>Rule</code> with the supplied <code>name</code> is contained in this <code>RuleSet</code>,
	 *	 		otherwise <CODE>null</CODE>.<br>
	 */
	public Integer getId(String name)
	{
		// nameIdMap is null while the set is empty, hence the size guard.
		return (size() == 0) ? null:(Integer)nameIdMap.get(name);
	}
	/** Returns the name of the <code>Rule</code> whose id is as specified.<br>
	 *
	 * @param rid id of the target <code>Rule</code>.<br>
	 *
	 * @return String object representing the name of the <code>Rule</code> if a
	 * 			<code>Rule</code> with the supplied <code>id</code> is contained in this <code>RuleSet</code>,
	 *	 		otherwise <CODE>null</CODE>.<br>
	 */
	public String getName(Integer rid)
	{
		Rule rule=this.get(rid);
		return (rule == null) ? null:rule.getName();
	}
	
	/** Returns an array of rule ids contained in this <code>RuleSet</code>.<br>
	 *
	 * @return an <tt>Integer</tt> array containing the rule ids in this <code>RuleSet</code>.<br>
	 * 			<code>null</code> if the <code>RuleSet</code> is empty.<br>
	 */
	public Integer[] getIdList()
	{
		if(this.size() == 0) return null;
		Object keys[]=rmap.keySet().toArray();
		Integer ridlist[]=new Integer[keys.length];
		System.arraycopy(keys,0,ridlist,0,keys.length);
		return ridlist;
	}
	/** Returns the names of the rules contained in this <code>RuleSet</code>.<br>
	 *
	 * @return a <tt>String</tt> array representing the names of the rules present in this <code>RuleSet</code>.<br>
	 * 			<code>null</code> if the <code>RuleSet</code> is empty.<br>
	 */
	public String[] getNameList()
	{
		if(this.size() == 0) return null;
		// Names come out in HashMap order, so this array does not line up with getIdList().
		Object keys[]=nameIdMap.keySet().toArray();
		String nameList[]=new String[keys.length];
		System.arraycopy(keys,0,nameList,0,keys.length);
		return nameList;
	}
	
	/** Returns the rules in this <code>RuleSet</code> as an array.<br>
	 *
	 * @return a <tt>Rule</tt> array representing the rules of this <code>RuleSet</code>.<br>
	 * 			<code>null</code> if the <code>RuleSet</code> is empty.<br>
	 */
	public Rule[] getList()
	{
		if(this.size() == 0) return null;
		Object values[]=rmap.values().toArray();
		Rule rulelist[]=new Rule[values.length];
		System.arraycopy(values,0,rulelist,0,values.length);
		return rulelist;
	}
	/** Returns the <code>Rule</code> whose id is as specified.<br>
	 *
	 * @param rid id of the target <code>Rule</code>.<br>
	 *
	 * @return <tt>Rule</tt> object representing the target <code>Rule</code> if a
	 * 			<code>Rule</code> with the supplied <code>id</code> is contained in this <code>RuleSet</code>,
	 *	 		otherwise <CODE>null</CODE>.<br>
	 */
	public Rule get(Integer rid)
	{
		return (rid == null || this.size() == 0) ? null:(Rule)rmap.get(rid);
	}
	/** Returns the <code>Rule</code> whose name is as specified.<br>
	 *
	 * @param name name of the target <code>Rule</code>.<br>
	 *
	 * @return Rule object representing the target <code>Rule</code> if a
	 * 			<code>Rule</code> with the supplied <code>name</code> is contained in this <code>RuleSet</code>,
	 *	 		otherwise <CODE>null</CODE>.<br>
	 */
	public Rule get(String name)
	{
		try
		{
			// An unknown name yields a null key, and TreeMap.get(null) throws NullPointerException
			// under natural ordering; the catch turns that into null.
			return (this.size() == 0) ? null:(Rule)rmap.get(nameIdMap.get(name));
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	/** Returns whether a rule with supplied id is contained in this <code>RuleSet</code> or not.<br>
	 *
	 * @param rid integer specifying the id of the target rule.<br>
	 *
	 * @return boolean value indicating whether the specified <code>Rule</code>
	 * 			is part of the <code>RuleSet</code> or not.<br>
	 */
	public boolean contains(Integer rid)
	{
		return (this.get(rid) != null);
	}
	/** Adds the specifed <code>Rule</code> to this <code>RuleSet</code>.<br>
	 * If a <code>Rule</code> with the same <code>id</code> is already present in
	 * the <code>RuleSet</code>, then that instance will be replaced with the new 
	 * <code>Rule</code> instance.<br>
	 * If the <code>RuleSet</code> is predefined to be a sequenced rule set, then the
	 * <code>Rule</code> will be added to the corresponding sequence position in the
	 * <code>RuleSet</code>.<br>
	 *
	 * @param rule <code>Rule</code> object which needs to be added.<br>
	 */
	public void add(Rule rule)
	{
		if(!Rule.isValid(rule)) return;
		Integer rid=rule.getId();
		// The maps are null after construction or clear(), so they are created on the first add.
		if(this.size() == 0)
		{
			rmap=new TreeMap();
			nameIdMap=new HashMap();
		}
		else
		{
			Rule prevR=(Rule)rmap.get(rid);
			// Drops the old rule's name first, so that renaming a rule under the same id leaves no
			// stale name entry.
			if(prevR != null) nameIdMap.remove(prevR.getName());
		}
		rmap.put(rid,rule);
		// If two ids share a name, the name maps to the rule added last.
		nameIdMap.put(rule.getName(),rid);
		
		if(!this.isSequence()) return;
		if(this.seqsize() == 0)
		{
			// Index 0 of the sequencer is always a null placeholder, so real sequence positions
			// start at 1. This matches the 1-based positions used by getBitMap.
			sequencer=new ArrayList();
			sequencer.add(null);
			sequencer.add(rid);
			return;
		}
		// A rule that replaces one with the same id keeps its existing sequence position.
		if(sequencer.contains(rid)) return;
		// Reuses the last hole left by remove instead of growing the list. Checking for an index
		// above 0 keeps the placeholder at index 0 from ever being taken.
		if(sequencer.lastIndexOf(null) > 0)
		{
			int lastindex=sequencer.lastIndexOf(null);
			sequencer.remove(lastindex);
			sequencer.add(lastindex,rid);
			return;
		}
		sequencer.add(rid);
	}
	/** Removes the <code>Rule</code> with the supplied <code>id</code>, if it is present in the
	 * <code>RuleSet</code>.<br>
	 * If the <code>RuleSet</code> is sequenced, then the <code>Rule</code> will be removed from the
	 * corresponding sequence position also.<br>
	 *
	 * @param rid id of the <code>Rule</code> to be removed.<br>
	 */
	public void remove(Integer rid)
	{
		if(rid == null || this.size() == 0) return;
		Rule prevR=(Rule)rmap.remove(rid);
		if(prevR == null) return;
		nameIdMap.remove(prevR.getName());
		// Non-sequenced sets never create a sequencer, so seqsize() is 0 for them and this block
		// is skipped.
		if(this.seqsize() > 0)
		{
			int seqno=sequencer.indexOf(rid);
			if(seqno == -1) return;
			if(seqno == sequencer.size()-1)
			{
				// An Integer argument selects remove(Object), which removes the id itself rather
				// than the element at an index.
				sequencer.remove(rid);
			}
			else
			{
				// A rule removed from the middle leaves a null hole, so the positions of the rules
				// after it do not shift. Only the last entry actually shrinks the list, and any
				// holes before it stay in place.
				sequencer.remove(seqno);
				sequencer.add(seqno,null);
			}
		}
	}
	/** Clears this <code>RuleSet</code>.<br>
	 * All the <code>Rule</code>s in the <code>RuleSet</code> will be removed and the
	 * empty <code>RuleSet</code> can be reused again.<br>
	 */
	public void clear()
	{
		// After clearing, size() is 0, so the next add() creates fresh maps and a fresh sequencer.
		// The sequence mode and the bitmap are kept.
		rmap=null;
		nameIdMap=null;
		sequencer=null;
	}
	/** Returns an array of field ids contained in this <code>RuleSet</code>.<br>
	 *
	 * @return an <tt>Integer</tt> array containing the field ids in this <code>RuleSet</code>.<br>
	 * 			<code>null</code> if the <code>RuleSet</code> is empty.<br>
	 */
	public Integer[] getFieldList()
	{
		if(this.size() == 0) return null;
		Rule rlist[]=getList();
		if(rlist == null || rlist.length == 0) return null;
		TreeMap frangeMap=new TreeMap();
		for(int i=0;i<rlist.length;i++)
		{
			// A TreeMap collects the field ids from every rule's range map, so the result is
			// sorted and each id appears once; the range values are discarded.
			frangeMap.putAll(rlist[i].getRangeMap());
		}
		Object keys[]=frangeMap.keySet().toArray();
		Integer fidlist[]=new Integer[keys.length];
		System.arraycopy(keys,0,fidlist,0,keys.length);
		return fidlist;
	}
	/** Returns an array of field ids contained in the <code>Rule</code> whose
	 * id is supplied.<br>
	 *
	 * @param rid id of the target <code>Rule</code>.<br>
	 * @param isexist a boolean value indicating the mode of operation.<br>
	 * 		If <code>true</code>, then only those fields which exist in the specified <code>Rule</code>
	 * 			will be returned.<br>
	 * 		If <code>false</code>, then only those fields which do not exist in the specified <code>Rule</code>
	 * 			will be returned.<br>
	 *
	 * @return an <tt>Integer</tt> array containing the field ids in the specified <code>Rule</code>.<br>
	 * 			<code>null</code> if the <code>Rule</code> does not exist or a failure is encountered
	 * 			while processing the <code>Rule</code>.<br>
	 */
	public Integer[] getFieldList(Integer rid,boolean isexist)
	{
		Rule rule=this.get(rid);
		if(rule == null) return null;
		// Candidate fields come from the union over all rules, so with isexist false this gives
		// the fields that other rules use but this rule lacks. If nothing matches, the result is
		// an empty array rather than null.
		Integer flist[]=getFieldList();
		if(flist == null || flist.length == 0) return null;
		ArrayList matchfidList=new ArrayList();
		for(int i=0;i<flist.length;i++)
		{
			if(rule.containsField(flist[i]) == isexist) matchfidList.add(flist[i]);
		}
		Object keys[]=matchfidList.toArray();
		Integer fidlist[]=new Integer[keys.length];
		System.arraycopy(keys,0,fidlist,0,keys.length);
		return fidlist;
	}
	/** Returns an array of field ids contained in the <code>Rule</code> whose
	 * id is supplied.<br>
	 *
	 * @param rid id of the target <code>Rule</code>.<br>
	 * @param area an integer representing an area constant.<br>
	 *
	 * @return an <tt>Integer</tt> array containing the field ids in the specified <code>Rule</code>.<br>
	 * 			<code>null</code> if the <code>Rule</code> does not exist or a failure is encountered
	 * 			while processing the <code>Rule</code>.<br>
	 */
	public Integer[] getFieldList(Integer rid,int area)
	{
		if(this.get(rid) == null) return null;
		if(area == RULESET_INTER_RULE)
		{
			return getFieldList(rid,true);
		}
		else if(area == RULESET_MINUS_RULE)
		{
			return getFieldList(rid,false);
		}
		else if(area == RULE_MINUS_RULESET)
		{
			// The rule's own fields are already part of the union, so this area is always empty
			// and null is returned.
			return null;
		}
		else if(area == RULESET_UNION_RULE)
		{
			return this.getFieldList();
		}
		// Unrecognised area constants give null.
		return null;
	}
	/** Returns an array of rule ids of the rules which contain the
	 * occurrence of the supplied field.<br>
	 *
	 * @param fid id of the target field.<br>
	 * @param isexist a boolean value indicating the mode of operation.<br>
	 * 		If <code>true</code>, then only those rules which have the occurrence of the field
	 * 			will be returned.<br>
	 * 		If <code>false</code>, then only those rules which do not have the occurrence of the field
	 * 			will be returned.<br>
	 *
	 * @return an <tt>Integer</tt> array containing the rule ids filtered for the occurrence of the field.<br>
	 * 			<code>null</code> if the <code>RuleSet</code> is empty.<br>
	 */
	public Integer[] getRuleList(Integer fid,boolean isexist)
	{
		if(this.size() == 0) return null;
		Rule rlist[]=getList();
		if(rlist == null || rlist.length == 0) return null;
		ArrayList matchridList=new ArrayList();
		for(int i=0;i<rlist.length;i++)
		{
			// Rules are visited in ascending id order, so the result is sorted by rule id.
			if(rlist[i].containsField(fid) == isexist) matchridList.add(rlist[i].getId());
		}
		Object keys[]=matchridList.toArray();
		Integer ridlist[]=new Integer[keys.length];
		System.arraycopy(keys,0,ridlist,0,keys.length);
		return ridlist;
	}
	/** Returns a big integer bitmap representation of the sequence positions of
	 * the rules in this <code>RuleSet</code>.<br>
	 *
	 * @return a <tt>BigInteger</tt> object representing the bitmap of the sequence positions.<br>
	 * 			<code>null</code> if it has not been set.<br>
	 */
	BigInteger getSeqBitMap()
	{
		return seqbitMap;
	}
	/** Sets the internal bitmap representation of the sequence positions of
	 * the rules in this <code>RuleSet</code>.<br>
	 *
	 * @param map a <tt>BigInteger</tt> object representing the bitmap of the sequence positions.<br>
	 */
	void setSeqBitMap(BigInteger map)
	{
		seqbitMap=map;
	}
	/** Checks whether the rules in this <code>RuleSet</code> are sequenced or not.<br>
	 *
	 * @return a boolean value which is <code>true</code> if the rules are sequenced,
	 * 			otherwise <code>false</code>.<br>
	 */
	boolean isSequence()
	{
		return isseq;
	}
	/** Sets whether the rules in this <code>RuleSet</code> should be sequenced or not.<br>
	 * If the rule set has already got a list of rules, then any change to the sequence
	 * mode will not be done.<br>
	 *
	 * @param isSeq a boolean value indicating whether sequencing should be enabled or not.<br>
	 * 			<code>true</code> will enable sequencing of the rules.<br>
	 *
	 */
	void setSequence(boolean isSeq)
	{
		// The mode can only change while the set is empty. Callers that copy a set must therefore
		// call this before assigning its maps.
		if(this.size() == 0) isseq=isSeq;
	}
	/** Returns an integer value representing the number of sequences in the <code>RuleSet</code>.<br>
	 * For a non-sequenced <code>RuleSet</code>, the size is always returned as zero (0).<br>
	 *
	 * @return an integer value indicating the size of the sequenced rules in the rule set.<br>
	 * 			0 if the <code>RuleSet</code> is empty and/or nonsequenced.<br>
	 */
	int seqsize()
	{
		return (sequencer == null) ? 0:sequencer.size();
	}
	/** Returns the sequence position of the rule identified by the supplied
	 * id.<br>
	 * An integer value greater than or equal to zero (&gt;=0) represents the
	 * sequence position of the rule.<br>
	 * The null returned represents non-existence of sequencer in this rule set.</br>
	 *
	 * @param rid a <tt>Integer</tt> value representing the rule id.<br>
	 *
	 * @return a <tt>Integer</tt> value representing the sequence position of the rule.<br>
	 * 			<code>null</code> if the <code>RuleSet</code> is not sequenced or the specified
	 *			rule id is not part of the set.<br>
	 *
	 */
	Integer getSeqNo(Integer rid)
	{
		// Gives the sequencer index, which is 1 or greater for a stored rule because of the
		// placeholder at 0.
		if(!this.isSequence() || this.seqsize() == 0 || rid == null) return null;
		int pos=sequencer.indexOf(rid);
		return (pos == -1) ? null:new Integer(pos);
	}
	/** Returns the rule id located at the specified sequence position in this
	 * <code>RuleSet</code>.<br>
	 * An integer value greater than or equal to zero (&gt;=0) represents the
	 * sequence position of the rule.<br>
	 * The null returned represents non-existence of sequencer in this rule set.</br>
	 *
	 * @param seqno a <tt>Integer</tt> value representing the sequence position of the rule.<br>
	 *
	 * @return a <tt>Integer</tt> value representing the rule id.<br>
	 * 			<code>null</code> if the <code>RuleSet</code> is not sequenced or the specified
	 *			sequence position is invalid.<br>
	 *
	 */
	Integer getRuleId(Integer seqno)
	{
		if(!isSequence() || seqsize() == 0) return null;
		if(seqno == null || seqno.intValue() < 0 || seqno.intValue() >= seqsize()) return null;
		// Position 0 is the placeholder and returns null, as do holes left by remove.
		return (Integer)sequencer.get(seqno.intValue());
	}
	/** Returns an array of rule ids located at the specified sequence positions in this
	 * <code>RuleSet</code>.<br>
	 * A <tt>null</tt> value in the Integer array represents non-existence of sequencer
	 * at that position in this rule set.</br>
	 *
	 * @param seqnolist an Integer array containing the sequence positions of the rules in the <code>RuleSet</code>.<br>
	 *
	 * @return an Integer array containing the rule ids.<br>
	 * 			<code>null</code> if the <code>RuleSet</code> is not sequenced or the specified
	 *			sequence position is invalid.<br>
	 * @see #getRuleId(Integer seqno)
	 */
	Integer[] getRuleIdList(Integer seqnolist[])
	{
		if(!isSequence() || seqsize() == 0) return null;
		if(seqnolist == null || seqnolist.length == 0) return null;
		Integer ridlist[]=new Integer[seqnolist.length];
		for(int i=0;i<seqnolist.length;i++)
		{
			// Unlike getRuleId, positions are not range-checked here, so callers must pass values
			// from 0 to seqsize()-1. Position 0 and any hole yield null.
			ridlist[i]=(seqnolist[i] == null) ? null:(Integer)sequencer.get(seqnolist[i].intValue());
		}
		return ridlist;
	}
	/** Returns the sequence positions of the rules whose ids are specified.<br>
	 *
	 * @param ridlist an Integer array containing the rule ids in the <code>RuleSet</code>.<br>
	 *
	 * @return an Integer array containing the sequence positions of the rules.<br>
	 * 			<code>null</code> if the <code>RuleSet</code> is not sequenced or empty.<br>
	 *			A <tt>null</tt> value in the Integer array represents non-existence of sequencer
	 * 			for that rule in this rule set.<br>
	 * @see #getSeqNo(Integer rid)
	 */
	Integer[] getSeqNoList(Integer ridlist[])
	{
		if(!this.isSequence() || this.seqsize() == 0) return null;
		if(ridlist == null || ridlist.length == 0) return null;
		Integer seqnolist[]=new Integer[ridlist.length];
		for(int i=0;i<ridlist.length;i++)
		{
			// Ids that are absent, or that were never sequenced, give a null entry.
			int pos=sequencer.indexOf(ridlist[i]);
			seqnolist[i]=(pos == -1) ? null:new Integer(pos);
		}
		return seqnolist;
	}
	/** Returns the sequence positions of all the rules in this <code>RuleSet</code>.<br>
	 *
	 * @return an Integer array containing the sequence positions of the rules.<br>
	 * 			<code>null</code> if the <code>RuleSet</code> is not sequenced or empty.<br>
	 *			A <tt>null</tt> value in the Integer array represents non-existence of sequencer
	 * 			for that rule in this rule set.<br>
	 * @see #getSeqNo(Integer rid)
	 */
	Integer[] getSeqNoList()
	{
		return this.getSeqNoList(this.getIdList());
	}
	
	/** Returns the bitmap fingerprint of this <code>RuleSet</code>.<br>
	 * This fingerprint is useful in mapping object ids to their corresponding rule
	 * ids.<br>
	 * Since rule ids are not for non-negative continuous integers, a fingerprint
	 * is created to include <tt>true</tt> flag positions in a bitmap for the corresponding
	 * rules.<br>
	 * For instance, a rule set with rules of id 1, 3, 4 will have the fingerprint
	 * of binary ((4)1011).<br>
	 * 
	 * return a <tt>BigInteger</tt> object representing the bitmap fingerprint of
	 * 		the <code>RuleSet</code>.<br>
	 * 		<code>null</code> if the <code>RuleSet</code> is empty.<br>
	 */
	BigInteger getBitMapKey()
	{
		Integer ridlist[]=this.getIdList();
		// getIdList() comes from a TreeMap in ascending order, so the last entry is the largest id
		// and serves as the bitmap size.
		return (ridlist == null) ? null:getBitMap(ridlist,ridlist[ridlist.length-1].intValue(),true);
	}
	BigInteger computeSeqBitMap(Integer ridlist[])
	{
		// The highest sequence position is seqsize()-1, because index 0 is the placeholder.
		return getBitMap(getSeqNoList(ridlist),seqsize()-1,true);
	}
	/**
	 * Builds a bitmap with a sentinel bit at index size, so that bitLength()-1 always gives size
	 * back, even when the highest positions are absent. Position p in 1..size sets bit p-1. For
	 * example, ids 1, 3, 4 with size 4 set bits 4, 0, 2 and 3, giving 29 (binary 11101). The
	 * result is null when size is below 1 or the list is empty.
	 */
	static BigInteger getBitMap(Integer seqnolist[],int size,boolean isexist)
	{
		if(size <= 0 || seqnolist == null || seqnolist.length == 0) return null;
		BigInteger bitmap=BigInteger.ZERO;
		bitmap=bitmap.setBit(size);
		for(int i=0;i<seqnolist.length;i++)
		{
			// Positions of 0 or below, and positions above size, are skipped, so they never touch
			// the sentinel or bits outside the range.
			if(seqnolist[i] <= 0 || seqnolist[i] > size) continue;
			bitmap=bitmap.setBit(seqnolist[i]-1);
		}
		if(isexist) return bitmap;
		// With isexist false, every bit below the sentinel is flipped, so the map marks the
		// missing positions instead; 11101 becomes 10010.
		int exclsize=bitmap.bitLength()-1;
		for(int i=0;i<exclsize;i++) bitmap=bitmap.flipBit(i);
		return bitmap;
	}
	/**
	 * Inverse of getBitMap: the sentinel is dropped from both the length and the one-count, and
	 * the result holds 1-based positions. For example, 29 gives {1, 3, 4} with isexist true and
	 * {2} with false. A map of exactly 1, holding only the sentinel, gives an empty array, and
	 * null or non-positive maps give null.
	 */
	static Integer[] getSeqNoList(BigInteger bitmap,boolean isexist)
	{
		if(bitmap == null || bitmap.compareTo(BigInteger.ZERO) <= 0) return null;
		int size=bitmap.bitLength()-1;
		int ones=bitmap.bitCount()-1;
		Integer seqnolist[]=(isexist) ? new Integer[ones]:new Integer[(size-ones)];
		int j=0;
		for(int i=0;i<size;i++)
		{
			if(bitmap.testBit(i) != isexist) continue;
			seqnolist[j++]=new Integer(i+1);
		}
		return seqnolist;
	}
	/** Returns a <tt>String</tt> representation of this <code>RuleSet</code>.<br>
	 * Some level of marshalling is done for this <code>RuleSet</code>.<br>
	 *
	 * @return a <tt>String</tt> representation of the <code>RuleSet</code>.<br>
	 */
	public String toString()
	{
		// An empty set gives null, not an empty string.
		if(this.size() == 0) return null;
		Rule rlist[]=getList();
		if(rlist == null || rlist.length == 0) return null;
		StringBuffer content=new StringBuffer();
		content.append("<RuleSet");
		content.append("  size=\""+this.size()+"\"");
		content.append("  isseq=\""+this.isSequence()+"\"");
		content.append(">\r\n");
		for(int i=0;i<rlist.length;i++)
		{
			content.append("   "+rlist[i].toString()+"\r\n");
		}
		if(!this.isSequence())
		{
			content.append("</RuleSet>");
			return content.toString();
		}
		// Sequence entries are listed in rule-id order, not in position order.
		Integer ridlist[]=getIdList();
		for(int i=0;i<ridlist.length;i++)
		{
			content.append("    <Sequence");
			content.append(" ruleid=\""+ridlist[i]+"\"");
			content.append(" seqno=\""+getSeqNo(ridlist[i])+"\"");
			content.append("/>\r\n");
		}
		content.append("</RuleSet>");
		return content.toString();
	}
}
