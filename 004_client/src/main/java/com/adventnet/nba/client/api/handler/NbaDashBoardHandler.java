/*
 * Builds the row lists behind the dashboard's top-N widgets: problems, offenders or targets, their
 * geo-locations, devices and routed-via interfaces. Each public method has NbaApiQueryUtil build
 * an SQL string and fill a where-criteria list, runs both through NbaQueryUtil.executeSelect, and
 * returns null when no rows come back. Text columns of each row are parsed into string keys, and
 * NbaApiUtil ranks and counts them into a top-N list. Several methods then add a drill-down
 * criteria string of "(NAME,value)" pairs joined by "@@", reusing the problem class from the
 * request's criteriaList parameter when one is present.
 */
package com.adventnet.nba.client.api.handler;

import com.adventnet.nba.client.api.NbaApiQueryUtil;
import com.adventnet.nba.client.api.NbaApiUtil;
import com.adventnet.nba.client.util.NbaQueryUtil;
import com.adventnet.nba.meta.I18NCatalog;
import com.adventnet.nba.meta.Problem;
import com.adventnet.nba.meta.ProblemCatalog;
import com.adventnet.nba.util.NbaUtil;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.meta.NFAI18NUtil;
import com.adventnet.netflow.nba.meta.FlowInterfaceCatalog;

import java.sql.Clob;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NbaDashBoardHandler {
	
	Logger nfLogger = Logger.getLogger(NbaDashBoardHandler.class.getName());
	
	
	// Constants
	public static final short PROBLEM_CLASS = 1;
	/**
	 * Widget ids compared against the widget arguments below: OFN, OFNGEO and ROUTED_VIA select
	 * the offender or source side ("1"), and any other id selects the target or destination side
	 * ("2").
	 */
	public static final short PROBLEM = 10321; 
	public static final short OFN = 10322;
	public static final short TGT = 10323;
	public static final short OFNGEO = 10324;
	public static final short TGTGEO = 10325;
	public static final short RESOURCE = 10328;
	public static final short SEVERITY = 8;
	public static final short DEVICES = 10326;
	public static final short ROUTED_VIA = 10327;
	public static final short TOPHOUR = 10329;
	
	
	
private ArrayList dbWidgetList = null;

	
	/**
	 * Splits the summary on '>', turning '<' into a space and CRLF into " <br> " in each piece;
	 * piece 2 holds the locations. NbaApiUtil parses it as offender locations when offTgt is "1",
	 * otherwise as target locations. Returns null when there are fewer than three pieces or the
	 * parser returns null. Each ", "-separated entry keeps only its text before " : ", and entries
	 * containing "Not Available" become the localized Attack.NotAvail text; for example "A : x, B
	 * : y" gives "A,B".
	 */
	private  String getLocationList(String summary, String offTgt, int locMode) {
		  
		  summary.split(">");
		  String[] splitups = summary.split(">");
		  for(int j=0;j<splitups.length; j++) {
			  splitups[j] = splitups[j].replace('<', ' ').replaceAll("\r\n"," <br> ").trim(); 
		  }

		  boolean islocav = false;
		      islocav =  (splitups != null && splitups.length > 2)? true : false;
		      String locs = null;
		      if(islocav) {
		    	  locs = ("1".equalsIgnoreCase(offTgt)) ? NbaApiUtil.getInstance().parseOffenderLocations(splitups[2],locMode) : NbaApiUtil.getInstance().parseTargetLocations(splitups[2],locMode);
		      } 
		      if(locs == null) {
		    	  return null;
		      }
		      String[] geoList =  locs.split(", ");
		      StringBuilder sb = new StringBuilder();
		      // The first entry is handled outside the loop so that commas only go between
		      // entries.
		      String geoLoc = geoList[0].split(" : ")[0];
		      sb.append( (geoLoc.indexOf("Not Available") != -1) ? NFAI18NUtil.getInstance().getString("Attack.NotAvail")  : geoLoc);
		      for(int i=1; i<geoList.length; i++) {
		    	  sb.append(",");
		    	  geoLoc = geoList[i].split(" : ")[0];
			      sb.append( (geoLoc.indexOf("Not Available") != -1) ? NFAI18NUtil.getInstance().getString("Attack.NotAvail") : geoLoc);
		    	  
		      }
		      return sb.toString();
	  }
	  
	  private String getIPList(String summary, String offTgt, boolean showDNS) {
		  String[] splits = summary.split(">");
		  String[] offtgts = splits[0].split("\r\n");
		  String ipVal = ("1".equalsIgnoreCase(offTgt)) ? offtgts[1].split("\\[")[1].replace("]", "") : offtgts[2].split("\\[")[1].replace("]","");
		  return ipVal;
	  }

	  /**
	   * Entries are separated by "@@" and look like "(NAME,value)". The first PROBLEMCLASS or
	   * PROBLEMCLASS-PROBLEM entry decides the result, its value up to the first '_'; e.g.
	   * "(PROBLEMCLASS-PROBLEM,3_17)@@(X,y)" gives "3". Returns null for null or empty input or
	   * when no entry matches.
	   */
	  private  String getProblemClassId(String critlist) {
		  if(critlist == null || "".equalsIgnoreCase(critlist))
		  {
			  return null;
		  }
		  String[] clist = critlist.split("@@");
		  for(int i=0; i<clist.length; i++) {
			  // Drops the first and last character, normally the parentheses; an entry without a
			  // comma throws on cpair[1].
			  String[] cpair = clist[i].substring(1, clist[i].length()-1).split(",");
			  String cname = cpair[0];
			  String cval = cpair[1].trim();
			  if("PROBLEMCLASS".equalsIgnoreCase(cname) || "PROBLEMCLASS-PROBLEM".equalsIgnoreCase(cname)){
				  String[] cpval = cval.split("_");
				  return cpval[0];
			  }
		  }
		  return null;
	  }

	  /**
	   * Each output row holds the problem id, its localized name, the first and last start times
	   * formatted for tZone, the event count and a criteria string.
	   */
	  @SuppressWarnings("unchecked")
	  public ArrayList getTopProblemData(HttpServletRequest request, HttpServletResponse response, String count, String tZone, String tFrame){
		  LinkedList whereCri = new LinkedList();
		  
		  String query = NbaApiQueryUtil.getEventByColQuery("PROBLEM", request, tZone, tFrame, whereCri); 
		  nfLogger.info(" Top N Problem Query :"+query);
		  Object[] rs = NbaQueryUtil.executeSelect( query, whereCri);
		  if(rs == null || rs.length == 0) {
			  return null;
		  }

		  ArrayList dataList = new ArrayList();  
		  // prepare list of values..
		  String topN = (request.getParameter("count") != null) ? request.getParameter("count") : count;
		  // A "count" request parameter overrides the count argument, and one more row is taken
		  // than asked: "5" gives 6. Without any value 10 rows are taken, and the total is capped
		  // at the number of result rows.
		  int rcount = (topN != null && !"".equalsIgnoreCase(topN)) ? Integer.parseInt(topN)+1 : 10;
		  if(rs.length < rcount)  {
			  rcount = rs.length;
		  }
		  // Get the problem class id
		  String critList = request.getParameter("criteriaList");
		  String pClass = getProblemClassId(critList);

		  I18NCatalog i18n = I18NCatalog.getInstance(); 
		  // Null rows are skipped but still use up one of the rcount slots, so fewer rows may come
		  // back.
		  for(int i=0; i< rcount ; i++) {
			  Object[] values = (Object[]) rs[i];
			  if(values == null) {
				  continue;
			  }

			  // values :: problemid, ecount, minStarton, maxStarton
			  Integer pbmid = (Integer) values[0];
			  int ecount = Integer.parseInt(values[1].toString());
			  Timestamp minStarton = (Timestamp) values[2];
			  Timestamp maxStarton = (Timestamp) values[3];

			  ArrayList dataDet = new ArrayList();
			  dataDet.add(pbmid);
			  // problem name   
			  Problem pbm = (Problem) ProblemCatalog.getInstance().get(pbmid);
			  // The i18n key replaces spaces with underscores in the problem name: "A B" looks up
			  // "Problem.A_B".
			  dataDet.add(i18n.getString("Problem."+NbaUtil.findAndReplace(pbm.getName(), " ", "_")));
			  dataDet.add(NbaApiUtil.getInstance().getDateStringWithoutTZ(minStarton, tZone));
			  dataDet.add(NbaApiUtil.getInstance().getDateStringWithoutTZ(maxStarton, tZone));
			  dataDet.add(ecount);

			  // add criteria
			  String crit = "";
			  // The request's problem class wins over the problem's own class; class 3 and problem
			  // 17 give "(PROBLEMCLASS-PROBLEM,3_17)".
			  if (pClass != null){
				  crit = "(PROBLEMCLASS-PROBLEM,"+pClass+"_"+pbmid+")";
			  } else {
				  crit = "(PROBLEMCLASS-PROBLEM,"+pbm.getCls()+"_"+pbmid+")";
			  }

			  dataDet.add(crit);
			  dataList.add(dataDet);  
		  }
		  
		  return dataList;
	  }

	  /**
	   * A null or empty widgetId leaves ofnTgt as "", which getIPList treats like the target side.
	   * The count argument is parsed directly, so null or non-numeric text throws
	   * NumberFormatException.
	   */
	  @SuppressWarnings("unchecked")
	  public ArrayList getTopOffTargetData(HttpServletRequest request, HttpServletResponse response, String widgetId, String count, String tZone, String tFrame){
		  String ofnTgt = "";
		  ofnTgt = (widgetId != null && !"".equalsIgnoreCase(widgetId)) ?  ((NbaDashBoardHandler.OFN == Short.parseShort(widgetId)) ? "1" : "2"): ofnTgt;
		  boolean showDNS = "true".equalsIgnoreCase(request.getParameter("showDNS"));
		  				  
		  LinkedList whereCri = new LinkedList();   
		  String query = NbaApiQueryUtil.getTopNIpListQuery(request,tZone, tFrame, whereCri);
		  nfLogger.info(" Top N Offender and Target Query :"+query);
		  Object[] rs = NbaQueryUtil.executeSelect( query, whereCri);
		  if(rs == null || rs.length == 0) {
			  return null;
		  }
		  
		  int rcount = Integer.parseInt(count);
		  String  summary = null;  
		  // Slots line up with the result rows; skipped rows and rows without a summary leave null
		  // slots, which are passed on to getTopIpList.
		  String iplist[] = new String[rs.length];
		  for(int i=0; i<rs.length ; i++) {
			  Object[] values = (Object[]) rs[i];
			  if(values == null) {
				  continue;
			  }
			  summary = null;
			  // Under dbType 0 or 2 the summary column is read as a String; under dbType 1 it is a
			  // Clob read in full. Any other dbType, or a failed Clob read, leaves summary null so
			  // the row is skipped.
			  if(NetFlowUtil.dbType == 0 || NetFlowUtil.dbType == 2) {
			    summary = (String) values[1];
			  }else if(NetFlowUtil.dbType == 1) {
				  try {
					Clob c = (Clob) values[1];
					// Clob.getSubString counts from 1, so this reads the whole value; the long
					// length is narrowed to int.
					summary = c.getSubString(1,new Long(c.length()).intValue()); 
				  }catch(Exception ex){ ex.printStackTrace(); }
			  }
			  
			  if(summary != null)
			  {
			  
				  String offTgt = getIPList(summary, ofnTgt, showDNS);
				  if(offTgt != null) {
					  iplist[i] = offTgt ; 
				  }
			  }
		  }
		  // Get the problem class id
		  String critList = request.getParameter("criteriaList");
		  String pClass = getProblemClassId(critList);
		  
		  String col =  ("1".equalsIgnoreCase(ofnTgt)) ? "OFFENDERS" : "TARGETS";
		  // Ranking, counting and DNS handling for the collected IPs all happen in getTopIpList.
		  return NbaApiUtil.getInstance().getTopIpList(iplist,rcount, showDNS);
	  }
	  
	  @SuppressWarnings("unchecked")
	  public ArrayList getTopGeoLocationData(HttpServletRequest request, HttpServletResponse response, String ofnTgt, String count, String tZone, String tFrame){
		  ofnTgt = (ofnTgt != null && !"".equalsIgnoreCase(ofnTgt)) ? ((NbaDashBoardHandler.OFNGEO == Short.parseShort(ofnTgt)) ? "1" : "2") : ofnTgt;
		  boolean showDNS = "true".equalsIgnoreCase(request.getParameter("showDNS"));
		  LinkedList whereCri = new LinkedList(); 		  
		  String query = NbaApiQueryUtil.getTopNIpListQuery(request,tZone, tFrame, whereCri);  
		  nfLogger.info(" Top N GeoLocation Query :"+query);
		  Object[] rs = NbaQueryUtil.executeSelect( query, whereCri);
		  if(rs == null || rs.length == 0) {
			  return null;
		  }
		  // A missing or empty count falls back to 10.
		  int rcount = (count != null && !"".equalsIgnoreCase(count)) ? Integer.parseInt(count) : 10;
		  String  summary = null;  
		  String iplist[] = new String[rs.length];  
		  for(int i=0; i<rs.length ; i++) {
			  Object[] values = (Object[]) rs[i];
			  if(values == null) {
				  continue;
			  }
			  summary = null;
			  if(NetFlowUtil.dbType == 0 || NetFlowUtil.dbType == 2) {
			    summary = (String) values[1];
			  }else if(NetFlowUtil.dbType == 1) {
				  try {
					Clob c = (Clob) values[1];
					summary = c.getSubString(1,new Long(c.length()).intValue()); 
				  }catch(Exception ex){ ex.printStackTrace(); }
			  }
			  if(summary != null)
			  {
				  String offTgt = getLocationList(summary, ofnTgt, 0);
				  if(offTgt != null) {
					  iplist[i] = offTgt ; 
				  }
			  }
		  }
 
		  // Element 0 of each ranked row is the location key; the criteria string is inserted at
		  // index 2, which moves any later elements right by one.
		  ArrayList dataList = NbaApiUtil.getInstance().getTopNList(iplist, rcount);
		  String critList = request.getParameter("criteriaList");
		  String pClass = getProblemClassId(critList);
		
		  String col = ("1".equalsIgnoreCase(ofnTgt)) ? "OFNGEO" : "TGTGEO";
		  String ofnTgtPrefix = "";
		  // The prefix puts "-" before offender values and "*" before target values; under dbType
		  // 1 the '[' is written as "[[]". For class 3, offender side, dbType 0 and location X:
		  // "(PROBLEMCLASS-PROBLEM,3_-1)@@(OFNGEO,[-X)".
		  if(NetFlowUtil.dbType == 1){
			  ofnTgtPrefix = ("1".equalsIgnoreCase(ofnTgt)) ? "[[]-" : "[[]*";
		  }
		  else{
			  ofnTgtPrefix = ("1".equalsIgnoreCase(ofnTgt)) ? "[-" : "[*";
		  }
		  for(int i=0; i< dataList.size(); i++){
			  ArrayList vallist = (ArrayList) dataList.get(i);
			  String crit = "";
			  if (pClass != null)
			  {
				  crit = "(PROBLEMCLASS-PROBLEM,"+pClass+"_-1)@@("+col+","+ofnTgtPrefix+(String)vallist.get(0)+")";
			  }
			  else{
				  crit = "("+col+","+ofnTgtPrefix+(String)vallist.get(0)+")";
			  }
			  vallist.add(2,crit);
		  }
		  return dataList;
	  }
	  
	  @SuppressWarnings("unchecked")
	  public ArrayList getTopDevicesData(HttpServletRequest request, HttpServletResponse response, String widgetId, String count, String tZone, String tFrame){
		  boolean showDNS = "true".equalsIgnoreCase(request.getParameter("showDNS"));
		  LinkedList whereCri = new LinkedList(); 
		  String query = NbaApiQueryUtil.getTopNDeviceQuery(request, tZone, tFrame, whereCri);
		  
		  nfLogger.info(" Top N Devices and Target Query :"+query);
		  Object[] rs = NbaQueryUtil.executeSelect( query, whereCri);
		  if(rs == null || rs.length == 0) {
			  return null;
		  }
		  
		  String topN = request.getParameter("topN");
		  int rcount =  (topN != null && !"".equalsIgnoreCase(topN)) ? Integer.parseInt(topN) : (Integer.parseInt(count)<=5) ? 5 : 10;
		  String devices = null;
		  String iplist[] = new String[rs.length];
		  for(int i=0; i<rs.length ; i++) {
			  Object[] values = (Object[]) rs[i];
			  if(values == null) {
				  continue;
			  }
			  devices = (String) values[5];
			  devices = (devices.indexOf("]") != -1) ? devices.substring(devices.indexOf("[")+1, devices.indexOf("]")) : devices.substring(devices.indexOf("[")+1, devices.lastIndexOf(","));
			  iplist[i] = devices;
		  }
		  
		  return NbaApiUtil.getInstance().getTopNList(iplist, rcount);
	  }

	  @SuppressWarnings("unchecked")
	  public ArrayList getTopInOutInterfaceData(HttpServletRequest request, HttpServletResponse response, String wID, String count, String tZone, String tFrame){
		  wID = (wID != null && !"".equalsIgnoreCase(wID)) ? ((NbaDashBoardHandler.ROUTED_VIA  == Short.parseShort(wID)) ? "1" : "2"): wID;
		  boolean inIntf = "1".equalsIgnoreCase(wID);
		  LinkedList whereCri = new LinkedList(); 

		  String query = NbaApiQueryUtil.getTopInterface(request, tZone, tFrame, whereCri);
		  nfLogger.info(" Top N RoutedVia Query:"+query);
		  Object[]  rs = NbaQueryUtil.executeSelect( query, whereCri);
		  if(rs == null || rs.length == 0) {
			  return null;
		  }
		  int rcount =  (count != null && !"".equalsIgnoreCase(count)) ? Integer.parseInt(count) : 10;
		  String valuelist[] = new String[rs.length];
		  String qryUrl = null;
		  for(int i=0; i<rs.length ; i++) {
			  Object[] values = (Object[]) rs[i];
			  if(values == null) {
				  continue;
			  }
			  qryUrl = null;
			  if(NetFlowUtil.dbType == 0 || NetFlowUtil.dbType == 2) {
				  qryUrl = (String) values[2];
			  }else if(NetFlowUtil.dbType == 1) {
				  try {
					Clob c = (Clob) values[2];
					qryUrl = c.getSubString(1,new Long(c.length()).intValue()); 
				  }catch(Exception ex){ ex.printStackTrace(); }
			  }
			  valuelist[i] = parseInterfaceField(qryUrl, inIntf);
		  }
		  
		  // Each ranked row first gets its interface name appended; the criteria string is built
		  // from element 2 of the row and then added at the end.
		  ArrayList dataList = NbaApiUtil.getInstance().getTopNList(valuelist,rcount);
		  getInterfaceName(dataList);
		  String critList = request.getParameter("criteriaList");
		  String pClass = getProblemClassId(critList);
		  // transits
		  String col = "TRANSITS";
		  for(int i=0; i< dataList.size(); i++){
			  ArrayList vallist = (ArrayList) dataList.get(i);
			  String crit = "";
			  if (pClass != null)
			  {
				  crit = "(PROBLEMCLASS-PROBLEM,"+pClass+"_-1)@@("+col+","+(String)vallist.get(2)+")";
			  }
			  else{
				  crit = "("+col+","+(String)vallist.get(2)+")";
			  }
			  vallist.add(crit);
		  }
		  return dataList;
	  }
	  
	  /**
	   * For source interfaces, returns the text between the first '(' and ')' after "SRC_IF in ".
	   * For destination, returns all text after "DST_IF in " with parentheses removed. "SRC_IF in
	   * (4,5) and DST_IF in (7)" gives "4,5" or "7". A missing marker throws
	   * ArrayIndexOutOfBoundsException, and a null qryUrl gives "".
	   */
	  private String parseInterfaceField(String qryUrl, boolean inIntf){
		  if(qryUrl == null)
			  return ""; 
		  String s = "";
		  if(inIntf) {
				s = qryUrl.split("SRC_IF in ")[1];
				s = s.substring(s.indexOf("(")+1, s.indexOf(")"));
			}
			else {
				s = qryUrl.split("DST_IF in ")[1]; 
				s  = s.replace("(", "").replace(")", "");
			}
			  return s;
	  }
	  
	  @SuppressWarnings("unchecked")
	  private void getInterfaceName(ArrayList list) {
		  if(list == null) return;
		  
		  NetFlowCacheMgr.getSingletonInstance().getInterfaceHash();
		  for(int i=0; i< list.size(); i++){
			  ArrayList details = (ArrayList) list.get(i);
			  String intfId = (String) details.get(0);
			  String name = FlowInterfaceCatalog.getInstance().getName(Integer.valueOf(intfId));
			  details.add(name);
		  }
		  
	  }
	  
	

}
