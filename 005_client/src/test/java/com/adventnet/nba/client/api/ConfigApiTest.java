/*
 * Drives the configuration endpoints over HTTP against the shared test server and database, then
 * checks the JSON answers, the rows stored and, in places, the engine's own filter lookups. The
 * server is started once per class and stopped after it, and before each test the two events are
 * reseeded; after each test the events, the raw flows, the routers and the profiles named
 * "apitest-" are deleted. Tests that switch or change configuration restore it in a finally block
 * or by removing what they added. This keeps later tests, which read the same problems, streams
 * and thresholds, on the same starting data.
 */
package com.adventnet.nba.client.api;

import static com.adventnet.nba.client.api.ApiTestSupport.*;
import static org.junit.Assert.*;

import com.adventnet.nba.data.Resource;
import com.adventnet.nba.engine.FilterEngine;
import com.adventnet.nba.engine.NbaEngine;
import com.adventnet.nba.meta.Filter;
import com.adventnet.nba.meta.FilterKey;
import com.adventnet.netflow.nba.engine.FlowRecord;
import com.adventnet.netflow.nba.meta.FlowInterfaceCatalog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The configuration API (NbaConfigHandler and, through it, ManageThreshold, ManageWhiteList and
 * NbaAlertProfileAction) over HTTP. Every change is undone so that the shipped configuration stays.
 */
public class ConfigApiTest
{
	/**
	 * CFG takes a numbered task (1 to 6 are used here); ALP takes a named action on alert
	 * profiles.
	 */
	private static final String CFG = "NbaConfigHandler/manageConfig", ALP = "NbaConfigHandler/nbaAlertProfile";

	@BeforeClass
	public static void up() throws Exception
	{
		// start returns at once when a server already runs, so test classes sharing ApiTestSupport
		// reuse one server on the port it picked.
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
		// seedEvents drops events first, so rows left by an earlier failed run do not double the
		// seeded EV1 and EV2.
		seedEvents();
	}

	@After
	public void clean() throws Exception
	{
		dropEvents();
		// Runs even when alertProfiles fails halfway, so a second run can add "apitest-p" again
		// instead of meeting the name-exists error.
		sql("delete from NBA_AlertProfile where PROFILE_NAME like 'apitest-%'");
	}

	private static JSONObject data(String path, String query) throws Exception
	{
		// org.json's getJSONObject throws when "data" is missing, so a refused or failed call
		// fails the test here rather than later.
		return get(path, ADMIN + "&" + query).getJSONObject("data");
	}

	@Test
	public void criteriaLists() throws Exception
	{
		// Each criteria list must answer with a "data" key; basepbm is sent to all of them so
		// lists that need a problem get one.
		for(String conf : new String[] {"1", "2_1", "3", "4", "5", "6", "7", "8", "9", "11"})
			assertTrue(conf, get("NbaConfigHandler/getCriteriaData", ADMIN + "&critConf=" + conf + "&basepbm=SSH Scan").has("data"));
		assertEquals("[[1,\"Bad Src-Dst\"],[2,\"Suspect Flows\"],[3,\"DDoS\"],[4,\"Scans\"]]", get("NbaConfigHandler/getCriteriaData", ADMIN + "&critConf=1").getJSONArray("data").toString());
		assertEquals("[3,\"Major\"]", get("NbaConfigHandler/getCriteriaData", ADMIN + "&critConf=3").getJSONArray("data").getJSONArray(2).toString());
		// The first entry of list 2_1 has the id -1.
		assertEquals(-1, get("NbaConfigHandler/getCriteriaData", ADMIN + "&critConf=2_1").getJSONArray("data").getJSONArray(0).getInt(0));
		// The offender of EV1 must be listed as a value-and-label pair.
		assertTrue(get("NbaConfigHandler/getCriteriaData", ADMIN + "&critConf=7").getJSONArray("data").toString().contains("[\"10.88.0.7\",\"10.88.0.7\"]"));
		assertEquals(2, get("NbaConfigHandler/getCriteriaData", ADMIN + "&critConf=9&pbmid=1").getJSONArray("data").getJSONArray(0).getInt(0));
		// Goes through data(), so the answer is an object whose own "data" array must hold two
		// entries.
		assertEquals(2, data("NbaConfigHandler/getCriteriaData", "critConf=10").getJSONArray("data").length());
	}

	// task 1 (problems) or 3 (algorithms): the item switched off (its list holding a blank item too) is
	// stored and listed off, then on again
	private static void switchedOffAndOn(int task, int id, String status) throws Exception
	{
		// The finally block switches the item back on even when an assertion fails, and the check
		// after it proves the restore worked.
		try
		{
			// selList ends in ", ", a blank item the handler must skip without failing the whole
			// update.
			assertTrue(data(CFG, "task=" + task + "&state=1&updateState=true&newstate=0&selList=" + id + ", ").getBoolean("isSuccess"));
			// assertEquals compares the boxed Integer 0 with the Object read, so the column must
			// come back as an Integer.
			assertEquals(0, value(status, id));
			// The switched-off list must put this item first in the childList of its first group.
			assertEquals(id, data(CFG, "task=" + task + "&state=0").getJSONArray("data").getJSONObject(0).getJSONArray("childList").getJSONArray(0).getInt(0));
		}
		finally
		{
			data(CFG, "task=" + task + "&state=0&updateState=true&newstate=1&selList=" + id);
		}
		assertEquals(1, value(status, id));
	}

	@Test
	public void problemsSwitchedOffAndOn() throws Exception
	{
		switchedOffAndOn(1, 2, "select STATUS from Problem where ID = ?");
	}

	@Test
	public void resourcesSwitchedOffAndOn() throws Exception
	{
		assertTrue(data(CFG, "task=2&state=1&rtype=Ip").getJSONArray("data").toString().contains("\"10.88.0.7\""));
		// Switching a resource off stores it as a category 4 filter point, checked next.
		assertTrue(data(CFG, "task=2&state=1&rtype=Ip&updateState=true&newstate=0&selList=10.88.0.7").getBoolean("isSuccess"));
		assertEquals("10.88.0.7", value("select P.POINTVALUE from Filter F join FilterFieldPoint P on F.FID = P.FID where F.CTGY = 4 and P.POINTVALUE = '10.88.0.7'"));
		assertEquals("[[\"10.88.0.7\",\"10.88.0.7\"]]", data(CFG, "task=2&state=0&rtype=Ip").getJSONArray("data").toString());
		// the engine's session looks the event's resource up under the disable-resources key (4, -1)
		Resource rsc = new Resource();
		rsc.setType(Integer.valueOf(1));
		rsc.setName("10.88.0.7");
		FilterKey disabled = new FilterKey(Integer.valueOf(Filter.DISABLERESOURCES), Integer.valueOf(-1));
		// The engine must see the change at once, without a restart: one match under the
		// disable-resources key.
		assertEquals(1, FilterEngine.getInstance().lookup(rsc, disabled).length);
		data(CFG, "task=2&state=0&rtype=Ip&updateState=true&newstate=1&selList=10.88.0.7");
		assertNull(value("select FID from FilterFieldPoint where POINTVALUE = '10.88.0.7'"));
		// After switching back on, a lookup may answer either null or an empty array, so both are
		// accepted.
		Long[] found = FilterEngine.getInstance().lookup(rsc, disabled);
		assertTrue(found == null || found.length == 0);
	}

	@Test
	public void algorithmsSwitchedOffAndOn() throws Exception
	{
		switchedOffAndOn(3, 3, "select STATUS from Stream where SID = ?");
	}

	@Test
	public void upperAndAdvancedThresholds() throws Exception
	{
		// Saved before the change so the finally block can restore them.
		String upper = (String)value("select PVALUE from StreamParameter where SID = 3 and NAME = 'UPPERTHRESHOLD'");
		String lower = (String)value("select PVALUE from StreamParameter where SID = 3 and NAME = 'LOWERTHRESHOLD'");
		try
		{
			// advS=false writes the upper threshold: the plain value 7 is stored as the expression
			// "(CNT_FLOWS ge 7)".
			JSONObject d = data(CFG, "task=4&advS=false&update=true&selList=3&valueList=7");
			assertTrue(d.getBoolean("isSuccess"));
			assertTrue(d.getJSONArray("data").toString().contains("[3,\"ICMP Flood by Source\",\"7\","));
			assertEquals("(CNT_FLOWS ge 7)", value("select PVALUE from StreamParameter where SID = 3 and NAME = 'UPPERTHRESHOLD'"));
			// With advS=true the parameter is named by paramList.
			data(CFG, "task=4&advS=true&selList=3&update=true&paramList=LOWERTHRESHOLD&valueList=6");
			assertEquals("(CNT_FLOWS ge 6)", value("select PVALUE from StreamParameter where SID = 3 and NAME = 'LOWERTHRESHOLD'"));
		}
		finally
		{
			// replaceAll keeps only digits and dots: "(CNT_FLOWS ge 3)" becomes "3", the form the
			// update takes; the lower value is restored before the upper one.
			data(CFG, "task=4&advS=true&selList=3&update=true&paramList=LOWERTHRESHOLD&valueList=" + lower.replaceAll("[^0-9.]", ""));
			data(CFG, "task=4&advS=false&update=true&selList=3&valueList=" + upper.replaceAll("[^0-9.]", ""));
		}
		// The restored expression must equal the saved one exactly.
		assertEquals(upper, value("select PVALUE from StreamParameter where SID = 3 and NAME = 'UPPERTHRESHOLD'"));
		// advS other than true or false is refused with a named-parameter message.
		assertEquals("[advS] Invalid parameter value", get(CFG, ADMIN + "&task=4&advS=maybe").getJSONObject("error").getString("message"));
	}

	@Test
	public void ignoreEventsWhiteList() throws Exception
	{
		String w = "task=5&action=";
		JSONObject conf = data(CFG, w + "populateConfPage&problem=1&stream=2&resource=10.88.0.7");
		assertEquals(2, conf.getJSONArray("streamList").getJSONObject(0).getInt("stmid"));
		data(CFG, w + "updateFilter&selStms=2,10.88.0.7&selPbms=1");
		Object fid = value("select P.FID from Filter F join FilterFieldPoint P on F.FID = P.FID where F.CTGY = 1 and P.POINTVALUE = '10.88.0.7'");
		assertNotNull(fid);
		// List rows read "stream,fid,resource", and remove takes the same triple.
		assertTrue(data(CFG, w + "populateListPage&basepbm=SSH Scan").toString().contains("2," + fid + ",10.88.0.7"));
		data(CFG, w + "remove&selFilters=2," + fid + ",10.88.0.7");
		assertNull(value("select FID from FilterFieldPoint where POINTVALUE = '10.88.0.7'"));
	}

	@Test
	public void discardFlowsWhiteList() throws Exception
	{
		String w = "task=6&action=";
		JSONObject conf = data(CFG, w + "populateConfPage&problem=1&stream=2&evid=" + EV1);
		assertTrue(conf.getJSONArray("fieldList").toString().contains("[\"10.88.0.7\"]"));
		assertEquals(2, data(CFG, w + "stmlist&basepbm=SSH Scan").getJSONArray("stmList").getJSONArray(0).getInt(0));
		// A field value is sent with its operator in brackets, as "8888 (Is)".
		data(CFG, w + "updateFilter&selStms=3&selFields=DPORT&criteriaLogic=or&DPORT=8888 (Is)");
		Object fid = value("select P.FID from Filter F join FilterFieldPoint P on F.FID = P.FID where F.CTGY = 2 and F.STMID = 3 and P.POINTVALUE = '8888'");
		assertNotNull(fid);
		// Rows of this list read "fid,field,value,0", the form remove takes back.
		assertTrue(data(CFG, w + "populateListPage&basepbm=ICMP Flood&stream=3").toString().contains(fid + ",DPORT,8888,0"));
		data(CFG, w + "remove&selStms=3&selFilters=" + fid + ",DPORT,8888,0");
		assertNull(value("select FID from Filter where FID = ?", fid));
		// a value the field cannot hold: nothing is stored
		data(CFG, w + "updateFilter&selStms=3&selFields=DPORT&criteriaLogic=or&DPORT=eighty (Is)");
		assertNull(value("select F.FID from Filter F where F.CTGY = 2 and F.STMID = 3 and F.NAME like '%DPORT%'"));
		// a field value and offenders of the same field: both are kept
		data(CFG, w + "updateFilter&selStms=3&selFields=SIP&criteriaLogic=or&SIP=10.88.0.40 (Is)&offenders=10.88.0.41");
		fid = value("select FID from FilterFieldPoint where POINTVALUE = '10.88.0.40'");
		// string_agg with order by joins the values sorted, so the check does not depend on insert
		// order.
		assertEquals("10.88.0.40,10.88.0.41", value("select string_agg(POINTVALUE, ',' order by POINTVALUE) from FilterFieldPoint where FID = ?", fid));
		// "@@" separates the filters of one remove; removing both points removes the filter
		// itself.
		data(CFG, w + "remove&selStms=3&selFilters=" + fid + ",SIP,10.88.0.40,0@@" + fid + ",SIP,10.88.0.41,0");
		assertNull(value("select FID from Filter where FID = ?", fid));
		// the list page of a named problem answers its streams and their filters
		JSONObject list = data("NbaConfigHandler/discardFlowsAction", "task=populateListPage&basepbm=SSH Scan");
		assertEquals("[[2,\"SSH Scan by Source\",1]]", list.getJSONArray("discardGroupStreams").toString());
		assertEquals("[\"SIP\"]", list.getJSONObject("anyFieldsMap").getJSONArray("2").toString());
	}

	@Test
	public void discardFormFromAnEventListsItsOffendersTargetsAndRoutedVia() throws Exception
	{
		// The lists come from EV1's summary: Offender(s), Target(s) split at ", ", and Routed via
		// without its brackets.
		JSONObject form = data("NbaConfigHandler/discardFlowsAction", "task=populateConfPage&stream=2&basepbm=SSH Scan&evid=" + EV1);
		assertEquals("[\"10.88.0.7\"]", form.getJSONArray("sipList").toString());
		assertEquals("[\"10.88.0.20\",\"10.88.0.21\"]", form.getJSONArray("dipList").toString());
		assertEquals("[\"10.88.1.1 (IfIndex1)\"]", form.getJSONArray("iintfList").toString());
	}

	@Test
	public void routedViaDiscardFilterDropsTheFlowsInOnThatInterfaceOnly() throws Exception
	{
		String w = "task=6&action=", via = "10.88.1.1 (IfIndex5)", flow = "10.88.1.1 10.88.0.9 10.88.0.20 40001 22 6 240 4 now now ";
		FlowInterfaceCatalog.getInstance().add(5, "IfIndex5", "10.88.1.1");
		// No field is selected; the filter holds only the routed-via value.
		assertEquals("Configuration added successfully", data(CFG, w + "updateFilter&selStms=2&selFields=&criteriaLogic=or&routedVia=" + via).getString("message"));
		Object fid = value("select FID from FilterFieldPoint where POINTVALUE = ?", via);
		// the discard lookup of the flow transformlet (filter category 2, stream 2) on flows as they come in
		FilterKey discard = new FilterKey(Integer.valueOf(Filter.DISCARDFLOWS), Integer.valueOf(2));
		// The flow ending "5 9" matches while "6 5", which has 5 only in the later place, gives
		// null, so only the input interface is matched.
		assertEquals(1, FilterEngine.getInstance().lookup(FlowRecord.parse(flow + "5 9"), discard).length);
		assertNull(FilterEngine.getInstance().lookup(FlowRecord.parse(flow + "6 5"), discard));
		// The routed-via value is listed under the field IINTF.
		data(CFG, w + "remove&selStms=2&selFilters=" + fid + ",IINTF," + via + ",0");
		assertNull(value("select FID from FilterFieldPoint where FID = ?", fid));
	}

	@Test
	public void alertProfiles() throws Exception
	{
		// StreamList entries are "pbmid_sid" pairs; this profile watches problem 1, stream 2.
		String add = "action=add&profileName=apitest-p&desp=d&criteriaLogic=and&email=a@b.c&SMS=&maxCount=5&selFields=SIP&SIP=10.88.0.7&StreamList=1_2";
		assertNotNull(data(ALP, add));
		// Adding the same name again must be refused with this message.
		assertEquals("An alert profile with this name exists", data(ALP, add).getString("error"));
		Integer id = (Integer)value("select PROFILE_ID from NBA_AlertProfile where PROFILE_NAME = 'apitest-p'");
		assertEquals("10.88.0.7", value("select R.STARTVALUE from NBA_Alert_Filter F join NBA_Alert_FilterFieldRange R on F.FID = R.FID where F.PROFILE_ID = ?", id));
		JSONObject det = data(ALP, "action=profileDetails&profileID=" + id).getJSONObject("profileDetails");
		assertEquals("apitest-p", det.getString("profileName"));
		assertEquals("[\"1_2\"]", det.getJSONArray("streamList").toString());
		// The update replaces the filters: two streams give a count of two, not three with the old
		// one kept.
		data(ALP, "action=update&profileID=" + id + "&desp=d2&criteriaLogic=or&email=x@y.z&SMS=&maxCount=7&selFields=DPORT&DPORT=22&StreamList=1_2,2_3");
		// count(*) comes back as a Long, hence 2L.
		assertEquals(2L, value("select count(*) from NBA_Alert_Filter where PROFILE_ID = ?", id));
		assertEquals("d2", value("select DESCRIPTION from NBA_AlertProfile where PROFILE_ID = ?", id));
		// An alert is inserted directly, five minutes old, so it falls inside the TimeFrame given
		// below.
		sql("insert into NBA_FE_ALERT (PROFILE_ID, EVID, STARTON, ENDON, EVENT_MESSAGE) values (?, ?, now() - interval '5 minutes', now(), 'test alert')", id, EV1);
		JSONArray profs = data(ALP, "action=populateListPage&TimeFrame=3600000").getJSONArray("profList");
		assertTrue(profs.toString().contains("\"profname\":\"apitest-p\""));
		JSONObject alerts = data(ALP, "action=listAlerts&profileID=" + id + "&page=1&rows=10&TimeFrame=3600000");
		assertEquals(EV1, alerts.getJSONArray("rows").getJSONObject(0).getInt("evid"));
		data(ALP, "action=updateState&profileID=" + id + "&newState=0");
		assertEquals(0, value("select STATE from NBA_AlertProfile where PROFILE_ID = ?", id));
		data(ALP, "action=clearAlert&profileID=" + id);
		// clearAlert deletes the profile's alerts but keeps the profile, which remove then
		// deletes.
		assertEquals(0L, value("select count(*) from NBA_FE_ALERT where PROFILE_ID = ?", id));
		data(ALP, "action=remove&profileID=" + id);
		assertNull(value("select PROFILE_ID from NBA_AlertProfile where PROFILE_ID = ?", id));
	}

	@Test
	public void engineControlStaysBehindAddOn() throws Exception
	{
		// Restart and unblock must not change this state while the add-on is off.
		int state = NbaEngine.getInstance().getState();
		for(String task : new String[] {"restart", "unblock"})
		{
			JSONObject d = data("NbaConfigHandler/updateNBASetting", "task=" + task);
			assertFalse(d.getBoolean("isNbaAddon"));
			assertEquals(state, d.getInt("PrevState"));
			assertEquals(state, NbaEngine.getInstance().getState());
		}
		JSONObject s = data("NbaConfigHandler/getNBAAddonStatus", "");
		assertEquals(0, s.getInt("NbaAddon"));
		assertFalse(s.getBoolean("isNBAManaged"));
		assertEquals("[task] Invalid parameter value", get("NbaConfigHandler/updateNBASetting", ADMIN + "&task=reboot").getJSONObject("error").getString("message"));
	}

	@Test
	public void operatorAndBadTaskAreRefused() throws Exception
	{
		// With no userRole the caller is treated as not an administrator.
		assertEquals("Only an administrator may do this", get(CFG, "task=1&state=1").getJSONObject("error").getString("message"));
		assertEquals("Only an administrator may do this", get("NbaConfigHandler/getCriteriaData", "userRole=Operator&critConf=1").getJSONObject("error").getString("message"));
		// Task 7 is outside the tasks this handler accepts.
		assertEquals("[task] Invalid parameter value", get(CFG, ADMIN + "&task=7").getJSONObject("error").getString("message"));
		// An unknown method name is answered with an error, not an empty body.
		assertTrue(get("NbaConfigHandler/noSuchMethod", ADMIN).getJSONObject("error").getString("message").startsWith("no such API"));
	}
}
