/*
 * Orders log positions by the pair (firston, seqno), comparing firston first and seqno only to
 * break ties. A plain Long can also be compared with a LogSequence, and then it is matched against
 * firston alone. equals, hashCode and compareTo all go through compare, so sorting and equality
 * agree for LogSequence pairs.
 */
package com.adventnet.nba.data;

import java.util.Comparator;

public class LogSequence implements Comparable, Comparator
{
	/**
	 * Both parts start at -1 when the no-argument constructor is used and the setters are never
	 * called.
	 */
	private long firston = -1;
	private long seqno = -1;


	public LogSequence() {}
	public LogSequence(long firston, long seqno)
	{
		setFirstOn(firston);
		setSeqNo(seqno);
	}

	public long getFirstOn() {return this.firston;}
	public void setFirstOn(long firston) {this.firston = firston;}

	public long getSeqNo() {return this.seqno;}
	public void setSeqNo(long seqno) {this.seqno = seqno;}


	/**
	 * Folds the XOR of the two longs into an int. Two sequences that are equal under compare have
	 * equal parts, so they also get equal hashes.
	 */
	public int hashCode() {long hcl = getFirstOn() ^ getSeqNo(); return (int)(hcl ^ (hcl >>> 32));}

	public boolean equals(Object k)
	{
		// Only two LogSequence objects can be equal. A Long that compares as 0 to firston still
		// returns false here.
		try {return (k instanceof LogSequence) && compare(this, k) == 0;}
		catch(Exception ex) {return false;}
	}

	public int compareTo(Object k) { return compare(this, k); }

	public int compare(Object k1, Object k2)
	{

		if( (k1 instanceof LogSequence) && (k2 instanceof LogSequence) )
		{
			long f1 = ((LogSequence) k1).getFirstOn();
			long f2 = ((LogSequence) k2).getFirstOn();
			int s = (f1 < f2 ? -1 : (f1 == f2 ? 0 : 1));
			if(s != 0)
				return s;
			long l1 = ((LogSequence) k1).getSeqNo();
			long l2 = ((LogSequence) k2).getSeqNo();
			return (l1 < l2 ? -1 : (l1 == l2 ? 0 : 1));

		}
		else if( (k1 instanceof Long) && (k2 instanceof LogSequence) )
		{
			long l1 = ((Long)k1).longValue();
			long l2 = ((LogSequence) k2).getFirstOn();
			return (l1 < l2 ? -1 : (l1 == l2 ? 0 : 1));
		}
		else if( (k1 instanceof LogSequence) && (k2 instanceof Long) )
		{
			long l1 = ((LogSequence) k1).getFirstOn();
			long l2 = ((Long) k2).longValue();
			return (l1 < l2 ? -1 : (l1 == l2 ? 0 : 1));
		}
		else if( (k1 instanceof Long) && (k2 instanceof Long) )
		{
			long l1 = ((Long) k1).longValue();
			long l2 = ((Long) k2).longValue();
			return (l1 < l2 ? -1 : (l1 == l2 ? 0 : 1));
		}
		else if( k1.equals(k1) )
		{
			return -100;
		}
		else if( k2.equals(k2) )
		{
			return -100;
		}
		return -100; //no comparison possible

	}


	public String toString()
	{
		StringBuffer content = new StringBuffer();
		content.append("<LogSequence");
		content.append( " firston=" + "\"" + getFirstOn() + "\"" );
		content.append( " seqno=" + "\"" + getSeqNo() + "\"" );
		content.append( "/>" );
		return content.toString();
	}
}
