/*
 * Serves the administrator API for behaviour-analysis configuration. The public entry points check
 * the caller's role and the request parameters, then pick a private worker from the critConf or
 * task value. Each worker reads the problem, stream, filter, status and severity catalogs or the
 * NBA_FE table, builds lists of [value, label] rows, and sends them through params.resp as a list
 * or map response. The manage methods all follow one order: validate, apply an optional state
 * update into a shared dataMap, then fill that same map with the refreshed listing. In that map a
 * "param" key stops the flow with an error. Filter edits are turned into Filter objects and handed
 * to FilterCatalog.reinit. Engine control persists an isNBAShutdown parameter and starts, stops,
 * blocks or unblocks the engine.
 */
package com.adventnet.nba.client.api.handler;

import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.nba.client.api.NbaApiQueryUtil;
import com.adventnet.nba.client.api.NbaApiUtil;
import com.adventnet.nba.client.util.NbaQueryUtil;
import com.adventnet.nba.dstruct.Ipv6;
import com.adventnet.nba.dstruct.Ipv6Range;
import com.adventnet.nba.dstruct.LongRange;
import com.adventnet.nba.dstruct.Range;
import com.adventnet.nba.dstruct.UniRange;
import com.adventnet.nba.engine.NbaEngine;
import com.adventnet.nba.meta.DataKind;
import com.adventnet.nba.meta.DataKindCatalog;
import com.adventnet.nba.meta.Field;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.nba.meta.Filter;
import com.adventnet.nba.meta.FilterCatalog;
import com.adventnet.nba.meta.FilterKey;
import com.adventnet.nba.meta.I18NCatalog;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterCatalog;
import com.adventnet.nba.meta.ParameterSet;
import com.adventnet.nba.meta.Problem;
import com.adventnet.nba.meta.ProblemCatalog;
import com.adventnet.nba.meta.ProblemClass;
import com.adventnet.nba.meta.ProblemClassCatalog;
import com.adventnet.nba.meta.ResourceTypeCatalog;
import com.adventnet.nba.meta.SeverityCatalog;
import com.adventnet.nba.meta.StatusCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.meta.StreamSet;
import com.adventnet.nba.rules.Rule;
import com.adventnet.nba.rules.RuleSet;
import com.adventnet.nba.util.NbaUtil;
import com.adventnet.netflow.api.APIError;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.api.ApiRequestParams;
import com.adventnet.netflow.api.handler.DefaultApiHandler;
import com.adventnet.netflow.api.handler.NFAAudit;
import com.adventnet.netflow.credential.NFACredentialThreadLocal;
import com.adventnet.netflow.flow.collector.NbaServiceUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.help.MessagingUtil;
import com.adventnet.netflow.meta.NFAI18NUtil;
import com.adventnet.netflow.nba.meta.IpCtgyCatalog;
import com.adventnet.netflow.utils.IfInfo;
import com.adventnet.nfaee.util.NFAEEUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class NbaConfigHandler extends DefaultApiHandler
{
	private static Logger nfLogger = Logger.getLogger(NbaConfigHandler.class.getName());
	/**
	 * The locale and the bundle are set once, when the handler instance is built, from
	 * NetFlowUtil.Localevalue. All error and audit texts in this class come from this bundle, so a
	 * later change to Localevalue does not reach an existing instance.
	 */
	Locale          loc      = new Locale(NetFlowUtil.Localevalue); 
	ResourceBundle    bundle = ResourceBundle.getBundle("resources/ApplicationResources", loc);
	
	/**
	 * These codes are matched against the number before the first underscore of critConf in
	 * getCriteriaData. For example, critConf "2_5" selects CONFPROBLEM, and the suffix 5 is read
	 * later by getProblemList.
	 */
	public static final short CONFPCLASS         = 1;
	public static final short CONFPROBLEM        = 2;
	public static final short CONFSEVERITY       = 3;
	public static final short CONFALGOTYPE       = 4;
	public static final short CONFOFNGEO         = 5;
	public static final short CONFTGTGEO         = 6;
	public static final short CONFRSC            = 7;
	public static final short CONFSTATUS         = 8;
	public static final short CONFPBMSTM         = 9;
	public static final short CONFPSTREAM        = 10;
	public static final short CONFBASEPROBLEM    = 11;
	
	/**
	 * These are task codes for manageConfig, which passes codes 1 to 6 to its switch.
	 */
	public static final short MANAGE_PROBLEM         = 1;
	public static final short MANAGE_RESOURCE        = 2;
	public static final short MANAGE_ALGORITHM       = 3;
	public static final short MANAGE_THRESHOLD       = 4;
	public static final short MANAGE_IGNORE          = 5;
	public static final short MANAGE_DISCARD         = 6;
	public static final short MANAGE_POPULATE_DISCARD_CONF = 7;

	
	public static final short VIEW_IGNORE            = 1;
	public static final short CONFIG_IGNORE          = 2;
	public static final short VIEW_DISCARD           = 3;
	public static final short CONFIG_DISCARD         = 4; 

	/**
	 * Admin-only lookup endpoint for criteria drop-downs. After the role check and the
	 * required-parameter check, the leading number of critConf chooses which list to send. A code
	 * outside 1 to 11 matches no case, so nothing is written to the response. A non-numeric prefix
	 * makes Short.parseShort throw, and that exception reaches the caller.
	 */
	public void getCriteriaData(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!NFACredentialThreadLocal.isUserRole("Administrator"))
		{
			APIError.getGeneralError(request, response,bundle.getString("nfa.userrole"));
			return;
		}
		String[] param = {"apiKey", "critConf", "pbmid", "basepbm"};
		// checkParam signals success with an empty string, not null, so any non-empty text is sent
		// back as error 5002.
		String res = checkParam(param, request.getParameterMap());
		if(!"".equalsIgnoreCase(res))
		{
			params.resp.sendResponse(response,params.resp.getErrorResponse(5002, res));
			return ;
		}
		// Only conf[0] is used here. Workers that need the suffix read critConf again themselves.
		String[] conf = request.getParameter("critConf").split("_");
		switch(Short.parseShort(conf[0]))
		{
		case CONFPCLASS:
			getProbmeClassList(params,request,response);
			break;
		case CONFPROBLEM:
			getProblemList(params,request,response);
		break;
		case CONFSEVERITY:
			getSeverityList(params,request,response);
		break;
		case CONFALGOTYPE:
			getAlgorithmList(params,request,response);
		break;
		// Offender and target geography share one worker, which tells them apart by comparing
		// critConf with the CONFOFNGEO code.
		case CONFOFNGEO:
			getGeoLocationList(params,request,response);
		break;
		case CONFTGTGEO:
			getGeoLocationList(params,request,response);
		break;
		case CONFRSC:
			getResourceList(params,request,response);
		break;
		case CONFSTATUS:
			getStatusList(params,request,response);
		break;
		case CONFPBMSTM:
			getProblemStreamList(params,request,response);
		break;
		case CONFPSTREAM:
			allProblemStream(params,request,response);
		break;
		case CONFBASEPROBLEM:
			getBaseProblemList(params,request,response);
		break;
		}
	}
	/**
	 * Admin-only dispatcher for the manage screens. It also refuses to run while the engine state
	 * is 0, and reports the message that asks to enable the feature. The task is checked by
	 * checkValue with limit 11, then capped at MANAGE_DISCARD, and only then parsed for the
	 * switch. Threshold, ignore and discard tasks go to the ManageThreshold and ManageWhiteList
	 * singletons. The other tasks run in this class.
	 */
	public void manageConfig(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!NFACredentialThreadLocal.isUserRole("Administrator"))
		{
			APIError.getGeneralError(request, response,bundle.getString("nfa.userrole"));
			return;
		}
		if(NbaEngine.getInstance().getState() == 0)
		{
			APIError.getGeneralError(request, response, bundle.getString("webclient.inventory.enableAsam"));
			return;
		}
		String task = request.getParameter("task");
		String res = null;
		// checkValue returns null when the value passes, otherwise the message that is sent
		// prefixed with "[task]".
		if((res = checkValue(task, 11)) != null)
		{
			APIError.getGeneralError(request, response, "[task] "+res);
			return;
		}
		if(Integer.parseInt(task) > MANAGE_DISCARD)
		{
			APIError.getGeneralError(request, response, "[task] "+bundle.getString("check.param.value"));
			return;
		}
		nfLogger.info(" Manage Config Task:"+task);
		switch(Short.parseShort(task))
		{
		case MANAGE_PROBLEM:
			manageProblem(params,request,response);
		break;
		case MANAGE_RESOURCE:
			manageResource(params,request,response);
		break;
		case MANAGE_ALGORITHM:
			manageAlgorithm(params,request,response);
		break;
		case MANAGE_THRESHOLD:
			ManageThreshold.getInstance().manageThresholdSettings(params,request,response);
		break;
		case MANAGE_IGNORE:
			ManageWhiteList.getInstance().manageIgnoreEvents(params,request,response);
		break;
		case MANAGE_DISCARD:
			ManageWhiteList.getInstance().manageDiscardFlows(params,request,response);
		break;
		}
	}
	/**
	 * Admin-only. The caller's time zone is resolved first and handed to the alert profile action,
	 * which handles the whole request and response.
	 */
	public void nbaAlertProfile(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		if(!NFACredentialThreadLocal.isUserRole("Administrator"))
		{
			APIError.getGeneralError(request, response,bundle.getString("nfa.userrole"));
			return;
		}
		String tZone = getTZone( request,  response);
		NbaAlertProfileAction.getInstance().manageNbaAlertProfile( params,  request,  response,  tZone);
	}
	
	/**
	 * Lists every status as [id, localized name]. The i18n key is "Event.Status." followed by the
	 * catalog name. When the catalog has no id list, an empty data list is still sent.
	 */
	private void getStatusList(ApiRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		StatusCatalog stsci         = StatusCatalog.getInstance();
		Integer[]     stslist       = stsci.getIdList();
		ArrayList     dataList      = new ArrayList();
		if(stslist != null )
		{
			I18NCatalog       i18n          = I18NCatalog.getInstance();
			for(int i = 0; i < stslist.length; i++)
			{
				ArrayList l = new ArrayList();
				l.add(stslist[i]);
				String statename = i18n.getString("Event.Status." + stsci.getName(stslist[i]));
				l.add(statename);
				dataList.add(l);
			}
		}
		params.resp.prop.put("data", dataList);
		params.resp.getListResponse(params,request,response);
	}

	/**
	 * Sends the streams of one base problem. When pbmid is given and non-empty, it must be a
	 * numeric problem id, and its base problem replaces any basepbm parameter. Otherwise basepbm
	 * is used as sent, including null.
	 */
	private void getProblemStreamList(ApiRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception{
		String pbmId = request.getParameter("pbmid");
		String basePbm = request.getParameter("basepbm");
		if(pbmId != null && pbmId.length() >0){
			Problem p = ProblemCatalog.getInstance().get(Integer.valueOf(pbmId));
			basePbm = p.getBaseProblem();
		}
		params.resp.prop.put("data", com.adventnet.nba.client.api.NbaApiUtil.getProblemStreamList(basePbm));
		params.resp.getListResponse(params,request,response);
	}
	/**
	 * Lists the distinct resource names found in NBA_FE, sorted by name, with each name used as
	 * both value and label.
	 */
	private void getResourceList(ApiRequestParams params,HttpServletRequest request, HttpServletResponse response)throws Exception{
		Object[] rowss = null;
		rowss  = NbaQueryUtil.executeSelect("select distinct(RSCNAME) as rsc from NBA_FE order by rsc");
		int      rscslengths    = rowss == null?0:rowss.length;
		ArrayList dataList      = new ArrayList();
		if(rowss != null)
		{
			for(int i = 0; i < rowss.length;i++)
			{
				// Each row from executeSelect is itself an array of column values. Column 0 is the
				// RSCNAME alias rsc.
				Object[] values = (Object[])(Object[])rowss[i];
				ArrayList l = new ArrayList();
				String s = (String)values[0];
				l.add(s);
				l.add(s);
				dataList.add(l);
			}
		}
		params.resp.prop.put("data", dataList);
		params.resp.getListResponse(params,request,response);
	}
	
	/**
	 * Rows are [id, name] with the class name as stored. Unlike the other lists, it is not passed
	 * through I18NCatalog.
	 */
	private void getProbmeClassList(ApiRequestParams params,HttpServletRequest request, HttpServletResponse response)throws Exception{
		ProblemClass[] clslist       = ProblemClassCatalog.getInstance().getList();
		ArrayList      dataList      = new ArrayList();
		if(clslist != null)
		{
			for(int i = 0; i < clslist.length;i++)
			{
				ArrayList l = new ArrayList();
				l.add(clslist[i].getId());
				l.add(clslist[i].getName());
				dataList.add(l);
			}
		}
		params.resp.prop.put("data", dataList);
		params.resp.getListResponse(params,request,response);
	}
	
	/**
	 * Lists problems of one class, taken from the suffix of critConf. "2_7" gives class 7. With no
	 * suffix, class -1 is passed to the catalog.
	 */
	private void getProblemList(ApiRequestParams params,HttpServletRequest request, HttpServletResponse response)throws Exception{
		String[] conf = request.getParameter("critConf").split("_");
		String prefixKey = "Problem.";
		I18NCatalog       i18N  = I18NCatalog.getInstance();
		int classId = conf != null && conf.length > 1?Integer.parseInt(conf[1]):-1;
		Problem[]  pbmList       = ProblemCatalog.getInstance().getList(Integer.valueOf(classId)); 	
		ArrayList         dataList      = new ArrayList();
		// The first row is always the catch-all entry [-1, localized "Problem.All"], even when the
		// class has no problems.
		ArrayList def      = new ArrayList();
		def.add(-1);
		def.add(i18N.getString("Problem.All"));
		dataList.add(def);
		if(pbmList != null)
		{
			for(int i = 0; i < pbmList.length;i++)
			{
				ArrayList l = new ArrayList();
				l.add(pbmList[i].getId());
				// Spaces in the problem name become underscores to form the i18n key, so a name "A
				// B" looks up "Problem.A_B".
				l.add(i18N.getString(prefixKey+pbmList[i].getName().replace(" ", "_")));
				dataList.add(l);
			}
		}
		params.resp.prop.put("data", dataList);
		params.resp.getListResponse(params,request,response);
	}
	
	
	/**
	 * Rows are [severity id, localized name], with the key "Event.Severity." followed by the
	 * catalog name.
	 */
	private void getSeverityList(ApiRequestParams params,HttpServletRequest request, HttpServletResponse response)throws Exception{
		String prefixKey = "Event.Severity.";
		I18NCatalog       i18N  = I18NCatalog.getInstance();
		SeverityCatalog   svtyci        = SeverityCatalog.getInstance();
		Integer[]         svtylist      = svtyci.getIdList();
		ArrayList         dataList      = new ArrayList();
		if(svtylist  != null)
		{
			for(int i = 0; i < svtylist.length;i++)
			{
				ArrayList l = new ArrayList();
				l.add(svtylist[i]);
				l.add(i18N.getString(prefixKey+svtyci.getName(svtylist[i])));
				dataList.add(l);
			}
		}
		
		params.resp.prop.put("data", dataList);
		params.resp.getListResponse(params,request,response);
	}
	
	/**
	 * Builds location choices whose values carry a marker, "-" for offender and "*" for target,
	 * after an opening bracket. That marker lets one list format serve both sides.
	 */
	private void getGeoLocationList(ApiRequestParams params,HttpServletRequest request, HttpServletResponse response)throws Exception{
		// critConf must equal "5" exactly for the offender variant. Any other value, including one
		// with a suffix, produces the target variant.
		boolean isOfn = String.valueOf(CONFOFNGEO).equalsIgnoreCase(request.getParameter("critConf"));
		I18NCatalog i18N = I18NCatalog.getInstance();
		String prefixKey = "Common.Not_Available";
		String[] glocnlist   = IpCtgyCatalog.getInstance().getLocationList(1);
		// When dbType is 1, the opening bracket is written as "[[]". Otherwise it is a plain "[".
		// The not-available entry and every location use the same form.
		String tgtnotavl = NetFlowUtil.dbType == 1 ?"[[]*Not Available(NA)":"[*Not Available(NA)" ;
		String offennotavl = NetFlowUtil.dbType == 1 ?"[[]-Not Available(NA)":"[-Not Available(NA)" ;
		ArrayList dataList = new ArrayList();
		// The list always starts with one not-available row for the chosen side, labelled with the
		// localized "Common.Not_Available".
		if(isOfn)
		{
			ArrayList l = new ArrayList();
			l.add(offennotavl);
			l.add(i18N.getString(prefixKey));
			dataList.add(l);
		}
		else
		{
			ArrayList l = new ArrayList();
			l.add(tgtnotavl);
			l.add(i18N.getString(prefixKey));
			dataList.add(l);
		}
				
		// Each location becomes [prefix + name, name]. For an offender with dbType not 1, location
		// "X" gives value "[-X" and label "X".
		if(glocnlist != null)
		{
			if(NetFlowUtil.dbType == 1)
			{
				String prefix  = isOfn?"[[]-":"[[]*";
				for(int i = 0; i < glocnlist.length; i++)
				{
					ArrayList l = new ArrayList();
					l.add(prefix+glocnlist[i]);
					l.add(glocnlist[i]);
					dataList.add(l);
				}
			}
			else	
			{
				String prefix  = isOfn?"[-":"[*";
				for(int i = 0; i < glocnlist.length; i++)
				{
					ArrayList l = new ArrayList();
					l.add(prefix+glocnlist[i]);
					l.add(glocnlist[i]);
					dataList.add(l);
				}
			}
		}
		params.resp.prop.put("data", dataList);
		params.resp.getListResponse(params,request,response);
	}
	
	/**
	 * Lists data kinds as [id, localized alias]. The key is "Data_Kind." plus the alias with
	 * spaces replaced by underscores.
	 */
	private void getAlgorithmList(ApiRequestParams params,HttpServletRequest request, HttpServletResponse response)throws Exception{
		DataKind[] kindlist = DataKindCatalog.getInstance().getList();
		ArrayList  dataList         = new ArrayList();
		String prefixKey = "Data_Kind.";
		I18NCatalog  i18N = I18NCatalog.getInstance();
		if(kindlist       != null)
		{
			for(int i = 0; i < kindlist.length; i++)
			{
				ArrayList l =new ArrayList();
				l.add(kindlist[i].getId());
				l.add(i18N.getString(prefixKey+kindlist[i].getAlias().replace(" ", "_")));
				dataList.add(l);
			}
		}
		params.resp.prop.put("data", dataList);
		params.resp.getListResponse(params,request,response);
	}

	
  /**
   * Gathers the data for the discard-flow form of one event. The inputs are the streams of the
   * discard group for the "stream" parameter, the problems of "basepbm", and the offender, target
   * and interface values read from the event summary. If the discard group has no streams, the
   * method returns without writing any response.
   */
  private void populateDicardConf(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) 
  {
		HashMap  dataMap   = new HashMap();
		 // Integer.valueOf on the "stream" parameter runs before the try block, so a missing or
		 // non-numeric value throws out of this method.
		 Stream[] stmlist = com.adventnet.nba.client.api.NbaApiUtil.getInstance().getDiscardGroupStreams(Integer.valueOf(request.getParameter("stream")));
		if(stmlist == null || stmlist.length == 0)
		{
			return;
		}
	
		Problem[] pbmlist = ProblemCatalog.getInstance().getList(request.getParameter("basepbm"));
		
		ArrayList discardGroupStreams = new ArrayList();
		// Each stream row is [id, alias, state]. The Enabled, Disabled and Expired entries below
		// name the state numbers 1, 0 and -1 that appear in the third slot.
		for(int i = 0; i < stmlist.length; i++)
		{
			ArrayList stmattList = new ArrayList();
			stmattList.add(stmlist[i].getId());
			stmattList.add(stmlist[i].getAlias());
			stmattList.add(stmlist[i].getState());
			discardGroupStreams.add(stmattList);
		}
		dataMap.put("Enabled",1);
		dataMap.put("Disabled",0);
		dataMap.put("Expired",-1);
		ArrayList problemList = new ArrayList();
		for(int i = 0; i < pbmlist.length; i++)
		{
			ArrayList pbmAttList = new ArrayList();
			pbmAttList.add(pbmlist[i].getId());
			pbmAttList.add(pbmlist[i].getName());
			problemList.add(pbmAttList);
		}
		
		dataMap.put("discardGroupStreams",discardGroupStreams);
 		dataMap.put("problemList",problemList);
 		try{
 			// evid is the event id. It is bound as the only parameter of the SUMMARY query.
 			Integer evid = new Integer(request.getParameter("evid"));
 		    LinkedList whereCri = new LinkedList();
			whereCri.add(evid);
			String summQry = " select SUMMARY from NBA_FE where EVID= ?";
			String summary = NbaApiQueryUtil.executeQueryForSingleValue(summQry,false,whereCri);
			if(summary != null && summary.length() > 0)
			{
				// Only the text before the first ">" of the summary is examined. It is then split
				// into lines on CRLF.
				String[] summarysplits = summary.split(">");
				if(summarysplits != null && summarysplits.length > 0){
					String msg =summarysplits[0];
					if(msg != null){
						String[] msgsplits = msg.split("\r\n");
						for(int i=0;i < msgsplits.length; i++)
						{
							String split = msgsplits[i];
							// A line is used only if it has both "[" and "]". The value list is
							// the text between the first of each.
							if(split.indexOf("[") != -1 && split.indexOf("]") != -1)
							{
								String sub = split.substring(split.indexOf("[")+1,split.indexOf("]"));
								if(split.indexOf("Offender(s)") != -1)
								{
									// When the line contains "/", the bracket text is not split.
									// The address list is fetched with getIpStrList for the event,
									// from the LDIST_SIP column (LDIST_DIP for targets).
									String[] ipList = (split.indexOf("/") != -1 )?com.adventnet.nba.client.api.NbaApiUtil.getInstance().getIpStrList(evid, "LDIST_SIP"):sub.split(", ");
									dataMap.put("sipList",ipList);
								}
								else if(split.indexOf("Target(s)") != -1)
								{
									String[] ipList = (split.indexOf("/") != -1 )?com.adventnet.nba.client.api.NbaApiUtil.getInstance().getIpStrList(evid, "LDIST_DIP"):sub.split(", ");
									dataMap.put("dipList",ipList);
								}
								else if(split.indexOf("Routed via") != -1)
								{
									// Lines with "Routed via" give the interface list, split on
									// comma-space in the same way.
									dataMap.put("iintfList",sub.split(", "));
								}
							}
						}

					}

				}

				
			}
			// forwardPage names the client view that should render this map.
			dataMap.put("forwardPage","loadDiscardFlows");
 			params.resp.prop.put("data", dataMap);
			params.resp.getMapResponse(params,request,response);
 		}catch(Exception e){
			e.printStackTrace();
			try{
				APIError.getGeneralError(request, response, NFAI18NUtil.getInstance().getNbaString("nfa.audit.failure"));
			}catch(Exception ex){
				ex.printStackTrace();
			}
 		}
		
  }
  
  /**
   * Builds the listing of existing discard filters for one base problem. Filters with a single
   * field go into the "any" maps, and filters with several fields go into the "all" maps. Each map
   * is keyed by stream id, or by -1 for the global set. Without basepbm an empty map is sent. If
   * the problem has no stream set, only the problem list is sent.
   */
  private void populateDiscardList(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) 
  {
		HashMap  dataMap   = new HashMap();
		String basePbm = request.getParameter("basepbm");
		if(basePbm == null){
			sendDiscardList(params, request, response, dataMap);
			return;
		}
		
		 // Problem rows here carry a third item, the base problem, unlike the two-item rows of
		 // populateDicardConf.
		 Problem[] pbmlist = ProblemCatalog.getInstance().getList(basePbm);
		ArrayList problemList = new ArrayList();
		for(int i = 0; i < pbmlist.length; i++)
		{
			ArrayList pbmAttList = new ArrayList();
			pbmAttList.add(pbmlist[i].getId());
			pbmAttList.add(pbmlist[i].getName());
			pbmAttList.add(pbmlist[i].getBaseProblem());
			problemList.add(pbmAttList);
		}
		dataMap.put("problemList",problemList);
		
		Stream[] stmlist = null;
		FilterKey fkey = null;
		
		HashMap anyFilterMap = new HashMap();
		HashMap allFilterMap = new HashMap();
		HashMap anyFieldMap = new HashMap();
		HashMap allFieldMap = new HashMap();
		
		// "All Problems" reads the global discard filters stored under category 3 with stream -1.
		// In this branch only the filter maps are filled, and the field-name maps stay empty.
		if(basePbm.equals("All Problems"))
		{
			fkey = new FilterKey(new Integer(3), new Integer(-1));
			com.adventnet.nba.rules.RuleSet rset = FilterCatalog.getInstance().get(fkey);
			if(rset != null && rset.size() > 0)
			{
				Rule[] rulelist = rset.getList();
				ArrayList anyFilters = new ArrayList();
				ArrayList allFilters = new ArrayList();
				for(int i = 0; i < rulelist.length; i++)
				{
					Filter f = (Filter) rulelist[i];
					// Filters with no fields are skipped. Size 1 means a single-field filter, and
					// anything larger is a combined filter.
					if(f.size() == 0) continue;
										
					if(f.size() == 1)
					{
						anyFilters.add(f);
					} else
					{
						allFilters.add(f);
					}
				}
				
				anyFilterMap.put(new Integer(-1),anyFilters);
				allFilterMap.put(new Integer(-1),allFilters);
			}
		}
		else
		{
			StreamCatalog stci         = StreamCatalog.getInstance();
			StreamSet     sset = stci.getStreamSet("PROBLEM", basePbm);
			if(sset == null){
				sendDiscardList(params, request, response, dataMap);
				return;
			}
			// In the per-problem branch each stream of the problem's "PROBLEM" stream set has its
			// own filters under category 2 and the stream id.
			stmlist = sset.getList();
			if(stmlist != null && stmlist.length > 0)
			{
				ArrayList discardGroupStreams = new ArrayList();
				for(int i = 0; i < stmlist.length; i++)
				{
					ArrayList stmattList = new ArrayList();
					stmattList.add(stmlist[i].getId());
					stmattList.add(stmlist[i].getAlias());
					stmattList.add(stmlist[i].getState());
					discardGroupStreams.add(stmattList);
				}
				dataMap.put("Enabled",1);
				dataMap.put("Disabled",0);
				dataMap.put("Expired",-1);
				dataMap.put("discardGroupStreams",discardGroupStreams);
				for(int s = 0; s < stmlist.length; s++)
				{
					
					fkey = new FilterKey(new Integer(2), stmlist[s].getId());
					com.adventnet.nba.rules.RuleSet rset = FilterCatalog.getInstance().get(fkey);
					// Streams without filters get no entry at all in the four maps, rather than
					// empty lists.
					if(rset == null || rset.size() == 0) continue;
					
					Rule[] rulelist = rset.getList();
					
					ArrayList anyFilters = new ArrayList();
					ArrayList allFilters = new ArrayList();
					
					ArrayList anyFields = new ArrayList();
					ArrayList allFields = new ArrayList();
					
					for(int i = 0; i < rulelist.length; i++)
					{
						Filter f = (Filter) rulelist[i];
						if(f.size() == 0) continue;
						
						if(f.size() == 1)
						{
							anyFilters.add(f);
							
							// A single-field filter contributes the name of its only field. The
							// field id is turned into a name through FieldCatalog.
							Integer fid = f.getFieldList()[0];
							String fname = FieldCatalog.getInstance().getName(fid);
							anyFields.add(fname);
							
						} else
						{
							allFilters.add(f);
							
							// A combined filter contributes the name of every field it holds, so
							// the same name can appear more than once across filters of one
							// stream.
							Integer[] fidlist = f.getFieldList();
							if(fidlist != null && fidlist.length > 0)
							{
								for(int j = 0; j < fidlist.length; j++)
								{
									String fname = FieldCatalog.getInstance().getName(fidlist[j]);	
									allFields.add(fname);
								}
							}
							
						}
					}
					
					anyFilterMap.put(stmlist[s].getId(), anyFilters);
					allFilterMap.put(stmlist[s].getId(), allFilters);
					
					anyFieldMap.put(stmlist[s].getId(), anyFields);
					allFieldMap.put(stmlist[s].getId(), allFields);
					
				}
			}
		}
		// forwardPage tells the client to render the list view rather than the form view.
		dataMap.put("forwardPage","loadDiscardFlowsList");
		dataMap.put("anyFiltersMap", anyFilterMap);
		dataMap.put("allFiltersMap", allFilterMap);
		
		dataMap.put("anyFieldsMap", anyFieldMap);
		dataMap.put("allFieldsMap", allFieldMap);
		sendDiscardList(params, request, response, dataMap);
  }

  /**
   * Sends dataMap as a map response. A failure while sending is only printed, so the caller gets
   * no error response.
   */
  private void sendDiscardList(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response, HashMap dataMap)
  {
		try{
			params.resp.prop.put("data", dataMap);
			params.resp.getMapResponse(params,request,response);
		}catch(Exception e){
			e.printStackTrace();
		}
  }
  
  /**
   * Creates or extends discard filters from the form. For each selected stream and field group,
   * the named filter is looked up, copied or created, and given one range per submitted value. The
   * result is pushed to the catalog. The outcome is left in request attributes, not in the
   * response body. "MessageMap" holds invalid values per field, and "isSuccess" holds the result
   * otherwise.
   */
  private void updateDiscardFilter(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) 
  {
	  try{
		  String selectedStms = request.getParameter("selStms");
		  if(selectedStms == null) return;
		  
		  // Stream ids are split on a plain comma here. removeDiscardFilter splits its list on
		  // comma-space.
		  String[] stmidlist = selectedStms.split(",");
		  if(stmidlist == null || stmidlist.length == 0) return;
		  
		  String selFields = request.getParameter("selFields");
		  if(selFields == null || selFields.equals("")) return;
		  
		  String orAnd = request.getParameter("orAnd");
		  
		  // With orAnd "or", each selected field gets its own filter. Any other value keeps the
		  // whole comma list as one field group, which becomes one combined filter. For "A,B",
		  // "or" gives filters for A and for B, while "and" gives one filter for "A,B".
		  String[] fields = orAnd.equals("or") ? selFields.split(",") : new String[]{selFields};
		  if(fields == null || fields.length == 0) return;
		  
		  // Ids for new filters start just above the current maximum fid. The counter is raised
		  // once per new filter, so several new filters created in one call get consecutive ids.
		  Object[] frows = NbaQueryUtil.executeSelect("select max(fid) from Filter");
		  Object[] fcolumns = frows == null ? null:(Object[])(Object[])frows[0];
		  int fmaxid = fcolumns == null || fcolumns[0] == null ?0:((Number)fcolumns[0]).intValue();

		  FilterCatalog fci     = FilterCatalog.getInstance();
		  // The array has one slot per stream and field-group pair.
		  Filter[] flist = new Filter[stmidlist.length * fields.length];
		  int findex = 0;
		  
		  HashMap msgmap = new HashMap();
		  
		  for(int i = 0; i < stmidlist.length; i++)
		  {
			  Integer stmid = new Integer(stmidlist[i]);
			  Stream stm = StreamCatalog.getInstance().getResolvedStream(stmid);
			  // Stream -1 stands for all streams and needs no catalog entry. Any other id that
			  // does not resolve to a stream is skipped.
			  if(stm == null && stmid.intValue() != -1) continue;
			  
			  // Category 3 is used for the all-streams filters and category 2 for per-stream ones.
			  // This matches the keys that populateDiscardList reads.
			  Integer ctgy = stmid.intValue() == -1 ? new Integer(3) : new Integer(2);
			  String stmname = stmid.intValue() == -1 ? "All Streams" :stm.getName();
			  
			  for(int j = 0; j < fields.length; j++)
			  {
				  if(fields[j] == null) continue;
				  
				  FilterKey fkey = new FilterKey(ctgy, stmid);
				  // The name "DiscardFlows: <stream>: FIELD: <fields>" is how an existing filter
				  // is found again inside its rule set, so submitting the same stream and fields
				  // extends that filter instead of creating another.
				  String fname = "DiscardFlows: "+stmname+": FIELD: "+fields[j];	
				  
				  com.adventnet.nba.rules.RuleSet rset = fci.get(fkey);			 
				  Filter existingF = rset == null? null :(Filter)rset.get(fname);
				  
				  // An existing filter is changed on a clone, so the catalog's own object stays as
				  // it was until reinit applies the new set.
				  Filter f = existingF == null ? null : (Filter)existingF.clone();
			
				  if(f == null)
				  {
					  f = new Filter();
					  f.setId((long) ++fmaxid);
					  f.setName(fname);
					  f.setCtgy(ctgy);
					  f.setFilterKey(fkey);
					  f.setState(1);
				  }
				  
				  // Each name in the group is both a field lookup key and the name of the request
				  // parameter that holds its values.
				  String[] fieldlist = fields[j].split(",");
				  for(int k = 0; k < fieldlist.length; k++)
				  {
					  Field field = FieldCatalog.getInstance().get(fieldlist[k]);
					  String values = request.getParameter(fieldlist[k]);
					  
					  // Values arrive as "value (flag)" items separated by comma-space. A range is
					  // written "start  -  end", with two spaces on each side of the dash.
					  String[] valuelist = values.split(", ");
					  String incorValues = null;
		
					  for(int l = 0; l < valuelist.length; l++)
					  {
						  String valueStr = valuelist[l].substring(0,valuelist[l].lastIndexOf("(")-1);
						  String flag = valuelist[l].substring(valuelist[l].lastIndexOf("(")+1,valuelist[l].lastIndexOf(")"));
						  String[] valueSplits = valueStr.split("  -  ");
						  boolean isRange = valueSplits.length == 2 ? true :false;
						  
						  // A colon in the first part selects an IPv6 range built from BigInteger
						  // values. Other values are converted to long with fci.tolong for this
						  // field.
						  boolean isIpv6 = valueSplits[0].indexOf(":") != -1 ?true:false;
						
						  UniRange r = null;
						  Range range;
						  if(isIpv6)
							  range = new Ipv6Range();
						  else
							  range = new LongRange();
						  
						  // The "Is not" flag, in any letter case, marks the range as an
						  // exclusion. Any other flag leaves it as an inclusion.
						  if(flag.equalsIgnoreCase("Is not")) {
							  ((UniRange)range).setExcl(true);
							  ((UniRange)range).setExcl(1);
						  }
						  
						  if(!isRange) 
						  {
							  if(isIpv6) 
							  {								  
								  BigInteger point =  NbaUtil.getBigInt(valueSplits[0]);
								  ((Ipv6Range)range).setPoint(new Ipv6(point));
								  ((UniRange)range).setPointString(valueSplits[0]);
								  // IPv6 text that does not parse, or that falls outside the IPv6
								  // bounds, is collected in incorValues, and the loop moves to the
								  // next value without adding the range.
								  if(point == null || !NbaUtil.isInIpv6Bounds(point)) 
								  {									  
									  incorValues = (incorValues == null) ? valueStr : incorValues+", "+valueStr;
									  continue;
								  }
							  }
							  else 
							  {
								  long point = fci.tolong(field, valueSplits[0]);
								  ((LongRange)range).setPoint(point);
								  ((UniRange)range).setPointString(valueSplits[0]);
								  // A long point that fails LongRange.isValidlong is reported the
								  // same way and is not added.
								  if(!LongRange.isValidlong(point)) 
								  {									  
									  incorValues = (incorValues == null) ? valueStr : incorValues+", "+valueStr;
									  continue;
								  }
							  }
						  } else {
							  if(isIpv6) 
							  {
								  BigInteger start =  NbaUtil.getBigInt(valueSplits[0]);
								  BigInteger end   = NbaUtil.getBigInt(valueSplits[1]);
								  ((Ipv6Range)range).setStart(new Ipv6(start));
								  ((Ipv6Range)range).setEnd(new Ipv6(end));
								  ((UniRange)range).setStartString(valueSplits[0]);
								  ((UniRange)range).setEndString(valueSplits[1]);
								  // For IPv6 ranges, both ends must parse and lie within bounds.
								  // Otherwise the whole range text is reported.
								  if(start == null || end == null || !NbaUtil.isInIpv6Bounds(start) || !NbaUtil.isInIpv6Bounds(end))
								  {									  
									  incorValues = (incorValues == null) ? valueStr : incorValues+", "+valueStr;
									  continue;
								  }
							  }
							  else 
							  {
								  long start = fci.tolong(field, valueSplits[0]);
								  long end   = fci.tolong(field, valueSplits[1]);
								  ((LongRange)range).setStart(start);
								  ((LongRange)range).setEnd(end);
								  ((UniRange)range).setStartString(valueSplits[0]);
								  ((UniRange)range).setEndString(valueSplits[1]);

								  // For long ranges, both converted ends must pass isValidlong.
								  if(!LongRange.isValidlong(start) || !LongRange.isValidlong(end)) 
								  {									  
									  incorValues = (incorValues == null) ? valueStr : incorValues+", "+valueStr;
									  continue;
								  }
							  }
						  }					  
						  
						  // Only values that pass validation reach the filter, keyed by the field
						  // id.
						  f.add(field.getId(), range);
					  }
					  
					  if(incorValues != null)
					  {
						  // The invalid values are collected per field name as one comma-separated
						  // string, for example "a, b".
						  msgmap.put(field.getName(), incorValues);
					  }
	
				  }
				  // The filter for this stream and field group takes the next slot, whether or not
				  // any of its values were valid.
				  flist[findex++] = f;
			  }
		  }
				  
		  // If any value was invalid, the method returns before reinit. None of the filters built
		  // in this call are applied, and isSuccess is not set.
		  if(msgmap.size() != 0){
			  request.setAttribute("MessageMap",msgmap);
			  return;
		  }
		  /** Reload the filter map with the updated rules */
		  fci.reinit(flist);
		  request.setAttribute("isSuccess",Boolean.TRUE);

	  } catch(Exception e) 
	  {	 
		  // Any exception leaves isSuccess FALSE, and the catalog is not reloaded if the failure
		  // came before reinit.
		  e.printStackTrace();	  
		  
		  request.setAttribute("isSuccess",Boolean.FALSE);

	  }	  
  }
  
  /**
   * Removes chosen values from existing discard filters. The filters are changed in place and then
   * reapplied through reinit. Nothing is written to the response. A missing or empty selStms or
   * selFilters parameter ends the method at once.
   */
  private void removeDiscardFilter(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) 
  {
	  String selStms = request.getParameter("selStms");
	  if(selStms == null || selStms.equals("")) return;
	  
	  // Stream ids and filter names are separated by comma-space here, not by a plain comma.
	  String[] stmids = selStms.split(", ");
	  if(stmids == null || stmids.length == 0) return;
	  
	  String selFilters = request.getParameter("selFilters");
	  if(selFilters == null || selFilters.equals("")) return;
	  
	  String[] filternames = selFilters.split(", ");
	  if(filternames == null || filternames.length == 0) return;

	  FilterCatalog fci = FilterCatalog.getInstance();
	  FieldCatalog fieldci = FieldCatalog.getInstance();
	  
	  ArrayList flist = new ArrayList();
	  
	  for(int i = 0; i < stmids.length; i++)
	  {		  
		  Integer sid = new Integer(stmids[i]);
		  FilterKey fkey = null;
		  // Stream -1 maps to the category 3 all-streams key. Every other id maps to category 2,
		  // as in updateDiscardFilter.
		  if(sid.intValue() == -1)
			  fkey = new FilterKey(new Integer(3), sid);
		  else
			  fkey = new FilterKey(new Integer(2), sid);
		  
		  com.adventnet.nba.rules.RuleSet rset = fci.get(fkey);
		  if(rset == null || rset.size() == 0) continue;
		  
		  for(int j = 0; j < filternames.length; j++)
		  {
			  String filtername = filternames[j];
			  Filter filter = (Filter)rset.get(filtername);
			  
			  // A filter named in selFilters but absent from this stream's rule set, or already
			  // empty, is skipped.
			  if(filter == null || filter.size() == 0) continue;
			  
			  // The fields to edit come from a parameter named after the filter plus "Fields".
			  // Their values come from the filter name plus the field name plus "Values". Filter
			  // "F" and field "X" read "FFields" and "FXValues".
			  String selFields = request.getParameter(filternames[j]+"Fields");
			  if(selFields == null || selFields.equals("")) continue;
			  
			  String[] fieldnames = selFields.split(", ");
			  if(fieldnames == null || fieldnames.length == 0) continue;
			  
			  for(int k = 0; k < fieldnames.length; k++)
			  {
				  Field field = fieldci.get(fieldnames[k]);
				  String removedValues = request.getParameter(filternames[j]+fieldnames[k]+"Values");
				  if(removedValues == null || removedValues.equals("")) continue;
				  
				  String[] valuelist = removedValues.split(", ");
				  if(valuelist == null || valuelist.length == 0) continue;
				  
				  for(int l = 0; l < valuelist.length; l++)
				  {
					  // Values use the same "value (flag)" and "start  -  end" format as
					  // updateDiscardFilter, but they are not checked for bounds before removal.
					  String valueStr = valuelist[l].substring(0,valuelist[l].lastIndexOf("(")-1);
					  String flag = valuelist[l].substring(valuelist[l].lastIndexOf("(")+1,valuelist[l].lastIndexOf(")"));
					  String[] valueSplits = valueStr.split("  -  ");
					  boolean isRange = valueSplits.length == 2 ? true :false;
					  
					  boolean isIpv6 = valueSplits[0].indexOf(":") != -1 ?true:false;
					
					  UniRange r = null;
					  Range range;
					  if(isIpv6)
						  range = new Ipv6Range();
					  else
						  range = new LongRange();
					  
					  if(flag.equalsIgnoreCase("Is not")) {
						  ((UniRange)range).setExcl(true);
						  ((UniRange)range).setExcl(1);
					  }
					  
					  if(!isRange) {
						  if(isIpv6) {								  
							  BigInteger point =  NbaUtil.getBigInt(valueSplits[0]);
							  ((Ipv6Range)range).setPoint(new Ipv6(point));
						  }
						  else {
							  long point = fci.tolong(field, valueSplits[0]);
							  ((LongRange)range).setPoint(point);
						  }
					  } else {
						  if(isIpv6) {
							  BigInteger start =  NbaUtil.getBigInt(valueSplits[0]);
							  BigInteger end   = NbaUtil.getBigInt(valueSplits[1]);
							  ((Ipv6Range)range).setStart(new Ipv6(start));
							  ((Ipv6Range)range).setEnd(new Ipv6(end));
						  }
						  else {
							  long start = fci.tolong(field, valueSplits[0]);
							  long end   = fci.tolong(field, valueSplits[1]);
							  ((LongRange)range).setStart(start);
							  ((LongRange)range).setEnd(end);
						  }
					  }
					  
					  // remove is given a freshly built range with the same endpoints and
					  // exclusion flag, so the filter must match it by value, not by identity.
					  filter.remove(field.getId(), range);
				  }	
			  }
			  
			  // Every filter that was found and non-empty is added to the reload list, even when
			  // none of its fields had values to remove.
			  flist.add(filter);

		  }
	  }
	  
	  // toArray() without an argument returns Object[], so the elements are copied into a Filter[]
	  // for reinit.
	  Object[] values = flist.toArray();
	  Filter[] filterList = new Filter[values.length];     
	  System.arraycopy(values, 0, filterList, 0, values.length); 
	
	  fci.reinit(filterList);
  }

    /**
     * Routes the discard-flow tasks by name. The two populate tasks answer with a map. The update
     * and remove tasks report only through request attributes, or not at all. An unrecognised task
     * does nothing.
     */
    public void discardFlowsAction(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception 
    {  	
 	  String task = (String)request.getParameter("task");
 	  
 	  if(task.equals("populateConfPage"))
 	  {
 		 populateDicardConf(params, request, response);
 	  } else if(task.equals("populateListPage"))
 	  {
 		 populateDiscardList(params, request, response);
 	  } else if(task.equals("updateFilter"))
 	  {
 		 updateDiscardFilter(params, request, response);
 	  }
 	  else if(task.equals("remove"))
 	  {
 		 removeDiscardFilter(params, request, response);
 	  }
 	 
  }
	
	/**
	 * Applies a new enabled or disabled state to the selected problems and records the outcome in
	 * dataMap. When newstate or selList fails checkValue, only "param" is set, and the caller
	 * turns it into an error response.
	 */
	private void updateProblemState(HttpServletRequest request,HashMap dataMap)
	{
		String newState    = request.getParameter("newstate");
 		String selProblems = request.getParameter("selList");
		String res = null;
		if((res = checkValue(newState, 6)) == null && (res = checkValue(selProblems,-1)) == null)
		{
		if(newState == null){
			
			dataMap.put("isSucess",Boolean.FALSE);
			return;
		}

	    int      newstate  = Integer.parseInt(newState);
 		// An empty selection is audited and answered with a localized message, and no state
 		// changes.
 		if(selProblems == null || selProblems.equals("")) 
 		{			
 			addToAuditDB("webclient.audit.nfa.manageConfig","Mgmt_List.Message.Please_select_atleast_one_problem", ApiDBUtil.getInstance().fetchProfileName("PROBLEM", "ID", selProblems, "NAME"), NFAI18NUtil.getInstance().getNbaString("nfa.problemState"),request);
 			dataMap.put("isSucessMsg",I18NCatalog.getInstance().getString("Mgmt_List.Message.Please_select_atleast_one_problem"));
 			return;
 		}
 		// The selection is a comma list of problem ids. Blank items are skipped and each id is
 		// trimmed, so "1, 2,,3" gives ids 1, 2 and 3.
 		String[] pbms = selProblems.split(",");
 		ArrayList pbmids = new ArrayList();
 		 
 		for(int i = 0; i < pbms.length; i++)
 		{
 			if(pbms[i] != null && !pbms[i].trim().equals(""))
 				pbmids.add(new Integer(pbms[i].trim()));
 		}
 		Integer[] pbmidlist = (Integer[])pbmids.toArray(new Integer[0]);
		ProblemCatalog.getInstance().updateState(pbmidlist, new Integer(newstate));	  
 	  				
		// The audit text is "enabled" only for state 1. Every other state is logged as disabled.
		addToAuditDB("webclient.audit.nfa.manageConfig",newstate == 1?"nfa.audit.enabled":"nfa.audit.disabled", ApiDBUtil.getInstance().fetchProfileName("PROBLEM", "ID", selProblems, "NAME"), NFAI18NUtil.getInstance().getNbaString("nfa.problemState"),request);
 		
		dataMap.put("isSuccess",Boolean.TRUE);
		
		// On a collector server whose request carries collOpt, the message action is passed back
		// to the client as msgFwActionName. In every other case the configuration message is
		// hidden here.
		if(NFAEEUtil.getInstance().isCollectorServer() && request.getParameter("collOpt") != null) {
			dataMap.put("msgFwActionName", "NFA_Configure_Manage_Problem");
		}
		else {
			MessageProvider.getInstance().hideMessageForAction("NFA_Configure_Manage_Problem");
		}
				
		}
		else
		{
			dataMap.put("param","[newstate/selList] "+res);
		}
	}
	
	/**
	 * Groups problems whose state matches the "state" parameter under their base problem. Each
	 * group is a map with a localized headerList and a childList of [id, localized name] rows.
	 * Base problems with no matching derived problem are left out. Without a state parameter
	 * nothing is added.
	 */
	private void populateProblem(HttpServletRequest request,HashMap dataMap){
		if(request.getParameter("state") == null){return;}		
		int state           = Integer.parseInt(request.getParameter("state"));
		ArrayList basePbmMap = new ArrayList();
		Problem[] basepbmlist = ProblemCatalog.getInstance().getBaseProblemList();
		I18NCatalog i18n = I18NCatalog.getInstance();
		String derivedPbm = i18n.getString("Problem.Base_Arg_Derived_Problems");
		for(int i=0;i < basepbmlist.length;i++){
			Problem[] pbmlist  = ProblemCatalog.getInstance().getList(basepbmlist[i].getName());
			if(pbmlist == null || pbmlist.length == 0){continue;}
			ArrayList pbmList = new ArrayList();
			HashMap pbmListMap = new HashMap();
			String basePbm  = basepbmlist[i].getName(); 
			for(int j=0;j < pbmlist.length;j++){
				if(pbmlist[j] == null || !(pbmlist[j].getState() == state)){continue;}
				ArrayList l = new ArrayList();
				l.add(pbmlist[j].getId());
				l.add(i18n.getString(NbaUtil.findAndReplace("Problem."+pbmlist[j].getName(), " ", "_")));
				pbmList.add(l);
			}
			if(pbmList.size() == 0){continue;}
			// The group header fills the "Problem.Problem_Group_Name" pattern with two arguments:
			// the localized base problem name, then the localized derived-problems label.
			String[] pbmKey = new String[2];
			pbmKey[0] = i18n.getString(NbaUtil.findAndReplace("Problem."+basePbm, " ", "_"));
			pbmKey[1] = derivedPbm;
			pbmListMap.put("headerList",i18n.getString("Problem.Problem_Group_Name",pbmKey));
			pbmListMap.put("childList", pbmList);
			basePbmMap.add(pbmListMap);
		}	
		// With no group at all, only a message is returned. State 0 uses the no-disabled text, and
		// any other state uses the no-enabled text.
		if(basePbmMap.size() == 0){
			if(state == 0)
			{
				dataMap.put("dataListMsg",I18NCatalog.getInstance().getString("Mgmt_List.Message.No_disabled_problems_available"));			
			}
			else
			{
				dataMap.put("dataListMsg",I18NCatalog.getInstance().getString("Mgmt_List.Message.No_enabled_problems_available"));
			}
		}else{
			dataMap.put("data",basePbmMap);
		}
	}
	
	/**
	 * Lists problems by state and can first change the state of a selection. With updateState
	 * present, all six parameters must be accepted by checkParams. Without it, only apiKey, task
	 * and state are needed. The list is always built after any update, so the response shows the
	 * requested state as it stands after the change.
	 */
	public  void manageProblem(ApiRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception{
		
 		String[] param = {"apiKey","task","newstate","updateState","selList","state"};
		 String updateState = request.getParameter("updateState");
        String res = null;
		// checkParams returns null on success, unlike checkParam in getCriteriaData, which returns
		// an empty string.
		res = updateState != null ?  checkParams(param, request.getParameterMap()) : checkParams(new String[]  {"apiKey","task","state"}, request.getParameterMap());  
 		if(res != null)
		{			
			 APIError.getGeneralError(request, response,res);
			return;
		}
		 if((res = checkValue(request.getParameter("state"), 6)) != null)
		 {
			 APIError.getGeneralError(request, response,res);
			 return;			 
		 }
		HashMap dataMap = new HashMap();
 		// The update runs only when updateState is exactly "true". Any other present value still
 		// requires the full parameter set but skips the update.
 		if(updateState != null && updateState.equals("true")) 
		{ 			
			this.updateProblemState(request, dataMap);
	        if(dataMap.get("param") != null)
	        {	     
	        	  APIError.getGeneralError(request, response,(String)dataMap.get("param"));
	        	return;
	        }
		}
		 this.populateProblem(request, dataMap);
		 params.resp.prop.put("data", dataMap);
		  params.resp.getMapResponse(params,request,response);
	}
 	
 	
 	/**
 	 * Enables or disables resources of one type by keeping them in a single filter. That filter
 	 * sits under category 4 with stream -1 and is named by the resource type. Disabled resources
 	 * are the points stored in it, and enabling removes them again.
 	 */
 	private void updateResourceState(HttpServletRequest request, HashMap dataMap)
 	{
 		String rtype = request.getParameter("rtype");
 		String selRscs  = request.getParameter("selList");
 		String res = null;
 		// The parameter values themselves are the map keys, each mapped to its checkValue limit,
 		// so two parameters with equal values collapse into one entry and are checked once.
 		LinkedHashMap checkMap = new LinkedHashMap();
 		checkMap.put(request.getParameter("newstate"), 6);
 		checkMap.put(selRscs, -1);
 		checkMap.put(rtype, -1);
 		if((res = checkValue(checkMap)) != null )
		{
			dataMap.put("param","[rtype/selList/newstate] "+res);
			return;
		}
 		// rtype must be Rip, Ip or Net, in any letter case.
 		if((!rtype.equalsIgnoreCase("Rip") && !rtype.equalsIgnoreCase("Ip") && !rtype.equalsIgnoreCase("Net") ))
 		{
 			dataMap.put("param","[rtype] "+bundle.getString("check.param.value"));
 			return;
 		}
 		if(rtype == null || selRscs == null || selRscs.equals(""))
 		{
	 		dataMap.put("isSuccessMsg",I18NCatalog.getInstance().getString("Mgmt_List.Message.Please_select_atleast_one_resource"));
 			return;
 		}
 		// isSuccess starts as FALSE, so every return below that point, before the end, reports
 		// failure.
 		dataMap.put("isSuccess",Boolean.FALSE);
 		
		if(request.getParameter("newstate") == null){return;}
 		int newstate = Integer.parseInt(request.getParameter("newstate"));
 		
 		FilterCatalog fci = FilterCatalog.getInstance();
 		
 		FilterKey fkey = new FilterKey(new Integer (4), new Integer(-1));
 		String fname = "DisableResources: "+rtype+": FIELD: RESOURCE";
 		
 		RuleSet  rset = fci.get(fkey);
		Filter f = rset == null? null:(Filter)rset.get(fname);
		
		if(f == null)
		{
			// Enabling when no filter exists yet has nothing to remove, so the method returns with
			// isSuccess still FALSE and writes no audit record.
			if (newstate == 1) {return;}
			
			// A new filter takes the next id above the current maximum fid, as in
			// updateDiscardFilter.
			Object[] frows = NbaQueryUtil.executeSelect("select max(fid) from Filter");
			Object[] fcolumns = frows == null ? null:(Object[])(Object[])frows[0];
			int fmaxid = fcolumns == null || fcolumns[0] == null ?0:((Number)fcolumns[0]).intValue();
			
			f = new Filter();
			f.setId((long) ++fmaxid);
			f.setName(fname);
			f.setCtgy(4);
			f.setFilterKey(fkey);
			f.setState(1);
		}
		
		Field field = FieldCatalog.getInstance().get("RESOURCE");
		String[] rscs = selRscs.split(",");
		// Each resource name becomes a one-point LongRange on the RESOURCE field. The original
		// text is kept as the point string, which getDisabledResources later reads back.
		for(int i = 0; i < rscs.length; i++)
		{
			String  rsc   = rscs[i].trim();
			long  rsrcl   = fci.tolong(field, rsc);
			LongRange r   = new LongRange(rsrcl);
			r.setPointString(rsc);
			if(newstate == 1) //ENABLED
				f.remove(field.getId(), r);
			else
			{
				// A disable adds the point only if the filter does not already hold it, so
				// selecting an already disabled resource again does not duplicate it.
				if (!f.containsRange(field.getId(), r))
					f.add(field.getId(), r);
			}
		}
		
		// Only this one filter is reloaded.
		fci.reinit(new Filter[] {f});
		
	  NFAAudit.getInstance().addToauditDB("webclient.audit.nfa.manageConfig", new Long(-1), newstate == 1?"nfa.audit.enabled":"nfa.audit.disabled"," ("+bundle.getString("nfa.manageResource")+")",request);
      
	    dataMap.put("isSuccess",Boolean.TRUE);
		if(NFAEEUtil.getInstance().isCollectorServer() && request.getParameter("collOpt") != null) {
			dataMap.put("msgFwActionName", "NFA_Configure_Manage_Resource");
		}
		else {
			MessageProvider.getInstance().hideMessageForAction("NFA_Configure_Manage_Resource");
		}
        		
 	}
 	
 	
 	/**
 	 * Returns the resources currently disabled for a type as [name, name] rows, read from the
 	 * point strings of the DisableResources filter. The result is null when the rule set, the
 	 * named rule or its ranges are missing or empty. Only the first field of the rule is read.
 	 */
 	private ArrayList getDisabledResources(String rtype)
 	{
 		if(rtype == null)
 			return null;
 		
 		FilterKey fkey = new FilterKey(new Integer (4), new Integer(-1));	
 		RuleSet  rset = FilterCatalog.getInstance().get(fkey);
		if(rset == null || rset.size() == 0)
		{
			return null;
		}
		
		
		String fname = "DisableResources: "+ rtype + ": FIELD: RESOURCE";
		Rule rule = rset.get(fname);
		if(rule == null || rule.size() == 0)
		{
			return null;
		}
		Integer field = rule.getFieldList()[0];
		Range[] rlist = rule.getRangeList(field);
		ArrayList rsclist = new ArrayList(rlist.length);		
		
		for(int k = 0; k < rlist.length; k++)
		{
			ArrayList l = new ArrayList();
			// The cast relies on the ranges being the LongRange points that updateResourceState
			// stores.
			String resVal = ((LongRange)rlist[k]).getPointString();
			l.add(resVal);
			l.add(resVal);
			rsclist.add(l);
		}
		return rsclist;
 	}
	/**
	 * Returns the names in NBA_FE for this resource type that are not currently disabled, as
	 * [name, name] rows. The result is null when no rows match.
	 */
	private ArrayList getEnabledResources(String rtype)
	{
		Integer      rtypeID    = ResourceTypeCatalog.getInstance().getId(rtype);
		ArrayList dislist         = getDisabledResources(rtype);
		StringBuffer query       = new StringBuffer();
		LinkedList whereCri = new LinkedList();
		query.append("select distinct(RSCNAME) from NBA_FE where RSCTYPE =");
		whereCri.add(rtypeID);
 		query.append(" ? ");
 		// For each disabled name one placeholder is added, and the list is opened and closed
 		// around them. With two disabled names, the query ends "RSCTYPE = ? and RSCNAME not in ( ?
 		// , ? )", and whereCri holds the type id followed by both names.
 		int length = dislist == null?0:dislist.size();
		for(int i = 0; i < length; i++)
		{
			if(i == 0){query.append(" and RSCNAME not in (");}
			ArrayList l = (ArrayList)dislist.get(i);
			whereCri.add((String)l.get(0));
			query.append(" ? ");
			if(i != (length - 1)){query.append(",");}else{query.append(")");}  
		}
		Object[] rs = NbaQueryUtil.executeSelect(query.toString(),whereCri);
		if(rs == null || rs.length == 0){return null;}
		ArrayList rsclist = new ArrayList(rs.length);
		for(int i= 0; i < rs.length; i++)
		{
			Object[] values = (Object[])(Object[])rs[i];
			if(values == null || values.length < 1){continue;}
			ArrayList l = new ArrayList();
			l.add((String)values[0]);
			l.add((String)values[0]);
			rsclist.add(l);
		}
		return rsclist;		
	}
	
	
	/**
	 * Lists enabled or disabled resources of one type, optionally after a state change, and
	 * follows the same validate, update, populate order as manageProblem. Any exception inside is
	 * printed and answered with the localized audit-failure error.
	 */
	public void manageResource(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{
		String[] param = {"apiKey","task","state","newstate","updateState","rtype","selList"};
 		String updateState = request.getParameter("updateState");
 		String res = null;
 		res =  updateState != null ? checkParams(param, request.getParameterMap()) : checkParams(new String[] {"apiKey","task","state","rtype"}, request.getParameterMap());
 		if(res != null)
 		{
 			APIError.getGeneralError(request, response, res);
 			return ;
 		}
 		if((res = checkValue(request.getParameter("state"), 6)) != null)
 		{
 			APIError.getGeneralError(request, response, "[state] "+res);
 			return;
 		}
 		if((res = checkValue(request.getParameter("rtype"), -1)) != null)
 		{
 			APIError.getGeneralError(request, response, "[rtype] "+res);
 			return;
 		}
		HashMap dataMap = new HashMap();
		if(updateState != null && updateState.equals("true")) {			
			updateResourceState(request, dataMap);
	        if(dataMap.get("param") != null)
	        {	     
	        	  APIError.getGeneralError(request, response,(String)dataMap.get("param"));
	        	return;
	        }
		}
 		
 		
		if(request.getParameter("state") != null )
		{
			int state = Integer.parseInt(request.getParameter("state"));
			String rtype = request.getParameter("rtype");
			ArrayList dislist = null;
			// State 0 reads the disabled list from the filter. Every other state queries the
			// database for names not in that list.
			if(state == 0){
				dislist = this.getDisabledResources(rtype);
				if(dislist != null && dislist.size()>0)
				{
					dataMap.put("data",dislist);
				}else{
					dataMap.put("dataListMsg",I18NCatalog.getInstance().getString("Mgmt_List.Message.No_disabled_resources_available"));
				}
			}
			else{
				dislist = this.getEnabledResources(rtype);
				if(dislist != null && dislist.size()>0)
				{
					dataMap.put("data",dislist);
				}else{
					dataMap.put("dataListMsg",I18NCatalog.getInstance().getString("Mgmt_List.Message.No_enabled_resources_available"));
				}
			}	
		}
		
	    params.resp.prop.put("data", dataMap);
	    params.resp.getMapResponse(params,request,response);
	}catch(Exception e){e.printStackTrace(); APIError.getGeneralError(request, response, NFAI18NUtil.getInstance().getNbaString("nfa.audit.failure"));}
	}	
		
	
	/**
	 * Enables or disables the selected streams through StreamCatalog and records the outcome in
	 * dataMap. A failed checkValue on newstate or selList only sets "param". An empty selection is
	 * audited and answered with a message.
	 */
	private void updateAlgorithmState(HttpServletRequest request,HashMap dataMap)
	{
		String newState    = request.getParameter("newstate");
 		String selProblems = request.getParameter("selList");
		String res = null;
		if((res = checkValue(newState, 6)) == null && (res = checkValue(selProblems,-1)) == null )
		{
		if(newState != null)
		{
			int newstate  = Integer.parseInt(newState);
			String selStreams =  request.getParameter("selList");
			if(selStreams != null && selStreams.length() > 0)
			{
					String[] stms = selStreams.split(",");
					ArrayList stmids = new ArrayList();
					// The comma list is trimmed item by item and blank items are dropped before
					// the ids are parsed.
					for (int i = 0; i < stms.length; i++)
					{
						if(!stms[i].trim().equals(""))
							stmids.add(new Integer(stms[i].trim()));
					}
					Integer[] stmidlist = (Integer[])stmids.toArray(new Integer[0]);
					StreamCatalog.getInstance().updateState(stmidlist, newstate);					
					// The audit description names the changed streams, looked up from their SID
					// values.
					addToAuditDB("webclient.audit.nfa.manageConfig",Integer.parseInt(newState) == 1?"nfa.audit.enabled":"nfa.audit.disabled", ApiDBUtil.getInstance().fetchProfileName("STREAM", "SID", selProblems, "NAME"), bundle.getString("nfa.algorithmState"),request);		
					dataMap.put("isSuccess",Boolean.TRUE);
					if(NFAEEUtil.getInstance().isCollectorServer() && request.getParameter("collOpt") != null) {
						dataMap.put("msgFwActionName", "NFA_Configure_Manage_Algorithm");
					}
					else {
						MessageProvider.getInstance().hideMessageForAction("NFA_Configure_Manage_Algorithm");
					}
							
			}else{
				addToAuditDB("webclient.audit.nfa.manageConfig","Event_List.Message.Please_select_atleast_one_stream", ApiDBUtil.getInstance().fetchProfileName("STREAM", "SID", selProblems, "NAME"), bundle.getString("nfa.algorithmState"),request);
				 dataMap.put("isSuccessMsg",I18NCatalog.getInstance().getString("Event_List.Message.Please_select_atleast_one_stream"));
			}
		}
		else
		{
			addToAuditDB("webclient.audit.nfa.manageConfig", "nfa.audit.failure", ApiDBUtil.getInstance().fetchProfileName("STREAM", "SID", selProblems, "NAME"), bundle.getString("nfa.algorithmState"),request);
			dataMap.put("isSuccess",Boolean.FALSE);
		  }
		}
		else
		{
			dataMap.put("param",res);
			
		}
 }
	
    /**
     * Sends every problem's streams as built by NbaApiUtil.allProblemStreamList. When that list is
     * empty, the no-enabled-streams message is sent instead.
     */
    private void allProblemStream(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {    	
    	HashMap dataMap = new HashMap();
    	ArrayList pbmStmsMap = com.adventnet.nba.client.api.NbaApiUtil.getInstance().allProblemStreamList(null);
    	if(pbmStmsMap.size() == 0){    		    		
    		dataMap.put("dataListMsg",I18NCatalog.getInstance().getString("Mgmt_List.Message.No_enabled_Streams_available"));
    	}else{
    		dataMap.put("data",pbmStmsMap);	
    		}
   	    params.resp.prop.put("data", dataMap);
  	    params.resp.getMapResponse(params, request, response);

    }
	
	
	/**
	 * Lists streams in the requested state, grouped by base problem. A stream appears only if its
	 * KIND parameter names a data kind in DataKindCatalog. Each row is [id, localized alias,
	 * algorithm image markup], and each group is headed by the localized problem name.
	 */
	private void populateAlgorithm(HttpServletRequest request,HashMap dataMap)
	{
		if(request.getParameter("state") == null){return;}		
		int state           = Integer.parseInt(request.getParameter("state"));
		 StreamCatalog stci         = StreamCatalog.getInstance();
		 ArrayList pbmStmsMap = new ArrayList();
		 Problem[] pbmlist = ProblemCatalog.getInstance().getBaseProblemList();
		 // With no base problems the method returns before setting either data or a message.
		 if(pbmlist == null || pbmlist.length == 0){return;}
		 for(int i = 0;i < pbmlist.length; i++){
			 StreamSet sset = stci.getStreamSet("PROBLEM", pbmlist[i].getName());
			 if(sset == null){continue;}
			 Stream[]      stmlist      = sset.getList();
			 if(stmlist == null || stmlist.length == 0){continue;}
			 ArrayList stmList = new ArrayList();
			 HashMap stmListMap = new HashMap();
			 I18NCatalog i18n = I18NCatalog.getInstance();
			 for(int j = 0; j < stmlist.length;j++){
				 Stream stm = stmlist[j];
				 if(stm == null || !(stm.getState() == state)){continue;}
				 
				ParameterSet pset = stm.getParameterSet();
				Parameter kindparam = pset == null ? null :pset.get("KIND");
				String kind = kindparam == null ? null :kindparam.getValue();
			    
			    DataKind dkind   = DataKindCatalog.getInstance().get(kind);
			    
			    if(dkind == null){continue;}
			    
				ArrayList stmProps = new ArrayList();
				stmProps.add(stm.getId());
				stmProps.add(i18n.getString(NbaUtil.findAndReplace("Stream_ALIAS."+stm.getAlias(), " ", "_")));
				// The image markup is requested with a fixed style limiting it to 20px high and
				// 15px wide.
				String algoType = NbaApiUtil.getInstance().getAlogorithmImage(dkind.getId(), dkind.getAlias(),"'max-height:20px;max-width:15px;'");
				stmProps.add(algoType);
				stmList.add(stmProps);
			 }
			 if(stmList.size() == 0 ){continue;}
			 stmListMap.put("childList",stmList); 
			 stmListMap.put("headerList",i18n.getString(NbaUtil.findAndReplace("Problem."+pbmlist[i].getName(), " ", "_")));
			 pbmStmsMap.add(stmListMap);
		 }
		 // As in populateProblem, an empty result gives the disabled or enabled message according
		 // to whether state is 0.
		 if(pbmStmsMap.size() ==  0)
		 {
			if(state == 0)
			{
				dataMap.put("dataListMsg",I18NCatalog.getInstance().getString("Mgmt_List.Message.No_disabled_Streams_available"));			
			}
			else
			{
				dataMap.put("dataListMsg",I18NCatalog.getInstance().getString("Mgmt_List.Message.No_enabled_Streams_available"));
			}
		
		 }else{
			 dataMap.put("data",pbmStmsMap);
			}
	}
	/**
	 * Update the state of Algorithm/Stream and list the streams of the requested state
	 */
	public void manageAlgorithm(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		// With updateState present, all six parameters must be accepted by checkParams. Without
		// it, only apiKey, task and state are needed, as in manageProblem.
		String[] param = {"apiKey","task","newstate","updateState","selList","state"};
		String updateState = request.getParameter("updateState");
        String res = null;
		res = updateState != null ?  checkParams(param, request.getParameterMap()) : checkParams(new String[] {"apiKey","task","state"}, request.getParameterMap());
		if(res != null)
		{
			APIError.getGeneralError(request, response, res);
			return;
		}
		if((res = checkValue(request.getParameter("state"), 6)) != null)
		{
			APIError.getGeneralError(request, response, res);
			return;
		}
		HashMap dataMap = new HashMap();
		// When updateState is "true", the stream update runs first, so the listing below reflects
		// the new states.
		if(updateState != null && updateState.equals("true")) {
			updateAlgorithmState(request, dataMap);
	        if(dataMap.get("param") != null)
	        {	   
	        	  APIError.getGeneralError(request, response,(String)dataMap.get("param"));
	        	return;
	        }
		}
		this.populateAlgorithm(request, dataMap);
		params.resp.prop.put("data", dataMap);
		params.resp.getMapResponse(params,request,response);
	} 
	
	/**
	 * Admin-only control of the analysis engine by task: block, unblock, stop or restart, in any
	 * letter case. Other tasks are audited and rejected. Stop persists isNBAShutdown as "true",
	 * and unblock-from-stopped and restart persist "false". The response reports the state before
	 * the call, whether the engine now runs, and whether the add-on is enabled.
	 */
	public void updateNBASetting(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		if(!NFACredentialThreadLocal.isUserRole("Administrator"))
		{
			APIError.getGeneralError(request, response,bundle.getString("nfa.userrole"));
			return;
		}
		String[] param = {"apiKey","task"};
		String res = checkParams(param, request.getParameterMap());
		if(res != null)
		{
			APIError.getGeneralError(request, response, res);
 			return;
		}
		
		String task = request.getParameter("task");
		if(!(task.equalsIgnoreCase("restart") || task.equalsIgnoreCase("stop") || task.equalsIgnoreCase("block") || task.equalsIgnoreCase("unblock")))
		{
			NFAAudit.getInstance().addToauditDB("webclient.audit.nfa.updateNBASetting", new Long(-1), "check.param.value", " ( "+bundle.getString("webclient.admin.asamsettings")+" ) ", request);
            APIError.getGeneralError(request, response,"[task] "+bundle.getString("check.param.value"));
 			return;
		}	
		
		ParameterCatalog pci = ParameterCatalog.getInstance();
		// isNBAShutdown is the persisted flag that these tasks rewrite. When it does not exist
		// yet, it is created with the next id above the maximum in EngineParameter.
		Parameter nbaparam = pci.get("isNBAShutdown");		
		
		HashMap dataMap = new HashMap();
		// The state is captured before any action, so PrevState shows the state from before this
		// request.
		int curState = NbaEngine.getInstance().getState();
		int st = 0;
   
		if("block".equalsIgnoreCase(task)) {
			NbaServiceUtil.blockNbaEngine();	
			st = NbaEngine.getInstance().getState();
			
			nfLogger.info("block : new State:"+st);	

		}
		else if("unblock".equalsIgnoreCase(task))
		{
			// Unblock does nothing unless the add-on is enabled. In that case the response still
			// reports the current state.
			if(NbaServiceUtil.isNbaAddOnEnabled()) {

				// A non-empty message means the managed interfaces exceed the licence. That
				// message is returned as a JSON error, the failure is audited, and the engine is
				// left as it was.
				String msg = checkNbaLicenseExceed();
				if(!msg.isEmpty()) {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("error", msg);
					
					NFAAudit.getInstance().addToauditDB("webclient.audit.nfa.updateNBASetting", new Long(-1), "nfa.audit.failure", " ( "+bundle.getString("webclient.admin.asamsettings")+" ) ", request);
					params.resp.sendResponse(response,jsonObj);
					return ;
				}
				
				// From state 0 the engine is started with the configured session name after the
				// flag is cleared. From any other state it is only unblocked.
				if (curState == 0) {
					
					if(nbaparam == null) {
						Object[] prows = NbaQueryUtil.executeSelect("select max(id) from EngineParameter");
						Object[] pcolumns = prows == null ? null:(Object[])(Object[])prows[0];
						int pmaxid = pcolumns == null || pcolumns[0] == null ?0:((Integer)pcolumns[0]).intValue();
						
						nbaparam = new Parameter(new Integer(++pmaxid), "isNBAShutdown", "false");
						pci.updateDB(new Parameter[]{nbaparam});
					}
					else {
						nbaparam.setValue("false");
						pci.updateDB(new Parameter[]{nbaparam});	
					}
					
					NbaServiceUtil.startNbaEngine(NetFlowUtil.nbaSessionName);	
					nfLogger.info(" Nba Engine Started");	
				}
				else {
					 nfLogger.info(" NBA Engine was blocked going to start it");						  
					NbaServiceUtil.UnblockNbaEngine();		
				}
				
			}

			st = NbaEngine.getInstance().getState();
			nfLogger.info("unblock : new State: "+st);	

		} else if("stop".equalsIgnoreCase(task) && NbaServiceUtil.isNbaEngineRunning())
		{
			NbaServiceUtil.stopNbaEngine();
			st = NbaEngine.getInstance().getState();
			nfLogger.info("stop : new State: "+st);
			
			if(nbaparam == null) {
				Object[] prows = NbaQueryUtil.executeSelect("select max(id) from EngineParameter");
				Object[] pcolumns = prows == null ? null:(Object[])(Object[])prows[0];
				int pmaxid = pcolumns == null || pcolumns[0] == null ?0:((Integer)pcolumns[0]).intValue();
				
				nbaparam = new Parameter(new Integer(++pmaxid), "isNBAShutdown", "true");
				pci.updateDB(new Parameter[]{nbaparam});
			}
			else {
				nbaparam.setValue("true");
				pci.updateDB(new Parameter[]{nbaparam});
			}
			
			MessageProvider.getInstance().unhideMessageForAction("NFA_Enable_Attacks");
			MessageProvider.getInstance().unhideMessageForAction("NFA_Devices_Enable_ASAM");
			MessageProvider.getInstance().unhideMessageForAction("NFA_Device_Snapshot_Enable_ASAM");
			MessageProvider.getInstance().unhideMessageForAction("NFA_Interface_Snapshot_Enable_ASAM");
			
		} else if("restart".equalsIgnoreCase(task) && NbaServiceUtil.isNbaAddOnEnabled()) {

			String msg = checkNbaLicenseExceed();
			if(!msg.isEmpty()) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("error", msg);
				
				NFAAudit.getInstance().addToauditDB("webclient.audit.nfa.updateNBASetting", new Long(-1), "nfa.audit.failure", " ( "+bundle.getString("webclient.admin.asamsettings")+" ) ", request);
				params.resp.sendResponse(response,jsonObj);
				return ;
			}
			
			if(nbaparam == null) {
				Object[] prows = NbaQueryUtil.executeSelect("select max(id) from EngineParameter");
				Object[] pcolumns = prows == null ? null:(Object[])(Object[])prows[0];
				int pmaxid = pcolumns == null || pcolumns[0] == null ?0:((Integer)pcolumns[0]).intValue();
				
				nbaparam = new Parameter(new Integer(++pmaxid), "isNBAShutdown", "false");
				pci.updateDB(new Parameter[]{nbaparam});
			}
			else {
				nbaparam.setValue("false");
				pci.updateDB(new Parameter[]{nbaparam});	
			}
			
			NbaServiceUtil.startNbaEngine();		
			NbaServiceUtil.createSession(NetFlowUtil.nbaSessionName);
			st = NbaEngine.getInstance().getState();
			nfLogger.info("restart : new State: "+st);	
			
			
			// The four enable prompts are hidden only when the NFA_Enable_Attacks status is true.
			if(MessageProvider.getInstance().getStatusForAction("NFA_Enable_Attacks")) {
				MessageProvider.getInstance().hideMessageForAction("NFA_Enable_Attacks");
				MessageProvider.getInstance().hideMessageForAction("NFA_Devices_Enable_ASAM");
				MessageProvider.getInstance().hideMessageForAction("NFA_Device_Snapshot_Enable_ASAM");
				MessageProvider.getInstance().hideMessageForAction("NFA_Interface_Snapshot_Enable_ASAM");
				
				if(NFAEEUtil.getInstance().isCollectorServer() && request.getParameter("collOpt") != null) {
					dataMap.put("msgFwActionName", "NFA_Enable_Attacks");
				}
				else if(NFAEEUtil.getInstance().isCollectorServer()){
					// On a collector server without collOpt, the change is pushed to the central
					// server only once. collectorToCentMessage records that it was already sent.
					if(!MessagingUtil.getInstance().collectorToCentMessage.contains("NFA_Enable_Attacks")) {
						NFAEEUtil.getInstance().pushMsgChangeToCS("NFA_Enable_Attacks");
						MessagingUtil.getInstance().collectorToCentMessage.add("NFA_Enable_Attacks");
					}
				}
			}
			
		}

					
		dataMap.put("PrevState",curState);
		
		// NewState is the running flag as a boolean, not the numeric state that PrevState holds.
		dataMap.put("NewState", NbaServiceUtil.isNbaEngineRunning());
		dataMap.put("isNbaAddon",NbaServiceUtil.isNbaAddOnEnabled());	
				
		// The audit marks restart and unblock as enabled and block and stop as disabled. This
		// happens even when stop or restart took no action because its condition failed.
		NFAAudit.getInstance().addToauditDB("webclient.audit.nfa.updateNBASetting", new Long(-1), ("restart".equalsIgnoreCase(task) || "unblock".equalsIgnoreCase(task))?"nfa.audit.enabled":"nfa.audit.disabled", " ( "+bundle.getString("webclient.admin.asamsettings")+" ) ", request);
		params.resp.prop.put("data", dataMap);
		params.resp.getMapResponse(params, request, response);
		
	}
	
	/**
	 * Admin-only status query. It returns the add-on flag as 1 or 0, the numeric engine state, and
	 * whether engine management is allowed.
	 */
	public void getNBAAddonStatus(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!NFACredentialThreadLocal.isUserRole("Administrator"))
		{
			APIError.getGeneralError(request, response,bundle.getString("nfa.userrole"));
			return;
		}
		HashMap dataMap = new HashMap();
		if(NbaServiceUtil.isNbaAddOnEnabled()) {
			dataMap.put("NbaAddon", 1);
		} else {
			dataMap.put("NbaAddon", 0);
		}
		dataMap.put("NbaState", NbaEngine.getInstance().getState());
		dataMap.put("isNBAManaged", com.adventnet.netflow.utils.IfInfo.getIfInfoInstance().allowNBAManage());
		params.resp.prop.put("data", dataMap);
		params.resp.getMapResponse(params, request, response);
	}
	
	private void getBaseProblemList(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		
		params.resp.prop.put("data", NbaApiUtil.getInstance().getBaseProblemList());
		params.resp.getListResponse(params, request, response);
	}
	
	/**
	 * Refreshes the licence data, then compares the managed interface count with the licensed
	 * count. The result is an empty string when within the limit. Otherwise it is the localized
	 * message with "{0}" replaced by the excess, so 10 licensed and 12 managed gives "2".
	 */
	private String checkNbaLicenseExceed()
	{
		com.adventnet.netflow.utils.IfInfo.getIfInfoInstance().checkLicense();
		int totalLicensedAttackCnt = com.adventnet.netflow.utils.IfInfo.getIfInfoInstance().getNbaInterfaceCount();
		int managedAttackCount = com.adventnet.netflow.utils.IfInfo.getIfInfoInstance().getManageNbaIfCount();
		String msg = "";
		if(managedAttackCount > totalLicensedAttackCnt) {
			msg = bundle.getString("nba.licenseExceeded").replace("{0}", String.valueOf(managedAttackCount - totalLicensedAttackCnt));
		}
		return msg;
	}

	  /**
	   * Writes an audit entry under the fixed message key "nfa.audit.state" with id -1. The
	   * description array holds the localized message, the state label and the affected names, in
	   * that order.
	   */
	  private void addToAuditDB(String operationID, String message, String desc, String state, HttpServletRequest req) {
		  Object[] description = new Object[] { NFAI18NUtil.getInstance().getNbaString(message), state, desc };
		  NFAAudit.getInstance().addToauditDB(operationID, new Long(-1), "nfa.audit.state", description, req);
	  }
	
}
