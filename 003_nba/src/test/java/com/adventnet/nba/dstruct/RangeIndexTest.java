/*
 * Tests RangeIndex over LongRange and Ipv6Range: point and overlap lookups, an add refused on
 * overlap by default, and in RESOLVE mode overlaps split into disjoint pieces that carry an
 * inclusion count. It also tests the pieces LongRange.exclude returns. Each test builds its own
 * index, so they do not depend on one another.
 */
package com.adventnet.nba.dstruct;

import static org.junit.Assert.*;

import java.math.BigInteger;

import org.junit.Test;

public class RangeIndexTest {

	@Test
	public void longIndexAnswersPointAndOverlapLookupsAndBlocksOverlaps(){
		RangeIndex rix = new RangeIndex(new LongRange());
		LongRange a = new LongRange(10, 20), b = new LongRange(30, 40);
		// 10..20 and 30..40 are disjoint, so both insert; 35..50 overlaps b on 35..40 and is
		// expected to be refused.
		assertEquals(RangeIndex.INSERTED, rix.add(a));
		assertEquals(RangeIndex.INSERTED, rix.add(b));
		assertEquals(RangeIndex.FAILED, rix.add(new LongRange(35, 50)));

		assertSame(a, rix.get(Long.valueOf(15)));
		// 40 is b's end, so an end bound counts as inside; 25 lies in the gap between a and b.
		assertSame(b, rix.get(Long.valueOf(40)));
		assertNull(rix.get(Long.valueOf(25)));

		// 18..32 touches a's tail 18..20 and b's head 30..32, so both come back in key order;
		// 21..29 sits wholly in the gap and is expected to give null, not an empty array.
		Range[] olaps = rix.getOverlapList(new LongRange(18, 32));
		assertArrayEquals(new Range[]{a, b}, olaps);
		assertNull(rix.getOverlapList(new LongRange(21, 29)));
	}

	@Test
	public void longRangeExcludeFromTheFullRangeKeepsTheOuterPieces(){
		// The pieces are the complement within the full long range: 5..10 leaves MIN..4 and
		// 11..MAX. A range that touches MIN or MAX leaves one piece, with no bound wrapping past
		// either end.
		assertPieces(new LongRange(5, 10).exclude(), Long.MIN_VALUE, 4, 11, Long.MAX_VALUE);
		assertPieces(new LongRange(Long.MIN_VALUE, -10).exclude(), -9, Long.MAX_VALUE);
		assertPieces(new LongRange(10, Long.MAX_VALUE).exclude(), Long.MIN_VALUE, 9);
		assertPieces(new LongRange(Long.MIN_VALUE).exclude(), Long.MIN_VALUE + 1, Long.MAX_VALUE);
		assertPieces(new LongRange(Long.MAX_VALUE).exclude(), Long.MIN_VALUE, Long.MAX_VALUE - 1);
	}

	@Test
	public void ipv6IndexSplitsOverlapsIntoDisjointPieces(){
		// base is 2^127 - 1, so base + 149 stays far below MAXVALUE.
		BigInteger base = Ipv6.MAXVALUE.shiftRight(1);
		RangeIndex rix = new RangeIndex(RangeIndex.RESOLVE, new Ipv6Range(), null);
		rix.add(new Ipv6Range(new Ipv6(base), new Ipv6(base.add(BigInteger.valueOf(99)))));
		rix.add(new Ipv6Range(new Ipv6(base.add(BigInteger.valueOf(50))), new Ipv6(base.add(BigInteger.valueOf(149)))));

		// The two ranges split into three pieces: base..+49 (in 1 range), +50..+99 (in both, incl
		// 2) and +100..+149 (in 1 range). The true span counts the shared part once: 50 + 50 + 50
		// = 150.
		assertEquals(3, rix.size());
		Range mid = rix.get(base.add(BigInteger.valueOf(75)));
		assertEquals(base.add(BigInteger.valueOf(50)), mid.getMin());
		assertEquals(base.add(BigInteger.valueOf(99)), mid.getMax());
		assertEquals(2, mid.getIncl());
		assertEquals(1, rix.get(base.add(BigInteger.valueOf(120))).getIncl());
		assertNull(rix.get(base.add(BigInteger.valueOf(150))));
		assertEquals(BigInteger.valueOf(150), rix.getTrueSpan());
	}

	/**
	 * bounds holds one start and end pair per expected piece, in piece order.
	 */
	private static void assertPieces(LongRange[] pieces, long... bounds){
		assertNotNull(pieces);
		assertEquals(bounds.length / 2, pieces.length);
		for (int i = 0; i < pieces.length; i++) {
			assertEquals(bounds[2 * i], pieces[i].getStart());
			assertEquals(bounds[2 * i + 1], pieces[i].getEnd());
		}
	}
}
