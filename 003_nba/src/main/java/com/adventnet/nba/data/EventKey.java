/*
 * Key for an event indexed by stream id and resource, which also serves as the comparator for such
 * keys. The sort mode of the comparing instance picks the ordering: STREAM_RESOURCE sorts by rule
 * id, then stream, then resource, and RESOURCE_STREAM sorts by rule id, then resource, then
 * stream, while an UNKNOWN mode makes compare throw. Besides full keys, compare accepts partial
 * probe values such as Integers, BigIntegers and Resources, so an index can position a probe among
 * keys. The key also carries a score, two opaque ledgers, a rule identity and public event
 * counters.
 */
package com.adventnet.nba.data;

import com.adventnet.nba.dstruct.SegmentedKey;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.util.NbaUtil;

import java.math.BigInteger;

/**
 * hashCode and equals use only the stream and resource, while the ordering also uses the rule id.
 */
public class EventKey implements SegmentedKey
{
	// TODO there is one EventKey class for STREAM and RESOURCE indexed list ??

	public static long news = 0;
	/**
	 * news counts constructions in all three constructors and gcs counts finalizations; both are
	 * shared statics without synchronization.
	 */
	public static long gcs = 0;

	/**
	 * False for null, or when Stream.isValid or Resource.isValid rejects the stream id or the
	 * resource.
	 */
	public static boolean isValid(EventKey ekey)
	{
		if(ekey==null || !Stream.isValid(ekey.getStream()) || !Resource.isValid(ekey.getResource()))
			return false;
		return true;
	}

	/**
	 * Leaves the stream and resource null and the sort mode UNKNOWN.
	 */
	public EventKey()
	{
		news++;
	}

	public EventKey(Integer stmid,Resource rsc)
	{
		setStream(stmid);
		setResource(rsc);
		news++;
	}		

	/**
	 * Builds a comparator instance whose own stream and resource stay null; only its sort mode
	 * matters to compare.
	 */
	public EventKey(int smode)
	{
		setSortMode(smode);
		news++;
	}

	// -------------------------- OBJECT --------------------------------------

	protected void finalize()
	{
		gcs++;
	}

	// TODO can be simplified by using Object instead of Integer and Resource
	// these are not indexed, so doesnt matter what data-type

	private static final int UNKNOWN = 0;
	/**
	 * Sort mode constants; the private UNKNOWN (0) marks an instance that cannot compare.
	 */
	public static final int STREAM_RESOURCE = 1;
	public static final int RESOURCE_STREAM = 2;

	private Integer stmid = null;
	private Resource rsc = null;
	private int smode = UNKNOWN;

	/**
	 * The score stays at -1 until setScore is called.
	 */
	private long score = -1L;

	/**
	 * The ledgers are only stored and returned here, never read.
	 */
	private Object procledger = null;
	private Object insledger = null;

	/**
	 * Public counters that no method here touches.
	 */
	public long eventinserts = 0;
	public long eventupdates = 0;
	public long eventdeletes = 0;
	public long eventclears = 0;
	public long eventlaston = 0;
	public long eventoverflows = 0;

	/**
	 * Defaults to 0, so keys that never set a rule id tie on it and are ordered by stream and
	 * resource.
	 */
	private Long ruleId = 0L;
	private String ruleName;
	
	public Object getProcessLedger()
	{
		return procledger;
	}
	public void setProcessLedger(Object procledger)
	{
		this.procledger = procledger;
	}
	public Object getInsertLedger()
	{
		return insledger;
	}
	public void setInsertLedger(Object insledger)
	{
		this.insledger = insledger;
	}
	
	public long getScore()
	{
		return score;
	}
	public void setScore(long score)
	{
		this.score = score;
	}
	
	public int getSortMode()
	{
		return smode;
	}

	public void setSortMode(int smode)
	{
		// any mode other than the two known ones becomes UNKNOWN
		if(smode!=RESOURCE_STREAM && smode!=STREAM_RESOURCE)
			this.smode=UNKNOWN;
		else
			this.smode=smode;
	}

	public Integer getStream()
	{
		return stmid;
	}

	public void setStream(Integer stmid)
	{
		this.stmid = stmid;
	}

	public Resource getResource()
	{
		return rsc;
	}

	public void setResource(Resource rsc)
	{
		this.rsc = rsc;
	}

	public Integer getResourceType()
	{
		return getResource()==null?null:getResource().getType();
	}

	/**
	 * Returns null; segments are fetched through getSegment(int).
	 */
	public Comparable getSegment()
	{
		return null;
	}

	/**
	 * Query 1 gives the stream id, 2 a BigInteger of stream id and resource type, 3 the resource
	 * type, 4 the resource, and any other query null.
	 */
	public Comparable getSegment(int query)
	{
		if(query == 1)
			return getStream();
		else if(query == 2)
		{
			// stream id in the high bytes, resource type in the low byte(s)
			byte[] stm_rtype = null;
			// The width of the type part follows Resource.getRTypeDType: 1 means one byte and 2
			// means two bytes.
			if(Resource.getRTypeDType() == 1)
			{
				stm_rtype = new byte[5];
		
		        byte[] stm = NbaUtil.toBytes(getStream().intValue(), 4);
		        System.arraycopy(stm, 0, stm_rtype, 0, stm.length);
				// The type byte comes last, so BigInteger's big-endian reading puts it in the
				// lowest 8 bits, where compare1 reads it back with byteValue.
				stm_rtype[4] = getResourceType().byteValue();
			}
			else if(Resource.getRTypeDType() == 2)
			{
				stm_rtype = new byte[6];
				byte[] stm = NbaUtil.toBytes(getStream().intValue(), 4);
		        System.arraycopy(stm, 0, stm_rtype, 0, stm.length);
				byte[] rtype = NbaUtil.toBytes(getResourceType().shortValue(), 2);
				stm_rtype[4] = rtype[0];
				stm_rtype[5] = rtype[1];
			}
	        // BigInteger reads the array as two's complement, so a leading byte with its top bit
	        // set gives a negative value.
	        return new BigInteger(stm_rtype);
		}
		else if(query == 3)
			return getResourceType();
		else if(query == 4)
			return getResource();
		return null;
	}

	public EventKey getKey()
	{
		return this;
	}

	public Comparable[] getKeyPartList()
	{
		return getKeyPartList(getSortMode());
	}

	public Comparable[] getKeyPartList(int smode)
	{
		if(smode == STREAM_RESOURCE)
			return new Comparable[]{getStream(),getResource()};
		else if(smode == RESOURCE_STREAM)
			return new Comparable[]{getResource(),getStream()};
			
		return null;
	}

	/**
	 * XOR of the stream and resource hashes; if either is null the exception is swallowed and 0 is
	 * returned.
	 */
	public int hashCode()
	{
		try
		{
			return getStream().hashCode() ^ getResource().hashCode();
		}
		catch(Exception npex){}

		return 0;
	}

	/**
	 * Equal only when both the stream and the resource are non-null and equal; sort mode, score
	 * and rule id are ignored.
	 */
	public boolean equals(Object k)
	{
		if(k==null || !(k instanceof EventKey))
			return false;

		EventKey e = (EventKey)k;
		try
		{
			return getStream().equals(e.getStream()) && getResource().equals(e.getResource());
		}
		catch(Exception npex){}

		return false;
	}

	public int compareTo(Object k)
	{
		return compare(this,k);
	}

	/**
	 * Dispatches on this instance's sort mode, not on the sort modes of the keys being compared.
	 */
	public int compare(Object k1,Object k2)
	{
		if(getSortMode() == STREAM_RESOURCE)
		{
			return compare1(k1,k2);
		}
		else if(getSortMode() == RESOURCE_STREAM)
		{
			return compare2(k1,k2);
		}
		throw new IllegalStateException("EventKey comparator instance sort mode is UNKNOWN");
	}

	private int compare1(Object k1,Object k2)
	{
		if((k1 instanceof EventKey) && (k2 instanceof EventKey))
		{
			EventKey ekey1 = (EventKey)k1;
			EventKey ekey2 = (EventKey)k2;
			
			// The rule id is compared first in both modes, so keys with different rule ids never
			// interleave.
			if(ekey1.getRuleId().compareTo(ekey2.getRuleId())!=0)
				return ekey1.getRuleId().compareTo(ekey2.getRuleId());

			int s = ekey1.getStream().compareTo(ekey2.getStream());
			return s!=0?s:ekey1.getResource().compareTo(ekey2.getResource());
		}
		else if((k1 instanceof Integer) && (k2 instanceof EventKey))
		{
			// An Integer probe here is a stream id; on a tie -1 is returned instead of 0, so a
			// probe never compares equal to a full key. For example, probe 5 against a key with
			// stream 5 gives -1.
			int s = ((Integer)k1).compareTo((Integer)((EventKey)k2).getStream());
			return s!=0?s:-1;
		}
		else if((k1 instanceof EventKey) && (k2 instanceof Integer))
		{
			int s = ((EventKey)k1).getStream().compareTo((Integer)k2);
			return s!=0?s:-1;
		}
		else if((k1 instanceof Integer) && (k2 instanceof Integer))
		{
			return ((Integer)k1).compareTo((Integer)k2);
		}
		// BigInteger segments are built by getSegment(2): stream id followed by resource type
		else if((k1 instanceof BigInteger) && (k2 instanceof EventKey))
		{
			EventKey ekey = (EventKey)k2;
			BigInteger bigint = (BigInteger)k1;
			Integer rtype = null;
			if(Resource.getRTypeDType() == 1)
			{
				// The low byte (or short) holds the resource type, and shifting it off leaves the
				// stream id; with a one-byte type, 0x0507 decodes to type 7 and stream 5.
				rtype = new Integer(bigint.byteValue());
				bigint = bigint.shiftRight(8);
			}
			else if(Resource.getRTypeDType() == 2)
			{
				rtype = new Integer(bigint.shortValue());
				bigint = bigint.shiftRight(16);
			}
			Integer sid = new Integer(bigint.intValue());
			int s = sid.compareTo(ekey.getStream());
			if(s != 0)
				return s;
			int t = rtype.compareTo(ekey.getResourceType());
			// A tie on both parts gives -1 rather than 0, as it does for Integer probes.
			return t!=0?t:-1;
		}
		else if((k1 instanceof EventKey) && (k2 instanceof BigInteger))
		{
			EventKey ekey = (EventKey)k1;
			BigInteger bigint = (BigInteger)k2;
			Integer rtype = null;
			if(Resource.getRTypeDType() == 1)
			{
				rtype = new Integer(bigint.byteValue());
				bigint = bigint.shiftRight(8);
			}
			else if(Resource.getRTypeDType() == 2)
			{
				rtype = new Integer(bigint.shortValue());
				bigint = bigint.shiftRight(16);
			}
			Integer sid = new Integer(bigint.intValue());
			int s = ekey.getStream().compareTo(sid);
			if(s != 0)
				return s;
			int t = ekey.getResourceType().compareTo(rtype);
			return t!=0?t:-1;
		}
		else if((k1 instanceof BigInteger) && (k2 instanceof BigInteger))
		{
			return ((BigInteger)k1).compareTo((BigInteger)k2);
		}
		// -100 is returned for any pair of types not handled above.
		return -100;
	}

	private int compare2(Object k1,Object k2)
	{
		if((k1 instanceof EventKey) && (k2 instanceof EventKey))
		{
			EventKey ekey1 = (EventKey)k1;
			EventKey ekey2 = (EventKey)k2;
			
			if(ekey1.getRuleId().compareTo(ekey2.getRuleId())!=0)
				return ekey1.getRuleId().compareTo(ekey2.getRuleId());

			// In this mode the resource leads and the stream id breaks ties.
			int r = ekey1.getResource().compareTo(ekey2.getResource());
			return r!=0?r:ekey1.getStream().compareTo(ekey2.getStream());
		}
		else if((k1 instanceof Integer) && (k2 instanceof EventKey))
		{
			// Integer probes in this mode are resource types, not stream ids.
			int t = ((Integer)k1).compareTo((Integer)((EventKey)k2).getResourceType());
			return t!=0?t:-1;
		}
		else if((k1 instanceof EventKey) && (k2 instanceof Integer))
		{
			int t = ((EventKey)k1).getResourceType().compareTo((Integer)k2);
			return t!=0?t:-1;
		}
		else if((k1 instanceof Integer) && (k2 instanceof Integer))
		{
			return ((Integer)k1).compareTo((Integer)k2);
		}
		else if((k1 instanceof Resource) && (k2 instanceof EventKey))
		{
			int r = ((Resource)k1).compareTo((Resource)((EventKey)k2).getResource());
			return r!=0?r:-1;
		}
		else if((k1 instanceof EventKey) && (k2 instanceof Resource))
		{
			int r = ((EventKey)k1).getResource().compareTo((Resource)k2);
			return r!=0?r:-1;
		}
		else if((k1 instanceof Resource) && (k2 instanceof Resource))
		{
			return ((Resource)k1).compareTo((Resource)k2);
		}
		else if((k1 instanceof BigInteger) && (k2 instanceof EventKey))
		{
			// BigInteger probes in this mode are compared with the resource's getKey value, which
			// is cast to BigInteger.
			int r = ((BigInteger)k1).compareTo((BigInteger)((EventKey)k2).getResource().getKey());
			return r!=0?r:-1;
		}
		else if((k1 instanceof EventKey) && (k2 instanceof BigInteger))
		{
			int r = ((EventKey)k1).getResource().getKey().compareTo((BigInteger)k2);
			return r!=0?r:-1;
		}
		else if((k1 instanceof BigInteger) && (k2 instanceof BigInteger))
		{
			return ((BigInteger)k1).compareTo((BigInteger)k2);
		}
		return -100;
	}

	/**
	 * Renders an XML-like element with the stream name from StreamCatalog, the resource name, the
	 * score and the sort mode; a null resource makes getName throw.
	 */
	public String toString()
	{
		StringBuffer content = new StringBuffer();
		content.append("    <EventKey");
		content.append(" stream=\""+StreamCatalog.getInstance().getName(getStream())+"\"");
		content.append(" resource=\""+getResource().getName()+"\"");
		content.append(" score=\""+getScore()+"\"");
		if(getSortMode()==STREAM_RESOURCE)
			content.append(" smode=\"STREAM_RESOURCE\"");	
		else if(getSortMode()==RESOURCE_STREAM)
			content.append(" smode=\"RESOURCE_STREAM\"");	
		else
			content.append(" smode=\"UNKNOWN\"");	
		content.append("/>");
		return content.toString();
	}
	
	public Long getRuleId() {
		return ruleId;
	}
	public void setRuleId(Long ruleId) {
		this.ruleId = ruleId;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}
}
