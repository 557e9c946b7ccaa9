/*
 * A long-valued range that is either a single point or a start/end span, with ordering, overlap
 * and splitting logic built on one scoring scheme. score adds -4, 1 or 4 for each of four min/max
 * comparisons between two ranges, and compare, equals and resolve each read the total. resolve
 * splits two ranges into adjacent pieces covering both, and exclude keeps only the pieces that do
 * not overlap the excluded range. The point-or-span mode lives in UniRange through setRange, and
 * every setter switches it.
 */
package com.adventnet.nba.dstruct;

public class LongRange extends UniRange {

	/*
	 * Long: 9223372036854775807(2^63-1)
	 */
	private long oval		= Long.MIN_VALUE;
	private long sval		= Long.MIN_VALUE;
	private long eval		= Long.MAX_VALUE;

	// Constructors
	public LongRange() {
		super();
	}

	public LongRange(long pval) {
		super();
		setRange(false);
		setPoint(pval);
	}

	public LongRange(long sval, long eval) {
		super();
		setRange(true);
		setStart(sval);
		setEnd(eval);
	}

	/***
	 ** Method     : clone
	 ** Description: This returns a clone of the object where all the member
	 **              variables are duplicated. 
	 ***/

	public Object clone()
	{
		try
		{
			// The result of super.clone is not used; the copy is rebuilt through the constructor
			// that matches the current mode, and then incl, excl, the exclusion flag and the
			// mapping are copied onto it.
			super.clone();
			LongRange clongr = null;
			if(isRange())
				clongr = new LongRange(getStart(),getEnd());
			else
				clongr = new LongRange(getPoint());
		
			clongr.setIncl(getIncl());
			clongr.setExcl(getExcl());
			clongr.setExcl(isExcl());
			clongr.setMapping(getMapping());
			return clongr;
		}
		catch(Exception ex)
		{
			// Any exception while copying makes clone return null instead of throwing.
			return null;
		}

	}
	// Rule check within a dimension

	public static boolean isValidlong(long lvalue) {
		// Only non-negative values pass, because every long already satisfies the upper bound.
		if (lvalue >= 0 && lvalue <= Long.MAX_VALUE) {
			return true;
		}
		return false;
	}

	public  boolean isValid(LongRange limit) {
		return true;
	}

	public Long getSuccessor(Comparable son) {
		return new Long(((Long)son).longValue() + 1);
	}

	public Long getSpan(Comparable son,Comparable soff) {
		long von = ((Long)son).longValue();
		long voff = ((Long)soff).longValue();

		// The span is counted inclusively whichever argument is larger, e.g. 3 and 7 give 7 - 3 +
		// 1 = 5.
		return (von > voff
				? new Long(von - voff + 1) : new Long(voff - von + 1));
	}

	public Long getSum(Comparable son,Comparable soff) {
		return new Long(((Long)son).longValue()
						+
						((Long)soff).longValue());
	}

	public Long getDif(Comparable son,Comparable soff) {
		return new Long(((Long)son).longValue()
						-
						((Long)soff).longValue());
	}

	// Dimension Ranges

	public long getPoint() {
		return oval;
	}

	public void setPoint(long pval) {
		setRange(false);
		oval = pval;
	}

	public long getStart() {
		return sval;
	}

	public void setStart(long sval) {
		setRange(true);
		this.sval = sval;
	}

	public long getEnd() {
		return eval;
	}

	public void setEnd(long eval) {
		setRange(true);
		this.eval = eval;
	}

	public Long getMin() {
		return new Long(min());
	}

	public long min() {
		if ( isRange() ) {
			// Start and end may be reversed, e.g. start 9 and end 2 give min 2.
			return (getStart() < getEnd()
					? getStart() : getEnd());
		}
		return getPoint();
	}

	public Long getMax() {
		return new Long(max());
	}

	public long max() {
		if ( isRange() ) {
			return (getStart() > getEnd()
					? getStart() : getEnd());
		}
		return getPoint();
	}

	public Long getSpan() {
		return new Long(span());
	}

	public long span() {
		// Inclusive count, so a point or a span whose start equals its end gives 1.
		return (max() - min() + 1);
	}

	public int hashCode() {
		// min and max are XORed, the result is negated for excluded ranges, and the high and low
		// 32 bits are folded into the int.
		long hcl = min() ^ max();

		if ( isExcl() ) {
			hcl = (-1) * hcl;
		}
		return (int)(hcl ^ (hcl >>> 32 ));
	}

	public boolean equals(Object o) {

		if (o instanceof Long) {
			// Against a Long, equality means the value lies within min..max.
			int score = compare(this, (Long)o);

			return (score == 0);
		}
		else if ( o instanceof LongRange ) {
			if ( this == o ) return true;

			if ( this.isExcl() != ((LongRange)o).isExcl() ) {
				return false;
			}

			int score = score(this, (LongRange)o);

			// Identical spans score 2 (1 - 4 + 4 + 1, e.g. [1,5] with [1,5]), and identical points
			// score 4 (four equal comparisons).
			return (score == 4 || score == 2);
		}
		else if ( o == null ) {
			return false;
		}
		return false;
	}

	public int compareTo(Object o) {
		if (o instanceof Long) {
			return compare(this, (Long)o);
		}
		else if ( o instanceof LongRange ) {
			return ( o ==  this ? 0 :
					 compare(this, ((LongRange)o)) );
		}
		else if ( o == null ) {
			return -100;
		}
		// Any type other than Long or LongRange reaches this cast and throws ClassCastException.
		LongRange non = (LongRange)o;

		return -100;
	}

	public int compare(Object o1, Object o2) {
		if (o1 instanceof LongRange && o2 instanceof Long) {
			return compare((LongRange)o1,(Long)o2);
		}
		else if ( o1 instanceof LongRange && o2 instanceof LongRange ) {
			return ( o1 ==  o2 ? 0 :
					 compare((LongRange)o1, ((LongRange)o2)) );
		}
		else if ( o1 instanceof Long && o2 instanceof LongRange ) {
			// Reversing the operands reverses the sign of the range-versus-value result.
			return (-1) * compare((LongRange)o2,(Long)o1);
		}
		else if ( o1 instanceof Long && o2 instanceof Long ) {
			return ((Long)o1).compareTo((Long)o2);
		}
		else if ( o1 == null || o2 == null ) {
			return -100;
		}
		LongRange non1 = (LongRange)o1;
		LongRange non2 = (LongRange)o2;

		return -100;
	}

	// Compare
	private int compare(LongRange cr,Long nid) {
		// Returns -1 when the whole range is below the value, 0 when it contains the value, and 1
		// when it is above it.
		if ( cr.max() < nid ) {
			return -1;
		} else if ( cr.min() <= nid && nid <= cr.max() ) {
			return 0;
		} else {
			return 1;
		}
	}

	private int compare(LongRange cr1,LongRange cr2) {
		int score = score(cr1,cr2);

		if ( score == -16 ) { // cr1 lies entirely below cr2
			return -1;
		} else if ( score == 16 ) { // cr1 lies entirely above cr2
			return 1;
		} else { // equal or overlap
			return 0;
		}
	}

	/**
	 * Sample totals: [1,5] with [6,9] gives -16, [1,5] with [5,9] gives -11, [1,5] with [3,9]
	 * gives -8, [1,5] with [1,9] gives -3, [1,9] with [3,5] gives 0, and [5,9] with [1,5] gives
	 * 13.
	 */
	public int score(LongRange cr1,LongRange cr2) {
		int score = 0;
		score += score(cr1.min(),cr2.min());
		score += score(cr1.min(),cr2.max());
		score += score(cr1.max(),cr2.min());
		score += score(cr1.max(),cr2.max());
		return score;
	}

	private int score(long a,long b) {
		return (a < b ? -4 :
						(a == b ? 1 : 4) );
	}

	// Resolve

	public LongRange[] resolve(Range r1,Range r2) {
		return resolve((LongRange)r1,(LongRange)r2);
	}

	public LongRange[] resolve(LongRange cr1,LongRange cr2) {
		int score = -1;
		try {
			score = score(cr1, cr2);
		} catch ( NullPointerException npex ) {
			if ( cr1 == null && cr2 == null ) {
				return null;
			} else if ( cr1 == null ) {
				LongRange[] cr = new LongRange[1];
				cr[0] = cr2;
				return cr;
			} else {
				LongRange[] cr = new LongRange[1];
				cr[0] = cr1;
				return cr;
			}
		}
		switch (score) {
			case -16:	// cr1 lies entirely below cr2
			{
				LongRange[] cr = new LongRange[2];
				cr[0] = cr1;
				cr[1] = cr2;
				return cr;
			}
			// The ranges touch at cr1's max, e.g. [1,5] and [5,9] split into [1,4], the point 5
			// and [6,9].
			case -11:
			{
				LongRange[] cr = new LongRange[3];
				cr[0] = new LongRange(cr1.min(),cr1.max()-1);
				cr[1] = new LongRange(cr1.max());
				cr[2] = new LongRange(cr1.max()+1,cr2.max());
				return cr;
			}
			case -8:
			{
					LongRange[] cr = new LongRange[3];
					cr[0] = new LongRange(cr1.min(),cr2.min()-1);
					cr[1] = new LongRange(cr2.min(),cr1.max());
					cr[2] = new LongRange(cr1.max()+1,cr2.max());
					return cr;
			}
			// A point sitting on an end of the other range, e.g. the point 1 against [1,9] gives
			// [1] and [2,9].
			case -6:
			{
				if ( cr1.min() == cr2.min() ) {
						LongRange[] cr = new LongRange[2];
						cr[0] = cr1;
						cr[1] = new LongRange(cr1.max()+1,cr2.max());
						return cr;
					} else {
						LongRange[] cr = new LongRange[2];
						cr[0] = new LongRange(cr1.min(),cr2.min()-1);
						cr[1] = cr2;
						return cr;
					}
			}
			case -3:
			{
				if ( cr1.min() == cr2.min() ) {
					LongRange[] cr = new LongRange[2];
					cr[0] = cr1;
					cr[1] = new LongRange(cr1.max()+1,cr2.max());
					return cr;
				} else {
					LongRange[] cr = new LongRange[2];
					cr[0] = new LongRange(cr1.min(),cr2.min()-1);
					cr[1] = cr2;
					return cr;
				}
			}
			// One range lies strictly inside the other, and the larger min tells which is inner.
			case 0:
			{
				if ( cr1.min() > cr2.min() ) {
					LongRange[] cr = new LongRange[3];
					cr[0] = new LongRange(cr2.min(),cr1.min()-1);
					cr[1] = cr1;
					cr[2] = new LongRange(cr1.max()+1,cr2.max());
					return cr;
				} else {
					LongRange[] cr = new LongRange[3];
					cr[0] = new LongRange(cr1.min(),cr2.min()-1);
					cr[1] = cr2;
					cr[2] = new LongRange(cr2.max()+1,cr1.max());
					return cr;
				}
			}
			case 2:	// equal
			{
				LongRange[] cr = new LongRange[1];
				cr[0] = cr1;
				return cr;
			}
			case 4:	// equal
			{
				LongRange[] cr = new LongRange[1];
				cr[0] = cr1;
				return cr;
			}
			// cr1 shares one end with cr2 and extends past it, e.g. [1,9] against [1,5] gives
			// [1,5] and [6,9].
			case 5:
			{
				if ( cr1.max() == cr2.max() ) {
					LongRange[] cr = new LongRange[2];
					cr[0] = new LongRange(cr2.min(),cr1.min()-1);
					cr[1] = cr1;
					return cr;
				} else {
					LongRange[] cr = new LongRange[2];
					cr[0] = cr2;
					cr[1] = new LongRange(cr2.max()+1,cr1.max());
					return cr;
				}
			}
			// The mirror of -8, e.g. [3,9] against [1,5] gives [1,2], [3,5] and [6,9].
			case 8:
			{
				LongRange[] cr = new LongRange[3];
				cr[0] = new LongRange(cr2.min(),cr1.min()-1);
				cr[1] = new LongRange(cr1.min(),cr2.max());
				cr[2] = new LongRange(cr2.max()+1,cr1.max());
				return cr;
			}
			// Score 10 is a point on an end of a span, and score 13 is the mirror of -11, with
			// cr2's max as the shared point.
			case 10:
			case 13:
			{
				if ( score == 10 ) {
					if ( cr1.max() == cr2.max() ) {
						LongRange[] cr = new LongRange[2];
						cr[0] = new LongRange(cr2.min(),cr1.min()-1);
						cr[1] = cr1;
						return cr;
					} else {
						LongRange[] cr = new LongRange[2];
						cr[0] = cr2;
						cr[1] = new LongRange(cr2.max()+1,cr1.max());
						return cr;
					}
				} else {
					LongRange[] cr = new LongRange[3];
					cr[0] = new LongRange(cr2.min(),cr2.max()-1);
					cr[1] = new LongRange(cr2.max());
					cr[2] = new LongRange(cr2.max()+1,cr1.max());
				return cr;
				}
			}
			case 16:
			{
				LongRange[] cr = new LongRange[2];
				cr[0] = cr2;
				cr[1] = cr1;
				return cr;
			}
		}
		// A total that no case handles yields null, and exclude then returns null too.
		return null;
	}

	// Exclude
	public LongRange[] exclude(Range rb, Range re) {
		return exclude((LongRange)rb, (LongRange)re);
	}

	public LongRange[] exclude() {
		return exclude(this);
	}
	public LongRange[] exclude(LongRange cexcl) {
		// Exclusion is taken from the full long range, e.g. excluding [3,5] resolves under score 0
		// into [MIN,2], [3,5] and [6,MAX], and keeps [MIN,2] and [6,MAX].
		return exclude(new LongRange(Long.MIN_VALUE,Long.MAX_VALUE),cexcl);
	}

	public LongRange[] exclude(LongRange crb, LongRange cre) {
		if ( crb == null || cre == null ) return null;

		LongRange[] cr = this.resolve(crb,cre);

		if ( cr == null ) return null;

		LongRange[] crex = new LongRange[2];
		int j=0;
		for( int i=0;i<cr.length;i++ ) {
			// A piece is kept only if it is not cre itself and does not overlap cre under compare,
			// which reports both containment and partial overlap as 0.
			if ( cr[i] != cre && this.compare(cr[i],cre) != 0 ) {
				crex[j++] = cr[i];
			}
		}
		// When no piece survives, the result is null rather than an empty array, and a single
		// survivor is copied into an array of length one.
		if ( j == 0 ) {
			crex = null;
		} else if ( j < 2 ) {
			LongRange[] newcrex = new LongRange[j];
			System.arraycopy(crex,0,newcrex,0,j);
			crex = newcrex;
		}
		return crex;
	}

	public String toString() {
		StringBuffer content = new StringBuffer();

		content.append("<LongRange ");
		// isValid returns true for any argument, so this attribute is always "true".
		content.append(" isValid=\"" 
				+ (this.isValid(this)) + "\"");
		content.append(" isrange=\"" + this.isRange() + "\"");
		content.append(" min=\"" + min() + "\"");
		content.append(" max=\"" + max() + "\"");
		content.append(" incl=\"" + getIncl() + "\""
				+ " excl=" + "\"" + getExcl() + "\""
				+ " isexcl=" + "\"" + this.isExcl() + "\"");
		content.append(">\r\n");
		if (this.getMapping() != null) {
			content.append("   " + this.getMapping().toString() + "\r\n");
		}
		content.append("</LongRange>");

		return content.toString();
	}

}
