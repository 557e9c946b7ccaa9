/*
 * Pairs a RuleSet with the RuleSetIndex built from it and answers lookups through that index.
 * build indexes a whole set at once, while add and remove change rules one at a time, and the
 * first add creates the rule set and index if they are missing.
 */
package com.adventnet.nba.rules;

import com.adventnet.nba.data.Tuple;

import java.util.logging.Logger;

public class RulesSession
{
	private static final Logger LOGGER= Logger.getLogger(com.adventnet.nba.rules.RulesSession.class.getName());
	
	private RuleSet rsetOne=null;
	private RuleSetIndex rsetIndexOne=null;
	
	public RulesSession(RuleSet rset)
	{
		setRuleSet(rset);
	}
	
	public void clear()
	{
		rsetOne=null;
		rsetIndexOne=null;
	}
	
	public RuleSet getRuleSet()
	{
		return rsetOne;
	}
	
	/**
	 * Ignored once an index exists, so the index keeps the set it was built from.
	 */
	public void setRuleSet(RuleSet rset)
	{
		if(indexes()==0)
		{
			rsetOne=rset;
		}
	}
	
	public RuleSetIndex getRuleSetIndex()
	{
		return rsetIndexOne;
	}

	private void setRuleSetIndex(RuleSetIndex rsetIndex)
	{
		rsetIndexOne=rsetIndex;
	}
	
	public int indexes()
	{	
		return rsetIndexOne==null ? 0 : 1;
	}
		
	public boolean isIndexed()
	{	
		return indexes()!=0;
	}
	
	/**
	 * Gives null until build or add has produced an index.
	 */
	public Long[] lookup(Tuple data)
	{
		return !isIndexed() ? null : rsetIndexOne.lookup(data);
	}	
	
	public void build()
	{
		if(rsetOne==null||rsetOne.isEmpty())
		{
			return;
		}
		
		RuleSetIndex rsetIndex=new RuleSetIndex(rsetOne); 
		rsetIndex.createIndex();
		
		if(rsetIndex.isIndexed())
		{
			setRuleSetIndex(rsetIndex);
		}
	}
	
	public void add(Rule rule)
	{
		if(rule==null||!Rule.isValid(rule))
		{
			return;
		}
		
		if(indexes()>0 && rsetOne.get(rule.getId())!=null)
		{
			remove(rule.getId());
		}
		
		if(rsetOne==null){rsetOne=new RuleSet(true);}
		rsetOne.add(rule);
		
		if(rsetIndexOne==null){rsetIndexOne=new RuleSetIndex(rsetOne);}
		rsetIndexOne.add(rule);
	}
	
	/**
	 * The index is updated first, because RuleSetIndex.remove looks up the rule in its rule set
	 * and returns early if the rule is already gone.
	 */
	public void remove(Long rid)
	{
		if(rsetIndexOne!=null){
			rsetIndexOne.remove(rid);
		}
		
		if(rsetOne!=null){
			rsetOne.remove(rid);
		}
	}
}
