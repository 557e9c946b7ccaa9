// Stand-in for the host product's flow transformlet (category FlowEvent, every event stream): flows
// of one resource within the stream's inactive timeout of each other make one FlowEvent.
package com.adventnet.netflow.nba.engine;

import com.adventnet.nba.data.Event;
import com.adventnet.nba.data.EventKey;
import com.adventnet.nba.data.Streamizable;
import com.adventnet.nba.data.Tuple;
import com.adventnet.nba.dstruct.LongRange;
import com.adventnet.nba.dstruct.Range;
import com.adventnet.nba.engine.FilterEngine;
import com.adventnet.nba.engine.GenTransformlet;
import com.adventnet.nba.engine.NbaSession;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.nba.meta.Filter;
import com.adventnet.nba.meta.FilterKey;
import com.adventnet.nba.meta.ProblemCatalog;

import java.util.ArrayList;
import java.util.List;

public class FlowTransformlet extends GenTransformlet
{
	public Event[] newEvent(Streamizable data, int msgtype, EventKey ekey, NbaSession sess)
	{
		FlowEvent eve = new FlowEvent();
		eve.setEventKey(ekey);
		eve.setCtgy(getStream().getCtgy());
		eve.setKind(getKind());
		eve.setSeverity(getSeverity());
		eve.setProblem(ProblemCatalog.getInstance().get(getProblem()));
		eve.setRuleId(ekey.getRuleId());
		eve.setRuleName(ekey.getRuleName());
		eve.setActiveTO(getActiveTO());
		eve.setInActiveTO(getInActiveTO());
		eve.setSpanOut(getSpanOut());
		eve.setFirstArrTime(System.currentTimeMillis());
		eve.addFlow(data);
		return new Event[] {eve};
	}

	// A ready event has left its line (EventLine.getOverlapList hands it out once): it waits in the
	// pending list for the tasks, and the flow goes to the events still open, else to a new one.
	public Event[] merge(Streamizable data, int msgtype, Event[] overlapElist, NbaSession sess)
	{
		List open = new ArrayList();
		for(int i = 0; i < overlapElist.length; i++)
		{
			FlowEvent eve = (FlowEvent)overlapElist[i];
			if(eve.isReady()) sess.getStore().addPendingEvent(eve);
			else
			{
				eve.addFlow(data);
				open.add(eve);
			}
		}
		if(open.isEmpty()) return newEvent(data, msgtype, overlapElist[0].getEventKey(), sess);
		return (Event[])open.toArray(new Event[0]);
	}

	public Event[] ignore(Streamizable data, int msgtype, NbaSession sess)
	{
		return null;
	}

	public Range getOverlapRange(Streamizable data, int msgtype)
	{
		long gap = Math.max(getInActiveTO(), 0);
		Long start = (Long)data.get(FieldCatalog.getInstance().getId("FLOWSTART")), end = (Long)data.get(FieldCatalog.getInstance().getId("FLOWEND"));
		return new LongRange(start.longValue() - gap, end.longValue() + gap);
	}

	public Integer[] lookupDiscardFilters(Tuple t)
	{
		Long[] ids = FilterEngine.getInstance().lookup(t, new FilterKey(Integer.valueOf(Filter.DISCARDFLOWS), getStream().getId()));
		if(ids == null || ids.length == 0) return null;
		Integer[] out = new Integer[ids.length];
		for(int i = 0; i < ids.length; i++) out[i] = Integer.valueOf(ids[i].intValue());
		return out;
	}
}
