/*
 * Builds the engine once for the class from the shipped schema and configuration, and stops it
 * afterwards. The tests read names, transformlets and rules back through the catalogs and the
 * translator. The tests that change problem or rule rows undo the change in finally and reload the
 * catalog, so the other tests see the shipped data.
 */
package com.adventnet.nba.engine;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.nba.meta.Problem;
import com.adventnet.nba.meta.ProblemCatalog;
import com.adventnet.nba.meta.RuleCatalog;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.rules.RulesEngine;
import com.adventnet.netflow.nba.engine.FlowTransformlet;

/** The shipped schema and configuration data load into the catalogs, and catalog writes reach the database. */
public class EngineBuildTest {

	@BeforeClass
	public static void build() throws Exception {
		NbaTestEngine.built();
	}

	@AfterClass
	public static void clear() {
		NbaTestEngine.stopped();
	}

	@Test
	public void buildLoadsTheShippedConfiguration() {
		assertTrue(NbaEngine.getInstance().getState() >= NbaEngine.BUILT);
		assertEquals("SSH Scan", ProblemCatalog.getInstance().getName(Integer.valueOf(1)));
		assertTrue(StreamCatalog.getInstance().getResolvedStream(Integer.valueOf(2)).getTransformlet() instanceof FlowTransformlet);
		assertEquals("ICMP traffic", RulesEngine.getInstance().get(Integer.valueOf(1), Long.valueOf(2)).getName());
		// A twelve-field flow line translates to at least one record; text that does not parse as
		// a flow gives null.
		assertTrue(Translator.getInstance().translate("192.168.1.1 10.0.0.9 10.0.1.20 40001 22 6 240 4 now now 1 2", null)[0] != null);
		assertNull(Translator.getInstance().translate("not a flow", null));
	}

	@Test
	public void problemStateWrittenBackIsReadAfterReinit() throws Exception {
		ProblemCatalog pc = ProblemCatalog.getInstance();
		try {
			// Problem 2 is disabled and the catalog reloaded, so the state read back comes from
			// the database. Problem 1, left alone, stays enabled.
			pc.updateState(new Integer[] {Integer.valueOf(2)}, Integer.valueOf(Problem.DISABLED));
			pc.reinit();
			assertEquals(Problem.DISABLED, pc.get(Integer.valueOf(2)).getState().intValue());
			assertEquals(Problem.ENABLED, pc.get(Integer.valueOf(1)).getState().intValue());
		} finally {
			pc.updateState(new Integer[] {Integer.valueOf(2)}, Integer.valueOf(Problem.ENABLED));
			pc.reinit();
		}
		// After the finally block, the Problem row itself holds ENABLED again, which shows that
		// updateState writes to the database.
		assertEquals(Problem.ENABLED, ((Number) NbaTestEngine.value("select STATUS from Problem where ID = ?", 2)).intValue());
	}

	@Test
	public void aRuleThatCannotLoadDoesNotStopTheRulesAfterIt() throws Exception {
		// Rule 1, read first, now also maps to a stream that does not exist.
		try {
			NbaTestEngine.sql("insert into RuleMap (NBARULE, STATUS, CONTEXT, STREAM) values (1, 1, 1, 999)");
			RuleCatalog.getInstance().reinit();
			// Rule 2 of category 1 still loads, even though the rule read before it points at a
			// stream that does not exist.
			assertNotNull(RulesEngine.getInstance().get(Integer.valueOf(1), Long.valueOf(2)));
		} finally {
			// The extra mapping row is found by its stream 999 and removed, and the catalog is
			// reloaded so later tests see the shipped rules.
			NbaTestEngine.sql("delete from RuleMap where STREAM = 999");
			RuleCatalog.getInstance().reinit();
		}
	}
}
