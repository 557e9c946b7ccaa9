/*
 * Checks the event and dashboard handlers end to end: the class-wide start and stop bring a server
 * up once, and each test reseeds the events before it runs and drops them after. Each test calls
 * an endpoint through get, reads the JSON answer, and compares it with the seeded events EV1 and
 * EV2. Some tests also check database rows directly through sql and value. Tests that need extra
 * rows, such as raw flows, routers or copied events, insert them before calling the handler.
 */
package com.adventnet.nba.client.api;

import static com.adventnet.nba.client.api.ApiTestSupport.*;
import static org.junit.Assert.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.flow.collector.NbaMain;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.nba.meta.FlowInterfaceCatalog;

import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The events API (NbaEventReportHandler) and the dashboard rows (NbaDashBoardHandler) over HTTP. */
public class EventReportApiTest
{
	private static final String OURS = "TimeFrame=3600000&criteriaList=(OFFENDERS,10.88.0.)";

	@BeforeClass
	public static void up() throws Exception
	{
		start();
	}

	@AfterClass
	public static void down() throws Exception
	{
		stop();
	}

	@Before
	public void seed() throws Exception
	{
		seedEvents();
	}

	@After
	public void clean() throws Exception
	{
		dropEvents();
	}

	@Test
	public void eventListPagesAndFilters() throws Exception
	{
		// With rows=1, each page holds one event. Page 1 returns EV2 and page 2 returns EV1, so
		// the list puts EV2 first, and nextPage is true while rows remain.
		JSONObject d = get("NbaEventReportHandler/getEventReportList", OURS + "&rows=1&pageCount=1").getJSONObject("data");
		assertEquals(2, d.getInt("total"));
		assertTrue(d.getBoolean("nextPage"));
		assertEquals(EV2, d.getJSONArray("rows").getJSONObject(0).getInt("evid"));
		JSONObject last = get("NbaEventReportHandler/getEventReportList", OURS + "&rows=1&pageCount=2").getJSONObject("data");
		assertEquals(EV1, last.getJSONArray("rows").getJSONObject(0).getInt("evid"));
		// An extra criterion goes after "@@" and is combined by oper=AND. Problem class and
		// problem 4_1 narrow the list to the single event with ProblemId 1.
		JSONObject one = get("NbaEventReportHandler/getEventReportList", OURS + "@@(PROBLEMCLASS-PROBLEM,4_1)&oper=AND").getJSONObject("data");
		assertEquals(1, one.getJSONArray("rows").getJSONObject(0).getInt("ProblemId"));
		assertEquals(1, one.getJSONArray("rows").length());
		// the v2 filter names the classes as the shipped data does: SSH Scan is a scan
		String scans = get("v2/NbaEventReportHandler/getEventReportList", "TimeFrame=3600000&advancedFilters={\"NFA_Attacks\":[\"Scans\"]}").toString();
		assertTrue(scans.contains("\"evid\":" + EV1) && !scans.contains("\"evid\":" + EV2));
		// When no event matches, such as with status 2, the handler answers with a message field
		// instead of a data object.
		assertEquals("No Data Available", get("NbaEventReportHandler/getEventReportList", OURS + "&status=2").getString("message"));
		// offender locations: our events have none, so "not available" (as getCriteriaData lists it) finds both, a place none
		String na = get("NbaConfigHandler/getCriteriaData", ADMIN + "&critConf=5").getJSONArray("data").getJSONArray(0).getString(0);
		assertEquals(2, get("NbaEventReportHandler/getEventReportList", OURS + "@@(OFNGEO," + na + ")&oper=AND").getJSONObject("data").getJSONArray("rows").length());
		assertEquals("No Data Available", get("NbaEventReportHandler/getEventReportList", OURS + "@@(OFNGEO,[-Germany)&oper=AND").getString("message"));
	}

	@Test
	public void defaultPageHoldsHundredEvents() throws Exception
	{
		// The insert copies EV1 under ids EV2+1 through EV2+100 using generate_series. That gives
		// 2 + 100 = 102 events: the default page shows 100, and page 2 shows the remaining 2.
		sql("insert into NBA_FE (EVID, CTGY, KIND, STREAM, PROBLEM, PROBLEMCLASS, SEVERITY, STATUS, STARTON, ENDON, RSCTYPE, RSCNAME, SUMMARY, OFFENDERS, TARGETS, TRANSITS, HITS)"
			+ " select g, CTGY, KIND, STREAM, PROBLEM, PROBLEMCLASS, SEVERITY, STATUS, STARTON, ENDON, RSCTYPE, RSCNAME, SUMMARY, OFFENDERS, TARGETS, TRANSITS, HITS"
			+ " from NBA_FE, generate_series(?, ?) g where EVID = ?", EV2 + 1, EV2 + 100, EV1);
		JSONObject d = get("NbaEventReportHandler/getEventReportList", OURS).getJSONObject("data");
		assertEquals(102, d.getInt("records"));
		assertEquals(100, d.getJSONArray("rows").length());
		assertTrue(d.getBoolean("nextPage"));
		assertEquals(2, get("NbaEventReportHandler/getEventReportList", OURS + "&pageCount=2").getJSONObject("data").getJSONArray("rows").length());
	}

	@Test
	public void eventDetailsFromSummaryAndAggregates() throws Exception
	{
		// The details combine the event summary with its aggregates. Offenders and Targets are
		// arrays of rows whose first value is the address.
		JSONObject d = get("NbaEventReportHandler/getEventDetails", "evid=" + EV1).getJSONObject("data");
		assertEquals("10.88.0.7", d.getJSONArray("Offenders").getJSONArray(0).getString(0));
		assertEquals(2, d.getJSONArray("Targets").length());
		assertEquals("10.88.1.1 (IfIndex1)", d.getString("RoutedVia"));
		assertEquals("1", d.getString("SipCount"));
		assertEquals("SSH Scan", d.getJSONObject("eSummary").getString("Problem"));
		// ApiReqFor limits the answer to one part, so the Targets request carries no Offenders
		// key.
		JSONObject t = get("NbaEventReportHandler/getEventDetails", "evid=" + EV1 + "&ApiReqFor=Targets").getJSONObject("data");
		assertFalse(t.has("Offenders"));
		assertEquals("10.88.0.21", t.getJSONArray("Targets").getJSONArray(1).getString(0));
		JSONArray conns = get("NbaEventReportHandler/getEventDetails", "evid=" + EV1 + "&ApiReqFor=Connections").getJSONObject("data").getJSONArray("ConnList");
		assertEquals("[[\"10.88.0.7:40001\",\"10.88.0.20:22\"],[\"10.88.0.7:40001\",\"10.88.0.21:22\"]]", conns.toString());
		// An evid that was never seeded gives the "No Data Available" message.
		assertEquals("No Data Available", get("NbaEventReportHandler/getEventDetails", "evid=" + (EV1 + 100)).getString("message"));
	}

	@Test
	public void statusChangeAndDelete() throws Exception
	{
		// Several ids can be sent comma-separated in one evid. RowCount reports how many rows were
		// updated, 2 here, and the new status 3 can be read back from NBA_FE.
		JSONObject d = get("NbaEventReportHandler/updateEventStatus", "evid=" + EV1 + "," + EV2 + "&status=3").getJSONObject("data");
		assertEquals(2, d.getInt("RowCount"));
		assertEquals(3, value("select STATUS from NBA_FE where EVID = ?", EV2));
		get("NbaEventReportHandler/updateEventStatus", "evid=" + EV1 + "&status=4");
		// Setting status 4 deletes the event instead of storing a status. Its rows go from both
		// NBA_FE and NBA_FE_SDAgg.
		assertNull(value("select EVID from NBA_FE where EVID = ?", EV1));
		assertNull(value("select EVID from NBA_FE_SDAgg where EVID = ?", EV1));
	}

	@Test
	public void eventExists() throws Exception
	{
		assertTrue(get("NbaEventReportHandler/eventExist", "evid=" + EV1).getJSONObject("data").getBoolean("isexist"));
		// The events are dropped mid-test so the same evid reports false. The @After step then
		// drops them again.
		dropEvents();
		assertFalse(get("NbaEventReportHandler/eventExist", "evid=" + EV1).getJSONObject("data").getBoolean("isexist"));
	}

	@Test
	public void troubleshootRowsAreTheEventsFlows() throws Exception
	{
		sql("insert into NBA_RAWFLOW (ROUTER_ID, SRC_IP, DST_IP, SRC_PORT, DST_PORT, PROTOCOL, TOS, TCPFLAGS, APP, SRC_IF, DST_IF, BYTES, PACKETS, COLLECTION_TIME)"
			+ " values (1, '10.88.0.7', '10.88.0.20', 40001, 22, 6, 0, 2, 'ssh', 1, 2, 600, 10, now() - interval '5 minutes')");
		sql("insert into NBA_RAWFLOW (ROUTER_ID, SRC_IP, DST_IP, SRC_PORT, DST_PORT, PROTOCOL, TOS, TCPFLAGS, APP, SRC_IF, DST_IF, BYTES, PACKETS, COLLECTION_TIME)"
			+ " values (1, '10.88.0.8', '10.88.0.30', 0, 0, 1, 0, 0, 'icmp', 1, 2, 84, 1, now() - interval '5 minutes')");
		// The window is given only by TimeFrame. Both flows are five minutes old, so time alone
		// does not separate them.
		JSONArray rows = get("NbaEventReportHandler/getNbaTroubleShootReport", "evid=" + EV1 + "&TimeFrame=3600000").getJSONArray("data");
		assertEquals(1, rows.length());
		JSONObject r = rows.getJSONObject(0);
		assertEquals("10.88.0.20", r.getString("dst"));
		assertEquals("TCP", r.getString("prot"));
		// TCPFLAGS 2, the SYN bit, is written as a fixed-width flag string with S in its place.
		// The 600 bytes appear as "600 B".
		assertEquals("    S ", r.getString("tcpflags"));
		assertEquals("600 B", r.getString("traffic"));
	}

	@Test
	public void aNewStartKnowsTheRoutersAndInterfacesOfEarlierRuns() throws Exception
	{
		// an earlier run read a flow of the event from router 10.88.1.9 (id 88) in on 1; this run has not yet
		sql("insert into NBA_ROUTER (ROUTER_ID, ROUTER_IP) values (88, '10.88.1.9')");
		sql("insert into NBA_RAWFLOW (ROUTER_ID, SRC_IP, DST_IP, SRC_PORT, DST_PORT, PROTOCOL, SRC_IF, DST_IF, BYTES, PACKETS, COLLECTION_TIME)"
			+ " values (88, '10.88.0.7', '10.88.0.21', 40002, 22, 6, 1, 2, 240, 4, now() - interval '5 minutes')");
		// Removing the router and the interface-1 name from the in-memory maps mimics a fresh
		// start that has not yet seen them. registerKnown must rebuild both from the database
		// rows.
		NetFlowUtil.getInstance().getRouterHash().remove("10.88.1.9");
		FlowInterfaceCatalog.getInstance().getNameMap().remove(Integer.valueOf(1));
		try(Connection c = RelationalAPI.getInstance().getConnection())
		{
			NbaMain.registerKnown(c);
		}
		JSONArray rows = get("NbaEventReportHandler/getNbaTroubleShootReport", "evid=" + EV1 + "&TimeFrame=3600000&routerIP=10.88.1.9").getJSONArray("data");
		assertEquals(1, rows.length());
		assertEquals("10.88.0.21", rows.getJSONObject(0).getString("dst"));
		// The interface name IfIndex1 comes back through the catalog that registerKnown refilled.
		assertEquals("IfIndex1", get("NbaDashBoardHandler/getTopInOutInterfaceData", OURS + "&widgetId=10327&count=5").getJSONArray("data").getJSONArray(0).getString(2));
	}

	@Test
	public void badParameterValueIsRefused() throws Exception
	{
		// A value outside the expected form is rejected with error code 5002. The message starts
		// with the parameter name in brackets.
		JSONObject err = get("NbaEventReportHandler/getEventReportList", "status=<1>").getJSONObject("error");
		assertEquals(5002, err.getInt("code"));
		assertTrue(err.getString("message").startsWith("[status]"));
		// A reversed window is answered inside data, not as an error object.
		assertEquals("The start time must be before the end time", get("NbaEventReportHandler/getEventReportList",
			"StartTime=2026-01-02 00:00&EndTime=2026-01-01 00:00").getJSONObject("data").getString("message"));
	}

	@Test
	public void dashboardRows() throws Exception
	{
		// Widget 10322 lists offenders, and the window holds two distinct ones.
		JSONArray ofn = get("NbaDashBoardHandler/getTopOffTargetData", OURS + "&widgetId=10322&count=5").getJSONArray("data");
		assertEquals(2, ofn.length());
		assertTrue(ofn.toString().contains("10.88.0.7") && ofn.toString().contains("10.88.0.8"));
		JSONArray pbm = get("NbaDashBoardHandler/getTopProblemData", OURS).getJSONArray("data");
		assertEquals(2, pbm.length());
		// The row order is not fixed, so the test picks the row whose first value is 1. Its sixth
		// value is the criterion that filters to that problem.
		assertEquals("(PROBLEMCLASS-PROBLEM,4_1)", pbm.getJSONArray(pbm.getJSONArray(0).getInt(0) == 1 ? 0 : 1).getString(5));
		JSONArray dev = get("NbaDashBoardHandler/getTopDevicesData", OURS + "&widgetId=10326&count=5").getJSONArray("data");
		assertEquals("[[\"10.88.1.1\",2]]", dev.toString());
		// top 3 targets of 2 event rows
		assertEquals(3, get("NbaDashBoardHandler/getTopOffTargetData", OURS + "&widgetId=10323&count=3").getJSONArray("data").length());
		JSONArray intf = get("NbaDashBoardHandler/getTopInOutInterfaceData", OURS + "&widgetId=10327&count=5").getJSONArray("data");
		// Widget 10327 lists input interfaces. The row's fourth value is a criterion string that
		// can be passed back to the event list.
		assertEquals("1", intf.getJSONArray(0).getString(0));
		// the interface row's criterion finds the events routed via it
		JSONArray via = get("NbaEventReportHandler/getEventReportList", "TimeFrame=3600000&criteriaList=" + intf.getJSONArray(0).getString(3)).getJSONObject("data").getJSONArray("rows");
		assertTrue(via.toString().contains("\"evid\":" + EV1) && via.toString().contains("\"evid\":" + EV2));
		// without widgetId: output interfaces, target locations
		assertEquals("2", get("NbaDashBoardHandler/getTopInOutInterfaceData", OURS + "&count=5").getJSONArray("data").getJSONArray(0).getString(0));
		assertEquals(1, get("NbaDashBoardHandler/getTopGeoLocationData", OURS + "&count=5").getJSONArray("data").length());
		// no event in the window: the widget has no rows
		assertEquals(0, get("NbaDashBoardHandler/getTopProblemData", OURS + "&status=2").getJSONArray("data").length());
	}
}
