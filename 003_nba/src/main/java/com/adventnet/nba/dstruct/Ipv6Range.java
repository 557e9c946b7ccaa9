/*
 * Represents an IPv6 value either as a single point or as a span between two endpoints, with
 * values compared as BigInteger. getMin and getMax normalise the endpoints, so start may be above
 * end, and every comparison, equality test and merge is built from them. score sums four endpoint
 * comparisons into one code that names how two ranges relate, and compare, equals and resolve all
 * read that code. resolve cuts two ranges into pieces that neither lose nor double-count a
 * boundary value, and exclude keeps only the pieces that don't meet the excluded range.
 */
package com.adventnet.nba.dstruct;

import com.adventnet.nba.engine.NbaEngineLogger;

import java.math.BigInteger;

public class Ipv6Range extends UniRange
{

// Fields

  private Ipv6 oval = new Ipv6(Ipv6.MINVALUE);

  /**
   * Start and end of a span, read only while isRange is true; the point field is read only while
   * it is false. The defaults cover the whole space from MINVALUE to MAXVALUE.
   */
  private Ipv6 sval = new Ipv6(Ipv6.MINVALUE);
  private Ipv6 eval = new Ipv6(Ipv6.MAXVALUE);

/* Constructors */

  public Ipv6Range()
  {
    return;
  }

  public Ipv6Range(Ipv6 oval)
  {
    setRange(false);

    setPoint(oval);
  }

  public Ipv6Range(Ipv6 seval, Ipv6 eeval)
  {
    setRange(true);

    // setStart and setEnd each set the range flag, so a span needs no separate flag call, and the
    // two endpoints may arrive in either order.
    setStart(seval);
    setEnd(eeval);
  }

/* Methods: Clone */

  @Override
  public Object clone()
  {
    try
    { 
      super.clone();

      Ipv6Range ipv6R = null;

      // The copy is built through the constructors, so it holds the same Ipv6 endpoint objects as
      // this range rather than new ones.
      if (isRange()) ipv6R = new Ipv6Range(this.getStart(),this.getEnd());
      else           ipv6R = new Ipv6Range(this.getPoint());  

      // The constructors don't set inclusion, exclusion or mapping, so these are carried over
      // after construction.
      ipv6R.setIncl(this.getIncl());
      ipv6R.setExcl(this.getExcl());
      ipv6R.setExcl(this.isExcl());

      ipv6R.setMapping(this.getMapping());    

      return ipv6R;
    }

    catch (Exception ex)
    { 
      // Any failure while copying yields null instead of an exception.
      return null; 
    }
  }

/* Methods: Support */

  public static boolean isValid(BigInteger value)
  {
    // Inclusive bounds check: true only when MINVALUE <= value <= MAXVALUE.
    int c = Ipv6.MINVALUE.compareTo(value);
    int c1 = Ipv6.MAXVALUE.compareTo(value);

    return ((c <= 0) && (c1 >= 0));
  }

  public boolean isValid(Ipv6Range range)
  {
    return true;
  }

/* Methods: Span (Diff + 1) and Sum */
 
  @Override
  public BigInteger getSpan(Comparable l1, Comparable l2)
  {
    BigInteger v1 = (BigInteger) l1;
    BigInteger v2 = (BigInteger) l2;

    int c = v1.compareTo(v2);

    // Span counts both endpoints and ignores argument order: for 5 and 2 the result is 5 - 2 + 1 =
    // 4.
    return (c > 0 ? (v1.subtract(v2)).add(BigInteger.ONE) : (v2.subtract(v1)).add(BigInteger.ONE));
  }

  @Override
  public BigInteger getSuccessor(Comparable l)
  {
    return (((BigInteger) l).add(BigInteger.ONE));
  }

  @Override
  public BigInteger getSum(Comparable l1, Comparable l2)
  {
    return (((BigInteger) l1).add((BigInteger) l2));
  }

  public BigInteger getDiff(Comparable l1, Comparable l2)
  {
    return (((BigInteger) l1).subtract((BigInteger) l2));
  }

/* Methods: Accessors */

  public Ipv6 getPoint()
  {
    return oval;
  }

  public void setPoint(Ipv6 oval)
  {
    setRange(false);

    this.oval = oval;
  }

  public Ipv6 getStart()
  {
    return sval;
  }

  public void setStart(Ipv6 sval)
  {
    setRange(true);

    this.sval = sval;
  }

  public Ipv6 getEnd()
  {
    return eval;
  }

  public void setEnd(Ipv6 eval)
  {
    setRange(true);

    this.eval = eval;
  }

  @Override
  public BigInteger getMin()
  {
    // Start and end may be stored in either order, so the smaller one is picked on each call; for
    // start 9 and end 3 the minimum is 3.
    if (isRange())
    {
      int c = getStart().bigInt().compareTo(getEnd().bigInt());

      return (c < 0 ? getStart().bigInt() : getEnd().bigInt());
    }

    return getPoint().bigInt();
  }

  @Override
  public BigInteger getMax()
  {
    if (isRange())
    {
      int c = getStart().bigInt().compareTo(getEnd().bigInt());

      return (c > 0 ? getStart().bigInt() : getEnd().bigInt());
    }

    return getPoint().bigInt();
  }

  @Override
  public BigInteger getSpan()
  {
    // Inclusive count of values, so a point gives 1.
    return (getMax().subtract(getMin())).add(BigInteger.ONE);
  }

/* Methods: Overrides */

  @Override
  public int hashCode()
  {
    // Both bounds feed the hash, and the sign flips for excluded ranges, matching equals, which
    // also checks the exclusion flag; for a point, min XOR max is zero.
    BigInteger hcb = (getMin()).xor(getMax());

    if (isExcl()) hcb = hcb.negate();        

    return hcb.hashCode();
  }

  @Override
  public boolean equals(Object o)
  {  
    // A BigInteger counts as equal when it lies within min..max, so equality with a plain value
    // means containment.
    if (o instanceof BigInteger) return (compare(this,((BigInteger) o)) == 0);

    if (o instanceof Ipv6Range)
    {
      if (this == o) return true;

      // Ranges whose exclusion flags differ never match, even when their bounds are identical.
      if (isExcl() != ((Ipv6Range) o).isExcl()) return false;

      // Worked sums: [3,7] against [3,7] gives 1 - 4 + 4 + 1 = 2, and two points at 5 give four
      // equal comparisons, 1 + 1 + 1 + 1 = 4.
      int score = score(this,((Ipv6Range) o));

      // 4: identical points, 2: identical ranges
      return (score == 4 || score == 2);
    }

    if (o == null)
    {
      return false;
    }

    // Must be a mistake...

    return false;
  }

  @Override
  public int compareTo(Object o)
  {  
    // Against a BigInteger the result is -1, 0 or 1 by containment; against another range it uses
    // the overlap ordering of the private compare.
    if (o instanceof BigInteger) return compare(this,((BigInteger) o));

    if (o instanceof Ipv6Range)
    {
      return (o == this ? 0 : compare(this,((Ipv6Range) o)));
    }

    if (o == null)
    {
      if (o.equals(o))
      { 
        NbaEngineLogger.getInstance().write("");
      }

      // Must be a mistake...

      return -100;
    }

    // Must be a mistake...

    Ipv6Range ipR = (Ipv6Range) o;
    return -100;
  }

  @Override
  public int compare(Object o1, Object o2)
  {
    // Dispatches on the runtime types of both arguments; with a BigInteger on the left, the
    // range-versus-value result is negated so the sign stays relative to o1.
    if (o1 instanceof Ipv6Range && o2 instanceof BigInteger)
    {
      return compare(((Ipv6Range) o1),((BigInteger) o2));
    }

    if (o1 instanceof Ipv6Range && o2 instanceof Ipv6Range)
    {
      return (o1 == o2 ? 0 : compare(((Ipv6Range) o1),((Ipv6Range) o2)));
    }

    if (o1 instanceof BigInteger && o2 instanceof Ipv6Range)
    {
      return ((-1) * compare(((Ipv6Range) o2),((BigInteger) o1)));
    }

    if (o1 instanceof BigInteger && o2 instanceof BigInteger)
    {
      return (((BigInteger) o1).compareTo((BigInteger) o2));
    }

    if (o1 == null || o2 == null)
    {
      if (o1.equals(o1))
      { 
        NbaEngineLogger.getInstance().write("");
      }

      if (o2.equals(o2))
      {
        NbaEngineLogger.getInstance().write("");
      }

      // Must be a mistake...

      return -100;
    }

    // Must be a mistake...

    Ipv6Range ipR1 = (Ipv6Range) o1;
    Ipv6Range ipR2 = (Ipv6Range) o2;

    return -100;
  }

  // Support

  private int compare(Ipv6Range ipR, BigInteger ipA)
  {
    // Example: range [10,20] against 25 gives max < value, so -1; against 15 it gives 0; against 5
    // it gives 1.
    int min = ipR.getMin().compareTo(ipA);
    int max = ipR.getMax().compareTo(ipA);

    if (max < 0)
    {
      return -1;
    }

    if (min <= 0 && max >= 0)
    {
      return 0;
    }

    return 1;
  }
  
  private int compare(Ipv6Range ipR1, Ipv6Range ipR2)
  {
    // Any overlap, even a single shared endpoint such as [1,5] and [5,9], makes the ranges compare
    // as 0.
    int score = score(ipR1, ipR2);

    // -16: entirely before, 16: entirely after, otherwise overlapping
    return (score == -16 ? -1 : score == 16 ? 1 : 0);
  }

  // Score range relation: sum of the four endpoint comparisons

  public int score(Ipv6Range ipR1, Ipv6Range ipR2)
  {
    // Each endpoint pair adds -4, 1 or 4, so distinct relations give distinct sums; [1,5] against
    // [3,9] gives -4 - 4 + 4 - 4 = -8, a partial overlap with the first range lower.
    int score = 0; 

    score += score(ipR1.getMin(),ipR2.getMin());
    score += score(ipR1.getMin(),ipR2.getMax());
    score += score(ipR1.getMax(),ipR2.getMin());
    score += score(ipR1.getMax(),ipR2.getMax()); 

    return score;
  }

  private int score(BigInteger i, BigInteger j)
  {
    int s = i.compareTo(j);

    // Base scores: less -4, equal 1, greater 4

    return (s < 0 ? -4 : s == 0 ? 1 : 4);
  }

/* Method: Merge */

  /**
   * Method: Resolve
   *
   * This method combines two instances of Ipv6Range objects without losing endpoints
   *
   */

  @Override
  public Ipv6Range[] resolve(Range r1, Range r2)
  {
    // Casts and delegates, so arguments that are not Ipv6Range throw ClassCastException.
    return resolve((Ipv6Range) r1, (Ipv6Range) r2);
  } 

  public Ipv6Range[] resolve(Ipv6Range ipR1, Ipv6Range ipR2)
  {
    int score = -1;

    try
    { 
      // score dereferences both ranges, so a null argument surfaces here as NullPointerException;
      // the handler returns whichever range is present, or null if neither is.
      score = score(ipR1, ipR2);
    }

    catch(NullPointerException npex)
    {
      if (ipR1 == null && ipR2 == null) return null;
      if (ipR1 == null) return new Ipv6Range[] {ipR2};
      return new Ipv6Range[] {ipR1};
    }

    int c;

    // Each case is one relation found by score, and pieces are cut at min - 1 and max + 1 so that
    // no value is lost or covered twice.
    switch (score)
    {
      case -16:

        // Return in the same order

        return new Ipv6Range[] {ipR1, ipR2};

      // -11: the first range ends exactly where the second begins, and the shared value becomes
      // its own point; [1,5] and [5,9] give [1,4], 5, [6,9].
      case -11:
       
        // Return in the same order

        return new Ipv6Range[] {
                                 new Ipv6Range(new Ipv6(ipR1.getMin()),new Ipv6(ipR1.getMax().subtract(BigInteger.ONE))),
                                 new Ipv6Range(new Ipv6(ipR1.getMax())),
                                 new Ipv6Range(new Ipv6(ipR1.getMax().add(BigInteger.ONE)),new Ipv6(ipR2.getMax()))
                               };

      // -8: partial overlap with the first range lower; [1,5] and [3,9] give [1,2], [3,5], [6,9].
      case -8:

        // Return in the same order

        return new Ipv6Range[] {
                                 new Ipv6Range(new Ipv6(ipR1.getMin()),new Ipv6(ipR2.getMin().subtract(BigInteger.ONE))), 
                                 new Ipv6Range(new Ipv6(ipR2.getMin()),new Ipv6(ipR1.getMax())),
                                 new Ipv6Range(new Ipv6(ipR1.getMax().add(BigInteger.ONE)),new Ipv6(ipR2.getMax()))
                               };

      // -6 and -3: the ranges share one endpoint, or one is a point on the other's edge; a shorter
      // first range shares the start, a longer one the end. [3,5] with [3,9] gives [3,5], [6,9],
      // and [1,9] with [5,9] gives [1,4], [5,9].
      case -6:
      case -3:
        c = ipR1.getSpan().compareTo(ipR2.getSpan());

        if (c < 0)
          return new Ipv6Range[] {
                                    ipR1,
                                    new Ipv6Range(new Ipv6(ipR1.getMax().add(BigInteger.ONE)),new Ipv6(ipR2.getMax()))
                                 };

        return new Ipv6Range[] {
                                  new Ipv6Range(new Ipv6(ipR1.getMin()),new Ipv6(ipR2.getMin().subtract(BigInteger.ONE))), 
                                  ipR2
                               };

      // 0: one range lies strictly inside the other, and the span decides which is the container;
      // [0,100] with [40,60] gives [0,39], [40,60], [61,100].
      case 0:
        c = ipR1.getSpan().compareTo(ipR2.getSpan());

        if (c < 0)
          return new Ipv6Range[] {
                                   new Ipv6Range(new Ipv6(ipR2.getMin()),new Ipv6(ipR1.getMin().subtract(BigInteger.ONE))), 
                                   ipR1,
                                   new Ipv6Range(new Ipv6(ipR1.getMax().add(BigInteger.ONE)),new Ipv6(ipR2.getMax()))
                                 };

        return new Ipv6Range[] {
                                 new Ipv6Range(new Ipv6(ipR1.getMin()),new Ipv6(ipR2.getMin().subtract(BigInteger.ONE))), 
                                 ipR2,
                                 new Ipv6Range(new Ipv6(ipR2.getMax().add(BigInteger.ONE)),new Ipv6(ipR1.getMax()))
                               };

      // Identical ranges (2) or identical points (4) collapse to the first range alone.
      case 2:

        // Return in the same order

        return new Ipv6Range[] {ipR1};

      case 4:

        // Return in the same order

        return new Ipv6Range[] {ipR1};

      // 5: shared endpoint where the first range is longer sharing the start or shorter sharing
      // the end; [3,9] with [3,5] gives [3,5], [6,9].
      case 5:
        c = ipR1.getSpan().compareTo(ipR2.getSpan());

        if (c < 0)
          return new Ipv6Range[] {
                                   new Ipv6Range(new Ipv6(ipR2.getMin()),new Ipv6(ipR1.getMin().subtract(BigInteger.ONE))), 
                                   ipR1
                                 };

        return new Ipv6Range[] {
                                  ipR2,
                                  new Ipv6Range(new Ipv6(ipR2.getMax().add(BigInteger.ONE)),new Ipv6(ipR1.getMax()))
                               };

      // 8: mirror of -8 with the first range higher; [3,9] and [1,5] give [1,2], [3,5], [6,9].
      case 8:

        return new Ipv6Range[] {
                                   new Ipv6Range(new Ipv6(ipR2.getMin()),new Ipv6(ipR1.getMin().subtract(BigInteger.ONE))),
                                   new Ipv6Range(new Ipv6(ipR1.getMin()),new Ipv6(ipR2.getMax())),
                                   new Ipv6Range(new Ipv6(ipR2.getMax().add(BigInteger.ONE)),new Ipv6(ipR1.getMax()))
                               };

      // 10: the first range is a point on the second's end, or the second is a point on the
      // first's start; the split is the same as in case 5.
      case 10:
        c = ipR1.getSpan().compareTo(ipR2.getSpan());

        if (c < 0)
          return new Ipv6Range[] {
                                   new Ipv6Range(new Ipv6(ipR2.getMin()),new Ipv6(ipR1.getMin().subtract(BigInteger.ONE))), 
                                   ipR1
                                 };

        return new Ipv6Range[] {
                                  ipR2,
                                  new Ipv6Range(new Ipv6(ipR2.getMax().add(BigInteger.ONE)),new Ipv6(ipR1.getMax()))
                               };

      // 13: mirror of -11; the second range ends where the first begins, and the shared value is
      // split out as a point.
      case 13:

        return new Ipv6Range[] {
                                   new Ipv6Range(new Ipv6(ipR2.getMin()),new Ipv6(ipR2.getMax().subtract(BigInteger.ONE))),
                                   new Ipv6Range(new Ipv6(ipR2.getMax())), 
                                   new Ipv6Range(new Ipv6(ipR2.getMax().add(BigInteger.ONE)),new Ipv6(ipR1.getMax()))
                               };

      case 16:

        // Return in the reverse order

        return new Ipv6Range[] {ipR2, ipR1};

      // Dead possibilities

      default:
      }

    // Sums not handled above fall through to null.
    return null;
  }


/* Method: Exclude */

  /**
   * Method: Exclude
   *
   * This method compares two instances of Ipv6Range objects and excludes any overlap
   *
   */

  @Override
  public Ipv6Range[] exclude(Range rbounds, Range rexclude)
  {
    return exclude((Ipv6Range) rbounds, (Ipv6Range) rexclude);
  } 

  /**
   * Complement of this range within the whole address space.
   */
  public Ipv6Range[] exclude()
  {
    return exclude(this);
  }

  public Ipv6Range[] exclude(Ipv6Range ipRexclude)
  {
    // The bounds span MINVALUE..MAXVALUE, so the result is everything outside the excluded range.
    return exclude(new Ipv6Range(new Ipv6(Ipv6.MINVALUE),new Ipv6(Ipv6.MAXVALUE)),ipRexclude);
  }

  public Ipv6Range[] exclude(Ipv6Range ipRbounds, Ipv6Range ipRexclude)
  {
    if (ipRbounds == null || ipRexclude == null) return null;

    Ipv6Range[] ipRs = resolve(ipRbounds,ipRexclude);
    if (ipRs == null) return null;

    // Resolved pieces that miss the excluded range lie at most one below it and one above it, so
    // two slots suffice.
    Ipv6Range[] ipRexs = new Ipv6Range[2];

    int j = 0;

    for (int i = 0; i < ipRs.length; i++)
    {
      // A piece is kept only if it is not the excluded range itself and does not overlap it; with
      // bounds [0,100] and exclude [40,60], only [0,39] and [61,100] survive.
      if (ipRs[i] != ipRexclude && compare(ipRs[i],ipRexclude) != 0)
      {
        ipRexs[j++] = ipRs[i];
      }
    }

    // When no piece survives the result is null rather than an empty array, and a single survivor
    // is trimmed into a one-element array.
    if (j == 0) ipRexs = null;
    else if (j < 2)
    {
      Ipv6Range[] newipRexs = new Ipv6Range[j];

      System.arraycopy(ipRexs,0,newipRexs,0,j);
       
      ipRexs = newipRexs;
    }

    return ipRexs;
  }

/* Methods: Output */

  @Override
  public String toString()
  {
    // Writes an XML-like element with the bounds and flags, plus the mapping on its own line when
    // one is set.
    StringBuffer content = new StringBuffer(); 

    content.append("     <Ipv6Range ");

    content.append(" isValid=\"" + isValid(this) + "\"");

    content.append(" isrange=\"" + isRange() + "\"");

    content.append(" min=\"" + getMin() + "\"");
    content.append(" max=\"" + getMax() + "\"");

    content.append(" incl=\"" + getIncl() + "\" excl=\"" + getExcl() + "\" isexcl=\"" + isExcl() + "\"");

    content.append(">\r\n");

    if (getMapping() != null) content.append("   " + getMapping().toString() + "\r\n");

    content.append("</Ipv6Range>");
    
    return content.toString();
  }

} // Class
