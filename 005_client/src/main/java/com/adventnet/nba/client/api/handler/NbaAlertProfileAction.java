/*
 * Handles API requests for NBA alert profiles by dispatching on the request's "action" parameter.
 * The actions list profiles with their alert counts, page through a profile's alert events, and
 * prefill the configuration page from an event or a problem. They also add, update, remove, enable
 * or disable profiles and clear their events. Every branch writes only into one HashMap, which the
 * dispatcher then stores under "data" in params.resp and renders as the response. Profile changes
 * go through the NBAAttackProfile singleton and are recorded, whether they succeed or fail,
 * through addToAuditDB.
 */
package com.adventnet.nba.client.api.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.nba.client.api.NbaApiQueryUtil;
import com.adventnet.nba.client.api.NbaApiUtil;
import com.adventnet.nba.client.util.NbaQueryUtil;
import com.adventnet.nba.engine.AttackProfile;
import com.adventnet.nba.meta.I18NCatalog;
import com.adventnet.nba.meta.NbaAlertProfile;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterCatalog;
import com.adventnet.nba.meta.Problem;
import com.adventnet.nba.meta.ProblemCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.meta.StreamSet;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.api.ApiRequestParams;
import com.adventnet.netflow.api.handler.NFAAudit;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.TimeZoneUtil;
import com.adventnet.netflow.meta.NFAI18NUtil;
import com.adventnet.netflow.nba.meta.NBAAttackProfile;
import com.adventnet.nfaee.util.NFAEEUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NbaAlertProfileAction 
{
	/**
	 * Instance logger, used to record the SQL text built for alert-event, count and profile-detail
	 * queries.
	 */
	Logger nfLogger = Logger.getLogger(NbaAlertProfileAction.class.getName());
	/**
	 * The only instance, created once in the static block below; the private constructor keeps
	 * other code from making more.
	 */
	private static NbaAlertProfileAction objOne =  null;

	static 
	{
		objOne = new NbaAlertProfileAction();
	}

	private NbaAlertProfileAction()
	{
	
	}
	/**
	 * Returns the eagerly created shared instance; the handler holds no per-request state, so one
	 * instance serves all requests.
	 */
	public static NbaAlertProfileAction getInstance()
	{
		return objOne;
	}

	/**
	 * Routes one request to a helper by case-insensitive match on "action". An unmatched action
	 * still produces a response, with an empty data map.
	 */
	public void manageNbaAlertProfile(ApiRequestParams params,HttpServletRequest request,HttpServletResponse response,String tZone)
	{
		// Profile data is loaded before any branch runs, so lookups such as getAlertProfile and
		// getProfileIDList work on loaded profiles.
		NBAAttackProfile.getInstance().load();
		HashMap dataMap = new HashMap();
		String action = request.getParameter("action");
		if(action.equalsIgnoreCase("populateConfPage")) 
		{  
			populateAlertConf(request,dataMap);
		}
		else if(action.equalsIgnoreCase("populateListPage")) 
		{  
			populateAlertList(request,dataMap,tZone);
		}
		else if(action.equalsIgnoreCase("add"))
		{  
			addAlertProfile(request,dataMap,tZone);
		} 
		else if(action.equalsIgnoreCase("remove"))
		{ 
			removeAlertProfile(request,dataMap);
		} 
		else if(action.equalsIgnoreCase("update")) 
		{  
			updateAlertFilter(request,dataMap,tZone);
		} 
		else if(action.equalsIgnoreCase("profileDetails"))
		{ 
			getProfileDetails(request,dataMap);
		} 
		else if(action.equalsIgnoreCase("updateState"))
		{ 
			updateStatus(request,dataMap);
		} 
		else if(action.equalsIgnoreCase("clearAlert"))
		{ 
			clearAlerts(request,dataMap);
		} 
		else if(action.equalsIgnoreCase("listAlerts")) 
		{  
			listAlerts(request,dataMap,tZone);
		}
		// The response is rendered even when a helper returned early, so callers receive an empty
		// or partial map rather than an error.
		params.resp.prop.put("data",dataMap);
		params.resp.getMapResponse(params,request,response);
	}

	/**
	 * Uses two queries against one profile: a count query for the paging totals, then the event
	 * rows themselves, each built with a shared bind-value list.
	 */
	@SuppressWarnings("rawtypes")
	private void listAlerts(HttpServletRequest request, HashMap dataMap, String tZone) 
	{
		String profID = request.getParameter("profileID");

		LinkedList whereCri = new LinkedList() ;
		int totRecds = 0;
		String totRecquery = NbaApiQueryUtil.getProfileAlertCountQuery(request, Integer.valueOf(profID), tZone, whereCri);
		nfLogger.info(" Total Alert Event Query :" + totRecquery);
		String recds = NbaApiQueryUtil.executeQueryForSingleValue(totRecquery, Boolean.FALSE, whereCri);
		// An empty result string leaves the count at 0, which takes the early return and sends no
		// rows, totals or page fields.
		if(recds.length() > 0) { totRecds = Integer.valueOf(recds); }
		if(totRecds == 0)
		{  
			return ;
		}
		
		// The list holds bind values added by the count query builder; it is cleared so the event
		// query is built with only its own values.
		whereCri.clear();
		String query = NbaApiQueryUtil.getAlertEventQuery(request, tZone, totRecds, whereCri);
		nfLogger.info(" Nba Alert Event List Query :" + query);
		Object rs[] = NbaQueryUtil.executeSelect(query, whereCri);
		if(rs == null || rs.length == 0) { return ; }
		
		int rowCnt = rs.length;
		int startRow = 0;
		int totPages = 0;
		
		String pcount = request.getParameter("page");
		String rcount = request.getParameter("rows");
		// for this database type the paging offset is applied here rather than in the query
		if((NetFlowUtil.dbType == 1)&&(pcount != null && rcount != null))
		{
			startRow = (Integer.parseInt(pcount) - 1) * Integer.parseInt(rcount);
		}
		int rc = Integer.parseInt(rcount);

		// Ceiling division: 101 records at 25 rows per page gives 101%25 = 1, not zero, so
		// 101/25+1 = 5 pages; 100 records give exactly 4.
		totPages = (totRecds%rc) == 0 ? totRecds/rc: (totRecds/rc+1);

		dataMap.put("total",totPages);
		dataMap.put("page", pcount);
		dataMap.put("records", totRecds);

		ArrayList elist = new ArrayList(rowCnt - startRow);

		ParameterCatalog pci = ParameterCatalog.getInstance();
		Parameter ofnLocnP =  pci.get("OFN_LOCN_MODE");
		Parameter tgtLocnP =  pci.get("TGT_LOCN_MODE");
		int ofnlocnmode = ofnLocnP == null ? 3: Integer.parseInt(ofnLocnP.getValue());
		int tgtlocnmode =  tgtLocnP == null ? 3: Integer.parseInt(tgtLocnP.getValue());
		I18NCatalog cat = I18NCatalog.getInstance();

		// One timestamp is taken before the loop, so every row reports the same current time in
		// "ctTime".
		Timestamp ctTime = new Timestamp(System.currentTimeMillis());
		for(int i=startRow;i<rowCnt;i++){
			Object []values = (Object[])rs[i];
			HashMap e = new HashMap();
			e.put("profileID",values[0]);
			e.put("profname",values[1]);
			e.put("evid", values[2]);
			// Column 3 feeds two fields: "GenTime" is formatted for the request's time zone and
			// locale, while "Starton" is a date string without time-zone conversion.
			e.put("GenTime",TimeZoneUtil.getFormattedDate((Timestamp)values[3],tZone,request.getLocale()));
			e.put("Starton",NbaApiUtil.getInstance().getDateStringWithoutTZ((Timestamp)values[3],null));
			e.put("ctTime",NbaApiUtil.getInstance().getDateStringWithoutTZ(ctTime,null));
			e.put("eventMsg",values[5]);
			elist.add(e);
		}
		dataMap.put("rows",elist);
	}

	/**
	 * Accepts a comma-separated list of profile ids, e.g. "4,9" becomes {"4","9"}. A missing or
	 * empty parameter does nothing and puts no message.
	 */
	private void clearAlerts(HttpServletRequest request, HashMap dataMap) 
	{
		String pidList = request.getParameter("profileID");
		
		if((pidList != null)&&(pidList.length() > 0))
		{
			String [] values = pidList.split(",");
			if(NBAAttackProfile.getInstance().clearProfileEvents(values))
			{
				dataMap.put("message", NFAI18NUtil.getInstance().getString("api.eventsdeleted"));
			}
			else
			{
				dataMap.put("message", NFAI18NUtil.getInstance().getString("Event.Message"));
			}
		}
	}

	/**
	 * Sets every listed profile to newState. The audit text reads enabled only when newState is
	 * "1"; any other value is audited as disabled.
	 */
	private void updateStatus(HttpServletRequest request, HashMap dataMap) 
	{
		String pidList = request.getParameter("profileID");
		if((pidList != null)&&(pidList.length() > 0))
		{
			String [] values = pidList.split(",");
			// The name is looked up with the whole comma-separated id string before the change, so
			// the audit entry can name the profile or profiles.
			String profileName = ApiDBUtil.getInstance().fetchProfileName("Nba_AlertProfile", "PROFILE_ID", pidList, "PROFILE_NAME");
			String newState = request.getParameter("newState");
			if(NBAAttackProfile.getInstance().updateStatus(values, Integer.parseInt(newState)))
			{
				addToAuditDB("webclient.audit.nfa.enableDisableNbaAlert", newState.equalsIgnoreCase("1")? "nfa.audit.enabled":"nfa.audit.disabled", profileName, request);
				dataMap.put("message", NFAI18NUtil.getInstance().getString("edituser.ChangesUpdated"));
			}
			else
			{
				addToAuditDB("webclient.audit.nfa.enableDisableNbaAlert", "ipsla.msg13", profileName, request);
				dataMap.put("message", NFAI18NUtil.getInstance().getString("ipsla.msg13"));
			}
		} 
	}

	/**
	 * Fills the configuration page from an existing event. It reads the event's summary row by id,
	 * stores its stream, problem class and problem ids, and lists the streams of the problem's
	 * base problem. It then parses offenders, targets and routed-via values from the summary text.
	 * Any exception is printed, leaving whatever keys were already put.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void populateEventFieldConf(String evid, HashMap dataMap) 
	{
		Problem p;
		ArrayList edList = null;
		try
		{
			LinkedList whereCri = new LinkedList() ;
			String query = NbaApiQueryUtil.getEventSummaryQuery();
			whereCri.add(Integer.valueOf(Integer.parseInt(evid)));
			ArrayList rs = NbaQueryUtil.executeQueryForSingleRow(query,whereCri);
			// A missing event row returns before any key is put.
			if(rs == null || rs.size() <= 0) return;

			Integer evTime = Integer.parseInt((String) rs.get(1));
			Integer stmid = Integer.parseInt((String) rs.get(2));
			Integer pbmid = Integer.parseInt((String) rs.get(3));
			Integer pbmclsid = Integer.parseInt((String) rs.get(4));
			String summary = (String)rs.get(5);
			
			dataMap.put("stream", stmid);
			dataMap.put("PbmClassId", pbmclsid);
			dataMap.put("PbmId", pbmid);
			
			p =  ProblemCatalog.getInstance().get(pbmid);

			String basePbm = p.getBaseProblem();

			NbaApiUtil nbaapiInst = NbaApiUtil.getInstance();
			ArrayList pbmstmList = new ArrayList();
			Stream stmlist[];
			StreamSet sset = StreamCatalog.getInstance().getStreamSet("PROBLEM"  , basePbm);
			if(sset != null) 	
			{
				stmlist = sset.getList();		
				for(int ip=0;  ip<stmlist.length; ip++)
				{
					// Each entry pairs the event's problem with a stream, e.g. problem 12 and
					// stream 3 give "12_3".
					pbmstmList.add(pbmid+"_"+stmlist[ip].getId());
				}
			}
			dataMap.put("streamList",pbmstmList);
			
			// the summary lists offenders, targets and routed-via values on separate lines, each inside [ ]
			if(summary != null)
			{
				String[] splitups = summary.split(">");
				String offTgtStr = splitups[0].replace('<', ' ');
				String [] offtgts = offTgtStr.split("\r\n");
				String ipVal = offtgts[1].split("\\[")[1].replace("]", "");
				if(offtgts[1].indexOf("Offender(s)")!=-1)
				{
					// When the summary value contains '/', the list is read from column 6 instead.
					// It takes the text after its first '[' up to the first ']' or, lacking one,
					// up to its last comma.
					if(ipVal.indexOf("/")!=-1)
					{   
						ipVal = (String) rs.get(6);
						int startindex=ipVal.indexOf("[")+1;
						int endindex=(ipVal.indexOf("]")!=-1)?ipVal.indexOf("]"):ipVal.lastIndexOf(",");
						ipVal=ipVal.substring(startindex,endindex);
					}
					dataMap.put("Offenders",nbaapiInst.stringToArrayList(ipVal));

				}
				// Targets follow the same rule as offenders, falling back to column 7 when the
				// summary value contains '/'.
				if(offtgts[2].indexOf("Target(s)")!=-1)
				{
					ipVal = offtgts[2].split("\\[")[1].replace("]", "");
					if(ipVal.indexOf("/")!=-1)
					{   
						ipVal=(String)rs.get(7);
						int startindex=ipVal.indexOf("[")+1;
						int endindex=(ipVal.indexOf("]")!=-1)?ipVal.indexOf("]"):ipVal.lastIndexOf(",");
						ipVal=ipVal.substring(startindex,endindex);
					}
					dataMap.put("Targets",nbaapiInst.stringToArrayList(ipVal));

				}
				String rVia =  offtgts[3].split("\\[")[1].replace("]", "");
				dataMap.put("routeviaList",nbaapiInst.stringToArrayList(rVia));
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * An evid of -1 means there is no source event. In that case only the stream map of the given
	 * problem's base problem is returned, and an unknown problem id leaves the map empty.
	 */
	private void populateAlertConf(HttpServletRequest request, HashMap dataMap)
	{
		String evid = request.getParameter("evid");
		String problem = request.getParameter("problem");
		if(Integer.parseInt(evid) != -1)
		{
			populateEventFieldConf(evid, dataMap);
		}
		else
		{
			Problem p = ProblemCatalog.getInstance().get(Integer.parseInt(problem));
			if(p != null)
			{
				String basePbm = p.getBaseProblem();
				dataMap.put("streamList", NbaApiUtil.getInstance().getProblemStreamMap(basePbm));
			}
		}
	}
	
	/**
	 * Builds one entry per known profile id with its name, description, state and alert count. An
	 * empty id list yields only a "no data" message.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void populateAlertList(HttpServletRequest request,HashMap dataMap,String tZone) 
	{
		NbaAlertProfile p;

		Integer[] profIdList = NBAAttackProfile.getInstance().getProfileIDList();
		if(profIdList == null || profIdList.length == 0) 
		{
			dataMap.put("message",NFAI18NUtil.getInstance().getString("Nodatadisplay"));
			return ;
		}

		ArrayList profList = new ArrayList();

		for(int i=0;i<profIdList.length;i++)
		{   
			// A fresh bind-value list per profile keeps one profile's query values out of the next
			// query.
			LinkedList whereCri = new LinkedList() ;
			String query = NbaApiQueryUtil.getProfileAlertCountQuery(request, profIdList[i], tZone,  whereCri);
			String recds = NbaApiQueryUtil.executeQueryForSingleValue(query, Boolean.FALSE,  whereCri);
			HashMap profAtt = new HashMap();
			p = NBAAttackProfile.getInstance().getAlertProfile(profIdList[i]);
			// Ids whose profile is not found are skipped silently, so profList can be shorter than
			// the id list.
			if(p != null)
			{
				profAtt.put("profileID",p.getId());
				profAtt.put("profname",p.getName());
				profAtt.put("profdesp",p.getDesp());
				profAtt.put("profstate",p.getState());
				// Both count keys carry the same value from the single count query built for this
				// profile.
				profAtt.put("alertcount1Hour",recds);
				profAtt.put("alertcount24Hour",recds);

				profList.add(profAtt);
			}
		}
		dataMap.put("profList", profList);
	}
	
	/**
	 * Reads profile rows, one per filter, and rebuilds NbaAlertProfile objects keyed by profile
	 * id. Header fields come from the first row seen for each id. Every row, including that first
	 * one, adds one filter from its stream, problem, field, start value, end value and flag
	 * columns.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void getProfileDetails(HttpServletRequest request, HashMap dataMap) 
	{
		String profileID = request.getParameter("profileID");

		RelationalAPI rapi = RelationalAPI.getInstance();
		try{
			String query = rapi.getSelectSQL(NbaApiQueryUtil.getProfileDetailsQuery(profileID));
			
			nfLogger.info(" NBAAlertDetails Query:"+query);
			Object [] rs = NbaQueryUtil.executeSelect(query);
			if(rs == null || rs.length == 0) 
			{
				dataMap.put("message",NFAI18NUtil.getInstance().getString("Nodatadisplay"));
				return ;
			}

			HashMap profMap = new HashMap();
			for(int i=0; i<rs.length; i++)
			{
				Object [] values = (Object [])rs[i]; 
				Integer profID = (Integer) values[0];
				Integer action = (Integer) values[4];
				NbaAlertProfile pDet = (NbaAlertProfile) profMap.get(profID);
				if(pDet == null)
				{
					pDet = new NbaAlertProfile();
					pDet.setId(profID);
					pDet.setName((String)values[1]);
					pDet.setDesp((String)values[2]);
					pDet.setState((Integer)values[3]);
					pDet.setAction(action);
					pDet.setEmailAddress((String)values[5]);
					pDet.setSMS((String)values[6]);
					pDet.setCount((Integer)values[7]);
					profMap.put(pDet.getId(), pDet);
				}
				Integer stmid = (Integer) values[10];
				Integer pbmid = (Integer) values[11];
				Integer field = (Integer) values[16];
				String stVal = (String) values[17];
				String edVal = (String) values[18];
				Integer flag = (Integer) values[19];
				pDet.addFilter(stVal, edVal, flag, field, pbmid, stmid);
			}

			// Only the first value of profMap is reported; if the rows held several ids, which one
			// comes first depends on HashMap iteration order.
			Object[] pvalues = (Object[]) profMap.values().toArray();
			NbaAlertProfile p = (NbaAlertProfile) pvalues[0];
			HashMap profDetails = p.getProfileDetails();
			profDetails.put("streamList", p.getProblemStreamIdList());

			dataMap.put("profileDetails",profDetails); 
			
		}catch(Exception ex)
		{
			ex.printStackTrace();
			dataMap.put("message", NFAI18NUtil.getInstance().getString("ipsla.msg13"));
		}
	}
	/**
	 * Creates a profile from request parameters. A name that already exists is rejected with an
	 * error key and no audit entry. Otherwise the profile row, its streams and its filters are
	 * written in one call to updateAlertProfile, and the outcome is audited.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void addAlertProfile(HttpServletRequest request, HashMap dataMap,String tZone) 
	{
		String profName = request.getParameter("profileName");
		String desp = request.getParameter("desp");
		String criteriaLogic = request.getParameter("criteriaLogic");
		String email = request.getParameter("email");
		String sms = request.getParameter("SMS");
		String topcount = request.getParameter("maxCount");
		String selFields = request.getParameter("selFields");
		String selStms =  request.getParameter("StreamList");

		if(tZone == null || tZone.length() == 0)
		{
			tZone = request.getParameter("timeZone");
		}

		NBAAttackProfile instance = NBAAttackProfile.getInstance();
		if(NbaApiQueryUtil.profileExists(profName))
		{
			dataMap.put("error",NFAI18NUtil.getInstance().getString("reportfilter.alert12"));
			return ;
		}

		// The new id is the current maximum plus one, e.g. a maximum of 7 gives id 8.
		int maxId = NbaApiQueryUtil.getMaxId("NBA_AlertProfile", "PROFILE_ID");
		// The order of this list is the positional layout updateAlertProfile reads. It holds id,
		// name, description, state 1, logic flag, email, SMS and top count, with the count kept as
		// a string.
		ArrayList p = new ArrayList();
		p.add(Integer.valueOf(++maxId));
		p.add(profName);
		p.add(desp);
		p.add(Integer.valueOf(1));
		// Only "and" (in any case) maps to 0; "or", any other text, or a missing value maps to 1.
		int orAnd = "and".equalsIgnoreCase(criteriaLogic) ? 0 : 1;
		p.add(Integer.valueOf(orAnd));
		p.add(email);
		p.add(sms);
		p.add(topcount);

		String [] stmFilter = selStms.split(",");
		String[] fieldlist = selFields.split(",");
		String [] frangeList = null;
		
		int maxFid = NbaApiQueryUtil.getMaxId("NBA_Alert_Filter", "FID");
		ArrayList fieldRangeList = new ArrayList();
		// Each name in selFields is itself a request parameter holding comma-separated values.
		// Every non-empty value becomes one filter entry, e.g. selFields "A" with A="1,,2" adds
		// two entries.
		for(int j = 0; j < fieldlist.length; j++)
		{
			String values = request.getParameter(fieldlist[j]);
			if((values == null) || (values.length() == 0)) continue;
			
			String[] valuelist = values.split(",");
			for(int k = 0; k < valuelist.length; k++)
			{
				if((valuelist[k] == null) || (valuelist[k].length() == 0)) continue;
				fieldRangeList.add(((AttackProfile) (Object) instance).getFieldDetails(fieldlist[j], valuelist[k]) );
			}
		}
		String offenders = request.getParameter("offenders");
		String targets = request.getParameter("targets");
		String routedVia = request.getParameter("routedVia");
		String defF = null;
		// Offenders, targets and routed-via values become point filters on the fields SIP, DIP and
		// IINTF respectively, added after the range filters.
		if((offenders != null) && (offenders.length() > 0))
		{
			defF = "SIP";
			String [] values = offenders.split(",");
			for(int m = 0; m < values.length; m++)
			{
				if((values[m] == null) || (values[m].length() == 0)) continue;
				fieldRangeList.add(((AttackProfile) (Object) instance).getFieldPointDetails(defF, values[m]));
			}
		}
		if((targets != null) && (targets.length() > 0))
		{
			defF = "DIP";
			String [] values = targets.split(",");
			for(int m = 0; m < values.length; m++)
			{
				if((values[m] == null) || (values[m].length() == 0)) continue;
				fieldRangeList.add(((AttackProfile) (Object) instance).getFieldPointDetails(defF, values[m]));
			}
		}
		if((routedVia != null) && (routedVia.length() > 0))
		{
			defF = "IINTF";
			String [] values = routedVia.split(",");
			for(int m = 0; m < values.length; m++)
			{
				if((values[m] == null) || (values[m].length() == 0)) continue;
				fieldRangeList.add(((AttackProfile) (Object) instance).getFieldPointDetails(defF, values[m]));
			}
		}

		// false marks this as a new profile; updateAlertFilter passes TRUE for an existing one.
		// The current maximum filter id is passed along for the new filter rows.
		if(NBAAttackProfile.getInstance().updateAlertProfile(p, stmFilter, fieldRangeList,maxFid, false))
		{
			addToAuditDB("webclient.audit.nfa.addNbaAlert", "nfa.audit.added", profName, request);
			dataMap.put("message", NFAI18NUtil.getInstance().getString("Common.Message.Configuration_added_successfully"));
			NFAEEUtil instanceEE = NFAEEUtil.getInstance();
			// On a collector server with "collOpt" present, the message action name is returned to
			// the client; otherwise that message is hidden through MessageProvider.
			if(instanceEE.isCollectorServer() && request.getParameter("collOpt") != null)
			{
				dataMap.put("msgFwActionName", "NFA_Configure_Alert_profile_for_ASAM");
			}
			else
			{
				MessageProvider.getInstance().hideMessageForAction("NFA_Configure_Alert_profile_for_ASAM");
			}
		}
		else
		{
			addToAuditDB("webclient.audit.nfa.addNbaAlert", "ipsla.msg13", profName, request);
			dataMap.put("message",NFAI18NUtil.getInstance().getString("ipsla.msg13"));
		}
	}

	 /**
	  * Rewrites an existing profile's settings, streams and field filters. The name and state are
	  * kept from the loaded profile, while description, logic, email, SMS and count come from the
	  * request.
	  */
	 @SuppressWarnings({ "rawtypes", "unchecked" })
	private void updateAlertFilter(HttpServletRequest request, HashMap dataMap,String tZone) 
	{
		String profileID = request.getParameter("profileID");
		String desp = request.getParameter("desp");
		String criteriaLogic = request.getParameter("criteriaLogic");
		String email = request.getParameter("email");
		String sms = request.getParameter("SMS");
		String topcount = request.getParameter("maxCount");
		String selFields = request.getParameter("selFields");
		String selStms =  request.getParameter("StreamList");

		if(tZone == null || tZone.length() == 0)
		{
			tZone = request.getParameter("timeZone");
		}
		
		// Missing profileID, StreamList or selFields ends the call with nothing put in dataMap and
		// no audit entry.
		if((profileID == null) || (selStms == null) || (selFields == null)) return;
		
		AttackProfile profInst = AttackProfile.getInstance();
		ArrayList p = new ArrayList();
		Integer pID = Integer.valueOf(profileID);
		NbaAlertProfile prof = NBAAttackProfile.getInstance().getAlertProfile(pID);
		p.add(prof.getId());
		p.add(prof.getName());
		p.add(desp);
		p.add(prof.getState());
		int orAnd = "and".equalsIgnoreCase(criteriaLogic) ? 0 : 1;
		p.add(Integer.valueOf(orAnd));
		p.add(email);
		p.add(sms);
		p.add(topcount);

		String [] stmFilter = selStms.split(",");
		String[] fieldlist = selFields.split(",");

		int maxFid = NbaApiQueryUtil.getMaxId("NBA_Alert_Filter", "FID");
		ArrayList fieldRangeList = new ArrayList();
		for(int j = 0; j < fieldlist.length; j++)
		{
			String values = request.getParameter(fieldlist[j]);
			if((values == null) || (values.length() == 0)) continue;
			
			// Unlike addAlertProfile, empty items inside a field's value list are passed on. No
			// offender, target or routed-via point filters are built here.
			String [] valuelist = values.split(",");
			for(int k = 0; k < valuelist.length; k++){
				fieldRangeList.add(profInst.getFieldDetails(fieldlist[j], valuelist[k]));
			}
		}

		if(NBAAttackProfile.getInstance().updateAlertProfile(p, stmFilter, fieldRangeList,maxFid, Boolean.TRUE))
		{
			// The audit names the profile by the name taken from the loaded profile, stored at
			// index 1 of p.
			addToAuditDB("webclient.audit.nfa.modifyNbaAlert", "nfa.audit.updated", (String)p.get(1), request);
			dataMap.put("message", NFAI18NUtil.getInstance().getString("edituser.ChangesUpdated"));
		}
		else
		{
			addToAuditDB("webclient.audit.nfa.modifyNbaAlert", "ipsla.msg13", (String)p.get(1), request);
			dataMap.put("message", NFAI18NUtil.getInstance().getString("ipsla.msg13"));
		}
	}

	/**
	 * Removes one profile by id. The name is fetched first so both the success and the failure
	 * audit entries can name it.
	 */
	private void removeAlertProfile(HttpServletRequest request, HashMap dataMap) 
	{
		String profileID = request.getParameter("profileID");
		String profileName = ApiDBUtil.getInstance().fetchProfileName("Nba_AlertProfile", "PROFILE_ID", profileID, "PROFILE_NAME");
		if(NBAAttackProfile.getInstance().removeAlertProfile(Integer.valueOf(profileID)))
		{
			addToAuditDB("webclient.audit.nfa.deleteNbaAlert", "nfa.audit.deleted", profileName, request);
			dataMap.put("message",NFAI18NUtil.getInstance().getString("webclient.alarms.deletealertprofile"));
		}
		else
		{
			addToAuditDB("webclient.audit.nfa.deleteNbaAlert", "ipsla.msg13", profileName, request);
			dataMap.put("message",NFAI18NUtil.getInstance().getString("ipsla.msg13"));
		}
	}
	 /**
	  * Writes one audit record. The description array holds the localized outcome text, the
	  * profile name, and the localized label for the NBA alert profile type, and -1 is passed as
	  * the numeric argument.
	  */
	 private void addToAuditDB(String operationID, String message,String desc,HttpServletRequest req){
		 Object[] description = new Object[3];
		 description[0] = NFAI18NUtil.getInstance().getNbaString(message);
		 description[1] = desc;
		 description[2] = NFAI18NUtil.getInstance().getNbaString("nfa.nbaAlertProfile");
		 NFAAudit.getInstance().addToauditDB(operationID, Long.valueOf(-1), "nfa.audit.profile", description, req);	
	 }
}
