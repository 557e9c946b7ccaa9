/*
 * Serves the flow-event API calls: a paged event list, one event's details, a status change or
 * delete, an existence check, and a flow troubleshoot report for an event. Each handler validates
 * its parameters with checkParam or reads them directly, builds SQL through NbaApiQueryUtil or
 * inline text, and runs it. It then puts a map or list under "data" in params.resp.prop before
 * calling getMapResponse or getListResponse, or sends a JSON message directly. processEvents turns
 * raw event rows into maps for both the list call and evertListForPDF. The rdBean, rdUtil and
 * bundle fields are shared by every request this handler instance serves.
 */
package com.adventnet.nba.client.api.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.widgets.SnapshotDetails;
import com.adventnet.nba.client.api.NbaApiQueryUtil;
import com.adventnet.nba.client.api.NbaApiUtil;
import com.adventnet.nba.client.util.NbaQueryUtil;
import com.adventnet.nba.meta.DataKind;
import com.adventnet.nba.meta.DataKindCatalog;
import com.adventnet.nba.meta.Field;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.nba.meta.I18NCatalog;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterCatalog;
import com.adventnet.nba.meta.Problem;
import com.adventnet.nba.meta.ProblemCatalog;
import com.adventnet.nba.meta.ProblemClass;
import com.adventnet.nba.meta.ProblemClassCatalog;
import com.adventnet.nba.meta.SeverityCatalog;
import com.adventnet.nba.meta.StatusCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.util.NbaUtil;
import com.adventnet.netflow.api.APIUtil;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.api.ApiRequestParams;
import com.adventnet.netflow.api.handler.DefaultApiHandler;
import com.adventnet.netflow.beans.ReportDetailsBean;
import com.adventnet.netflow.beans.ReportDetailsUtil;
import com.adventnet.netflow.flow.collector.NbaServiceUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.Router;
import com.adventnet.netflow.flow.util.TimeZoneUtil;
import com.adventnet.netflow.meta.NFAI18NUtil;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Api Implementation for get the Event flow alert details 
 **/
public class NbaEventReportHandler extends DefaultApiHandler {
	
    /**
     * Used only to log the SQL text each handler builds, at info level.
     */
    private static Logger nfLogger = java.util.logging.Logger.getLogger(NbaEventReportHandler.class.getName());
	/**
	 * Passed to getApiTime to resolve the request's time window, and used by
	 * getNbaTroubleShootReport to fetch the flow rows.
	 */
	ReportDetailsBean rdBean = new ReportDetailsBean();
	ReportDetailsUtil rdUtil = new ReportDetailsUtil();
	/**
	 * The locale is read from NetFlowUtil.Localevalue once, when the handler is created, so later
	 * changes to that value do not reach bundle.
	 */
	Locale loc = new Locale(NetFlowUtil.Localevalue);
	/**
	 * Supplies the "ipsla.TimeCond" message sent when the requested time range is empty or
	 * reversed.
	 */
	ResourceBundle bundle = ResourceBundle.getBundle("resources/ApplicationResources", loc);

    /**
     * Counts the matching events first, then fetches one page of them, so the page total and the
     * "No Data Available" reply both come from the count query.
     */
    public void getEventReportList(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// These are the accepted parameter names; a non-empty checkParam result is sent back as
    	// error 5002 and nothing is queried.
    	String[] param = {"apiKey","TimeFrame","StartTime","EndTime","status","oper","criteriaList","showIP","page","rows","nd","_search","sortByColumn","sortByType"};
		String res = checkParam(param, request.getParameterMap());
		if (!"".equalsIgnoreCase(res)) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5002, res));
		} else {
    		HashMap dataMap = new HashMap();
    		NFAI18NUtil i18n = NFAI18NUtil.getInstance();
    		// When the add-on is enabled but the service has not started, only a localized message
    		// is returned and no query is run.
    		if(NbaServiceUtil.isNbaAddOnEnabled() && !NbaServiceUtil.isNbaStarted){
    			dataMap.put("message", i18n.getString("webclient.inventory.enableAsam"));
    			params.resp.prop.put("data", dataMap);
    	        params.resp.getMapResponse(params,request, response);
    		}else{
		    String tZone= getTZone(request, response);
		    String startTime= request.getParameter("StartTime");
	        String endTime= request.getParameter("EndTime");
	        String timeFrame= request.getParameter("TimeFrame");
	        
	        // The range must be non-null with its start strictly before its end; any other case
	        // falls to the final else branch, which returns the range and the time-condition
	        // message.
	        long[] time = getApiTime(request, tZone, rdBean);
	        if(time != null && time[0] < time[1]){
	        String[] stEdTime= APIUtil.getInstance().getStartEndTimeStamp(time, tZone);
		       // A "{}" in advancedFilters is stripped, so an empty JSON object becomes an empty
		       // filter string; a missing parameter also gives "".
		       String filter = request.getParameter("advancedFilters") != null ? request.getParameter("advancedFilters").replace("{}","") : "";
		       HashMap fMap = (HashMap) getFilterMap(filter);		 
		       // A DeviceID adds a TRANSITS criterion built from elements 7 and 5 of the interface
		       // info row, stored as the request attribute "criteriaList" for the query builder.
		       if (request.getParameter("DeviceID") != null) {
		        	String infID= request.getParameter("DeviceID");
		    	    ArrayList data = ApiDBUtil.getInstance().getIntfInfo(infID);
		    	    String argument = "(TRANSITS,"+ data.get(7)+" ("+data.get(5)+"))";
		    	    request.setAttribute("criteriaList", argument);
		          }
		          // This block runs after the DeviceID block and sets the same attribute, so when
		          // both IDs are given the router criterion replaces the interface one.
		          if (request.getParameter("RouterID") != null) {
		        	  String rID= request.getParameter("RouterID");
		        	  ArrayList data = (ArrayList) ApiDBUtil.getInstance().getRouterInfo(rID).get(0);
		        	  String argument ="(TRANSITS,"+ data.get(1)+")";
		        	  request.setAttribute("criteriaList", argument);
		          }		          
		       // The query builders append bind values to whereCri in placeholder order, and the
		       // same list is passed to the executor with the query.
		       LinkedList whereCri = new LinkedList();
		       String totRecquery= NbaApiQueryUtil.getTotalRecordsQuery(request, tZone, "NBA_FE",fMap,whereCri); 
		       nfLogger.info(" Total Event Query :"+totRecquery);
		       String recds= NbaApiQueryUtil.executeQueryForSingleValue(totRecquery, false, whereCri);
		       int totRecds = 0, totRecds1 = 0;
		       // An empty result string counts as zero records; Integer.valueOf throws on any
		       // non-numeric text.
		       totRecds1 = recds.length() > 0 ?  Integer.valueOf(recds) : 0;
		       if(totRecds1 == 0){		    	  
		    	   JSONObject obj= new JSONObject();
		    	   obj.put("message", "No Data Available");
		    	   obj.put("startTime", stEdTime[0]);
		    	   obj.put("endTime", stEdTime[1]);
		    	   params.resp.sendResponse(response, obj.toString());
		       }else{
		    	   // Cleared so the list query's placeholders are not matched against the bind
		    	   // values left over from the count query.
		    	   whereCri.clear();
			       // The total record count is passed in, so the list query builder can use it to
			       // size the page.
			       String query= NbaApiQueryUtil.getFlowEventQuery(request, tZone, fMap, totRecds1, whereCri); 
			       nfLogger.info(" Event List Query :"+query);
			       Object[] rs = NbaQueryUtil.executeSelect(query, whereCri);
			       if(rs == null || rs.length == 0){
			    	   JSONObject obj= new JSONObject();
			    	   obj.put("message", "No Data Available");
			    	   obj.put("startTime", stEdTime[0]);
			    	   obj.put("endTime", stEdTime[1]);
			    	   params.resp.sendResponse(response, obj.toString());
			       }else{
			        // A row count above rcount is taken to mean another page exists; that extra
			        // row is reported through "nextPage" and left out of the output by limit.
			        int rowCnt = rs.length;
			        int startRow=0;	
			    	int tot_pages=0;
			        // The page number comes from "pageCount", not from the accepted "page"
			        // parameter, and defaults to 1.
			        String pcount= request.getParameter("pageCount") != null ? request.getParameter("pageCount"):"1"; 
			        int rcount= request.getParameter("rows") != null ? Integer.parseInt(request.getParameter("rows")) :100;
			        // Ceiling division gives the page total: 250 records at 100 rows is 2 plus 1,
			        // so 3 pages, while 200 records gives exactly 2. A "rows" value of 0 throws
			        // ArithmeticException.
			        tot_pages = totRecds1 % rcount == 0 ? (totRecds1 / rcount) : (totRecds1 / rcount) + 1;		        
			        dataMap.put("total", tot_pages);
			        dataMap.put("page", Integer.parseInt(pcount));
			        // This holds the page size only until the event list replaces it under the
			        // same key further down.
			        dataMap.put("rows", rcount);
			        dataMap.put("nextPage", rowCnt > rcount);
			        dataMap.put("records", totRecds1);
			        dataMap.put("startTime", stEdTime[0]);
			 		dataMap.put("endTime", stEdTime[1]);		    	  
			        ArrayList elist = new ArrayList(rcount);
			        int limit =0,i=0;
			        // For dbType 0 or 2 the result holds only the current page, so limit is the
			        // row count less any extra row: 101 rows at 100 per page gives limit 100.
			        if(NetFlowUtil.dbType ==0 || NetFlowUtil.dbType ==2){
			        	limit = rowCnt > rcount ? rowCnt -1 : rowCnt;	            	
			        }else{
			        	// For dbType 1 the limit is tested against rcount times the page: page 2
			        	// at 100 rows with 201 rows gives 200. Any other dbType leaves limit at 0,
			        	// so no events are converted.
			        	if(NetFlowUtil.dbType == 1){
			            	i = (Integer.parseInt(pcount)-1)*rcount;			            	
			            	limit = rowCnt > rcount * Integer.parseInt(pcount) ? rowCnt -1 : rowCnt; 
			            }
			        }
			        processEvents(request, rs, tZone, limit, elist);
			        // Overwrites the page size stored earlier, so the response's "rows" is the
			        // list of event maps.
			        dataMap.put("rows", elist);	
				    params.resp.prop.put("data", dataMap);
			        params.resp.getMapResponse(params,request, response);
			        }
		       }
	        }else{
	        	HashMap errmapResp1 = new HashMap();
	        	APIUtil.getInstance().addStartEndTime(errmapResp1, time, tZone,request);
	        	errmapResp1.put("message", bundle.getString("ipsla.TimeCond"));
	        	params.resp.prop.put("data", errmapResp1);
		        params.resp.getMapResponse(params,request, response);
	        }
    	}
	    } 
   	
    }
    
    /**
     * Converts the first limit rows of rs into maps and appends them to eList in order. Each row
     * is an Object[] whose fixed positions hold the event ID, stream, problem, resource, summary,
     * severity, times, status, data kind, counts, problem class and hits. Rows that are null or
     * have fewer than 14 columns are skipped.
     */
    public void processEvents(HttpServletRequest request, Object[] rs, String tZone, int limit, ArrayList eList) {
    	ParameterCatalog pci = ParameterCatalog.getInstance();
        Parameter ofnLocnP = (Parameter) pci.get("OFN_LOCN_MODE");
        Parameter tgtLocnP = (Parameter) pci.get("TGT_LOCN_MODE");

        // When either location-mode parameter is missing, mode 3 is used; a present value must
        // parse as an integer or NumberFormatException is thrown.
        int ofnlocnmode = (ofnLocnP == null) ? 3 : Integer.parseInt(ofnLocnP.getValue());
        int tgtlocnmode = (tgtLocnP == null) ? 3 : Integer.parseInt(tgtLocnP.getValue());
		// Taken once per call, so every event in one list reports the same "ctTime".
		Timestamp ctTime = new Timestamp(System.currentTimeMillis());                
		for(int i = 0; i < limit ; i++){
			Object[] values = (Object[])(Object[])rs[i];
			if(values != null && values.length >= 14){
				HashMap e = new HashMap();
				e.put("evid", (Integer)values[0]);
				Problem pbm = ProblemCatalog.getInstance().get((Integer) values[2]);
				String summary = null;
				// The summary column arrives as a String for dbType 0 or 2 and as a Clob for
				// dbType 1. The Clob is read whole from position 1, since Clob positions are
				// 1-based. A failed read leaves summary null, so that event gets no location keys.
				if(NetFlowUtil.dbType ==2 || NetFlowUtil.dbType==0){
					summary = (String)values[4];
				}else if (NetFlowUtil.dbType == 1) {
					try {
						Clob c = (Clob)values[4];
						summary= c.getSubString(1, new Long(c.length()).intValue());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
	            Integer stmId = (Integer)values[1];
	            e.put("streamid", stmId);
	            Integer sevid = (Integer)values[5];
	            e.put("sevid",sevid);
	            e.put("Severity",SeverityCatalog.getInstance().getName(sevid));
	            // GenTime is formatted in the request's zone and locale, while Starton and ctTime
	            // are formatted with no zone and Endon with tZone.
	            e.put("GenTime", TimeZoneUtil.getFormattedDate((Timestamp) values[6], tZone, request.getLocale()));
	            e.put("Starton", NbaApiUtil.getInstance().getDateStringWithoutTZ((Timestamp) values[6],null));
	            e.put("ctTime", NbaApiUtil.getInstance().getDateStringWithoutTZ(ctTime,null));
	            e.put("Endon",NbaApiUtil.getInstance().getDateStringWithoutTZ((Timestamp) values[7],tZone));
	            Integer statusid = (Integer)values[8];
	            e.put("Statusid",statusid);
	            e.put("Status",StatusCatalog.getInstance().getName(statusid));
	            DataKind dkind = DataKindCatalog.getInstance().get((Integer)values[9]);
	            e.put("AlgorithmId",dkind.getId());
	            e.put("AlgorithmType",NbaApiUtil.getInstance().getAlogorithmImage(dkind.getId(),dkind.getAlias(),"'max-height:20px;max-width:15px;'"));
	            // Each count column is text whose part before the first colon is the count, so a
	            // value such as "3: [...]" yields "3".
	            e.put("OffendersCnt", ((String)values[10]).split(":")[0]);
	            e.put("TargetsCnt", ((String)values[11]).split(":")[0]);
	            e.put("RoutedViaCnt", ((String)values[12]).split(":")[0]);
	            ProblemClass pbmcls = ProblemClassCatalog.getInstance().get((Integer)values[13]);
	            e.put("ProblemClass",pbmcls.getName());
	            // The colour code is picked by a case-insensitive match on the class name:
	            // "Suspect Flows" gives 5, "Bad Src-Dst" gives 4, "scans" gives 3, and every other
	            // class gives 2.
	            e.put("clrCode",("Suspect Flows".equalsIgnoreCase(pbmcls.getName()) ? 5 : ("Bad Src-Dst".equalsIgnoreCase(pbmcls.getName()) ? 4 : ("scans".equalsIgnoreCase(pbmcls.getName())? 3 : 2))));
	            e.put("PbmClassId",pbmcls.getId());
	            e.put("Hits",(Long) values[14]);
	            e.put("ProblemId",pbm.getId());
	            e.put("resource", (String)values[3]);
	            
	            // The key is "Problem." plus the problem name with spaces turned into underscores,
	            // so a name "A B" looks up "Problem.A_B".
	            e.put("Problem", NFAI18NUtil.getInstance().getString("Problem."+NbaUtil.findAndReplace(pbm.getName(), " ", "_")));
	            e.put("BaseProblem", pbm.getBaseProblem());
	            if (summary != null) {
                    // The summary is split on '>'. In each piece every '<' becomes a space and
                    // each CRLF becomes " <br> " before trimming. The third piece, index 2, is
                    // read as the location text.
                    String[] splitups = summary.split(">");
                    for (int j = 0; j < splitups.length; j++) {
                        splitups[j] = splitups[j].replace('<', ' ').replaceAll("\r\n", " <br> ").trim();
                    }
                    // Location parsing needs at least three pieces; with fewer, both location
                    // strings fall back to the NA placeholder below.
                    boolean islocav = splitups != null && splitups.length > 2;
                    String ofnlocns, tgtlocns;
                    ofnlocns = !islocav ? null : NbaApiUtil.getInstance().parseOffenderLocations(splitups[2],
                            ofnlocnmode);
                    tgtlocns = !islocav ? null : NbaApiUtil.getInstance().parseTargetLocations(splitups[2],
                            tgtlocnmode);

                    // The placeholder contains "(NA)", so the loops below still yield the name
                    // "Not Available(NA)" and the code "NA" instead of leaving the keys null.
                    if (ofnlocns == null) {
                        ofnlocns = "Not Available(NA)";
                    }
                    if (tgtlocns == null) {
                        tgtlocns = "Not Available(NA)";
                    }
                    String ofnnames = null;
                    String ofncodes = null;
                    // Each ", "-separated entry that contains "(" adds the whole trimmed entry as
                    // a name and the text between its first "(" and first ")" as a code. "X (A), Y
                    // (B)" gives the names "X (A), Y (B)" and the codes "A, B"; entries without
                    // "(" are skipped.
                    String[] ofnlocnList = ofnlocns.split(", ");
                    for (int j = 0; j < ofnlocnList.length; j++) {
                        String locn = ofnlocnList[j];
                        if (locn.indexOf("(") != -1) {
                            String name = locn;
                            String code = locn.substring(locn.indexOf("(") + 1, locn.indexOf(")"));
                            ofnnames = (ofnnames == null) ? name.trim() : ofnnames + ", " + name.trim();
                            ofncodes = (ofncodes == null) ? code.trim() : ofncodes + ", " + code.trim();
                        }
                    }
                    e.put("ofnnames", ofnnames);
                    e.put("ofncodes", ofncodes);

                    String tgtnames = null;
                    String tgtcodes = null;
                    // Same parsing as for offenders, applied to the target locations.
                    String[] tgtlocnlist = tgtlocns.split(", ");
                    for (int j = 0; j < tgtlocnlist.length; j++) {
                        String locn = tgtlocnlist[j];
                        if (locn.indexOf("(") != -1) {
                            String name = locn;
                            String code = locn.substring(locn.indexOf("(") + 1, locn.indexOf(")"));
                            tgtnames = (tgtnames == null) ? name.trim() : tgtnames + ", " + name.trim();
                            tgtcodes = (tgtcodes == null) ? code.trim() : tgtcodes + ", " + code.trim();
                        }
                    }
                    e.put("tgtnames", tgtnames);
                    e.put("tgtcodes", tgtcodes);
                }
				// Events whose summary is null are still added, just without the ofn/tgt name and
				// code keys.
				eList.add(e);
			}
		}
    }
    
    /**
     * Fetches up to "rows" events (default 100) with no filter map, converts every returned row,
     * and stores them under "attackrows" in the caller's map. An empty or null result leaves the
     * map unchanged.
     */
    public void evertListForPDF(HttpServletRequest request, String tZone, HashMap map) {
			int rcount = Integer.parseInt(request.getParameter("rows") != null ? request.getParameter("rows") : "100");
		       LinkedList whereCri = new LinkedList();
		       String query = NbaApiQueryUtil.getFlowEventQuery(request, tZone, null, rcount, whereCri); 
		       nfLogger.info(" Event List Query :"+query);
		       Object[] rs = NbaQueryUtil.executeSelect(query, whereCri);		       
		       if(rs == null || rs.length == 0){		    	   
		       }else{
		    	   ArrayList elist =new ArrayList(); 
		    	   processEvents(request, rs, tZone, rs.length, elist);
		    	   map.put("attackrows", elist);
		       }
   
	}

    /**
	 * Method to get Event Details for the given Event Id
     */
	public void getEventDetails(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// These are the accepted names. "showDNS" takes precedence over "ResolveDNS", and
		// "ApiReqFor" narrows the output: empty returns every section, while Offenders, Targets,
		// Connections, Summary, TrafficSrc or FieldDetails keep only that section.
		String[] param = {"apiKey","evid","showDNS","ResolveDNS"};
		String evid= request.getParameter("evid");
		String resDNS = request.getParameter("showDNS") != null ? request.getParameter("showDNS") : request.getParameter("ResolveDNS");
		boolean showDNS= "true".equalsIgnoreCase(resDNS) ? true : false; 
		String apiFor= request.getParameter("ApiReqFor") != null ? request.getParameter("ApiReqFor") : ""; 		
		String res = checkParam(param, request.getParameterMap());
		if (!"".equalsIgnoreCase(res)) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5002, res));
		} else {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList edList= null;
		HashMap dataMap = new HashMap();
		String tZone = getTZone(request, response);
		// The time window only sets the reported start and end strings here; it is not checked for
		// order and does not filter the query.
		long[] time = getApiTime(request, tZone, rdBean);
		String[] tmeString = APIUtil.getInstance().getStartEndTimeStamp(time, tZone);
		dataMap.put("startTime", tmeString[0]);
		dataMap.put("endTime", tmeString[1]);
		NbaApiUtil nbaapiInst = NbaApiUtil.getInstance();
		I18NCatalog i18n = I18NCatalog.getInstance(); 
		NFAI18NUtil nfai18n = NFAI18NUtil.getInstance();
		try {
			// The event ID is bound as an int; a non-numeric evid throws inside the try, so the
			// caller gets "No Data Available".
			String query = NbaApiQueryUtil.getEventDetailQuery();
			nfLogger.info(" EventDetails Query:"+query);
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.prepareStatement(query);
			stmt.setInt(1, Integer.parseInt(evid));
			rs = stmt.executeQuery();
			// Only the first row is read. Columns 2 to 9 hold the fixed event attributes and
			// column 10 the summary; the loop further down treats every later column as a named
			// field.
			if (rs.next()) {
				int column = rs.getMetaData().getColumnCount();
				int i;
				Object value;
				edList = new ArrayList();
				 String ripFName=null;
		     	 String ripFValue=null;
		     	 HashMap feDetails= new HashMap();
		     	 Integer statusid= (Integer)rs.getObject(2);
		     	 Integer kind= (Integer)rs.getObject(3);
		     	 Integer stmid= (Integer)rs.getObject(4);
		     	 Integer pbmid= (Integer)rs.getObject(5);
		     	 Integer pbmclsid= (Integer)rs.getObject(6);
		     	 Integer sevid= (Integer)rs.getObject(7);		     	 
		     	 Timestamp starton=(Timestamp)rs.getObject(8);
		     	 Timestamp endon=(Timestamp)rs.getObject(9);
		     	 ArrayList summList= new ArrayList();
		     	 HashMap esummDetails= new HashMap();
		     	 feDetails.put("evid",evid);
		     	 // Entries in esummDetails come from getValueList with a label and a value;
		     	 // getSummaryList later swaps the label at index 0 for a localized one.
		     	 esummDetails.put("EventID", nbaapiInst.getValueList("Event Id", evid));
		     	 feDetails.put("sevid",sevid);
		     	 feDetails.put("Severity",SeverityCatalog.getInstance().getName(sevid));
		     	 feDetails.put("GenTime",nbaapiInst.getDateString(starton, tZone));
		     	 feDetails.put("EndonTZ",nbaapiInst.getDateString(endon, tZone));
		     	 feDetails.put("StartOn", starton);
		     	 feDetails.put("EndOn", endon);
		     	 feDetails.put("Statusid",statusid);
		     	 String st=StatusCatalog.getInstance().getName(statusid);
		     	 feDetails.put("Status",st);
		     	 DataKind dkind = DataKindCatalog.getInstance().get(kind);
		     	 esummDetails.put("Status", nbaapiInst.getValueList("Status", st));
		     	 feDetails.put("AlgorithmId",dkind.getId());
		     	 feDetails.put("AlgorithmType",dkind.getAlias());
		     	 // Catalog keys are built by prefixing a category and turning spaces into
		     	 // underscores, as for the problem key in processEvents.
		     	 String i18ndkind= i18n.getString(NbaUtil.findAndReplace("Data_Kind."+dkind.getAlias(), " ", "_"));
		     	 esummDetails.put("Algorithm", nbaapiInst.getValueList("Aggregation Used", i18ndkind));
		     	 feDetails.put("Problem",ProblemCatalog.getInstance().get(pbmid).getName() );
		     	 feDetails.put("PbmId",pbmid);
		     	 feDetails.put("PbmClassId",pbmclsid);
		     	 feDetails.put("ProblemClass",ProblemClassCatalog.getInstance().get(pbmclsid).getName());
		     	 String i18nPClass= i18n.getString(NbaUtil.findAndReplace("Problem_Class."+(String)feDetails.get("ProblemClass"), " ", "_"));
		     	 esummDetails.put("ProblemClass",nbaapiInst.getValueList("Problem Class",i18nPClass));
		     	 // The event time is the start and end, each formatted without a zone, joined by
		     	 // "--".
		     	 String eventTime= nbaapiInst.getDateStringWithoutTZ(starton, tZone)+"--"+nbaapiInst.getDateStringWithoutTZ(endon, tZone);
		     	 esummDetails.put("EventTime", nbaapiInst.getValueList("Event Time",eventTime));
		     	 Stream stm = StreamCatalog.getInstance().get(stmid);
		     	 // The summary's '>'-separated pieces follow a fixed layout. In piece 1 the second
		     	 // CRLF line carries the resource, taken as the text between the first and second
		     	 // colon after "Resource:". Missing pieces or lines throw and end in the "No Data
		     	 // Available" reply.
		     	 String summary=(String)rs.getString(10);
		     	 if (summary != null) {
	                    String[] splitups = summary.split(">");
	                    String emsg = splitups[1];
	                    String[] emsglist = emsg.split("\r\n");
	                    StringBuilder location = new StringBuilder();
	                    String stmAlias = i18n.getString(NbaUtil.findAndReplace("Stream_ALIAS."+stm.getAlias(), " ", "_"));
	                    String rsrc = emsglist[1].split("Resource:")[1].split(":")[1];
	                    String eTime = TimeZoneUtil.getFormattedDate(starton, tZone, i18n.getLocale(), Boolean.TRUE);
	                    Object[] msgObj = new Object[] {stmAlias, rsrc, eTime};
	                    // The message is formatted from the stream's localized alias, the resource
	                    // and the localized start time, in that argument order.
	                    String eventMsg = nfai18n.getString("EventDetails.Event_Message", msgObj);
	                    dataMap.put("EventMsg",eventMsg);
	                    feDetails.put("EventMsg",eventMsg);
	                    for (int j = 0; j < splitups.length; j++) {
	                        splitups[j] = splitups[j].replace('<', ' ');
	                        if (j == 0) {
	                            String[] offtgts = splitups[j].split("\r\n");
	                            String ipVal = (offtgts[1].split("\\[")[1]).replace("]", "");
	                            if("".equals(apiFor) || "Offenders".equalsIgnoreCase(apiFor)){
	                        	 dataMap.put("Offenders", nbaapiInst.getIpDetails(ipVal,showDNS));
	                            ipVal = (offtgts[2].split("\\[")[1]).replace("]", "");
	                            }
	                            if("".equals(apiFor) || "Targets".equalsIgnoreCase(apiFor)){
	                        	ipVal = "Targets".equalsIgnoreCase(apiFor) ? (offtgts[2].split("\\[")[1]).replace("]", ""): ipVal;
	                        	dataMap.put("Targets", nbaapiInst.getIpDetails(ipVal,showDNS));
	                            }
	                            if("".equals(apiFor)){
	                        	dataMap.put("RoutedVia", (offtgts[3].split("\\[")[1]).replace("]", ""));
	                            }
	                            // The routed-via list is split on commas into routeviaList, which
	                            // is returned only when ApiReqFor is empty.
	                            String routevia = (offtgts[3].split("\\[")[1]).replace("]", "");
	                            String[] routeviaArray = routevia.split(",");
	                            if("".equals(apiFor)){
	                        	ArrayList routeviaList= new ArrayList<String>(Arrays.asList(routeviaArray));
	                        	dataMap.put("routeviaList", routeviaList);
	                            }
	                            // The threshold text after the first colon has "ge" and "exceeded"
	                            // replaced by localized wording before it goes to both dataMap and
	                            // the summary.
	                            String aggEStr=offtgts[5].split(":")[1].replace("ge", NFAI18NUtil.getInstance().getString("Attack.Threshold.ge")).replace("exceeded", NFAI18NUtil.getInstance().getString("Attack.Threshold.exceeded"));
	                            dataMap.put("EventAgg", aggEStr);
	                            esummDetails.put("EventAgg", nbaapiInst.getValueList("Aggregation Threshold", aggEStr));
	                            if(offtgts.length > 7){
	                            // The heuristics text has "ge" replaced by a fixed English phrase,
	                            // not a localized one.
	                            String heuStr=offtgts[6].split(":")[1].replace("ge", " greater than equal to ");
	                            dataMap.put("HeuAgg", heuStr);
	                            esummDetails.put("HeuAgg", nbaapiInst.getValueList("Heuristics Threshold", heuStr));
	                           }
	                        } else if (j == (splitups.length - 1)) {
	                            String[] locs = splitups[j].split("\r\n");
	                            if("".equals(apiFor) || "Offenders".equalsIgnoreCase(apiFor)){
	                            dataMap.put("Offender_Geo", locs[0]);
	                            dataMap.put("Offender_Topo", locs[2]);
	                            }
	                            if("".equals(apiFor) || "Targets".equalsIgnoreCase(apiFor)){
	                            dataMap.put("Target_Geo",locs[1]);
	                            dataMap.put("Target_Topo",locs[3]);
	                            }
	                      }
	                    }
	                }
		     	 
				// Index i is 0-based while JDBC columns are 1-based, so starting at 10 reads
				// column 11 onward. Columns of type citext are read with getString, all others
				// with getObject, and null values are skipped.
				for (i = 10; i < column; i++) {
					if(rs.getMetaData().getColumnTypeName(i+1).equalsIgnoreCase("citext")){
						value = rs.getString(i + 1);
					}else{
						value = rs.getObject(i + 1);
					}
					if (value != null ) {
						String fname = rs.getMetaData().getColumnName(i + 1);
						Field f = FieldCatalog.getInstance().get(fname);
						// A column with no catalog entry uses its own name as the alias and is
						// ignored by the branches below, since they all need a Field.
						String falias= f == null ? fname : f.getAlias();
						// The router-IP field is held back instead of listed, and is turned into
						// "RouterField" after the loop.
						if (f != null &&  (f.getId().equals(FieldCatalog.getInstance().getId("LDIST_RIP")))){
							ripFName=falias;
							ripFValue=value.toString();
						}else{							
						// All four octet fields are rendered by getVolumeString; if the conversion
						// fails, the raw value is kept.
						if (f != null && (f.getId().equals(FieldCatalog.getInstance().getId("SUM_OCTETS"))||f.getId().equals(FieldCatalog.getInstance().getId("REQ_SUM_OCTETS")) || f.getId().equals(FieldCatalog.getInstance().getId("TRESP_SUM_OCTETS")) || f.getId().equals(FieldCatalog.getInstance().getId("ORESP_SUM_OCTETS")))) {
							try {
								value = nbaapiInst.getVolumeString((Long)value);
							} catch (Exception nfe) {
								nfe.printStackTrace();
							}
						}else{
							// On MSSQL the connection-list field arrives as a Clob and is read
							// into a String, so the split below works on text.
							if(f != null && NbaQueryUtil.getDbType().equals("mssql") && (f.getId().equals(FieldCatalog.getInstance().getId("LDIST_CONN")))){
							try {
								Clob c = (Clob)value;
								value = c.getSubString(1, new Long(c.length()).intValue());
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							}
					        	
						}
						ArrayList ed = new ArrayList(2);
						if (f != null) {
							String fcount = "0";
							String[] strlist = null;
							// The connection field reads "count: [list]": splitting on ": [" gives
							// the count and the list, whose brackets are stripped before
							// getConnDetails. This field is never added to eData.
							if (f.getId().equals(FieldCatalog.getInstance().getId("LDIST_CONN"))) {
								strlist = (value.toString()).split(": \\[");
								fcount = strlist[0];
								if("".equals(apiFor)){
								dataMap.put("ConnCount", fcount);
								dataMap.put("ConnMsg", falias);
								}
								if("".equals(apiFor) || "Connections".equalsIgnoreCase(apiFor)){
								dataMap.put("ConnList", nbaapiInst.getConnDetails(strlist[1].replace("[", "").replace("]", ""), showDNS));
								}
							 // Source and destination endpoint counts are taken from element 0 of
							 // each list, and only when the list has at least two elements.
							 ArrayList seplist= nbaapiInst.getSepDetails(value.toString(), false);
							 if(seplist.size() >= 2 && ("".equals(apiFor) || "Summary".equalsIgnoreCase(apiFor))){
							  dataMap.put("SepCount",(Integer)seplist.get(0));
							 }
							 ArrayList deplist= nbaapiInst.getDepDetails(value.toString(), false);
							 if(deplist.size() >= 2 && ("".equals(apiFor) || "Summary".equalsIgnoreCase(apiFor))){
							  dataMap.put("DepCount",(Integer)deplist.get(0));
							 }
							} else if("LDIST_SIP".equalsIgnoreCase(fname)){
								strlist = (value.toString()).split(": \\[");
								fcount = strlist[0];
								if("".equals(apiFor) || "Summary".equalsIgnoreCase(apiFor)){
								dataMap.put("SipCount", fcount);
								}
								ed.add(i18n.getString("Field."+NbaUtil.findAndReplace(falias, " ", "_")));
								ed.add(value.toString());
								edList.add(ed);
							}else if("LDIST_DIP".equalsIgnoreCase(fname)){
								strlist = (value.toString()).split(": \\[");
								fcount = strlist[0];
								if("".equals(apiFor) || "Summary".equalsIgnoreCase(apiFor)){
								dataMap.put("DipCount", fcount);
								}
								ed.add(i18n.getString("Field."+NbaUtil.findAndReplace(falias, " ", "_")));
								ed.add(value.toString());
								edList.add(ed);
							}else if("LDIST_SPORT".equalsIgnoreCase(fname)){
								// SportCount is used together with the SipCount already in
								// dataMap, so the LDIST_SIP column must come before LDIST_SPORT;
								// otherwise parseInt gets null and the whole call fails. With 4
								// source IPs and 3 ports SepTot is 12, and with 0 ports it is 4.
								strlist = (value.toString()).split(":");
								fcount = strlist[0];
								if("".equals(apiFor) || "Summary".equalsIgnoreCase(apiFor)){
								dataMap.put("SportCount", fcount);
								int sipcnt= Integer.parseInt((String)dataMap.get("SipCount"));
								int sportcnt=Integer.parseInt((String)dataMap.get("SportCount"));
								int sepTot= sportcnt==0 ? sipcnt : sipcnt*sportcnt;
								dataMap.put("SrcSpan", nbaapiInst.getSpan(sipcnt, sportcnt));
								dataMap.put("SepTot", sepTot);
								}
							}else if("LDIST_DPORT".equalsIgnoreCase(fname)){
								// Same rule for destinations: LDIST_DIP must come first. With 5
								// destination IPs and 2 ports DepTot is 10.
								strlist = (value.toString()).split(":");
								fcount = strlist[0];
								if("".equals(apiFor) || "Summary".equalsIgnoreCase(apiFor)){
								dataMap.put("DportCount", fcount);
								int dipcnt= Integer.parseInt((String)dataMap.get("DipCount"));
								int dportcnt=Integer.parseInt((String)dataMap.get("DportCount"));
								int depTot= dportcnt==0 ? dipcnt : dipcnt*dportcnt;
								dataMap.put("DstSpan", nbaapiInst.getSpan(dipcnt, dportcnt));
								dataMap.put("DepTot", depTot);
								}
							}else if("SUM_OCTETS".equalsIgnoreCase(fname)){
								ed.add(i18n.getString("Field."+NbaUtil.findAndReplace(falias, " ", "_")));								
								ed.add(value.toString());
								esummDetails.put("OCTETS", ed);
							}else if("SUM_PACKETS".equalsIgnoreCase(fname)){
								ed.add(i18n.getString("Field."+NbaUtil.findAndReplace(falias, " ", "_")));
								ed.add(value.toString());
								esummDetails.put("PKTS", ed);
							}else if("CNT_FLOWS".equalsIgnoreCase(fname)){
								ArrayList flowcnt= new ArrayList();
								flowcnt.add(i18n.getString("Field."+NbaUtil.findAndReplace(falias, " ", "_")));
								flowcnt.add(value.toString());
								esummDetails.put("HITS", flowcnt);
							}else{
								ed.add(i18n.getString("Field."+NbaUtil.findAndReplace(falias, " ", "_")));
								ed.add(value.toString());	
								edList.add(ed);
							}					
						}
					}
				}
			 }
		     // The router value is cut to the text between its first '[' and first ']', or, with
		     // no ']', from after '[' up to the last comma.
		     if(ripFValue!=null){
		      String subString=ripFValue.indexOf("]")!= -1 ? ripFValue.substring(ripFValue.indexOf("[")+1,ripFValue.indexOf("]")):ripFValue.substring(ripFValue.indexOf("[")+1,ripFValue.lastIndexOf(","));		       
		      if("".equals(apiFor) || "TrafficSrc".equalsIgnoreCase(apiFor)){
		      dataMap.put("RouterField",ripFName);
		      dataMap.put("RouterField", NbaApiUtil.getInstance().getValueArrayList(subString));
		     } 
		     }
		     // eData keeps the column order of the query, minus the fields routed to the summary
		     // or to dataMap.
		     if("".equals(apiFor) || "FieldDetails".equalsIgnoreCase(apiFor))
		    	 dataMap.put("eData", edList);
		     if("".equals(apiFor) || "Summary".equalsIgnoreCase(apiFor)){
		     dataMap.put("eSummary", feDetails);
		     dataMap.put("esumList", getSummaryList(esummDetails));
		     }
			 // With snapType present, the snapshot details for the mapped snapshot name are added.
			 if(request.getParameter("snapType") != null)
			  dataMap.put("snapDetails", SnapshotDetails.getSnapDetailsList(getNFASnapName(request.getParameter("snapType"))));
			params.resp.prop.put("data", dataMap);
	        params.resp.getMapResponse(params,request, response);	
			}else{
				JSONObject obj= new JSONObject();
				obj.put("message", "No Data Available");
				params.resp.sendResponse(response, obj.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (!response.isCommitted()) {
				JSONObject obj= new JSONObject();
				obj.put("message", "No Data Available");
				params.resp.sendResponse(response, obj.toString());
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		}
	}
    
    /**
     * Method to update particular Event status for the given EventID and Status
     */
    public void updateEventStatus(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// A status of 4 deletes the event and reports the delete message; any other value updates
    	// the status. A missing or non-numeric status throws NumberFormatException to the caller.
    	// "RowCount" is the count returned by NbaApiQueryUtil.execute.
    	Locale loc = new Locale(NetFlowUtil.Localevalue);
	    ResourceBundle bundle = ResourceBundle.getBundle("resources/ApplicationResources", loc);
    	String evid= request.getParameter("evid");
    	String status= request.getParameter("status");
    	String statusQry = null;
    	String msg= bundle.getString("webclient.event.updatemsg");
    	LinkedList whereCri= new LinkedList();
    	if(Integer.parseInt(status) == 4){
    		msg= bundle.getString("webclient.event.deletemsg");
    		statusQry = NbaApiQueryUtil.deleteEventQuery(evid, whereCri);
    	}else{
    		statusQry = NbaApiQueryUtil.updateStatusQuery(evid, status, whereCri);
    	}
    	int num = NbaApiQueryUtil.execute(statusQry,whereCri);
    	HashMap dataMap= new HashMap(2);
    	dataMap.put("message", msg);
    	dataMap.put("RowCount", num);
    	 params.resp.prop.put("data", dataMap);	
         params.resp.getMapResponse(params,request, response);
    }
    
    /**
     * Walks the fixed order in fOrder and, for each key present in valueMap, replaces element 0 of
     * that list with the localized label at the same index in i18nfOrder. The lists are changed in
     * place and missing keys are skipped, for example HeuAgg when the summary had seven lines or
     * fewer.
     */
    private ArrayList getSummaryList(HashMap valueMap){
    	String[] fOrder ={"Status","OCTETS","PKTS","HITS","ProblemClass","Algorithm","EventAgg","HeuAgg","EventTime","EventID"};
    	String[] i18nfOrder ={"Event.Status","Field.Volume","Field.Packets","Field.Hits","Problem_Class","Event.Summary.Algorithm_Used","Event.Summary.Event_Aggregation_Threshold","Event.Summary.Event_Heuristics_Threshold","Event_List.Time","Event_Details.Event_Id"};
    	ArrayList esumlist= new ArrayList();
    	for(int i= 0; i <fOrder.length; i++){
    		ArrayList o= (ArrayList)valueMap.get(fOrder[i]);
    		if(o != null){
    			o.remove(0);
    			o.add(0,I18NCatalog.getInstance().getString(i18nfOrder[i]));
    			esumlist.add(o);
    		}
    	}
    	return esumlist;
    }  
    //API for the Nba trouble shoot report
    
    public void getNbaTroubleShootReport(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {   
    	// Rows per page default to 100 and the time strings use the "yyyy-MM-dd HH:mm:ss" pattern.
    	// The flows are selected by the event's stored query condition limited to the requested
    	// time window.
    	String[] param = {"apiKey","evid","routerIP","StartTime","EndTime","showDNS","page","rows"};
    	String routerIP= request.getParameter("routerIP");
   	    String rId = "";
    	String showRows= request.getParameter("rows");
   	    int count = showRows != null? Integer.parseInt(showRows): 100;   	   
    	String pgCnt= request.getParameter("page");
   	    int pCount = pgCnt != null ? Integer.parseInt(pgCnt) : 1;
   	    long repTime = System.currentTimeMillis();
    	String evid= request.getParameter("evid");   	
	    String tZone= getTZone(request, response); 
	    long[] time = getApiTime(request, tZone, rdBean);
	    String[] tmeString =  APIUtil.getInstance().getStartEndTimeStamp(time,tZone, "yyyy-MM-dd HH:mm:ss");
	    if(time != null && time[0] < time[1]){
    	// An event with no stored query condition returns "No Data Available" before the router
    	// lookup.
    	String qUrl= getEventQueryUrl(evid);
    	if(qUrl == null){
    		JSONObject obj= new JSONObject();
    		obj.put("message", "No Data Available");
    		params.resp.sendResponse(response, obj.toString());
    		return;
    	}
    	// routerIP must be a key of the router hash; an unknown address returns error 5002 naming
    	// "routerIP". Without the parameter rId stays empty.
    	if(routerIP != null){
	    	ConcurrentHashMap routerHash = new ConcurrentHashMap();
	    	routerHash = NetFlowUtil.getInstance().getRouterHash();
	    	Router router = (Router)routerHash.get(routerIP); 
	    	if(router == null){
	    		params.resp.sendResponse(response, params.resp.getErrorResponse(5002, "routerIP"));
	    		return;
	    	}
	    	rId = router.id+"";
    	}
    	// The time window is prefixed to the stored condition as a COLLECTION_TIME range, so only
    	// flows collected in that window match.
    	qUrl = "COLLECTION_TIME between '" + tmeString[0] + "' and '" + tmeString[1]+"' and "+qUrl;
    	// Addresses come back as DNS names when showDNS is "true" and as IP addresses otherwise.
    	String getWhat="true".equalsIgnoreCase(request.getParameter("showDNS")) ?"dnsname" : "ipaddress";
    	 Vector dataList = rdBean.getNBATroubleShootReport(time[0],
                 time[1], rId, qUrl,getWhat, count, 0, 1, "", repTime); 
    	 ArrayList data = new ArrayList();
    	 if(dataList != null){
    	 int len = dataList.size();
         for(int i=0;i<len;i++){
	    	 Vector v =(Vector)dataList.get(i);
	    	 HashMap<String,String> temp = new HashMap<String,String>();
	    	 String sip= (String)v.get(0);
	    	 String dip= (String)v.get(1);
	    	 String sipv6 = null,dipv6 = null;
	    	 // Rows with more than ten elements carry IPv6 addresses at 10 and 11. An IPv4 field
	    	 // that converts to 0 through NbaUtil.tolong is replaced by the IPv6 one.
	    	 if(v.size()>10){
	    		 sipv6 = (String)v.get(10);
	    		 dipv6 = (String)v.get(11);	    		 
	    		 if(NbaUtil.tolong(sip) == 0){
	    			 sip= sipv6;
	    		 }
	    		 if(NbaUtil.tolong(dip) == 0){
	    			 dip= dipv6;
	    		 }
	    	 }
	    	 temp.put("src",sip);
	    	 temp.put("dst",dip);
	    	 temp.put("app",(String)v.get(2));
	    	 temp.put("srcport",(String)v.get(3));
	    	 temp.put("dstport",(String)v.get(4));
	    	 temp.put("prot",rdUtil.getProtNameFromProtID(Integer.parseInt((String)v.get(5))));
	    	 temp.put("dscp",(String)NetFlowUtil.dscpMapHash.get((String)v.get(6)));
	    	 int flg = Integer.parseInt((String)v.get(7));
    	     // Each of six flag bits maps to a letter or a space: 0x20 U, 0x10 A, 0x8 P, 0x4 R,
    	     // 0x2 S, 0x1 F. For example 0x12 gives " A  S ", and 0 or a negative value gives "-".
    	     String tcpflag = flg>0? ((flg & 0x20) == 0x20?"U":" ")+((flg & 0x10) == 0x10?"A":" ")+((flg & 0x8) == 0x8?"P":" ")+((flg & 0x4) == 0x4?"R":" ")+((flg & 0x2) == 0x2?"S":" ")+((flg & 0x1) == 0x1?"F":" "):"-";
    	     temp.put("tcpflags",tcpflag);
	    	 // The byte count arrives as numeric text and is rendered in kilo or mega units by
	    	 // rdUtil.
	    	 temp.put("traffic",rdUtil.getKiloMegaBytes(new Double((String)v.get(8))));
	    	 temp.put("packets",(String)v.get(9));
	    	 data.add(temp); 
        	}
    	 }
    	params.resp.prop.put("data", data);
    	// This endpoint returns a list response, unlike the other handlers, which return maps.
    	params.resp.getListResponse(params,request, response);	
	    }else{
	    	HashMap errmapResp1 = new HashMap();
        	APIUtil.getInstance().addStartEndTime(errmapResp1, time, tZone,request);
        	errmapResp1.put("message", bundle.getString("ipsla.TimeCond"));
        	params.resp.prop.put("data", errmapResp1);
	        params.resp.getMapResponse(params,request, response);
	    }
    }
    
    /**
     * Returns the stored QUERY_URL text for the event, or null when there is no row. MySQL and
     * PostgreSQL return a String and MSSQL a Clob read from position 1. Any other database type,
     * or a failed Clob read, also gives null. A non-numeric evid throws NumberFormatException.
     */
    public String getEventQueryUrl(String evid){
    	LinkedList whereCri = new LinkedList();
		whereCri.add(Integer.parseInt(evid));
		Object[] rows = NbaQueryUtil.executeSelect("select QUERY_URL from NBA_FE_Util where EVID= ?", whereCri);
		if(rows == null || rows.length == 0){
			return null;
		}
    	Object[] columns = (Object[])rows[0];
    	String qUrl= null;
    	if(NbaQueryUtil.getDbType().equals("mysql") || NbaQueryUtil.getDbType().equals("postgres")){
    		qUrl = (String)columns[0];
    	}else if(NbaQueryUtil.getDbType().equals("mssql")){
			 Clob c;
			try {
				c = (Clob)columns[0];
				qUrl= c.getSubString(1, new Long(c.length()).intValue());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
    		
    	}
		return qUrl;
    }
    
    /**
     * Method to check whether given evid exist or not
     */
    public void eventExist(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// Reports only whether a row with this EVID exists in NBA_FE, as the boolean "isexist". A
    	// non-numeric evid or a database error produces the "No Data Available" message instead.
    	String[] param = {"apiKey","evid"};
		String evid= request.getParameter("evid");
		String res = checkParam(param, request.getParameterMap());
		if (!"".equalsIgnoreCase(res)) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5002, res));
		} else {
        String tZone= getTZone(request, response);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList edList= null;
		HashMap dataMap = new HashMap();
		NbaApiUtil nbaapiInst = NbaApiUtil.getInstance();
		I18NCatalog i18n = I18NCatalog.getInstance(); 
		NFAI18NUtil nfai18n = NFAI18NUtil.getInstance();
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.prepareStatement("select EVID from NBA_FE where EVID = ?");
			stmt.setInt(1, Integer.parseInt(evid));
			// What toString shows for a prepared statement depends on the JDBC driver, so the log
			// may or may not include the bound ID.
			nfLogger.info(" Event Exist Query:"+stmt.toString());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				dataMap.put("isexist", false);
			}else{
				dataMap.put("isexist", true);
			}
			params.resp.prop.put("data", dataMap);
	        params.resp.getMapResponse(params,request, response);
		} catch (Exception ex) {
			ex.printStackTrace();
			if (!response.isCommitted()) {
				JSONObject obj= new JSONObject();
				obj.put("message", "No Data Available");
				params.resp.sendResponse(response, obj.toString());
			}
		} finally {
			// Closed in the same order and manner as in getEventDetails, each step guarded on its
			// own.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		}
    }    
}
