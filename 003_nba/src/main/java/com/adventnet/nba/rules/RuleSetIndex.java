/*
 * Indexes a rule set by field so that the rules that may apply to a data tuple can be found
 * without testing every rule. For each field, a RangeIndex maps value ranges to a RuleSet of the
 * inclusion rules covering that range, and a separate RuleSet holds the field's exclusion rules.
 * Each of these RuleSets caches a BigInteger bitmap that rsetOne computes from its id list.
 * createIndex builds all of this from the rule set given at construction, and add and remove keep
 * it current one rule at a time, refreshing the cached field list and the bitmaps at their end.
 * lookup ORs the inclusion and exclusion bitmaps for each field and ANDs the results across
 * fields.
 */
package com.adventnet.nba.rules;

import com.adventnet.nba.data.Tuple;
import com.adventnet.nba.dstruct.Ipv6Range;
import com.adventnet.nba.dstruct.LongRange;
import com.adventnet.nba.dstruct.Range;
import com.adventnet.nba.dstruct.RangeIndex;
import com.adventnet.nba.meta.Field;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.nba.util.NbaUtil;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RuleSetIndex
{
	private static final Logger LOGGER= Logger.getLogger(com.adventnet.nba.rules.RuleSetIndex.class.getName());

	/**
	 * The full rule set. It supplies rules by id and computes every sequence bitmap, so all cached
	 * bitmaps are computed against its contents.
	 */
	private RuleSet rsetOne=null;

	private TreeMap frixMap=null; //Field-number -> RIX
	private TreeMap frsetMap=null; //Field-number -> RuleSet of exclusion rules for that field

	/**
	 * Cache of frixMap's keys, filled lazily by getFieldList. Code that changes frixMap sets it to
	 * null so that it is rebuilt.
	 */
	private Integer[] fidList=null;
		
	public RuleSetIndex()
	{
	}
	
	public RuleSetIndex(RuleSet rset)
	{
		setRuleSet(rset);
	}
	
	public RuleSet getRuleSet()
	{
		return rsetOne;
	}
	
	/**
	 * Ignored once any field is indexed, so the rule set cannot be swapped out under an index
	 * whose bitmaps were computed from it.
	 */
	public void setRuleSet(RuleSet rset)
	{
		if(fields()==0)
		{
			rsetOne=rset;
		}
	}

	public void clear()
	{
		rsetOne=null;
		frsetMap=null;
		frixMap=null;
		fidList=null;
	}

	public int fields()
	{	
		return frixMap==null ? 0 : frixMap.size();
	}

	public int exclfields()
	{	
		return frsetMap==null ? 0 : frsetMap.size();
	}

	public boolean isIndexed()
	{	
		return fields() > 0;
	}
	
	/**
	 * Returns the cached array when it is non-empty; otherwise copies the TreeMap keys, which come
	 * out in ascending field-number order. Returns null, not an empty array, when nothing is
	 * indexed.
	 */
	public Integer[] getFieldList()
	{	
		if(fields()==0)
			return null;
		
		if(fidList!=null&&fidList.length>0)
			return fidList;

		Object[] keys=frixMap.keySet().toArray();
		fidList=new Integer[keys.length];
		System.arraycopy(keys,0,fidList,0,keys.length);
		return fidList;
	}

	/**
	 * Unlike getFieldList, this builds a fresh array on every call.
	 */
	public Integer[] getExclFieldList()
	{	
		if(exclfields()==0)
			return null;
		
		Object[] keys=frsetMap.keySet().toArray();
		Integer[] exclfidList=new Integer[keys.length];
		System.arraycopy(keys,0,exclfidList,0,keys.length);
		return exclfidList;
	}

	public RangeIndex getRangeIndex(Integer fid)
	{
		return (fid==null || fields()==0) ? null : (RangeIndex) frixMap.get(fid);
	}

	public RuleSet getExclRuleSet(Integer fid)
	{
		return (exclfields()==0) ? null : (RuleSet) frsetMap.get(fid);
	}

	/**
	 * This method never stores a null or empty index. The map is created on the first insert.
	 */
	private void add(Integer fid,RangeIndex frix)
	{
		if(fid==null||frix==null||frix.size()==0)
			return;
		
		if(fields()==0)
		{
			frixMap=new TreeMap();
		}
		
		frixMap.put(fid,frix);
	}

	private void add(Integer fid,RuleSet exclrset)
	{
		if(fid==null||exclrset==null||exclrset.size()==0)
			return;
		
		if(exclfields()==0)
		{
			frsetMap=new TreeMap();
		}
		
		frsetMap.put(fid,exclrset);
	}

	private void removeInclIndex(Integer fid)
	{
		if(fields()>0)
		{
			frixMap.remove(fid);
		}
	}

	private void removeExclIndex(Integer fid)
	{
		if(exclfields()>0)
		{
			frsetMap.remove(fid);
		}
	}

	/**
	 * Each indexed field contributes the bitmap of the rules in the range holding the tuple's
	 * value, ORed with that field's exclusion rules, and the fields' bitmaps are then ANDed.
	 * Example: field A gives inclusion 0110 and exclusion 1000, so 1110; field B gives 0011; the
	 * result 0010 leaves only the rule with sequence bit 1. Returns null when nothing is indexed,
	 * when a field has neither bitmap, or when anything throws, which is logged.
	 */
	public Long[] lookup(Tuple data)
	{
		if(data==null||!isIndexed())
		{
			return null;
		}
		
		try{
		Integer[] fidlist=getFieldList();
		BigInteger seqbitmap=null;
		for(int i=0;i<fidlist.length;i++)
		{
			FieldCatalog.getInstance().get(fidlist[i]);
			RangeIndex frix=getRangeIndex(fidlist[i]);
			BigInteger inclseq=null;
			// A missing value, or a type toValue does not handle, gives null, so only the field's
			// exclusion rules can pass this field.
			Comparable value=toValue(data.get(fidlist[i]));
			Range r=(value==null)?null:frix.get(value);
			if(r!=null)
			{
				RuleSet inclrset=(RuleSet) r.getMapping();
				inclseq=inclrset.getSeqBitMap();
				// A bitmap that is still absent is computed here and cached on its RuleSet for
				// later lookups.
				if(inclseq==null)
				{
					inclseq=rsetOne.computeSeqBitMap(inclrset.getIdList());
					inclrset.setSeqBitMap(inclseq);
				}
			}
			
			BigInteger exclseq=null;
			RuleSet exclrset=getExclRuleSet(fidlist[i]);
			if(exclrset!=null)
			{
				exclseq=exclrset.getSeqBitMap();
				if(exclseq==null)
				{
					exclseq=rsetOne.computeSeqBitMap(exclrset.getIdList());
					exclrset.setSeqBitMap(exclseq);
				}
			}
			
			BigInteger combined=null;
			if(inclseq!=null&&exclseq!=null)
			{
				combined=inclseq.or(exclseq);
			}
			else if(inclseq!=null)
			{
				combined=inclseq;
			}
			else if(exclseq!=null)
			{
				combined=exclseq;
			}
			else
			{
				// No rule can pass this field, so the AND across fields would be empty; stop
				// early.
				return null;
			}
		
			if(seqbitmap==null)
			{
				seqbitmap=combined;
			}
			else
			{
				seqbitmap=seqbitmap.and(combined);
			}
		}
			
		// Turns set bits into sequence numbers, and those into rule ids through the owning rule
		// set.
		Integer[] seqNoList=RuleSet.getSeqNoList(seqbitmap,true);
		return getRuleSet().getRuleIdList(seqNoList);
		}catch(Exception ex)
		{
			LOGGER.log(Level.WARNING,"Rule lookup failed",ex);
			return null;
		}
	}
	
	/**
	 * Indexes only the fields that have at least one inclusion rule; the exclusion rules of a
	 * field without inclusion rules are not indexed. Does nothing without a non-empty rule set or
	 * field list.
	 */
	public void createIndex()
	{
		if(rsetOne==null||rsetOne.size()==0)
		{
			return;
		}
		
		Integer[] fidlist=rsetOne.getFieldList();
		if(fidlist==null||fidlist.length==0)
		{
			return;
		}
		
		for(int i=0;i<fidlist.length;i++)
		{
			// genComparator picks the Range type, IPv6 or long, that this field's index works
			// with.
			RangeIndex frix=new RangeIndex(genComparator(fidlist[i]),new RuleSet());
			Long[] inclRidList=rsetOne.getRuleList(fidlist[i],true);
			if(inclRidList!=null&&inclRidList.length!=0)
			{	
				for(int j=0;j<inclRidList.length;j++)
				{
					Rule rule=rsetOne.get(inclRidList[j]);
					
					Range[] rlist=frix.resolve(rule.getRangeList(fidlist[i]));
					if(rlist!=null&&rlist.length!=0)
					{	
						for(int k=0;k<rlist.length;k++)
						{
							// Each resolved range is cloned and mapped to a RuleSet holding just
							// this rule before it is added to the index.
							Range rcopy=(Range)rlist[k].clone();
							RuleSet inclrset=new RuleSet();
							inclrset.add(rule);
							rcopy.setMapping(inclrset);
							frix.add(rcopy);
						}
					}
				}
				
				// Bitmaps are computed here, after all of the field's rules are in the index.
				if(frix.size()>0)
				{
					Range[] rlist=frix.getList();
					for(int j=0;j<rlist.length;j++)
					{
						if(rlist[j]!=null)
						{
							RuleSet inclrset=(RuleSet)rlist[j].getMapping();
							BigInteger inclseq=rsetOne.computeSeqBitMap(inclrset.getIdList());
							inclrset.setSeqBitMap(inclseq);
						}
					}

					add(fidlist[i],frix);
				}
				
				Long[] exclRidList=rsetOne.getRuleList(fidlist[i],false);
				if(exclRidList!=null&&exclRidList.length!=0)
				{	
					RuleSet exclrset=new RuleSet();
					for(int j=0;j<exclRidList.length;j++)
					{
						Rule exclrule=rsetOne.get(exclRidList[j]);
						exclrset.add(exclrule);
					}
					
					BigInteger exclseq=rsetOne.computeSeqBitMap(exclrset.getIdList());
					exclrset.setSeqBitMap(exclseq);
					add(fidlist[i],exclrset);
				}
			}
		}
		
		getFieldList(); //Populate the field list
	}

	/**
	 * Recomputes every cached bitmap, per range for inclusion and per field for exclusion, against
	 * rsetOne's current contents. add and remove call it last because they change rsetOne.
	 */
	public void reinitSeqBitMap()
	{
		if(fields()==0)
			return;

		Integer[] inclfidList=getFieldList();
		for(int i=0;i<inclfidList.length;i++)
		{
			RangeIndex frix=getRangeIndex(inclfidList[i]);
			Range[] rlist=frix.getList();
			for(int j=0;j<rlist.length;j++)
			{
				RuleSet inclrset=(RuleSet)rlist[j].getMapping();
				BigInteger inclseq=rsetOne.computeSeqBitMap(inclrset.getIdList());
				inclrset.setSeqBitMap(inclseq);
			}
		}

		if(exclfields()==0)
			return;

		Integer[] exclfidList=getExclFieldList();
		for(int i=0;i<exclfidList.length;i++)
		{
			RuleSet exclrset=getExclRuleSet(exclfidList[i]);
			BigInteger exclseq=rsetOne.computeSeqBitMap(exclrset.getIdList());
			exclrset.setSeqBitMap(exclseq);
		}
	}

	/**
	 * A rule that is already present is removed first, so adding works as a replace. The rule then
	 * goes into rsetOne and into the range index of each field it names. A field's exclusion set
	 * is built from rsetOne the first time that field gets an index. The rule is also added to the
	 * exclusion set of each field where rsetOne lists it as an exclusion.
	 */
	public void add(Rule rule)
	{
		if(rule==null||!Rule.isValid(rule))
		{
			return;
		}
		
		if(fields()>0 && rsetOne.get(rule.getId())!=null)
		{
			remove(rule.getId());
		}

		rsetOne.add(rule);
		
		Integer[] rfidList=rule.getFieldList();
		for(int i=0;i<rfidList.length;i++)
		{
			RangeIndex frix=getRangeIndex(rfidList[i]);
			if(frix==null)
			{
				frix=new RangeIndex(genComparator(rfidList[i]),new RuleSet());
			}
			
			// Fields whose ranges resolve to nothing get no entry in frixMap.
			Range[] rlist=frix.resolve(rule.getRangeList(rfidList[i]));
			if(rlist!=null&&rlist.length!=0)
			{
				for(int j=0;j<rlist.length;j++)
				{
					Range rcopy=(Range)rlist[j].clone();
					RuleSet inclrset=new RuleSet();
					inclrset.add(rule);
					rcopy.setMapping(inclrset);
					frix.add(rcopy);
				}
				
				if(frix.size()!=0)
				{
					add(rfidList[i],frix);
					
					// Built only when the field has no exclusion set yet, so an existing set is
					// not rebuilt.
					if(frsetMap==null||!frsetMap.containsKey(rfidList[i]))
					{
						Long[] exclRidList=rsetOne.getRuleList(rfidList[i],false);
						if(exclRidList!=null&&exclRidList.length!=0)
						{
							RuleSet exclrset=new RuleSet();
							for(int j=0;j<exclRidList.length;j++)
							{
								Rule exclrule=rsetOne.get(exclRidList[j]);
								exclrset.add(exclrule);
							}
							add(rfidList[i],exclrset);
						}
					}
				}
			}
		}
		
		Integer[] exclrsofidList=rsetOne.getFieldList(rule.getId(),false);
		if(exclrsofidList!=null&&exclrsofidList.length>0)
		{
			for(int i=0;i<exclrsofidList.length;i++)
			{
				RuleSet exclrset=getExclRuleSet(exclrsofidList[i]);
				if(exclrset==null)
				{
					exclrset=new RuleSet();
				}
				
				exclrset.add(rule);
				add(exclrsofidList[i],exclrset);
			}
		}
		
		// Clearing the cache lets getFieldList pick up new fields. The bitmaps are then rebuilt
		// because rsetOne has changed.
		fidList=null;
		getFieldList(); //Populate fidList
		reinitSeqBitMap();
	}
	
	/**
	 * Undoes add. The rule's ranges are removed from each field index, and a field's inclusion and
	 * exclusion entries are dropped when its index becomes empty. The rule is then taken out of
	 * the exclusion sets and out of rsetOne. Unknown ids are ignored.
	 */
	public void remove(Long rid)
	{
		Rule rule=rsetOne.get(rid);
		if(rule==null)
			return;
		
		Integer[] rfidlist=rule.getFieldList();
		for(int i=0;i<rfidlist.length;i++)
		{
			RangeIndex frix=getRangeIndex(rfidlist[i]);
			
			if(frix!=null)
			{
				Range[] rlist=frix.resolve(rule.getRangeList(rfidlist[i]));
				if(rlist!=null&&rlist.length!=0)
				{
					for(int j=0;j<rlist.length;j++)
					{
						Range rcopy=(Range)rlist[j].clone();
						RuleSet rsetmapping=new RuleSet();
						rsetmapping.add(rule);
						rcopy.setMapping(rsetmapping);
						frix.remove(rcopy);
					}
					
					if(frix.size()==0)
					{
						removeInclIndex(rfidlist[i]);
						removeExclIndex(rfidlist[i]);
					}
				}
			}
		}
		
		// Read before rsetOne.remove, while rsetOne still holds the rule.
		Integer[] exclrsofidlist=rsetOne.getFieldList(rule.getId(),false);
		if(exclrsofidlist==null)
		{
			exclrsofidlist=new Integer[0];
		}
		
		for(int i=0;i<exclrsofidlist.length;i++)
		{
			RuleSet exclrset=getExclRuleSet(exclrsofidlist[i]);
			if(exclrset!=null)
			{
				exclrset.remove(rule.getId());
				if(exclrset.size()==0)
				{
					removeExclIndex(exclrsofidlist[i]);
				}
			}
		}

		rsetOne.remove(rid);
		
		fidList=null;
		getFieldList(); //Populate fidList
		reinitSeqBitMap();
	}

	/**
	 * Fields named IPV6, SIPV6, DIPV6 or RIPV6 use Ipv6Range; every other field uses LongRange.
	 */
	private Range genComparator(Integer fid)
	{
		Field f=FieldCatalog.getInstance().get(fid);
		if(f.getName().equals("IPV6")||f.getName().equals("SIPV6")||f.getName().equals("DIPV6")||f.getName().equals("RIPV6"))
		{
			return new Ipv6Range();
		}
		
		return new LongRange();
	}

	/**
	 * Converts a tuple value to the key type the indexes compare. Byte, Short, Integer, Long and
	 * IPv4 addresses become Long, while IPv6 addresses and BigInteger give BigInteger. A String
	 * becomes its hashCode as a Long, so different strings with equal hash codes fall into the
	 * same range. Any other type gives null.
	 */
	private Comparable toValue(Object value)
	{
		if(value==null)
			return null;
		
		if(value instanceof Long)
		{
			return (Long)value;
		}
		
		if(value instanceof Inet4Address)
		{
			String ip = ((Inet4Address)value).getHostAddress();

			return new Long(NbaUtil.tolong(ip));
		}
		
		if(value instanceof Inet6Address)
		{
			String ip=((Inet6Address)value).getHostAddress();
			
			return NbaUtil.getBigInt(ip);
		}
		
		if(value instanceof Byte)
		{
			return new Long(((Byte)value).longValue());
		}
		
		if(value instanceof Short)
		{
			return new Long(((Short)value).longValue());
		}
		
		if(value instanceof Integer)
		{
			return new Long(((Integer)value).longValue());
		}
		
		if(value instanceof BigInteger)
		{
			return (BigInteger)value;
		}
		
		if(value instanceof String)
		{
			long hc=((String)value).hashCode();
			return new Long(hc);
		}

		return null;
	}
}
