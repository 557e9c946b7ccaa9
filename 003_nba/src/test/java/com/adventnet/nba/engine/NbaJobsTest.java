/*
 * Starts the engine before each test and feeds flow lines into its session. The engine's tasks
 * work asynchronously, so each test polls the database with NbaTestEngine.await until the expected
 * rows appear. After each test the rows the tests made are deleted: events of sources under 10.,
 * profiles 9701 to 9799 and filter networks. The matching catalog is reloaded only when rows were
 * deleted. Some tests stop and restart the engine, which is why the session field is assigned
 * again.
 */
package com.adventnet.nba.engine;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import com.adventnet.nba.agent.NbaAgent;
import com.adventnet.nba.meta.FilterCatalog;
import com.adventnet.nba.meta.NbaRule;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterCatalog;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.meta.WorkLoad;
import com.adventnet.nba.meta.WorkLoadCatalog;
import com.adventnet.nba.rules.RuleEditDetails;
import com.adventnet.nba.rules.RulesEngine;
import com.adventnet.netflow.flow.collector.NbaServiceUtil;
import com.adventnet.netflow.nba.meta.FlowInterfaceCatalog;
import com.adventnet.netflow.nba.meta.NBAAttackProfile;

/**
 * The engine's jobs reached from the start: flow lines fed into the session raise events in NBA_FE
 * (configuration: rule 1 TCP to port 22 -> stream SSHScanSrc, rule 2 ICMP -> ICMPFloodSrc, per
 * source, at 3 flows; source 10.0.0.66 white-listed for SSH Scan, source 10.0.0.5 discarded).
 */
public class NbaJobsTest {

	/**
	 * The event id raised for a source. Tests pass it to await to wait for the event, or to value
	 * for a single read.
	 */
	private static final String FE = "select EVID from NBA_FE where RSCNAME = ?";
	private NbaSession sess;

	@Before
	public void start() throws Exception {
		sess = NbaTestEngine.started();
	}

	@After
	public void clean() throws Exception {
		NbaTestEngine.sql("delete from NBA_FE where RSCNAME like '10.%'");
		// The profile cache is reloaded only when profile rows were deleted, so it matches the
		// table for the next test.
		if (NbaTestEngine.sql("delete from NBA_AlertProfile where PROFILE_ID between 9701 and 9799") > 0) NBAAttackProfile.getInstance().reinit();
		if (NbaTestEngine.sql("delete from FilterFieldNetwork") > 0) FilterCatalog.getInstance().reinit();
	}

	@AfterClass
	public static void stop() throws Exception {
		NbaTestEngine.stopped();
		NbaTestEngine.sql("delete from NBA_AGENTSTATS");
	}

	/**
	 * Builds n flows from src: router, source, destination 10.9.0.(i+1), source port 4000i, the
	 * destination port and protocol, then start and end times that step one second per flow, and
	 * input interface 1 and output interface 2. For n = 3 the flows run now-30..now-29,
	 * now-29..now-28 and now-28..now-27. The session must accept every line.
	 */
	private void flows(String src, int proto, int dport, int n) {
		for (int i = 0; i < n; i++)
			assertTrue(sess.input("192.168.1.1 " + src + " 10.9.0." + (i + 1) + " 4000" + i + " " + dport + " " + proto + " 240 4 now-" + (30 - i) + " now-" + (29 - i) + " 1 2"));
	}

	@Test
	public void ingestWritesEventsOfTwoRulesWithTheirRowsAndNoneForOtherFlows() throws Exception {
		// Profile 9701 filters stream 2 with no field range, so every SSH event matches it and the
		// ICMP event gets no alert row.
		NbaTestEngine.sql("insert into NBA_AlertProfile (PROFILE_ID, PROFILE_NAME, STATE, ACTION) values (9701, 'ssh alerts', 1, 1)");
		NbaTestEngine.sql("insert into NBA_Alert_Filter (FID, PROFILE_ID, STREAM) values (9701, 9701, 2)");
		NBAAttackProfile.getInstance().reinit();
		// The interface names let the TRANSITS text name the routed-via interface.
		FlowInterfaceCatalog.getInstance().add(1, "IfIndex1", "192.168.1.1");
		FlowInterfaceCatalog.getInstance().add(2, "IfIndex2", "192.168.1.1");
		flows("10.1.0.1", 6, 22, 3);
		flows("10.1.0.2", 1, 0, 3);
		flows("10.1.0.3", 17, 53, 3);
		Object ssh = NbaTestEngine.await(FE, "10.1.0.1"), icmp = NbaTestEngine.await(FE, "10.1.0.2");
		assertNotNull(ssh);
		assertNotNull(icmp);
		assertEquals(2, ((Number) NbaTestEngine.value("select STREAM from NBA_FE where EVID = ?", ssh)).intValue());
		// CNT_FLOWS is 3: the three ICMP flows that reached the threshold.
		assertEquals(3L, ((Number) NbaTestEngine.value("select CNT_FLOWS from NBA_FE_SDAgg where EVID = ?", icmp)).longValue());
		assertTrue(((String) NbaTestEngine.value("select QUERY_URL from NBA_FE_Util where EVID = ?", ssh)).contains("SRC_IP in ('10.1.0.1')"));
		assertTrue(((String) NbaTestEngine.value("select SUMMARY from NBA_FE where EVID = ?", ssh)).contains("Offender(s): 1: [10.1.0.1]"));
		// routed via: the router and the flows' input interface (1), not their output interface (2)
		assertEquals("1: [192.168.1.1 (IfIndex1)]", NbaTestEngine.value("select TRANSITS from NBA_FE where EVID = ?", ssh));
		assertEquals(9701, ((Number) NbaTestEngine.value("select PROFILE_ID from NBA_FE_ALERT where EVID = ?", ssh)).intValue());
		assertNull(NbaTestEngine.value("select PROFILE_ID from NBA_FE_ALERT where EVID = ?", icmp));
		assertNull(NbaTestEngine.value(FE, "10.1.0.3"));
	}

	@Test
	public void bulkInterleavedFlowsOfTwoHundredSourcesAreAllCounted() throws Exception {
		// the process task alone reads the record line (FlowRecord, stream 1): a dequeue task (2) drains it
		for (WorkLoad w : WorkLoadCatalog.getInstance().getWorkLoadList(Integer.valueOf(1)))
			assertTrue(w == null || w.getTask() != 2);
		// flows keep coming while the process task works through the line it drained
		for (int i = 0; i < 3; i++)
			for (int s = 0; s < 200; s++, Thread.sleep(s % 50 == 0 ? 100 : 0))
				assertTrue(sess.input("192.168.1.1 10.6." + s / 100 + "." + s % 100 + " 10.9.0." + (i + 1) + " 4000" + i + " 22 6 240 4 now-" + (30 - i) + " now-" + (29 - i) + " 1 2"));
		assertNotNull(NbaTestEngine.await("select 1 where (select count(*) from NBA_FE where RSCNAME like '10.6.%') = 200"));
		assertEquals(600L, ((Number) NbaTestEngine.value("select sum(CNT_FLOWS) from NBA_FE join NBA_FE_SDAgg using (EVID) where RSCNAME like '10.6.%'")).longValue());
	}

	@Test
	public void alertProfilesOnOffenderResourcePortRangeAndRoutedViaAlertTheirEventsOnly() throws Exception {
		// profile id, field (SIP as offenders, RESOURCE, LDIST_DPORT, IINTF as routed-via), start, end; streams 2 and 3
		Object[][] profiles = {{9702, 10, "10.4.0.2", "10.4.0.2"}, {9703, 6, "10.4.0.1", "10.4.0.1"}, {9704, 36, "20", "25"},
			{9705, 19, "192.168.1.1 (IfIndex1)", "192.168.1.1 (IfIndex1)"}, {9706, 19, "192.168.1.1 (IfIndex7)", "192.168.1.1 (IfIndex7)"}};
		for (Object[] p : profiles) {
			NbaTestEngine.sql("insert into NBA_AlertProfile (PROFILE_ID, PROFILE_NAME, STATE, ACTION) values (?, ?, 1, 1)", p[0], "profile " + p[0]);
			for (int stream = 2; stream <= 3; stream++) {
				NbaTestEngine.sql("insert into NBA_Alert_Filter (FID, PROFILE_ID, STREAM) values (?, ?, ?)", (Integer) p[0] * 10 + stream, p[0], stream);
				NbaTestEngine.sql("insert into NBA_Alert_FilterFieldRange (FID, FIELD, STARTVALUE, ENDVALUE, FLAG) values (?, ?, ?, ?, 0)", (Integer) p[0] * 10 + stream, p[1], p[2], p[3]);
			}
		}
		NBAAttackProfile.getInstance().reinit();
		FlowInterfaceCatalog.getInstance().add(1, "IfIndex1", "192.168.1.1");
		flows("10.4.0.1", 6, 22, 3);
		flows("10.4.0.2", 1, 0, 3);
		String alerts = "select string_agg(PROFILE_ID::text, ',' order by PROFILE_ID) from NBA_FE_ALERT where EVID = ?";
		assertEquals("9703,9704,9705", NbaTestEngine.value(alerts, NbaTestEngine.await(FE, "10.4.0.1")));
		assertEquals("9702,9705", NbaTestEngine.value(alerts, NbaTestEngine.await(FE, "10.4.0.2")));
	}

	@Test
	public void thresholdNotCrossedRaisesNoEvent() throws Exception {
		flows("10.2.0.1", 6, 22, 2);
		flows("10.2.0.2", 6, 22, 3);
		assertNotNull(NbaTestEngine.await(FE, "10.2.0.2"));
		assertNull(NbaTestEngine.value(FE, "10.2.0.1"));
	}

	@Test
	public void orThresholdExpressionIsCrossed() throws Exception {
		// stream 2's upper threshold reloaded as the threshold page does; one term reached is enough
		Parameter upper = StreamCatalog.getInstance().getResolvedStream(Integer.valueOf(2)).getParameterSet().get("UPPERTHRESHOLD");
		// The old expression is kept so that the finally block can put it back through the same
		// updateParameter call.
		String old = upper.getValue();
		HashMap map = new HashMap();
		map.put(Integer.valueOf(2), new Parameter[] {upper});
		upper.setValue("(CNT_FLOWS ge 3) OR (SUM_PACKETS ge 100000)");
		StreamCatalog.getInstance().updateParameter(map);
		try {
			flows("10.7.0.1", 6, 22, 3);
			assertNotNull(NbaTestEngine.await(FE, "10.7.0.1"));
		} finally {
			upper.setValue(old);
			StreamCatalog.getInstance().updateParameter(map);
		}
	}

	@Test
	public void ignoreFilterMarksTheEventIgnored() throws Exception {
		flows("10.0.0.66", 6, 22, 3);
		Object evid = NbaTestEngine.await(FE, "10.0.0.66");
		// The white-listed source still gets an event, written with STATUS 3.
		assertEquals(3, ((Number) NbaTestEngine.value("select STATUS from NBA_FE where EVID = ?", evid)).intValue());
	}

	@Test
	public void discardFilterDropsAndCountsTheFlows() throws Exception {
		long discarded = NbaEngine.stats_flowsdiscarded;
		// the discard filter also holds a source network, read back from its network row
		NbaTestEngine.sql("insert into FilterFieldNetwork (FID, FIELD, NETVALUE, MASKVALUE) values (2, 10, '10.3.5.0', '255.255.255.0')");
		FilterCatalog.getInstance().reinit();
		flows("10.0.0.5", 6, 22, 3);
		flows("10.3.5.9", 6, 22, 3);
		flows("10.3.0.1", 6, 22, 3);
		assertNotNull(NbaTestEngine.await(FE, "10.3.0.1"));
		assertNull(NbaTestEngine.value(FE, "10.0.0.5"));
		assertNull(NbaTestEngine.value(FE, "10.3.5.9"));
		assertEquals(discarded + 6, NbaEngine.stats_flowsdiscarded);
	}

	@Test
	public void purgeKeepsTheNewestMaxRows() throws Exception {
		// keepFrom is the second-highest EVID, so after keeping the newest 2 rows it must be the
		// smallest EVID left. Only the 10.4.0.% events get NBA_FE_SDAgg rows, and the count of 2
		// at the end checks that the aggregate rows of purged events go too.
		for (int i = 0; i < 5; i++) NbaTestEngine.sql("insert into NBA_FE (STREAM, STATUS, RSCNAME) values (2, 1, ?)", "10.4.0." + i);
		long total = ((Number) NbaTestEngine.value("select count(*) from NBA_FE")).longValue();
		Object keepFrom = NbaTestEngine.value("select EVID from NBA_FE order by EVID desc offset 1 limit 1");
		NbaTestEngine.sql("insert into NBA_FE_SDAgg (EVID, CNT_FLOWS) select EVID, 1 from NBA_FE where RSCNAME like '10.4.0.%'");
		String max = "update EngineParameter set PVALUE = ? where NAME = 'NBA_FE_MAXROWS'";
		// The catalog value is saved before the table is changed, so the finally block can restore
		// it. The restart is what makes the new start read the limit of 2.
		String old = ParameterCatalog.getInstance().get("NBA_FE_MAXROWS").getValue();
		NbaTestEngine.sql(max, "2");
		try {
			// the data management task the start creates reads NBA_FE_MAXROWS and purges at once
			NbaServiceUtil.stopNbaEngine();
			NbaTestEngine.started();
			assertNotNull(NbaTestEngine.await("select 1 where (select count(*) from NBA_FE) = 2"));
		} finally {
			NbaTestEngine.sql(max, old);
			NbaServiceUtil.stopNbaEngine();
			// The engine is restarted once more with the old limit, and its session is kept for
			// the later tests.
			sess = NbaTestEngine.started();
		}
		assertTrue(total > 2);
		assertEquals(keepFrom, NbaTestEngine.value("select min(EVID) from NBA_FE"));
		assertEquals(2L, ((Number) NbaTestEngine.value("select count(*) from NBA_FE_SDAgg")).longValue());
	}

	@Test
	public void agentDumpsTheCountersToTheDatabaseAndTheLog() throws Exception {
		// This waits for the database dump, then polls up to 50 × 200 ms for the first log dump.
		assertNotNull(NbaTestEngine.await("select STATVALUE from NBA_AGENTSTATS where STATNAME = 'EventsInserted'"));
		for (int i = 0; i < 50 && NbaAgent.getInstance().getLogDumpCount() == 0; i++) Thread.sleep(200);
		File log = new File(System.getProperty("server.home"), "NBA" + File.separator + "logs" + File.separator + "NbaEngine_Log.xml");
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text.contains("<Stat name=\"EventsInserted\""));
		// one dump at start (the period is 10 minutes), and no line for an empty cache
		assertEquals(1L, ((Number) NbaTestEngine.value("select count(distinct DUMPON) from NBA_AGENTSTATS")).longValue());
		assertFalse(text.contains("\r\nnull\r\n"));
	}

	@Test
	public void ruleEditQueuedOnTheNotifierIsAppliedByTheUpdateTask() throws Exception {
		// The edit disables this same rule (category 1, id 2). The loop polls up to 10 s for
		// UpdateTask to apply it, and the rule is enabled again afterwards for the other tests.
		NbaRule rule = (NbaRule) RulesEngine.getInstance().get(Integer.valueOf(1), Long.valueOf(2));
		RuleEditDetails edit = new RuleEditDetails();
		edit.setRuleId(2);
		edit.setRuleCtgy(1);
		edit.setRuleEditOperationType(RuleEditDetails.DISABLE_RULE);
		NbaEventNotifier.getInstance().getCriteria().add(edit);
		for (int i = 0; i < 50 && rule.isRuleEnabled(); i++) Thread.sleep(200);
		assertFalse(rule.isRuleEnabled());
		rule.setRuleStatus(true);
	}

	/**
	 * Queues an edit named "ssh then icmp" whose rule sequence is seq, with an occurrence count of
	 * 1 for each rule. UpdateTask drains the queue.
	 */
	private static void queue(long rid, int op, Long... seq) {
		RuleEditDetails edit = new RuleEditDetails();
		edit.setRuleId(rid);
		edit.setRuleCtgy(1);
		edit.setRuleEditOperationType(op);
		edit.setCustomRuleName("ssh then icmp");
		edit.setRuleIdSequence(new ArrayList<Long>(Arrays.asList(seq)));
		edit.setRuleOccCount(new ArrayList<Long>(Collections.nCopies(seq.length, Long.valueOf(1))));
		NbaEventNotifier.getInstance().getCriteria().add(edit);
	}

	@Test
	public void customRuleEditedToAShorterSequenceDeletesTheTrailingChildOnly() throws Exception {
		// Id -1 queues a new rule, found afterwards by its name. Its children list their
		// CLONERULEID in RID order, "1,2" for the sequence 1, 2. The edit to the sequence 1 alone
		// must leave child 1 only.
		queue(-1, RuleEditDetails.NEW_RULE, 1L, 2L);
		long rid = ((Number) NbaTestEngine.await("select RID from NbaRule where NAME = 'ssh then icmp'")).longValue();
		String children = "select string_agg(CLONERULEID::text, ',' order by RID) from NbaRule where PARENTRULEID = ?";
		try {
			assertEquals("1,2", NbaTestEngine.await(children, rid));
			queue(rid, RuleEditDetails.EDIT_RULE, 1L);
			assertNotNull(NbaTestEngine.await("select 1 from NbaRule where RID = ? and RULESEQ = '1'", rid));
			assertEquals("1", NbaTestEngine.value(children, rid));
		} finally {
			// The finally block deletes the rule and waits until neither it nor any child row is
			// left.
			queue(rid, RuleEditDetails.DELETE_RULE);
			assertNotNull(NbaTestEngine.await("select 1 where not exists (select 1 from NbaRule where RID = ? or PARENTRULEID = ?)", rid, rid));
		}
	}

	@Test
	public void lifecycleGoesThroughTheDocumentedStates() throws Exception {
		NbaEngine engine = NbaEngine.getInstance();
		NbaServiceUtil.blockNbaEngine();
		assertEquals(NbaEngine.BLOCKED, engine.getState());
		// A blocked engine refuses input.
		assertFalse(sess.input("192.168.1.1 10.5.0.1 10.9.0.1 40000 22 6 240 4 now now 1 2"));
		NbaServiceUtil.UnblockNbaEngine();
		assertEquals(NbaEngine.RUNNING, engine.getState());
		NbaServiceUtil.stopNbaEngine();
		// Stopping returns the engine to FRESH and drops the session.
		assertEquals(NbaEngine.FRESH, engine.getState());
		assertNull(engine.getSession(NbaTestEngine.SESSION));
		NbaTestEngine.started();
		assertEquals(NbaEngine.RUNNING, engine.getState());
		// shutdown waits until the tasks the scheduler launched retire
		for (int i = 0; i < 50 && engine.getSchedulerTask().tasks() == 0; i++) Thread.sleep(100);
		engine.shutdown();
		assertEquals(NbaEngine.FRESH, engine.getState());
		assertFalse(NbaServiceUtil.isNbaEngineRunning());
	}

	@Test
	public void engineHoldingNoSessionBlocksStopsAndStartsAgain() throws Exception {
		NbaEngine engine = NbaEngine.getInstance();
		// The session is released first, so block, unblock and stop run with no session held.
		engine.deallocate(sess.getId());
		NbaServiceUtil.blockNbaEngine();
		assertEquals(NbaEngine.BLOCKED, engine.getState());
		NbaServiceUtil.UnblockNbaEngine();
		assertEquals(NbaEngine.RUNNING, engine.getState());
		NbaServiceUtil.stopNbaEngine();
		assertEquals(NbaEngine.FRESH, engine.getState());
		sess = NbaTestEngine.started();
		assertEquals(NbaEngine.RUNNING, engine.getState());
	}
}
