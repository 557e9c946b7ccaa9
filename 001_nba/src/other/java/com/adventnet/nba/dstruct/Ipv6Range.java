/*
 * Models an inclusive range of IPv6 addresses, either a single point or a start/end pair, held as
 * Ipv6 values and measured through their BigInteger form. getMin and getMax normalise the bounds
 * so start and end may be given in either order, and every comparison, equality test and split is
 * built on them. score sums four endpoint comparisons into one number that identifies how two
 * ranges sit relative to each other; compare, equals and resolve branch on that number. resolve
 * cuts two ranges into adjacent non-overlapping pieces in ascending order, and exclude keeps only
 * the pieces that do not overlap the excluded range.
 */
package com.adventnet.nba.dstruct;

import com.adventnet.nba.engine.NbaEngineLogger;

import java.math.BigInteger;

public class Ipv6Range extends UniRange {

	/**
	 * Point value, read only while isRange() is false; start and end below default to the whole
	 * address space and are read only while it is true.
	 */
	private Ipv6 oval = new Ipv6 (Ipv6.MINVALUE);
	private Ipv6 sval = new Ipv6 (Ipv6.MINVALUE);
	private Ipv6 eval = new Ipv6 (Ipv6.MAXVALUE);

	public Ipv6Range () {
	}
	public Ipv6Range (Ipv6 oval) {

		//for single value range no of points are 1
		setRange (false);
		setPoint (oval);
	}
	/**
	 * Start and end may be passed in either order, because getMin and getMax sort them.
	 */
	public Ipv6Range (Ipv6 seval, Ipv6 eeval) {

		setRange (true);
		setStart (seval);
		setEnd (eeval);
	}

	/**
	 * Builds a fresh range from the current point or bounds instead of using the super.clone
	 * result, then copies the inclusion, exclusion and mapping data; the copy holds the same Ipv6
	 * objects as this range, and any exception yields null.
	 */
	@Override
	public Object clone () {
		try {
			super.clone();
			Ipv6Range ipv6R = null;

			if(isRange()) {
				ipv6R = new Ipv6Range(getStart(), getEnd());
			} else {
				ipv6R = new Ipv6Range(getPoint());
			}
			ipv6R.setIncl(getIncl());
			ipv6R.setExcl(getExcl());
			ipv6R.setExcl(isExcl());
			ipv6R.setMapping(getMapping());
		return ipv6R;
		} catch(Exception ex) {return null;}
	}

	/**
	 * True when value lies between Ipv6.MINVALUE and Ipv6.MAXVALUE, both ends included.
	 */
	public static boolean isValid (BigInteger value) {

		int c = Ipv6.MINVALUE.compareTo(value);
		int c1 = Ipv6.MAXVALUE.compareTo(value);
		return (c <= 0 && c1 >= 0);
	}


	public boolean isValid (Ipv6Range range) {

		return true;
	}

	/**
	 * Counts the values from l1 to l2 inclusive, in either order: 7 and 10 give 10-7+1 = 4.
	 */
	@Override
	public BigInteger getSpan (Comparable l1, Comparable l2) {

		BigInteger v1 = (BigInteger)l1;
		BigInteger v2 = (BigInteger)l2;

		int c = v1.compareTo(v2);

		return (c > 0) ? v1.subtract(v2).add(BigInteger.ONE) : v2.subtract(v1).add(BigInteger.ONE);
	} 	
	@Override
	public BigInteger getSuccessor (Comparable l) { return ((BigInteger)l).add(BigInteger.ONE);}

	@Override
	public BigInteger getSum (Comparable l1, Comparable l2) { return ((BigInteger)l1).add((BigInteger)l2);}
	
	public BigInteger getDiff (Comparable l1, Comparable l2) { return ((BigInteger)l1).subtract((BigInteger)l2);}


	public Ipv6 getPoint () {	return oval;}
	public void setPoint (Ipv6 oval) {setRange (false); this.oval = oval;}

	public Ipv6 getStart () {return sval;}
	public void setStart (Ipv6 sval) {setRange (true); this.sval = sval;}

	public Ipv6 getEnd () {	return eval;}
	public void setEnd (Ipv6 eval) {setRange (true); this.eval = eval;}


	/**
	 * Returns the smaller of start and end, so a range built backwards as 20..10 still reports 10;
	 * a point returns its own value.
	 */
	@Override
	public BigInteger getMin () {

		if(isRange()) {
			int c = getStart().bigInt().compareTo(getEnd().bigInt());
			return (c < 0) ? getStart().bigInt() : getEnd().bigInt();
		} else {
			return (getPoint().bigInt());
		} 
	}
	@Override
	public BigInteger getMax () {

		if(isRange()) {
			int c = getStart().bigInt().compareTo(getEnd().bigInt());
			return (c > 0) ? getStart().bigInt() : getEnd().bigInt();
		} else
			return (getPoint().bigInt());
	}
	/**
	 * Inclusive size: a point gives 1, and 10..20 gives 11.
	 */
	@Override
	public BigInteger getSpan () { return getMax().subtract(getMin()).add(BigInteger.ONE);}


	/**
	 * Hash code incorporating the excl flag
	 */
	@Override
	public int hashCode () 
	{
		// Min xor max does not depend on which end was given as start; the sign flip keeps an
		// excluding range from hashing like the same bounds without the flag.
		BigInteger hcb = getMin().xor(getMax());
		if(isExcl()) hcb = hcb.negate();
		return hcb.hashCode();
	}

	@Override
	public boolean equals (Object o) {

		// An address equals the range when it falls inside it.
		if(o instanceof BigInteger) {
			return (compare (this, (BigInteger)o) == 0);
		} else if(o instanceof Ipv6Range) {

			if (this == o) 
				return true;

			if(isExcl() != ((Ipv6Range)o).isExcl()) return false;

			// Score 4 arises only when both are the same single value (four ties scoring 1 each);
			// score 2 arises only when both share min and max with min below max (two ties, one
			// -4, one +4).
			int score = score (this, (Ipv6Range)o);
			return (score == 4 || score == 2);

		} else if(o == null) {
			return false;
		}

		return false;
	}

	@Override
	public int compareTo (Object o) {

		// Against an address, the result tells which side of the range the address is on, with 0
		// meaning inside.
		if(o instanceof BigInteger) {
			return compare (this, (BigInteger)o);
		} else if(o instanceof Ipv6Range) {

			return (o == this) ? 0 : compare (this, (Ipv6Range)o);

		} else if(o == null) {
			
			if(o.equals(o)){
				NbaEngineLogger.getInstance().write("");
			}
			return -100;
		} else {

			Ipv6Range ipR = (Ipv6Range)o;
			return -100;
		}
	}

	@Override
	public int compare (Object o1, Object o2) {

		if(o1 instanceof Ipv6Range && o2 instanceof BigInteger) {

			return compare ((Ipv6Range)o1, (BigInteger)o2);

		} else if(o1 instanceof Ipv6Range && o2 instanceof Ipv6Range) {

			return (o1 == o2) ? 0 : compare ((Ipv6Range)o1, (Ipv6Range)o2);

		} else if(o1 instanceof BigInteger && o2 instanceof Ipv6Range) {

			// Swapping the arguments reverses the order, so the sign is flipped.
			return (-1 * compare ((Ipv6Range)o2, (BigInteger)o1));

		} else if(o1 instanceof BigInteger && o2 instanceof BigInteger) {

			return ((BigInteger)o1).compareTo((BigInteger)o2);

		} else if(o1 != null && o2 != null) {

			Ipv6Range ipR1 = (Ipv6Range)o1;
			Ipv6Range ipR2 = (Ipv6Range)o2;
			return -100;
		} 

		if(o1.equals(o1)){
			NbaEngineLogger.getInstance().write("");
		}
		if(o2.equals(o2)){
			NbaEngineLogger.getInstance().write("");
		}

		return -100;
	}

	/////////
	// Compare the Ipv6Range with an IP Address

	private int compare (Ipv6Range ipR, BigInteger ipA) {

		// -1 means the whole range lies below the address, and 1 means it lies above.
		int min = ipR.getMin().compareTo(ipA);
		int max = ipR.getMax().compareTo(ipA);

		if(max < 0) return -1;
		if(min > 0) return 1;

		//return zero when the address lies within the range
		return 0;
	}

	private int compare (Ipv6Range ipR1, Ipv6Range ipR2) {

		int score = score(ipR1, ipR2);

		// -16 means all four endpoint comparisons found ipR1 lower, so it ends before ipR2 starts;
		// 16 is the mirror case; any overlap or shared endpoint yields 0.
		return (score == -16) ? -1 : (score == 16) ? 1 : 0;
	}
	/**
	 * Each of the four min/max pairings adds -4 when ipR1's value is lower, 1 when equal and 4
	 * when higher, so the total names the layout: 10..20 against 15..30 scores -4-4+4-4 = -8, a
	 * partial overlap with ipR1 first.
	 */
	public int score (Ipv6Range ipR1, Ipv6Range ipR2) {

		int score = 0;

		score += score (ipR1.getMin(), ipR2.getMin());
		score += score (ipR1.getMin(), ipR2.getMax());
		score += score (ipR1.getMax(), ipR2.getMin());
		score += score (ipR1.getMax(), ipR2.getMax());

		return score;
	}
	private int score (BigInteger i, BigInteger j) {

		int s = i.compareTo(j);

		return ((s < 0) ? -4 : ((s == 0) ? 1 : 4));
	}

	@Override
	public Ipv6Range[] resolve (Range r1, Range r2) {
		return resolve ((Ipv6Range)r1, (Ipv6Range)r2);
	}
	public Ipv6Range[] resolve (Ipv6Range ipR1, Ipv6Range ipR2) {

		int c, score = -1;

		// score dereferences both ranges, so a null argument lands here; the other range is
		// returned alone, or null when both are null.
		try{
			score = score (ipR1, ipR2);
		}catch (NullPointerException npex) {
			if (ipR1 == null && ipR2 == null) return null;
			return ((ipR1 == null) ? new Ipv6Range[] {ipR2} : new Ipv6Range[] {ipR1});
		} 

		switch (score) {

			// The ranges are disjoint with ipR1 first, so both are kept as given.
			case -16:
				return new Ipv6Range[] {ipR1, ipR2};
			// One range sits inside the other and shares one endpoint with it. If ipR1 has the
			// smaller span they share the minimum and the rest of ipR2 follows ipR1; otherwise
			// they share the maximum and ipR1's lower remainder comes first.
			case -3:
				c = ipR1.getSpan ().compareTo(ipR2.getSpan ());
				return ((c < 0) ? 
					new Ipv6Range[] {ipR1,
				          new Ipv6Range (new Ipv6 (ipR1.getMax ().add(BigInteger.ONE)), 
							    new Ipv6 (ipR2.getMax ()))}
					: new Ipv6Range[] {new Ipv6Range (new Ipv6 (ipR1.getMin ()), 
									  new Ipv6 (ipR2.getMin ().subtract(BigInteger.ONE))), ipR2});
					
			// Mirror of -3: the ranges share the maximum when ipR1 is smaller and share the
			// minimum when ipR2 is smaller.
			case 5:
				c = ipR1.getSpan ().compareTo(ipR2.getSpan ());
				return ((c < 0) ? 
					new Ipv6Range[] {new Ipv6Range (new Ipv6 (ipR2.getMin ()), 
							    new Ipv6 (ipR1.getMin().subtract(BigInteger.ONE))), ipR1}
					: new Ipv6Range[] {ipR2,
							  new Ipv6Range (new Ipv6 (ipR2.getMax ().add(BigInteger.ONE)),
								    new Ipv6 (ipR1.getMax ()))});
			// One range is a single point on the other's endpoint, either ipR1 at ipR2's minimum
			// or ipR2 at ipR1's maximum.
			case -6:
				c = ipR1.getSpan ().compareTo(ipR2.getSpan ());
				return ((c < 0) ? 
					new Ipv6Range[] {ipR1,
							  new Ipv6Range (new Ipv6 (ipR1.getMax ().add(BigInteger.ONE)),
								    new Ipv6 (ipR2.getMax ()))} 
					: new Ipv6Range[] {new Ipv6Range (new Ipv6 (ipR1.getMin ()), 
									  new Ipv6 (ipR2.getMin ().subtract(BigInteger.ONE))), ipR2});
			// Partial overlap with ipR1 lower: 10..20 and 15..30 give 10..14, 15..20 and 21..30.
			case -8:
				return new Ipv6Range[] {new Ipv6Range (new Ipv6 (ipR1.getMin ()), 
							    new Ipv6 (ipR2.getMin ().subtract(BigInteger.ONE))),
					 new Ipv6Range (new Ipv6 (ipR2.getMin ()), 
						  new Ipv6 (ipR1.getMax ())),
					 new Ipv6Range (new Ipv6 (ipR1.getMax ().add(BigInteger.ONE)),
						  new Ipv6 (ipR2.getMax ()))};
			case 16:
				return new Ipv6Range[] {ipR2, ipR1};
			// Partial overlap with ipR2 lower: the part of ipR2 below ipR1 comes first, then the
			// shared part, then ipR1's upper remainder.
			case 8:
				return new Ipv6Range[] {new Ipv6Range (new Ipv6 (ipR2.getMin ()),
							    new Ipv6 (ipR1.getMin ().subtract(BigInteger.ONE))),
					 new Ipv6Range (new Ipv6 (ipR1.getMin ()),
						  new Ipv6 (ipR2.getMax ())),
					 new Ipv6Range (new Ipv6 (ipR2.getMax ().add(BigInteger.ONE)), 
						  new Ipv6 (ipR1.getMax ()))};
			// Identical ranges, as defined in equals, collapse to one.
			case 4:
				return new Ipv6Range[] {ipR1};
			case 2:
				return new Ipv6Range[] {ipR1};
			// ipR1 begins exactly where ipR2 ends, so the shared address becomes its own point
			// range between the two remainders.
			case 13:
				return new Ipv6Range[] {new Ipv6Range (new Ipv6 (ipR2.getMin ()),
								new Ipv6 (ipR2.getMax ().subtract(BigInteger.ONE))),
								new Ipv6Range (new Ipv6 (ipR2.getMax ())),
								new Ipv6Range (new Ipv6 (ipR2.getMax ().add(BigInteger.ONE)), 
										 new Ipv6 (ipR1.getMax ()))};

			// A point range sits on the other range's maximum (ipR1 is the point) or minimum (ipR2
			// is the point).
			case 10:
				c = ipR1.getSpan ().compareTo(ipR2.getSpan ());
				return ((c < 0) ? 
					new Ipv6Range[] {new Ipv6Range (new Ipv6 (ipR2.getMin ()), 
							    new Ipv6 (ipR1.getMin ().subtract (BigInteger.ONE))),
					 ipR1} :
					new Ipv6Range[] {ipR2, 
							 new Ipv6Range (new Ipv6 (ipR2.getMax ().add (BigInteger.ONE)), 
								  new Ipv6 (ipR1.getMax ()))});


			// Strict containment, which includes a point strictly inside a range; the outer range
			// is split around the inner one.
			case 0:
				c = ipR1.getSpan ().compareTo(ipR2.getSpan ());
				return ((c < 0) ? 
					new Ipv6Range[] {new Ipv6Range (new Ipv6 (ipR2.getMin ()), new Ipv6 (ipR1.getMin ().subtract (BigInteger.ONE))),
					 ipR1,
					 new Ipv6Range (new Ipv6 (ipR1.getMax ().add (BigInteger.ONE)), new Ipv6 (ipR2.getMax ()))} :
					new Ipv6Range[] {new Ipv6Range (new Ipv6 (ipR1.getMin ()), new Ipv6 (ipR2.getMin ().subtract (BigInteger.ONE))),
					 ipR2, new Ipv6Range (new Ipv6 (ipR2.getMax ().add (BigInteger.ONE)), new Ipv6 (ipR1.getMax ()))
						});

			// ipR1 ends exactly where ipR2 begins; this is the mirror of 13.
			case -11:
				return new Ipv6Range[] {new Ipv6Range (new Ipv6 (ipR1.getMin ()), 
							    new Ipv6 (ipR1.getMax ().subtract (BigInteger.ONE))),
					 new Ipv6Range (new Ipv6 (ipR1.getMax ())),
					 new Ipv6Range (new Ipv6 (ipR1.getMax ().add (BigInteger.ONE)),
						  new Ipv6 (ipR2.getMax ()))};

			default:
				return null;
		}

	}

	@Override
	public Ipv6Range[] exclude (Range rbounds, Range rexclude) {
		return exclude ((Ipv6Range)rbounds, (Ipv6Range)rexclude);
	}
	/**
	 * Complement of this range within the full IPv6 space.
	 */
	public Ipv6Range[] exclude () {
		return exclude (this);
	}
	public Ipv6Range[] exclude (Ipv6Range ipRexclude) {

		return exclude (new Ipv6Range (new Ipv6(Ipv6.MINVALUE), 
					  new Ipv6(Ipv6.MAXVALUE)),
				ipRexclude);
	}
	public Ipv6Range[] exclude (Ipv6Range ipRbounds, Ipv6Range ipRexclude) {

		Ipv6Range [] ipRexs = null;	

		if(ipRbounds == null || ipRexclude == null) return null;

		// Bounds 0..100 with exclude 40..60 score 0 and resolve to 0..39, 40..60 and 61..100; the
		// middle piece is ipRexclude itself and is dropped, leaving 0..39 and 61..100.
		Ipv6Range [] ipRs = resolve (ipRbounds, ipRexclude);

		if(ipRs == null) return null;

		ipRexs = new Ipv6Range [2];

		int j = 0;
		for(int i=0; i < ipRs.length; i++) {
			// The identity test drops ipRexclude when resolve returned it unchanged, and compare
			// drops any new piece that overlaps it.
			if(ipRs[i] != ipRexclude && compare (ipRs[i], ipRexclude) != 0) {
				ipRexs[j++] = ipRs[i];
			}
		}

		// The result is null when nothing remains, for example when the bounds lie wholly inside
		// the excluded range.
		if(j == 0) {
			ipRexs = null;
		} else if(j < 2) {

			//trim the array if we found only one remaining range
			Ipv6Range [] newipRexs = new Ipv6Range [j];
			System.arraycopy (ipRexs, 0, newipRexs, 0, j);
			ipRexs = newipRexs;
		}

		return ipRexs;
	}

	@Override
	public String toString () {

		// Writes an XML-like element whose attributes give the bounds and flags, with the mapping,
		// if any, on its own line.
		StringBuffer content = new StringBuffer ();

		content.append ("     <Ipv6Range ");
		content.append (" isValid=\""  + isValid (this) + "\"");
		content.append (" isrange=\""  + isRange() + "\"");
		content.append (" min=\""  + getMin() + "\"");
		content.append (" max=\""  + getMax() + "\"");
		content.append (" incl=\""  + getIncl()+ "\"" +
				" excl=" + "\"" + getExcl()+ "\"" +
				" isexcl=" + "\"" + isExcl()+ "\"");

		content.append (">\r\n");

		// dumping the field mapping for this set
		if(getMapping() != null)
			content.append ("   "+getMapping().toString()+"\r\n");

		//append closing tag
		content.append ("/Ipv6Range>");

		return content.toString();
	}
}
