/*
 * Represents one aggregated event, keyed by stream and resource. It carries its time window,
 * timeout settings, problem, severity and a sorted map of extra field values. Its readiness and
 * its process, insert, rationalize and threshold states are worked out from the resolved stream's
 * transformlet and thresholdlet, the problem's state, filter lookups and ledger drop flags, and
 * each of those states is cached once it is non-zero. getProcess and getInsert both consult
 * isReady and getRationalize, which in turn read getThreshold. Field access merges seven built-in
 * properties with the stored map, and getRowList turns the event into one NBA_FE row that is kept
 * so its EVID becomes the event id.
 */
package com.adventnet.nba.data;

import com.adventnet.nba.dstruct.LongRange;
import com.adventnet.nba.engine.FilterEngine;
import com.adventnet.nba.engine.GenLedger;
import com.adventnet.nba.engine.GenThresholdlet;
import com.adventnet.nba.engine.GenTransformlet;
import com.adventnet.nba.engine.NbaEngine;
import com.adventnet.nba.meta.DataCtgyCatalog;
import com.adventnet.nba.meta.DataKind;
import com.adventnet.nba.meta.DataKindCatalog;
import com.adventnet.nba.meta.Field;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.nba.meta.FilterKey;
import com.adventnet.nba.meta.Problem;
import com.adventnet.nba.meta.ProblemClassCatalog;
import com.adventnet.nba.meta.SeverityCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.store.EventLine;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.TreeMap;

public class GenEvent extends LongRange implements Event
{
	//---------- event prop ----------
	public static final int UNKNOWN = -1;
	public static final int REQUEST = 0;
	public static final int TGTRESPONSE = 1;
	public static final int OGNRESPONSE = 2;

	//---------- gc mon ----------
	public static long news = 0;

	/**
	 * Raised in finalize while news is raised in the constructor, so news minus gcs gives a rough
	 * count of instances not yet collected.
	 */
	public static long gcs = 0;

	public static long qurlapproximations = 0;

// =========================================================================================

	//---------- genevt basis params ----------
	private EventKey ekey = null;							// e-key [strm,rsc]
	private Integer ctgy = null;							// ctgy [s-reg.ctgy]

	//---------- genevt states ----------
	private long fstarrtime = -1;							// first arrival time [--]
	/**
	 * Both arrival times start at -1; while either is negative, isActiveTO or isInActiveTO
	 * respectively reports false.
	 */
	private long lastarrtime = -1;							// last arrival time [--]
	/**
	 * Start and end bound the range used by min, max, the summary and the row; they are unboxed
	 * without a null check, so both must be set before those are called.
	 */
	private Long starton = null;				// ftime [e-lg/d]
	private Long endon = null;					// ltime [e-lg/d]
	/**
	 * Null until the first accepted add; keyed by field id, so getIdList lists stored ids in
	 * ascending order.
	 */
	private TreeMap valueMap = null;						// stats list

	/**
	 * Cached results of the state methods below; 0 means unresolved, so a result of 0 is
	 * recomputed on every call while any other value sticks for the life of the event.
	 */
	private int process = 0;								// processable
	private int insert = 0;									// insertable
	private int rationalize = 0;							// for rationalization
	private int lthreshold = 0;												//lower threshold state
	private int uthreshold = 0;										//upper threshold state

	private boolean isrationalized = false;					// rationalized
	private boolean isprocessed = false;					// processed
	private boolean isinserted = false;						// inserted
	private boolean isdequeued = false;						// insert deadline reached.

	//---------- genevt key params ----------
	private long spanout = -1;								// span time out [s-reg.top]
	/**
	 * All three timeouts default to -1, which disables that particular timeout check.
	 */
	private long activeto = -1;								// active time out [s-reg.ato]
	private long inactiveto = -1;							// inactive time out [s-reg.ito]
	
	private Integer severity = null;						// initial severity [--]
	private Problem pbm = null;								// PROB [--]
	private Integer kind = null;							// algo [--]
	private int state = 0;									// run state
	/**
	 * Starts at 1; lookupFilters sets 3 when a filter matches, and a status of 3 stops any further
	 * filter lookup.
	 */
	private Integer status = new Integer(1);				// status 1,2,3

	//---------- genevt family ----------
	private Resource rsc = null;							// MO [--]

	//---------- threshold Param ----------
	private String thrldex = null;							//Threshold Expression
	private String lthrldex = null;										//Lower Threshold Expression
	private String uthrldex = null;										//Upper Threshold Expression
	
	// ----------- erole params ---------------
	private EntityRole[] erolelist = null;					// [--]

	//---------- rule params ----------
	private Long ruleId = null;								// rule that raised the event
	private String ruleName = null;

	//---------- genevt family ----------
	private Object id = null;
	/**
	 * Supplies the process and insert ledgers; setProcessed, setInserted and the drop branches
	 * dereference it without a check, so it must be set before them.
	 */
	private EventLine eline = null;

	//---------- stream object ----------
	private Stream stmobj = null;

	/**
	 * Class-wide count of events dropped by a matching filter, raised in lookupFilters together
	 * with the engine-wide and per-stream counts.
	 */
	public static long eventsignored = 0;

// =========================================================================================

	public GenEvent()
	{
		news++;

		return;
	}

	protected void finalize()
	{
		gcs++;

		return;
	}

	//---------- API ----------
	public EventKey getEventKey(){ return this.ekey; }
	public void setEventKey(EventKey ekey)
	{
		this.ekey = ekey;

		return;
	}
	public Resource getResource(){ return (getEventKey() == null) ? null : getEventKey().getResource(); }

	public Integer getStream(){ return (getEventKey() == null) ? null : getEventKey().getStream(); }
	/**
	 * Resolves the stream from the catalog once and caches it; a null result is not cached, so the
	 * lookup repeats on each call until one is found.
	 */
	public Stream getStreamObject()
	{
		if (stmobj != null) return stmobj;

		stmobj = (Stream)StreamCatalog.getInstance().getResolvedStream(getStream());

		return stmobj;
	}

	public Integer getCtgy(){ return this.ctgy; }
	public void setCtgy(Integer ctgy)
	{
		this.ctgy = ctgy;

		return;
	}

	public boolean isProcessed(){ return this.isprocessed; }
	/**
	 * Only the first call marks the event and adds one tick to the event line's process ledger, so
	 * repeated calls never count it twice.
	 */
	public void setProcessed()
	{
		if (isProcessed()) return;

		this.isprocessed = true;

		// count the event in the process ledger
		GenLedger ledger = (GenLedger)getEventLine().getProcessLedger();
		if (ledger != null) ledger.incTicks();

		return;
	}

	public boolean isInserted(){ return this.isinserted; }
	/**
	 * Same pattern as setProcessed, counted in the insert ledger instead.
	 */
	public void setInserted()
	{
		if (isInserted()) return;

		this.isinserted = true;

		// count the event in the insert ledger
		GenLedger ledger = (GenLedger)getEventLine().getInsertLedger();
		if (ledger != null) ledger.incTicks();

		return;
	}
	
	public boolean isDequeued(){ return this.isdequeued; }
	public void setDequeued()
	{
		//if event is removed deque by insert deadline life-span of event is over.
		if (!isDequeued()) this.isdequeued = true;
		
		return;
	}

	public boolean isRationalized(){ return this.isrationalized; }
	/**
	 * One-way flag; getProcess and getInsert keep returning 0 while rationalize is 1 and this has
	 * not been called.
	 */
	public void setRationalized(){ this.isrationalized = true; }

	public long getFirstArrTime(){ return this.fstarrtime; }
	public void setFirstArrTime(long fstarrtime)
	{
		this.fstarrtime = fstarrtime;

		return;
	}

	public long getLastArrTime(){ return this.lastarrtime; }
	public void setLastArrTime(long lastarrtime)
	{
		this.lastarrtime = lastarrtime;

		return;
	}

	public Long getStartOn(){ return this.starton; }
	public void setStartOn(Long starton)
	{
		this.starton = starton;

		return;
	}

	public Long getEndOn(){ return this.endon; }
	public void setEndOn(Long endon)
	{
		this.endon = endon;

		return;
	}

	public long getSpanOut(){ return this.spanout; }
	public void setSpanOut(long spanout)
	{
		this.spanout = spanout;

		return;
	}

	public long getActiveTO(){ return this.activeto; }
	public void setActiveTO(long activeto)
	{
		this.activeto = activeto;

		return;
	}

	public long getInActiveTO(){ return this.inactiveto; }
	public void setInActiveTO(long inactiveto)
	{
		this.inactiveto = inactiveto;

		return;
	}

	public Integer getSeverity(){ return this.severity; }
	public void setSeverity(Integer severity)
	{
		this.severity = severity;

		return;
	}

	public Problem getProblem(){ return this.pbm; }
	public void setProblem(Problem pbm)
	{
		this.pbm = pbm;

		return;
	}

	public Integer getKind(){ return this.kind; }
	public void setKind(Integer kind)
	{
		this.kind = kind;

		return;
	}
	
	public int getState(){ return this.state; }
	public void setState(int state)
	{
		this.state = state;
		
		return;
	}

	public Integer getStatus(){ return this.status; }
	public void setStatus(Integer status)
	{
		this.status = status;

		return;
	}

	public String getThrldExpression(){ return this.thrldex; }
	public void setThrldExpression(String thrldex)
	{
		this.thrldex = thrldex;

		return;
	}
	public String getLowerThrldExpression(){ return this.lthrldex; }
	public void setLowerThrldExpression(String lthrldex)
	{
		this.lthrldex = lthrldex;

		return;
	}
	public String getUpperThrldExpression(){ return this.uthrldex; }
	public void setUpperThrldExpression(String uthrldex)
	{
		this.uthrldex = uthrldex;

		return;
	}
	
	public EntityRole[] getEntityRoleList(){ return this.erolelist; }
	public void setEntityRoleList(EntityRole[] erolelist)
	{
		this.erolelist = erolelist;

		return;
	}

	public Long getRuleId(){ return this.ruleId; }
	public void setRuleId(Long ruleId)
	{
		this.ruleId = ruleId;

		return;
	}

	public String getRuleName(){ return this.ruleName; }
	public void setRuleName(String ruleName)
	{
		this.ruleName = ruleName;

		return;
	}

	// the id is the EVID of the event's NBA_FE row once InsertTask has added the row
	public Object getId(){ return (this.id instanceof Row) ? ((Row)this.id).get("EVID") : this.id; }
	private void setId(Object id)
	{
		this.id = id;

		return;
	}

	public EventLine getEventLine(){ return this.eline; }
	public void setEventLine(EventLine eline)
	{
		this.eline = eline;

		return;
	}

	//---------- new cycle api ----------
	public boolean isActiveTO()
	{
		// Measured from the first arrival: with a first arrival at 1000 ms and an active timeout
		// of 500, the event times out once the clock reads 1500 or later.
		if ((getFirstArrTime() < 0) || (getActiveTO() < 0)) return false;

		return (getFirstArrTime() + getActiveTO()) <= System.currentTimeMillis();
	}

	public boolean isInActiveTO()
	{
		// Measured from the last arrival, so updating the last arrival time pushes this timeout
		// back.
		if ((getLastArrTime() < 0) || (getInActiveTO() < 0)) return false;

		return (getLastArrTime() + getInActiveTO()) <= System.currentTimeMillis();
	}

// Return if span time out reached/exceeded.
	public boolean isSpanOut()
	{
		// A negative span timeout disables the check; otherwise the span reported by LongRange is
		// compared against it, inclusively.
		if (getSpanOut() < 0) return false;

		return getSpan().longValue() >= getSpanOut();
	}

	public boolean isTimedOut()
	{
		// Any one of the three timeouts is enough.
		return isActiveTO() || isInActiveTO() || isSpanOut();
	}

//
//>> public boolean isReady()
//   <summary>
//             return the ready status of the event
//   </summary>
//
	public boolean isReady()
	{
		// A timed-out event is ready whatever its thresholds say.
		if (isTimedOut()) return true;						// timedout
		
		// For an active stream (state 1) the event is ready only when the upper threshold has been
		// crossed and the thresholdlet's accrual mode is 0; any other combination leaves it not
		// ready until a timeout.
		if (getStreamObject() != null && getStreamObject().getState().intValue() == 1)
		{
			GenThresholdlet thrlet = 
				(GenThresholdlet)getStreamObject().getThresholdlet();
				
			// upper threshold crossed and accrual mode 0
			if (getThreshold(1) == 1 && thrlet.getAccrualMode() == 0)
			{
				return true;
			}
			else
			{
				return false;
			}

		}
		
		// With no resolved or active stream there is nothing to wait for, so the event is ready at
		// once.
		return true;
	}

	//---------- context apis ----------

//>>public int getProcess()
// <summary>
//	 returns the Process-ready status of the event
// </summary>
	public int getProcess()
	{
		if (process != 0)			// already resolved
		{
			return process;
		}

		// 1. not ready (w/ no time out).
		if (!isReady())
		{
			process = 0; return process;
		}

		// Each branch below stores 1 or 2, which then sticks; 2 results whenever the stream, the
		// problem or rationalization rules the event out, or a drop is reported.
		if (getStreamObject() != null && getStreamObject().getState().intValue() == 1)
		{
			// Rationalization decides first: 2 settles the result, 1 waits until setRationalized
			// is called, and 3 (heuristics not in use) settles it only if the upper threshold has
			// timed out.
			if (getRationalize() == 2)
			{
				process = 2; return process;
			}
			else if ((getRationalize() == 1) && (!isRationalized()))
			{
				process = 0; return process;
			}
			else if ((getRationalize() == 3) && (getThreshold(1) == 2))
			{
				process = 2; return process;
			}
			else if (getProblem() != null && getProblem().getState().intValue() == 1)
			{
				// On an active stream an upper threshold of 2 means it timed out without being
				// crossed, and for a base problem that settles the result as 2.
				if (getProblem().isBase() && getThreshold(1) == 2)
				{
                                        process = 2; return process;
				}
				else
				{
					//drop area
					lookupFilters();

					// drop configuration
					GenTransformlet trmlet = (GenTransformlet)getStreamObject().getTransformlet();

					// The filter lookup just above may set status 3 but does not change this
					// result; only a drop-configured transformlet with a process ledger reporting
					// a drop yields 2, otherwise 1.
					if (trmlet.isDropConf())
					{
						GenLedger ledger = (GenLedger)getEventLine().getProcessLedger();
						if (ledger != null && ledger.isDrop())
						{
							process = 2; return process;
						}
						else
						{
							process = 1; return process;
						}
					}
					else
					{
						process = 1; return process;
					}
				}
			}
			else
			{
				// 2. problem not configured.
				process = 2; return process;
			}
		}
		else
		{
			// 1. stream not configured.
			process = 2; return process;
		}
	}

//
//>>public int getInsert()
// <summary>
//	 returns the Insert-ready status of the event
// </summary>
//
	public int getInsert()
	{
		if (insert != 0)			// already resolved
		{
			return insert;
		}

		// 1. not ready (w/ no time out).
		if (!isReady())
		{
			insert = 0; return insert;
		}
		
		// Mirrors getProcess branch for branch, except that the drop decision reads the insert
		// ledger and the result is cached separately; if the first lookupFilters call already set
		// status 3, the second one returns early, so the ignored counters rise only once per
		// event.
		if (getStreamObject() != null && getStreamObject().getState().intValue() == 1)
		{
			if (getRationalize() == 2)
			{
				insert = 2; return insert;
			}
			else if ((getRationalize() == 1) && (!isRationalized()))
			{
				insert = 0; return insert;
			}
			else if ((getRationalize() == 3) && (getThreshold(1) == 2))
			{
				insert = 2; return insert;
			}
			else if (getProblem() != null && getProblem().getState().intValue() == 1)
			{
				if (getProblem().isBase() && getThreshold(1) == 2)
				{
                                        insert = 2; return insert;
				}
				else
				{
					//drop area.
					lookupFilters();

					// config transformlet.
					GenTransformlet trmlet = (GenTransformlet)getStreamObject().getTransformlet();

					//	    a. dropon-conf
					if (trmlet.isDropConf())
					{
						// The insert ledger, not the process ledger, is consulted here, so the two
						// results can differ for the same event.
						GenLedger ledger = (GenLedger)getEventLine().getInsertLedger();
						if (ledger != null && ledger.isDrop())
						{
							insert = 2; return insert;
						}
						else
						{
							insert = 1; return insert;
						}
					}
					else
					{
						insert = 1; return insert;
					}
				}
			}
			else
			{
				// 2. problem not configured.
				insert = 2; return insert;
			}
		}
		else
		{
			// 1. stream not configured.
			insert = 2; return insert;
		}
	}
	
	//
	//>>public int getRationalize()
	// <summary>
	//	 return the rationalized status of the event
	// </summary>
	//
	public int getRationalize()
	{
		// A result of 1 makes getProcess and getInsert wait for setRationalized, 2 settles both as
		// 2, and 3 means heuristics do not apply.
		if (rationalize != 0)		// already resolved
		{
			return rationalize;
		}

		// 1. not ready (w/ no time out).
		if (!isReady())
		{
			rationalize = 0; return rationalize;
		}

		if (getStreamObject() != null && getStreamObject().getState().intValue() == 1)
		{
			GenTransformlet trmlet = (GenTransformlet)getStreamObject().getTransformlet();

			// Heuristics apply only when configured and when the lower threshold is configured
			// (its code is not 3); otherwise the result is 3.
			if (trmlet.isHeuristicConf() && getThreshold(0) != 3)
			{
				// With drop configuration and the upper threshold crossed, the insert ledger's
				// drop flag picks 2 or 1; for example, a ledger reporting a drop gives 2, which
				// makes getProcess and getInsert settle on 2 at once.
				if (trmlet.isDropConf() && getThreshold(1) == 1)
				{
					GenLedger ledger = (GenLedger)getEventLine().getInsertLedger();
					if (ledger != null && ledger.isDrop())
					{
						rationalize = 2; return rationalize;
					}
					else
					{
						rationalize = 1; return rationalize;
					}					
				}
				else
				{
					// Otherwise the lower threshold code is copied: 0 keeps waiting, 1 (crossed)
					// waits for setRationalized, and 2 (timed out) settles processing and
					// insertion as 2.
					rationalize = getThreshold(0); return rationalize;
				}
			}
			else
			{
				rationalize = 3; return rationalize;
			}
		}
		else
		{
			// 1. stream not configured.
			rationalize = 2; return rationalize;
		}
	}

	// level 0 is the lower threshold, level 1 the upper one
	public int getThreshold(int level)
	{
		// Any level other than 0 or 1 reports 2.
		if (level == 0) return getLowerThreshold();
		else if (level == 1) return getUpperThreshold();
		else return 2;
	}

	// 0 waiting, 1 crossed, 2 timed out, 3 not configured
	private int getLowerThreshold()
	{
		// A crossing or timeout is cached permanently; a waiting result of 0 is rechecked against
		// the thresholdlet on each call.
		if (lthreshold != 0) return lthreshold;
		
		if (getStreamObject() != null && getStreamObject().getState().intValue() == 1)
		{
			GenTransformlet trmlet = (GenTransformlet)getStreamObject().getTransformlet();
			if (!trmlet.isLowerThresholdConf())
			{
				lthreshold = 3;
				return lthreshold;
			}
			else
			{
				GenThresholdlet thrlet = (GenThresholdlet)getStreamObject().getThresholdlet();
				// Crossing is tested before timeout, so an event that both crossed and timed out
				// counts as crossed.
				if (thrlet.isCrossed(this, 0))
				{
					lthreshold = 1;
					return lthreshold;
				}
				else if (isTimedOut())
				{
					lthreshold = 2;
					return lthreshold;
				}
				else
				{
					lthreshold = 0;
					return lthreshold;
				}					
			}
		}
		else
		{
			// 1. stream not configured.
			lthreshold = 2;
			return lthreshold;
		}
	}

	// 0 waiting, 1 crossed, 2 timed out, 3 not configured
	private int getUpperThreshold()
	{
		// Same rules as the lower threshold, using the upper threshold configuration and level 1.
		if (uthreshold != 0) return uthreshold;

		if (getStreamObject() != null && getStreamObject().getState().intValue() == 1)
		{
			GenTransformlet trmlet = (GenTransformlet)getStreamObject().getTransformlet();
			if (!trmlet.isUpperThresholdConf())
			{
				uthreshold = 3;
				return uthreshold;
			}			
			else
			{
				GenThresholdlet thrlet = (GenThresholdlet)getStreamObject().getThresholdlet();
				if (thrlet.isCrossed(this, 1))
				{
					uthreshold = 1;
					return uthreshold;
				}
				else if (isTimedOut())
				{
					uthreshold = 2;
					return uthreshold;
				}
				else
				{
					uthreshold = 0;
					return uthreshold;
				}	
			}
		}
		else
		{
			// 1. stream not configured.
			uthreshold = 2;
			return uthreshold;
		}
	}


	// marks the event as dropped if a filter matches it.
	private void lookupFilters()
	{
		// already dropped (it can't be processed)
		if (getStatus().intValue() == 3) return;

		// Looks up the filters registered under key (1, stream) against this event; finding none
		// leaves the status unchanged.
		FilterKey fkey = new FilterKey(new Integer(1), getStream());
		Long[] filters = FilterEngine.getInstance().lookup(this, fkey);
		if (filters == null || filters.length == 0) return;

		// Any match drops the event, and status 3 also stops later calls from counting it again in
		// the engine, class and stream totals.
		setStatus(new Integer(3));
		NbaEngine.stats_eventsignored = NbaEngine.stats_eventsignored + 1;
		GenEvent.eventsignored = GenEvent.eventsignored + 1;

		if (getStreamObject() != null) getStreamObject().eventsignored = getStreamObject().eventsignored + 1;

		return;
	}
	
// =========================================================================================
	//---------- LongRange apis ----------
	// min value is common to ledger
	public long min(){ return (getStartOn().longValue() < getEndOn().longValue() ? getStartOn().longValue() : getEndOn().longValue()); }
	// max value is common to ledger
	public long max(){ return (getStartOn().longValue() > getEndOn().longValue() ? getStartOn().longValue() : getEndOn().longValue()); }

	//---------- MoFC apis ----------
	private static Integer stmfid = null;
	/**
	 * Each field id is looked up by name once and kept in a static shared by all events; a null
	 * lookup is retried on the next call.
	 */
	private Integer getStreamField()
	{
		if (stmfid != null) return stmfid;

		stmfid = FieldCatalog.getInstance().getId("STREAM");

		return stmfid;
	}

	private static Integer rtypefid = null;
	private Integer getRscTypeField()
	{
		if (rtypefid != null) return rtypefid;

		rtypefid = FieldCatalog.getInstance().getId("RTYPE");

		return rtypefid;
	}
	
	private static Integer startonfid = null;
	private Integer getStartOnField() 
	{
		if(startonfid != null) return startonfid;
	
		startonfid = FieldCatalog.getInstance().getId("STARTON");
	
		return startonfid;
	}
	
	private static Integer endonfid = null;
	private Integer getEndOnField()
	{
		if (endonfid != null) return endonfid;
		
		endonfid = FieldCatalog.getInstance().getId("ENDON");
		
		return endonfid;
	}
	
	private static Integer spanfid = null;
	private Integer getSpanField()
	{
		if (spanfid != null) return spanfid;
		
		spanfid = FieldCatalog.getInstance().getId("SPAN");
		
		return spanfid;
	}
	
	private static Integer rscfid = null;
	private Integer getResourceField()
	{
		if (rscfid != null) return rscfid;
		
		rscfid = FieldCatalog.getInstance().getId("RESOURCE");
		
		return rscfid;
	}
	
	private static Integer pbmfid = null;
	private Integer getProblemField()
	{
		if (pbmfid != null) return pbmfid;
		
		pbmfid = FieldCatalog.getInstance().getId("PROBLEM");
		
		return pbmfid;
	}
	
	/**
	 * Counts the seven built-in properties on top of the stored fields, so 3 stored values give
	 * 10; with no map the result is 0 even though the built-ins exist.
	 */
	public int size()
	{
		return (valueMap == null)? 0: (valueMap.size() + 7);
	}

	/**
	 * The built-ins fill slots 0 to 6 in a fixed order and the stored ids follow in ascending
	 * order, matching size(); with no stored map the list is null.
	 */
	public Integer[] getIdList()
	{
		if (size() == 0) return null;

		Object[] keys = valueMap.keySet().toArray();
		Integer[] idList = new Integer[keys.length + 7];

		//---------- event property ----------

		idList[0] = getStreamField();
		idList[1] = getRscTypeField();
		idList[2] = getSpanField();
		idList[3] = getStartOnField();
		idList[4] = getEndOnField();
		idList[5] = getResourceField();
		idList[6] = getProblemField();
		System.arraycopy(keys, 0, idList, 7, keys.length);

		return (Integer[])idList;
	}

	public Object get(Integer id)
	{
		if ((id == null) || (size() == 0)) return null;

		// A stored value under the same id wins over the built-in adapters below, so add can
		// override STREAM, SPAN and the rest; with no stored map even the built-ins answer null.
		Object value = valueMap.get(id);
		if (value != null) return value;

		//---------- eventlist adapters [=getlist(id)] ----------
		if (id.equals(getStreamField())) return getStream();
		else if (id.equals(getRscTypeField())) return getEventKey().getResourceType();
		else if (id.equals(getSpanField())) return super.getSpan();
		else if (id.equals(getStartOnField())) return getStartOn();
		else if (id.equals(getEndOnField())) return getEndOn();
		else if (id.equals(getResourceField())) return getResource().get(getResourceField());
		else if (id.equals(getProblemField())) return getProblem().getId();

		return null;
	}

	protected TreeMap getValueMap() { return this.valueMap; }

	//---------- add family ----------
	private void add(Field field, Object value)
	{
		// If the catalog returns null for an id or name, nothing is stored.
		if ((field == null) || (value == null)) return;

		// size() is 0 only while the map is null, so the map is created on the first accepted
		// value.
		if (size() == 0) valueMap = new TreeMap();			// lazy init

		valueMap.put(field.getId(), value);

		return;
	}

	public void add(Integer id, Object value){ add(FieldCatalog.getInstance().get(id), value); }
	public void add(String name, Object value){ add(FieldCatalog.getInstance().get(name), value); }

	public void remove(Integer id)
	{
		// Only stored fields are removed; ids of the seven built-ins are still answered by get's
		// adapters.
		if ((id == null) || (size() <= 0)) return;

		valueMap.remove(id);

		return;
	}


	//---------- summary api ----------
	public String getSummary()
	{
		// Builds two bracketed blocks, <Message::...> and <Troubleshoot::...>, with CRLF line
		// breaks; the problem, start and end times, kind, stream and resource must all be set.
		StringBuffer content = new StringBuffer();

		FieldCatalog.getInstance();
	
		String classname = ProblemClassCatalog.getInstance().getName(getProblem().getCls());
		Timestamp starton = new Timestamp(getStartOn().longValue());
		Timestamp endon = new Timestamp(getEndOn().longValue());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		content.append("<Message::");
		content.append("Possible " + classname + " - " + getProblem().getName() + " Observed"+ "\r\n");

		content.append("during: " + sdf.format(starton) + " -- " + sdf.format(endon) + "\r\n");

		content.append("Event Aggregation Threshold: ");

		// An upper threshold crossing is reported in preference to a lower one; with neither
		// crossed the line reads NA.
		if (getThreshold(1) == 1)
		{
			content.append(getUpperThrldExpression() + " exceeded" + "\r\n");
		}

		else if (getThreshold(0) == 1)
		{

			content.append(getLowerThrldExpression() + " exceeded" + "\r\n");
		}
		else
		{
			content.append("NA" + "\r\n");
		}
			
		if (getThrldExpression() != null)
			content.append("Event Heuristics Threshold: " + getThrldExpression() + " exceeded" + "\r\n");
		//Severity Level
		content.append("Allocated Severity Level is: " + SeverityCatalog.getInstance().getName(getSeverity()) + ">");

		DataKind dkind = (DataKind)DataKindCatalog.getInstance().get(getKind());
		Stream stm = StreamCatalog.getInstance().get(getStream());
		content.append("<Troubleshoot::");
		content.append("Algorithm Used: ");

		//<DiagnosisKind> - <Stream> (<ShortCode for DiagnisisKind> - <ShortCode for Stream>)
		content.append(dkind.getAlias() + " - " + stm.getAlias() + " (");
		content.append(dkind.getName() + "-" + stm.getName() + ")" + "\r\n");

		//Resource
		content.append("Resource: " + getResource().getName() + ">");

		return content.toString();
	}

	//---------- rowset api ----------

	public String[] getTableList()
	{
		// NBA_FE is the only table, and getRowList answers null for any other name.
		return new String[] {"NBA_FE"};
	}

	public Row[] getRowList(String tname)
	{
		if (tname == null) return null;

		if (tname.equals("NBA_FE")) return getEventRows();

		return null;
	}

	//------
	//<Table1.NBA_FE>
	//------
	private Row[] getEventRows()
	{
		Stream stm = StreamCatalog.getInstance().get(getStream());

		// STREAM comes from the catalog stream, but this guard checks the cached resolved stream,
		// so no row is produced until getStreamObject has found one.
		if (stmobj == null || getResource() == null) return null;

		FieldCatalog.getInstance();

		try
		{
			Row row = new Row("NBA_FE");

			//---------- basis ----------

			//Events Metadata
			row.set("CTGY", getCtgy());

			//Stream
			row.set("KIND", getKind());
			row.set("STREAM", stm.getId());

			//Problem 
			row.set("PROBLEM", getProblem().getId());
			row.set("PROBLEMCLASS", getProblem().getCls());
			row.set("SEVERITY", getSeverity());
			row.set("STATUS", getStatus());

			//Event Metadata
			row.set("STARTON", new Timestamp(getStartOn().longValue()));
			row.set("ENDON", new Timestamp(getEndOn().longValue()));
			row.set("RSCTYPE", getResource().getType());
			row.set("RSCNAME", getResource().getName());

			// The row is kept for the event id: the database fills EVID in when the row is added.
			setId(row);

			return new Row[] {row};
		}
		catch (Exception ex)
		{
			// Any failure while filling the row is printed and reported as no rows.
			ex.printStackTrace();

			return null;
		}
	}

	public String toString(Integer fid, int maxlength)
	{
		if (fid == null) return null;

		Field field = FieldCatalog.getInstance().get(fid);
		String value = (field == null)? null: field.toString(get(fid));
		if (value == null) return null;

		// A maxlength of 0 or less returns the full text.
		if (maxlength <= 0) return value;

		// Truncated text keeps maxlength - 4 characters and adds three dots, so a 15-character
		// value with maxlength 10 becomes 6 characters plus "...", 9 in all.
		if (value.length() > maxlength)
		{
			value = value.substring(0, (maxlength - 4));
			value = value.concat("...");
		}

		return value;
	}

	public String toString()
	{
		// Dumps the event as XML-like text: attributes, the summary, then one Field element per id
		// from getIdList, rendered without truncation; isReady and getSummary run here, so their
		// preconditions apply.
		StringBuffer content = new StringBuffer();

		content.append("    <GenEvent");
		content.append(" id=" + "\"" + getId() + "\"");
		content.append(" ctgy=" + "\"" + DataCtgyCatalog.getInstance().getName(getCtgy()) + "\"");
		content.append(" isReady=" + "\"" + isReady() + "\"");
		content.append(" isProcessed=" + "\"" + isProcessed() + "\"");
		content.append(" isInserted=" + "\"" + isInserted() + "\"");
		content.append(" min=" + "\"" + min() + "\"");
		content.append(" max=" + "\"" + max() + "\"");
		content.append(">");
		content.append("        " + getSummary() + "\r\n");

		Integer[] fidlist = getIdList();
		if (fidlist != null)
			for (int i = 0; i < fidlist.length; i++)
			{
				content.append("        <Field ");
				content.append(FieldCatalog.getInstance().getName(fidlist[i]) + "=" + "\"" + toString(fidlist[i], -1) + "\"" + "/>");
                        if(i != fidlist.length)
                                content.append("\r\n");
			}

		content.append("    </GenEvent>");

		return content.toString();
	}
}
