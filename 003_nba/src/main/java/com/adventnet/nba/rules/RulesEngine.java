/*
 * Holds one RulesSession per category number in a list indexed by that number, and routes each
 * data item to its category's session for lookup. The single instance is created in the static
 * initializer.
 */
package com.adventnet.nba.rules;

import com.adventnet.nba.data.Streamizable;

import java.util.ArrayList;
import java.util.logging.Logger;

public class RulesEngine
{
	private static final Logger LOGGER= Logger.getLogger(com.adventnet.nba.rules.RulesEngine.class.getName());
	
	private static RulesEngine rulengineOne=null;
	
	static
	{
		rulengineOne=new RulesEngine();
	}

	private ArrayList rsesList=null;
	
	private RulesEngine()
	{
	}

	public static RulesEngine getInstance()
	{
		return rulengineOne;
	}

	private int size()
	{
		return rsesList==null ? 0 : rsesList.size();
	}

	public Long[] lookup(Streamizable data)
	{
		if(data==null||data.getCtgy()==null)
			return null;

		RulesSession rses=get(data.getCtgy());
		return rses==null ? null : rses.lookup(data);
	}

	/**
	 * Category 0, negative numbers and numbers beyond the list all give null.
	 */
	public RulesSession get(Integer ctgy)
	{
		if(ctgy==null||ctgy.intValue()<=0)
			return null;

		return (size()<=ctgy.intValue()) ? null : (RulesSession) rsesList.get(ctgy.intValue());
	}

	public Rule get(Integer ctgy,Long rid)
	{
		if(ctgy==null||rid==null)
			return null;

		RulesSession rsess=get(ctgy);
		if(rsess==null)
			return null;
			
		RuleSet rset=rsess.getRuleSet();

		return rset==null ? null : rset.get(rid);
	}

	/**
	 * The session is registered only if building produced an index; otherwise the category keeps
	 * whatever session it had.
	 */
	public void build(Integer ctgy,RuleSet rset)
	{
		if(ctgy==null||rset==null||rset.isEmpty())
			return;
		
		RulesSession rses=new RulesSession(rset);
		rses.build();
		
		if(rses.isIndexed())
		{
			add(ctgy,rses);
		}
	}

	/**
	 * Pads the list with nulls up to the category's position, then replaces that slot. When an
	 * existing session is replaced, the swap runs while holding that session's lock.
	 */
	public void add(Integer ctgy,RulesSession rsess)
	{
        if(ctgy==null||rsess==null)
			return;

		if(size()==0)
			rsesList=new ArrayList();
			
		while(size()<(ctgy.intValue()+1))
		{
			rsesList.add(null);
		}
		
		RulesSession prevrses=get(ctgy);
		if(prevrses==null)
		{
			rsesList.remove(ctgy.intValue());
			rsesList.add(ctgy.intValue(),rsess);
		}
		else
		{
			synchronized(prevrses)
			{
				rsesList.remove(ctgy.intValue());
				rsesList.add(ctgy.intValue(),rsess);
			}
		}
	}
	
	/**
	 * Sets the slot to null instead of shrinking the list, so every other category keeps its
	 * position.
	 */
	public void remove(Integer ctgy)
	{
        if(ctgy==null||size()<=ctgy.intValue())
			return;
			
		rsesList.remove(ctgy.intValue());
		rsesList.add(ctgy.intValue(),null);
	}

	public void clear()
	{
		rsesList=null;
	}
}
