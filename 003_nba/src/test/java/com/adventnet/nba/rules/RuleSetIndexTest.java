/*
 * Checks that a rule-set index answers a lookup of a tuple's port value with the ids of the rules
 * whose port range holds that value, and that it stays correct after rules are added and removed.
 * A data type and a port field are put into the catalogs once before the tests and taken out
 * afterwards, so the rules built here can refer to field 7.
 */
package com.adventnet.nba.rules;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.nba.data.Tuple;
import com.adventnet.nba.dstruct.LongRange;
import com.adventnet.nba.meta.DataType;
import com.adventnet.nba.meta.DataTypeCatalog;
import com.adventnet.nba.meta.Field;
import com.adventnet.nba.meta.FieldCatalog;

public class RuleSetIndexTest {

	/**
	 * The one field id shared by the catalog entry, each rule's range and every tuple built by
	 * port.
	 */
	private static final Integer PORT = Integer.valueOf(7);

	@BeforeClass
	public static void catalogs() throws Exception {
		// the catalogs' entries are built by the catalogs themselves (package-private constructors)
		Constructor<DataType> dc = DataType.class.getDeclaredConstructor();
		// Without this call, newInstance on a constructor that is not public would throw
		// IllegalAccessException.
		dc.setAccessible(true);
		DataType dt = dc.newInstance();
		dt.setId(Integer.valueOf(1));
		dt.setName("Long");
		DataTypeCatalog.getInstance().add(dt);
		Constructor<Field> fc = Field.class.getDeclaredConstructor();
		fc.setAccessible(true);
		Field f = fc.newInstance();
		f.setId(PORT);
		f.setName("SRCPORT");
		f.setType(dt.getId());
		FieldCatalog.getInstance().add(f);
	}

	@AfterClass
	public static void clearCatalogs() {
		// The entries are removed by the same ids they were added under, so test classes that run
		// later on these shared catalog instances do not see them.
		FieldCatalog.getInstance().remove(PORT);
		DataTypeCatalog.getInstance().remove(Integer.valueOf(1));
	}

	private static Rule rule(long id, long start, long end) {
		Rule r = new Rule();
		r.setId(Long.valueOf(id));
		r.setName("r" + id);
		r.setCtgy(Integer.valueOf(1));
		r.setState(Integer.valueOf(Rule.ENABLED));
		r.add(PORT, new LongRange(start, end));
		return r;
	}

	/**
	 * The tuple gives the value only for the port field and null for any other field id.
	 */
	private static Tuple port(long value) {
		return fid -> PORT.equals(fid) ? Long.valueOf(value) : null;
	}

	@Test
	public void lookupGivesTheRulesWhoseRangesHoldTheValue() {
		RuleSet rset = new RuleSet(true);
		rset.add(rule(1, 10, 20));
		rset.add(rule(2, 15, 30));
		RuleSetIndex rsix = new RuleSetIndex(rset);
		rsix.createIndex();

		// 17 lies in both 10–20 and 15–30, so both ids come back; 25 lies only in 15–30; 50 lies
		// in neither, and a lookup with no match is expected to give null rather than an empty
		// array.
		assertArrayEquals(new Long[]{1L, 2L}, rsix.lookup(port(17)));
		assertArrayEquals(new Long[]{2L}, rsix.lookup(port(25)));
		assertNull(rsix.lookup(port(50)));

		rsix.add(rule(3, 100, 110));
		assertArrayEquals(new Long[]{3L}, rsix.lookup(port(105)));
		// Once rule 1 is removed, 17 matches only rule 2, and the removal is expected to reach the
		// index's rule set as well.
		rsix.remove(Long.valueOf(1));
		assertArrayEquals(new Long[]{2L}, rsix.lookup(port(17)));
		assertFalse(rsix.getRuleSet().contains(Long.valueOf(1)));
	}
}
