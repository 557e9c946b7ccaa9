/*
 * Represents one aggregated event over a time range (it extends LongRange, whose bounds come from
 * min and max). It works out, lazily, whether the event should be rationalized, processed and
 * inserted, using the stream's transformlet and thresholdlet settings, the problem state, filters
 * and ledgers. Each decision is cached in an int field where REQUEST (0) means "undecided", so any
 * decision that returned 0 is worked out again on the next call. Extra field values are kept in a
 * TreeMap keyed by field id and exposed together with six built-in fields. The event can also be
 * turned into an NBA_FE row and a readable summary.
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;
import java.util.logging.Logger;

public class GenEvent extends LongRange implements Event
{
	private static final Logger LOGGER = Logger.getLogger(GenEvent.class.getName());
	public static final int UNKNOWN = -1;
	public static final int REQUEST = 0;
	public static final int TGTRESPONSE = 1;
	public static final int OGNRESPONSE = 2;
	/**
	 * Counters shared by all instances: news counts constructions, gcs counts finalizations,
	 * eventsignored counts events matched by a filter.
	 */
	public static long news = 0;
	public static long gcs = 0;
	public static long qurlapproximations = 0;
	private EventKey ekey = null;
	private Integer ctgy = null;
	private long fstarrtime = -1;
	private long lastarrtime = -1;
	private Long starton = null;
	private Long endon = null;
	private TreeMap valueMap = null;
	/**
	 * All five decisions start at REQUEST. Their getters return a cached value only once it is
	 * non-zero.
	 */
	private int process = REQUEST, insert = REQUEST, rationalize = REQUEST, lthreshold = REQUEST, uthreshold = REQUEST;
	private boolean isrationalized = false;
	private boolean isprocessed = false;
	private boolean isinserted = false;
	private boolean isdequeued = false;
	private long spanout = -1;
	private long activeto = -1, inactiveto = -1;
	private Integer severity = null;
	private Problem pbm = null;
	private Integer kind = null;
	private int state = REQUEST;
	/**
	 * Status 3 is set by lookupFilters when a filter matches. Later lookups then return at once,
	 * so the ignore counters grow only once per event.
	 */
	private Integer status = new Integer(1);
	private Resource rsc = null;
	private String thrldex = null;
	private String lthrldex = null;
	private String uthrldex = null;
	private Object id = null;
	private EventLine eline = null;
	private Stream stmobj = null;
	public static long eventsignored = 0;
	/**
	 * Field ids are fetched from FieldCatalog on first use and cached statically for every
	 * instance.
	 */
	private static Integer stmfid = null;
	private static Integer rtypefid = null;
	private static Integer startonfid = null;
	private static Integer endonfid = null;
	private static Integer spanfid = null;
	private static Integer rscfid = null;
	private static Integer pbmfid = null;
	private Long ruleId = null;
	private String ruleName;
	public GenEvent()
	{
		super();
		news++;
	}

	protected void finalize()
	{
		gcs++;
	}


	public EventKey getEventKey()
	{
		return this.ekey;
	}
	public void setEventKey(EventKey ekey)
	{
		this.ekey = ekey;
	}

	public Resource getResource()
	{
		return getEventKey() == null ? null : getEventKey().getResource();
	}

	public Integer getStream() {return getEventKey() == null ? null : getEventKey().getStream();}

	public Stream getStreamObject()
	{
		if(this.stmobj != null)
		{
			return this.stmobj;
		}
		this.stmobj = StreamCatalog.getInstance().getResolvedStream(getStream());
		return this.stmobj;
	}


	public Integer getCtgy() {return this.ctgy;}
	public void setCtgy(Integer ctgy)
	{
		this.ctgy = ctgy;
	}


	public boolean isProcessed() {return this.isprocessed;}
	/**
	 * An event line must already be set, because the process ledger is read from it. The guard
	 * keeps the ledger from being ticked twice for one event.
	 */
	public void setProcessed()
	{
		if(isProcessed()) // prevent duplicate calls
		{
			return;
		}
		this.isprocessed = true;
		GenLedger ledger = (GenLedger) getEventLine().getProcessLedger();
		if(ledger != null)
		{
			ledger.incTicks();
		}
	}

	public boolean isInserted() {return this.isinserted;}
	/**
	 * Same once-only rule as setProcessed, but it ticks the insert ledger.
	 */
	public void setInserted()
	{
		if(isInserted()) // prevent duplicate calls
		{
			return;
		}
		this.isinserted = true;
		GenLedger ledger = (GenLedger) getEventLine().getInsertLedger();
		if(ledger != null)
		{
			ledger.incTicks();
		}
	}

	public boolean isDequeued() {return this.isdequeued;}
	public void setDequeued()
	{
		if(! isDequeued())
		{
			this.isdequeued = true;
		}
	}

	public boolean isRationalized() {return this.isrationalized;}
	public void setRationalized() {this.isrationalized = true;}
	

	public long getFirstArrTime() {return this.fstarrtime;}
	public void setFirstArrTime(long fstarrtime) {this.fstarrtime = fstarrtime;}
	public long getLastArrTime() {return this.lastarrtime;}
	public void setLastArrTime(long lastarrtime) {this.lastarrtime = lastarrtime;}

	public Long getStartOn() {return this.starton;}
	public void setStartOn(Long starton) {this.starton = starton;}
	public Long getEndOn() {return this.endon;}
	public void setEndOn(Long endon) {this.endon = endon;}


	public long getSpanOut() {return this.spanout;}
	public void setSpanOut(long spanout) {this.spanout = spanout;}
	public long getActiveTO() {return this.activeto;}
	public void setActiveTO(long activeto) {this.activeto = activeto;}
	public long getInActiveTO() {return this.inactiveto;}
	public void setInActiveTO(long inactiveto) {this.inactiveto = inactiveto;}


	public Integer getSeverity() {return this.severity;}
	public void setSeverity(Integer severity) {this.severity = severity;}
	public Problem getProblem() {return this.pbm;}
	public void setProblem(Problem pbm) {this.pbm = pbm;}
	public Integer getKind() {return this.kind;}
	public void setKind(Integer kind) {this.kind = kind;}

	
	public int getState() {return this.state;}
	public void setState(int state) {this.state = state;}
	public Integer getStatus() {return this.status;}
	public void setStatus(Integer status) {this.status = status;}

	public String getThrldExpression() {return this.thrldex;}
	public void setThrldExpression(String thrldex) {this.thrldex = thrldex;}
	public String getLowerThrldExpression() {return this.lthrldex;}
	public void setLowerThrldExpression(String lthrldex) {this.lthrldex = lthrldex;}
	public String getUpperThrldExpression() {return this.uthrldex;}
	public void setUpperThrldExpression(String uthrldex) {this.uthrldex = uthrldex;}
	

	public Object getId() { return id; }
	private void setId(Object id) { this.id = id; }

	public EventLine getEventLine() {return this.eline;}
	public void setEventLine(EventLine eline) {this.eline = eline;}
	
	/**
	 * A negative arrival time or timeout disables the check. For example, a first arrival at 1000
	 * with activeto 500 is timed out once the current time reaches 1500.
	 */
	public boolean isActiveTO() {return getFirstArrTime() < 0 || getActiveTO() < 0 ? false : (getFirstArrTime() + getActiveTO()) <= System.currentTimeMillis(); }
	public boolean isInActiveTO() {return getLastArrTime() < 0 || getInActiveTO() < 0 ? false : (getLastArrTime() + getInActiveTO()) <= System.currentTimeMillis(); }
	/**
	 * Compares the span from LongRange with spanout. A negative spanout disables this check.
	 */
	public boolean isSpanOut() {return getSpanOut() < 0 ? false : getSpan().longValue() >= getSpanOut(); }
	public boolean isTimedOut() {return isActiveTO() || isInActiveTO() || isSpanOut(); }

	public Long getRuleId() {
		return this.ruleId;
    }

	public void setRuleId(Long ruleId) {
		
		this.ruleId = ruleId;
	}
	public String getRuleName() {
		
		return ruleName;
	}
	public void setRuleName(String rulename)
	{
			this.ruleName = rulename;
	}
	/**
	 * Timed-out events are always ready, and so are events whose stream is missing or not in state
	 * 1. For an active stream, the event is ready only when the upper threshold is crossed and the
	 * thresholdlet's accrual mode is 0. The check caches uthreshold as a side effect.
	 */
	public boolean isReady()
	{
		if(isTimedOut())
		{
			return true;
		}
		if(getStreamObject() != null && getStreamObject().getState().intValue() == 1)
		{
			GenThresholdlet thrlet = (GenThresholdlet) getStreamObject().getThresholdlet();
			if( getThreshold(1) == 1 && thrlet.getAccrualMode() == 0 )
			{
				return true;
			}
			return false;
		}
		return true;
	}
	
	
	/**
	 * Tries its cases in order. Rationalize 2 gives 2; rationalize 1 before setRationalized gives
	 * 0, so the question is asked again later; rationalize 3 with an upper threshold of 2 gives 2.
	 * A missing or inactive problem gives 2, and so does a base problem whose upper threshold is
	 * 2. After those, filters run, and without drop configuration the answer is 1. With drop
	 * configuration, the process ledger's drop flag picks between 2 and 1.
	 */
	public int getProcess()
	{
		if(this.process != REQUEST)
		{
			return process;
		}
		if(! isReady())
		{
			this.process = REQUEST;
			return REQUEST;
		}
		if(getStreamObject() != null && getStreamObject().getState().intValue() == 1)
		{
			if(getRationalize() == OGNRESPONSE)
			{
				this.process = OGNRESPONSE;
				return process;
			}
			if(getRationalize() == TGTRESPONSE && ! isRationalized())
			{
				this.process = REQUEST;
				return process;
			}
			if( (getRationalize() == 3) && (getThreshold(TGTRESPONSE) == OGNRESPONSE) )
			{
				this.process = OGNRESPONSE;
				return process;
			}
			if(getProblem() == null || getProblem().getState().intValue() != 1)
			{
				this.process = OGNRESPONSE;
				return process;
			}
			if(getProblem().isBase() && (getThreshold(TGTRESPONSE) == OGNRESPONSE))
			{
				this.process = OGNRESPONSE;
				return process;
			}
			// Marks the event as ignored if a filter matches. This decision does not read that
			// status.
			lookupFilters();
			GenTransformlet trmlet = (GenTransformlet) getStreamObject().getTransformlet();
			if(! trmlet.isDropConf())
			{
				this.process = TGTRESPONSE;
				return process;
			}
			GenLedger ledger = (GenLedger) getEventLine().getProcessLedger();
			if(ledger != null && ledger.isDrop())
			{
				this.process = OGNRESPONSE;
				return process;
			}
			this.process = TGTRESPONSE;
			return process;
		}
		this.process = OGNRESPONSE;
		return process;
	}

	
	
	/**
	 * Follows the same case order as getProcess, but the final drop check reads the insert ledger
	 * instead of the process ledger.
	 */
	public int getInsert()
	{
		if(this.insert != REQUEST)
		{
			return insert;
		}
		if(! isReady())
		{
			this.insert = REQUEST;
			return REQUEST;
		}
		if(getStreamObject() != null && getStreamObject().getState().intValue() == 1)
		{
			if(getRationalize() == OGNRESPONSE)
			{
				this.insert = OGNRESPONSE;
				return insert;
			}
			if(getRationalize() == TGTRESPONSE && ! isRationalized())
			{
				this.insert = REQUEST;
				return insert;
			}
			if( (getRationalize() == 3) && (getThreshold(TGTRESPONSE) == OGNRESPONSE) )
			{
				this.insert = OGNRESPONSE;
				return insert;
			}
			if(getProblem() == null || getProblem().getState().intValue() != 1)
			{
				this.insert = OGNRESPONSE;
				return insert;
			}
			if(getProblem().isBase() && (getThreshold(TGTRESPONSE) == OGNRESPONSE))
			{
				this.insert = OGNRESPONSE;
				return insert;
			}
			lookupFilters();
			GenTransformlet trmlet = (GenTransformlet) getStreamObject().getTransformlet();
			if(! trmlet.isDropConf())
			{
				this.insert = TGTRESPONSE;
				return insert;
			}
			GenLedger ledger = (GenLedger) getEventLine().getInsertLedger();
			if(ledger != null && ledger.isDrop())
			{
				this.insert = OGNRESPONSE;
				return insert;
			}
			this.insert = TGTRESPONSE;
			return insert;
		}
		this.insert = OGNRESPONSE;
		return insert;
	}

	


	/**
	 * Gives 3 when heuristics are not configured or the lower threshold is not configured. When
	 * drop is configured and the upper threshold is crossed, the insert ledger's drop flag chooses
	 * between 2 and 1. Otherwise it passes the lower threshold through, so an undecided lower
	 * threshold (0) leaves this decision undecided as well. A missing or inactive stream gives 2.
	 */
	public int getRationalize()
	{
		if(this.rationalize != REQUEST) // NOTE: This avoids recurring unnecessary Heuristic lookups
		{
			return this.rationalize;
		}
		if(! isReady())
		{
			this.rationalize = REQUEST;
			return REQUEST;
		}
		if(getStreamObject() != null && getStreamObject().getState().intValue() == 1)
		{
			GenTransformlet trmlet = (GenTransformlet) getStreamObject().getTransformlet();
			if( (! trmlet.isHeuristicConf()) || (getThreshold(REQUEST) == 3) )
			{
				this.rationalize = 3;
				return rationalize;
			}
			if(trmlet.isDropConf() && (getThreshold(1) == 1) )
			{
				GenLedger ledger = (GenLedger) getEventLine().getInsertLedger();
				if(ledger != null && ledger.isDrop())
				{
					this.rationalize = OGNRESPONSE;
					return rationalize;
				}
				this.rationalize = TGTRESPONSE;
				return rationalize;
			}
			this.rationalize = getThreshold(REQUEST);
			return rationalize;
		}
		this.rationalize = 2;
		return rationalize;
	}


	

	/**
	 * Level 0 means lower and level 1 means upper. Any other level gives 2 without any lookup.
	 */
	public int getThreshold(int level)
	{
		if(level == 0)
		{
			return getLowerThreshold();
		}
		else if(level == 1)
		{
			return getUpperThreshold();
		}
		return 2;
	}

	
	/**
	 * Returns 3 when no lower threshold is configured, 1 when the thresholdlet reports it crossed,
	 * 2 when the event has timed out without crossing, and otherwise 0, which is not cached.
	 */
	private int getLowerThreshold()
	{
		if(this.lthreshold != REQUEST)
		{
			return lthreshold;
		}
		if(getStreamObject() != null && getStreamObject().getState().intValue() == 1)
		{
			GenTransformlet trmlet = (GenTransformlet) getStreamObject().getTransformlet();
			if(! trmlet.isLowerThresholdConf())
			{
				this.lthreshold = 3;
				return lthreshold;
			}
			GenThresholdlet thrlet = (GenThresholdlet) getStreamObject().getThresholdlet();
			if(thrlet.isCrossed(this, REQUEST))
			{
				this.lthreshold = TGTRESPONSE;
				return lthreshold;
			}
			if(isTimedOut())
			{
				this.lthreshold = OGNRESPONSE;
				return lthreshold;
			}
			this.lthreshold = REQUEST;
			return lthreshold;
		}
		this.lthreshold = 2;
		return lthreshold;
	}


	/**
	 * Uses the same outcomes as getLowerThreshold but checks level 1 against the upper threshold
	 * configuration.
	 */
	private int getUpperThreshold()
	{
		if(this.uthreshold != REQUEST)
		{
			return uthreshold;
		}
		if(getStreamObject() != null && getStreamObject().getState().intValue() == 1)
		{
			GenTransformlet trmlet = (GenTransformlet) getStreamObject().getTransformlet();
			if(! trmlet.isUpperThresholdConf())
			{
				this.uthreshold = 3;
				return uthreshold;
			}
			GenThresholdlet thrlet = (GenThresholdlet) getStreamObject().getThresholdlet();
			if(thrlet.isCrossed(this, 1))
			{
				this.uthreshold = TGTRESPONSE;
				return uthreshold;
			}
			if(isTimedOut())
			{
				this.uthreshold = OGNRESPONSE;
				return uthreshold;
			}
			this.uthreshold = REQUEST;
			return uthreshold;
		}
		this.uthreshold = 2;
		return uthreshold;
	}


	/**
	 * The filter key pairs the constant 1 with this event's stream id. Any match raises the
	 * engine-wide, class-wide and per-stream ignore counters.
	 */
	private void lookupFilters()
	{
		if(getStatus().intValue() == 3)
		{
			return;
		}
		FilterKey fkey = new FilterKey( new Integer(1), getStream());
		Long[] filters = FilterEngine.getInstance().lookup(this, fkey);
		if(filters == null || filters.length == 0)
		{
			return;
		}
		this.setStatus(new Integer(3));
		NbaEngine.stats_eventsignored++;
		eventsignored++;
		if(getStreamObject() != null)
		{
			getStreamObject().eventsignored++;
		}
	}


	/**
	 * Both starton and endon must be set. The result does not depend on which of the two is
	 * earlier.
	 */
	public long min()
	{
		return getStartOn().longValue() < getEndOn().longValue() ? getStartOn().longValue() : getEndOn().longValue();
	}

	public long max()
	{
		return getStartOn().longValue() > getEndOn().longValue() ? getStartOn().longValue() : getEndOn().longValue();
	}

	private Integer getStreamField()
	{
		if(stmfid != null)
			return stmfid;
		stmfid = FieldCatalog.getInstance().getId("STREAM");
		return stmfid;
	}
	private Integer getRscTypeField()
	{
		if(rtypefid != null)
			return rtypefid;
		rtypefid = FieldCatalog.getInstance().getId("RTYPE");
		return rtypefid;
	}
	private Integer getStartOnField()
	{
		if(startonfid != null)
			return startonfid;
		startonfid = FieldCatalog.getInstance().getId("STARTON");
		return startonfid;
	}
	private Integer getEndOnField()
	{
		if(endonfid != null)
			return endonfid;
		endonfid = FieldCatalog.getInstance().getId("ENDON");
		return endonfid;
	}
	private Integer getSpanField()
	{
		if(spanfid != null)
			return spanfid;
		spanfid = FieldCatalog.getInstance().getId("SPAN");
		return spanfid;
	}
	private Integer getResourceField()
	{
		if(rscfid != null)
			return rscfid;
		rscfid = FieldCatalog.getInstance().getId("RESOURCE");
		return rscfid;
	}
	private Integer getProblemField()
	{
		if(pbmfid != null)
			return pbmfid;
		pbmfid = FieldCatalog.getInstance().getId("PROBLEM");
		return pbmfid;
	}



	/**
	 * Counts zero until a value has been added. After that it adds six built-in fields to the
	 * stored count, so two stored values give 8.
	 */
	public int size()
	{
		return valueMap == null ? 0 : valueMap.size() + 6;
	}




	/**
	 * The six built-in ids come first, in a fixed order, and the stored keys follow in TreeMap
	 * ascending order.
	 */
	public Integer[] getIdList()
	{
		if(size() == 0)
		{
			return null;
		}
		Object[] keys = valueMap.keySet().toArray();
		Integer[] idList = new Integer[keys.length+6];
		idList[0] = this.getStreamField();
		idList[1] = this.getRscTypeField();
		idList[2] = this.getStartOnField();
		idList[3] = (this.getEndOnField());
		idList[4] = (this.getResourceField());
		idList[5] = (this.getProblemField());
		System.arraycopy(keys, 0, idList, 6, keys.length);
		return idList;
	}

	/**
	 * A stored value takes precedence over a built-in field with the same id. The built-in fields
	 * answer only after at least one value has been added, because size is 0 until then.
	 */
	public Object get(Integer id)
	{
		if(id == null)
			return null;
		if(size() == 0)
			return null;
		Object value = valueMap.get(id);
		if(value != null)
			return value;
		if(id.equals(this.getStreamField()))
		{
			return this.getStream();
		}
		else if(id.equals(this.getRscTypeField()))
		{
			return this.getEventKey().getResourceType();
		}
		else if(id.equals(this.getStartOnField()))
		{
			return this.getStartOn();
		}
		else if(id.equals(this.getEndOnField()))
		{
			return this.getEndOn();
		}
		else if(id.equals(this.getResourceField()))
		{
			// The resource is looked up with the RESOURCE field id, not with the id passed in.
			return this.getResource().get(this.getResourceField());
		}
		else if(id.equals(this.getProblemField()))
		{
			return this.getProblem().getId();
		}

		return null;
	}


	protected TreeMap getValueMap()
	{
		return this.valueMap;
	}

	

	/**
	 * A null field or value is ignored, and the map is created on the first accepted add. If the
	 * catalog finds no field for an id or name passed to the public overloads, the value is
	 * dropped here.
	 */
	private void add(Field field, Object value)
	{
		if(field == null || value == null)
			return;
		if(size() == 0)
			valueMap = new TreeMap();
		valueMap.put(field.getId(), value);
	}
	public void add(Integer id, Object value)
	{
		add(FieldCatalog.getInstance().get(id), value);
	}
	public void add(String name, Object value)
	{
		add(FieldCatalog.getInstance().get(name), value);
	}

	/**
	 * Does nothing while no value has been added. It removes only stored values and never the
	 * built-in fields.
	 */
	public void remove(Integer id)
	{
		if((id == null) || (size() <= 0) )
			return;
		valueMap.remove(id);
	}


	/**
	 * Problem, start and end times, severity, kind, stream and resource must all be set, or the
	 * dereferences fail. An upper threshold crossing is reported in preference to a lower one.
	 */
	public String getSummary()
	{
		StringBuffer content = new StringBuffer();
		FieldCatalog.getInstance();
		String classname = ProblemClassCatalog.getInstance().getName( getProblem().getCls() );
		Timestamp starton = new Timestamp(getStartOn().longValue());
		Timestamp endon = new Timestamp(getEndOn().longValue());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		content.append("Possible " + classname+" - "+getProblem().getName()+" Observed "); //No I18N
		content.append("during: " + sdf.format(starton) +" -- "+sdf.format(endon)); //No I18N

		content.append(" Event Aggregation Threshold: ");
		if(getThreshold(1) == 1)
		{
			content.append( getUpperThrldExpression() + " exceeded");
		}
		else if(getThreshold(0) == 1)
		{
			content.append( getLowerThrldExpression() + " exceeded");
		}
		else
		{
			content.append("NA");
		}
		if(getThrldExpression() != null)
		{
			content.append(" Event Heuristics Threshold: "+ getThrldExpression() + " exceeded");
		}


		content.append(" Allocated Severity Level is: " + SeverityCatalog.getInstance().getName( getSeverity() ) );
		
		DataKind dkind = DataKindCatalog.getInstance().get( getKind());
		Stream stm = StreamCatalog.getInstance().get( getStream() );
		content.append(" Troubleshoot::Algorithm Used: ");
		content.append(dkind.getAlias() + " - " + stm.getAlias() + " (" );
		content.append(dkind.getName() + "-" + stm.getName() + ")");
		content.append( "Resource: " + getResource().getName() );
		
		return content.toString();
	}
	public String[] getTableList()
	{
                return new String[]{ "NBA_FE"};
	}
	/**
	 * Only the "NBA_FE" table produces rows. Any other name, or null, gives null.
	 */
	public Row[] getRowList(String tname)
	{
		if(tname == null)
			return null;
		if(tname.equals("NBA_FE")){
			return getEventRows();
		}


		return null;
	}
	private Row[] getEventRows()
	{
		StreamCatalog.getInstance().get(getStream());
		try
		{

			Row row = new Row("NBA_FE");
			row.set("COUNT", 1 );

			// Truncates the end time to the hour by formatting and then parsing the value. For
			// example, 14:37:12.500 becomes 14:00:00.000.
			Timestamp endTimeStamp = new Timestamp(endon.longValue()); //No I18N
			Date newDate = new Date(endTimeStamp.getTime());  //Removing the minutes and seconds
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:00:00"); //No I18N
			String formattedDate = sdf.format(newDate);
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:00:00"); //No I18N
			Date date = formatter.parse(formattedDate);
			Timestamp time = new Timestamp(date.getTime());
			
			row.set("HOUR", time );
			row.set("RULEID", getRuleId() );
			// The event id is taken from the row's EVID value after the row has been built.
			setId(row.get("EVID"));
		       
			return new Row[]{row};
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		
	}


	/**
	 * Returns null when the fid is null, the field is unknown or the formatted value is null. A
	 * maxlength of 0 or less disables truncation. For example, maxlength 10 with a 15-character
	 * value keeps 6 characters and appends "...", giving 9 characters.
	 */
	public String toString(Integer fid, int maxlength)
	{
		if(fid == null)
		{
			return null;
		}
		Field field = FieldCatalog.getInstance().get(fid);
		String value = (field == null ? null : field.toString(get(fid)));
		if(value == null)
		{
			return null;
		}
		if(maxlength <= 0)
		{
			return value;
		}
		if(value.length() > maxlength)
		{
			value = value.substring(0, maxlength-4);
			value = value.concat("...");
		}
		return value;

	}


	/**
	 * Calling isReady here can compute and cache the upper threshold, so printing an event can
	 * change its cached state.
	 */
	public String toString()
	{
		StringBuffer content = new StringBuffer();
		content.append("    <GenEvent");
		content.append( " id=\"" + getId() + "\"");
		content.append(" ctgy=\"" + DataCtgyCatalog.getInstance().getName(getCtgy()) + "\"");
		content.append(" isReady=\"" + isReady() + "\"");
		content.append(" isProcessed=\"" + isProcessed() + "\"");
		content.append(" isInserted=\"" + isInserted() + "\"");
		content.append(">");
		content.append("    </GenEvent>");
		return content.toString();
	}

}
