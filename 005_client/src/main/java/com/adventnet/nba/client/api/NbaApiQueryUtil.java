/*
 * Builds SQL text for the event tables (NBA_FE, NBA_FE_Alert, NBA_FE_SDAgg and the alert-profile
 * tables), mostly from HTTP request parameters. Each builder appends its bound values to a
 * caller-supplied LinkedList in the same left-to-right order as the "?" placeholders it writes, so
 * the caller must run the returned text with that same list, for example through execute or
 * executeSelect. getValues writes integer IN lists and getCriteriaList turns "@@"-separated
 * "(name,value)" pairs into predicates. Paging syntax follows the static NetFlowUtil.dbType: 0 and
 * 2 use two forms of limit, and 1 uses TOP through getOffsetQueryForMssql. A few helpers run a
 * query directly or build persistence-layer SelectQueryImpl objects.
 */
package com.adventnet.nba.client.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nba.client.util.NbaQueryUtil;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.TimeZoneUtil;
import com.adventnet.netflow.vectorwise.VWEngine;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Stateless holder of static helpers; the only shared input is NetFlowUtil.dbType, read at call
 * time to pick the paging syntax.
 */
public class NbaApiQueryUtil{ 

	
	/**
	 * Runs a statement that has no placeholders, so no value list is passed on.
	 */
	public static int execute(String query) {
        return NbaQueryUtil.execute(query, null);
    }
    
    /**
     * whereCri must hold one value per "?" in query, in placeholder order, as the builders below
     * produce.
     */
    public static int execute(String query , LinkedList whereCri) {
        return NbaQueryUtil.execute(query, whereCri);
    }
    public static Object[] executeSelect(String query) {
        return NbaQueryUtil.executeSelect(query, null);
    }
    
    public static Object[] executeSelect(String query , LinkedList whereCri) {
        return NbaQueryUtil.executeSelect(query, whereCri);
    }
    /**
     * Returns column 1 of the first row as a string, or "" when there is no row or any step
     * throws, since exceptions are only printed. isVWDB chooses the VWEngine connection instead of
     * the relational one. The connection is opened and closed inside this call.
     */
    public static String executeQueryForSingleValue(String query, boolean isVWDB , LinkedList whereCri) {
        String result = "";
        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = !isVWDB ? RelationalAPI.getInstance().getConnection() : VWEngine.getInstance().getVWConnection();
            stmt = conn.prepareStatement(query);
            // Values are bound before execution, so whereCri must line up with the placeholders in
            // query.
            NbaQueryUtil.setStmtValues(conn, stmt, whereCri);
            rs = stmt.executeQuery();
            // Only the first row is read and any further rows are ignored.
            if (rs.next()) {
                result = rs.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Result set, statement and connection are closed in that order, each in its own try,
            // so a failure closing one still lets the others close.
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
        return result;
    }
	
    /**
     * Builds the paged event-list select on NBA_FE. The filter source depends on the request. A
     * "/v2" URI with a non-null filter map takes attack types and states from the map. Anything
     * else takes criteriaList, status and oper from the request. The WHERE part must stay in step
     * with getTotalRecordsQuery, which builds the count for the same list.
     */
    public static String getFlowEventQuery(HttpServletRequest request, String tZone,HashMap filter, int totRecs, LinkedList whereCri) {
        StringBuffer query = new StringBuffer();
        String selectList = " EVID, STREAM, PROBLEM, RSCNAME, SUMMARY, SEVERITY, STARTON, ENDON, STATUS, KIND, OFFENDERS, TARGETS, TRANSITS, PROBLEMCLASS, HITS ";
        query.append("select "+ selectList + " from NBA_FE");
        String status = String.valueOf(1);
        String st = request.getParameter("status");
        String critlist = "";
        String subCriteria = "";
        String andOr = "";
        // On the v2 path the request's status, criteriaList and oper parameters are ignored.
        if(request.getRequestURI().contains("/v2") && filter != null){
            // A missing "NFA_Attacks" entry becomes an empty list, which adds no attack criteria.
            ArrayList ls =filter.get("NFA_Attacks")!=null ? (ArrayList) filter.get("NFA_Attacks"):new ArrayList();
            if(ls.size()>0){
                if(ls.contains("DDos")){
                    // Each attack name becomes a PROBLEMCLASS code with problem -1, which means
                    // the whole class. Items are joined with "@@". With DDos and Scans, critlist
                    // is "(PROBLEMCLASS-PROBLEM,3_-1)@@(PROBLEMCLASS-PROBLEM,4_-1)", which
                    // getCriteriaList renders as "PROBLEMCLASS=?  OR PROBLEMCLASS=?", binding 3
                    // then 4.
                    critlist = "(PROBLEMCLASS-PROBLEM,3_-1)";
                }
                if(ls.contains("Scans")){
                    critlist = critlist.length()==0?"(PROBLEMCLASS-PROBLEM,4_-1)":critlist+"@@(PROBLEMCLASS-PROBLEM,4_-1)";
                }
                if(ls.contains("Bad_Src-Dst")){
                    critlist = critlist.length()==0?"(PROBLEMCLASS-PROBLEM,1_-1)":critlist+"@@(PROBLEMCLASS-PROBLEM,1_-1)";
                }
                if(ls.contains("Suspect_Flows")){
                    critlist = critlist.length()==0?"(PROBLEMCLASS-PROBLEM,2_-1)":critlist+"@@(PROBLEMCLASS-PROBLEM,2_-1)";
                }
                // OR is set whenever the list is non-empty, so the selected classes are combined
                // as alternatives.
                andOr = "OR";
            }
            // States map to status codes Open=1, Close=2, Ignore=3. For example, Open and Ignore
            // give "1,3". If none of these names is present, status stays at the default "1".
            ArrayList lis = filter.get("NFA_Attacks_State")!=null ? (ArrayList)filter.get("NFA_Attacks_State")  : new ArrayList();
            if(lis.size()>0){
                if(lis.contains("Open")){ 
                    subCriteria = "1"; 
                }
                if(lis.contains("Close")){ 
                    subCriteria = subCriteria.length()==0?"2":subCriteria+",2"; 
                } 
                if(lis.contains("Ignore")){ 
                    subCriteria = subCriteria.length()==0?"3":subCriteria+",3";
                }   
                status = subCriteria.length()==0?status:subCriteria;
            }
        }else{
            // The criteriaList parameter wins over a request attribute of the same name.
            critlist = request.getParameter("criteriaList") != null ? request.getParameter("criteriaList") : (String) request.getAttribute("criteriaList");
            if (st != null && !"".equalsIgnoreCase(st)) {
                status = st;
            }
            // oper may be null; getCriteriaList treats anything other than "OR" as AND.
            andOr = request.getParameter("oper");
        }
        // The status placeholders come first in the text, so their values are added to whereCri
        // before the time and criteria values. Later additions must keep this order.
        query.append(" where STATUS IN " + getValues(status, whereCri) );
        String fTime = request.getParameter("StartTime");
        String tTime = request.getParameter("EndTime");
        String tFrame = request.getParameter("TimeFrame");
        // Both bounds must be non-null to add a range. Timestamp.valueOf needs the "yyyy-mm-dd
        // hh:mm:ss[.f]" form and throws IllegalArgumentException otherwise.
        String[] stEdTime = TimeZoneUtil.getStartEndTime(tFrame, fTime, tTime, tZone);
        if (stEdTime[0] != null && stEdTime[1] != null) {
            query.append(" and ");
            {
                query.append(" STARTON between ? and ? ");
                whereCri.add(Timestamp.valueOf(stEdTime[0]));
                whereCri.add(Timestamp.valueOf(stEdTime[1]));
            }
        }
        if (critlist != null && !"".equalsIgnoreCase(critlist)) {
            query.append(" and (");
            query.append(getCriteriaList(critlist, andOr, whereCri));
            query.append(")");
        }
        String sortby = request.getParameter("sortByColumn");
        String sortorder = request.getParameter("sortByType");
        // The sort column goes into the SQL text, so it is accepted only if it is letters, digits,
        // "_" or "." and the order is asc or desc. Anything else falls back to STARTON desc.
        if (sortby != null && sortorder != null && sortby.matches("[A-Za-z0-9_.]+")
                && ("asc".equalsIgnoreCase(sortorder) || "desc".equalsIgnoreCase(sortorder))) {
            query.append(" order by ");
            query.append(sortby);
            query.append(" ");
            query.append(sortorder);
        } else {
            query.append(" order by STARTON desc");
        }
        // Defaults are page 1 and 100 rows. Non-numeric values throw NumberFormatException. Page 3
        // with 100 rows gives an offset of (3-1)*100 = 200.
        int pcount = Integer.parseInt(request.getParameter("pageCount") != null ? request.getParameter("pageCount") : "1");
        int rcount = Integer.parseInt(request.getParameter("rows") != null ? request.getParameter("rows") : "100");
        int toffset = ((pcount - 1) * rcount);
        switch (NetFlowUtil.dbType) {
        case 0: {
            query.append(" limit ");
            // Asks for one row more than the page size, for example 101 when rows is 100.
            query.append(rcount + 1);
            query.append(" offset ");
            query.append(toffset);
            return query.toString();
        }
        case 1: {
            // totRecs must be the total matching count, because getOffsetQueryForMssql uses it to
            // size the last page.
            return getOffsetQueryForMssql(query, rcount, pcount, selectList, totRecs);
        }
        case 2: {
            // Same paging written as "limit offset,count", for example "limit 200,101".
            query.append(" limit ");
            query.append(toffset);
            query.append(",");
            query.append(rcount + 1);
            return query.toString();
        }
        default:
            break;
        }
    // For any other dbType the query is returned unpaged.
    return query.toString();
    }

    /**
     * Builds the alert-event list, joining NBA_AlertProfile to NBA_FE_Alert on PROFILE_ID.
     * Predicates collect in whereCrit, and isCrit records whether one already exists so the next
     * one is prefixed with " and ". The WHERE keyword is added only when at least one predicate
     * exists.
     */
    public static String getAlertEventQuery(HttpServletRequest request, String tZone, int totRecds, LinkedList whereCri) {
        StringBuffer query = new StringBuffer();
    String selectList = "A.PROFILE_ID, A.PROFILE_NAME, EVID, STARTON, ENDON, EVENT_MESSAGE";
        query.append("select "+ selectList +" from NBA_AlertProfile as A JOIN NBA_FE_Alert as B on A.PROFILE_ID=B.PROFILE_ID ");
    String profileID = request.getParameter("profileID");
    StringBuilder whereCrit = new StringBuilder();
    boolean isCrit = Boolean.FALSE;
    // A missing profileID or "-1" means all profiles. Any other value must be an integer, or
    // parseInt throws.
    if (profileID != null && !"-1".equalsIgnoreCase(profileID)) {
        whereCrit.append(" B.PROFILE_ID = ?");
        isCrit = Boolean.TRUE;
        whereCri.add(Integer.parseInt(profileID));
    }
    String fTime = request.getParameter("StartTime");
    String tTime = request.getParameter("EndTime");
    String tFrame = request.getParameter("TimeFrame");
    // Unlike the flow query, a time range is tried only when both StartTime and EndTime are given,
    // or TimeFrame is given.
    if ((fTime != null && tTime != null) || tFrame != null) {
        String[] stEdTime = TimeZoneUtil.getStartEndTime(tFrame, fTime, tTime, tZone);
        if (stEdTime[0] != null && stEdTime[1] != null) {
            if (isCrit) {
                whereCrit.append(" and ");
            }
            whereCrit.append(" STARTON between ? and ? ");
            whereCri.add(Timestamp.valueOf(stEdTime[0]));
            whereCri.add(Timestamp.valueOf(stEdTime[1]));
            isCrit = Boolean.TRUE;
        }
    }
    String critlist = request.getParameter("criteriaList");
    String andOr = request.getParameter("oper");
    if (critlist != null && !"".equalsIgnoreCase(critlist)) {
        // The criteria values are added after the profile and time values, which matches the order
        // their placeholders appear in the text.
        String critlist1 = getCriteriaList(critlist, andOr, whereCri);
        if (isCrit) {
            whereCrit.append(" and ");
        }
        whereCrit.append("(");
        whereCrit.append(critlist1);
        whereCrit.append(")");
        isCrit = Boolean.TRUE;
    }
    if (isCrit) {
        query.append(" where ").append(whereCrit.toString()).append(" ");
    }
    String sortby = request.getParameter("sortByColumn");
    String sortorder = request.getParameter("sortByType");
    if (sortby != null && sortorder != null && sortby.matches("[A-Za-z0-9_.]+")
            && ("asc".equalsIgnoreCase(sortorder) || "desc".equalsIgnoreCase(sortorder))) {
        query.append(" order by ");
        query.append(sortby);
        query.append(" ");
        query.append(sortorder);
    } else {
        query.append(" order by STARTON desc");
    }
    // This method pages on "page" and "rows", not "pageCount". Paging happens only when both are
    // non-empty, and it fetches exactly rcount rows with no extra row.
    String pcount = request.getParameter("page");
    String rcount = request.getParameter("rows");
    if (pcount != null && !"".equalsIgnoreCase(pcount) && rcount != null && !"".equalsIgnoreCase(rcount)) {
        int toffset = ((Integer.parseInt(pcount) - 1) * Integer.parseInt(rcount));
        switch (NetFlowUtil.dbType) {
        case 0: {
            query.append(" limit ");
            query.append(rcount);
            query.append(" offset ");
            query.append(toffset);
            return query.toString();
        }
        case 1: {
            // The MSSQL wrapper selects from derived tables where the A alias is not in scope, so
            // the "A." prefixes are removed from its outer select list.
            return getOffsetQueryForMssql(query, Integer.parseInt(rcount), Integer.parseInt(pcount), selectList.replace("A.", ""), totRecds);
        }
        case 2: {
            query.append(" limit ");
            query.append(toffset);
            query.append(",");
            query.append(rcount);
            return query.toString();
        }
        default:
            break;
        }
    }
    return query.toString();
    }

    /**
     * Joins an event to its NBA_FE_SDAgg row. The single "?" is the EVID and must be bound by the
     * caller.
     */
    public static String getEventSummaryQuery(){
        StringBuilder qry          = new StringBuilder();
        qry.append(" select A.EVID, KIND,STREAM,PROBLEM,PROBLEMCLASS,SUMMARY, B.LDIST_SIP,B.LDIST_DIP ");
        qry.append(" from NBA_FE as A JOIN NBA_FE_SDAgg as B on A.EVID=B.EVID where A.EVID=?");
        return qry.toString();
    }

    /**
     * Same join and single EVID placeholder as the summary query, with the full status, timing and
     * aggregate column set.
     */
    public static String getEventDetailQuery(){
        StringBuilder qry          = new StringBuilder();
        qry.append(" select A.EVID,STATUS,KIND,STREAM,PROBLEM,PROBLEMCLASS,SEVERITY,STARTON,ENDON,SUMMARY,");
        qry.append("B.SUM_OCTETS,B.SUM_PACKETS,B.CNT_FLOWS,B.LDIST_SIP,B.LDIST_DIP,B.LDIST_SNET,B.LDIST_DNET,B.LDIST_SPORT,");
        qry.append("B.LDIST_DPORT,B.LDIST_APP,B.LDIST_ICMPPORT,B.LDIST_TCPFLAGS,B.LDIST_PROTO,B.LDIST_TOS,B.LDIST_RIP,B.LDIST_IN_INTF,B.LDIST_OUT_INTF,B.LDIST_CONN");
        qry.append(" from NBA_FE as A JOIN NBA_FE_SDAgg as B on A.EVID=B.EVID where A.EVID=?");
        return qry.toString();
    }

   
    /**
     * The new status is added before the EVID values because "STATUS=?" comes before the IN list.
     * evId "5,9" with status "2" gives "... where EVID in ( ?  , ?  ) " and whereCri [2, 5, 9].
     */
    public static String updateStatusQuery(String evId, String status, LinkedList whereCri){
        StringBuilder qry = new StringBuilder();
        whereCri.add(Integer.parseInt(status));
        qry.append(" update NBA_FE set STATUS=? where EVID in " + getValues(evId, whereCri));
        return qry.toString();
    }
    
 
    /**
     * evId is a comma-separated list of integers, bound through getValues.
     */
    public static String deleteEventQuery(String evId, LinkedList whereCri){
        StringBuilder qry = new StringBuilder();
        qry.append(" delete from NBA_FE where EVID  in " + getValues(evId, whereCri));
        return qry.toString();
    }

    /**
     * Turns "(name,value)" items separated by "@@" into predicates joined by AND or OR, adding
     * each bound value to whereCri as it goes. Null or empty input returns "". A name not in
     * cnameList stops the loop and returns a single space.
     */
    public static String getCriteriaList(String critlist, String andOr , LinkedList whereCri) {
        if (critlist != null && !"".equalsIgnoreCase(critlist)) {
            String[] clist = critlist.split("@@");
            StringBuilder criStr = new StringBuilder();
            // Only these names are accepted; the comparison is case-sensitive here, although the
            // branches below compare ignoring case.
            ArrayList cnameList = new ArrayList();
            cnameList.add("PROBLEMCLASS-PROBLEM");
            cnameList.add("OFFENDERS");
            cnameList.add("TARGETS");
            cnameList.add("OFNGEO");
            cnameList.add("TGTGEO");
            cnameList.add("OFNTOPO");
            cnameList.add("TGTTOPO");
            cnameList.add("TRANSITS");
            cnameList.add("SEVERITY");
            cnameList.add("KIND");
            cnameList.add("RSCNAME");
            for (int i = 0; i < clist.length; i++) {
                StringBuilder value = new StringBuilder();
                // The first and last characters of each item are dropped, which assumes
                // parentheses, and the rest is split on commas. For example "(KIND,2)" gives name
                // KIND and value "2". A value containing a comma keeps only its first part.
                String[] cpair = clist[i].substring(1, clist[i].length() - 1).split(",");
                String cname = cpair[0];
                if (cnameList.contains(cname)) {
                    String cval = cpair[1].trim();
                    if ("PROBLEMCLASS-PROBLEM".equalsIgnoreCase(cname)) {
                        // "3_7" binds class 3 and problem 7. "3_-1" binds only class 3, matching
                        // every problem in that class.
                        String[] cpval = cval.split("_");
                        if (!"-1".equalsIgnoreCase(cpval[1])) {
                            value.append(" (PROBLEMCLASS= ? and  PROBLEM= ? ) ");
                            whereCri.add(Integer.parseInt(cpval[0]));
                            whereCri.add(Integer.parseInt(cpval[1]));
                        } else {
                            value.append("PROBLEMCLASS=? ");
                            whereCri.add(Integer.parseInt(cpval[0]));
                        }
                    } else if ("OFNGEO".equalsIgnoreCase(cname) || "TGTGEO".equalsIgnoreCase(cname) 
                            || "OFNTOPO".equalsIgnoreCase(cname) || "TGTTOPO".equalsIgnoreCase(cname)) {
                        // In location values "*" becomes "+" and "$" becomes "%", and the bound
                        // value is wrapped in "%", so "a$b" becomes "%a%b%" for LIKE.
                        cval = cval.replace("*", "+");
                        cval = cval.replace("$", "%");
                            // A value containing "Not Available" also matches rows whose SUMMARY
                            // has no "Location" text.
                            if (cval.indexOf("Not Available") != -1){
                            value.append("( SUMMARY like ?  or  SUMMARY not like '%Location%')");
                            
                        } else {
                            value.append("SUMMARY like ? ");
                        }

                        whereCri.add("%" + cval + "%");
                    } else if ("OFFENDERS".equalsIgnoreCase(cname) || "TARGETS".equalsIgnoreCase(cname) || "TRANSITS".equalsIgnoreCase(cname)) {
                        // These names are matched as substrings of SUMMARY, not as columns of
                        // their own.
                        value.append("SUMMARY").append(" like ? ");
                        whereCri.add("%" + cval + "%");
                    } else {
                        // SEVERITY and KIND are compared by equality with an integer value, so a
                        // non-numeric value throws. RSCNAME is bound as a string.
                        value.append(cname).append("= ? ");
                        whereCri.add(!"RSCNAME".equalsIgnoreCase(cname) ? Integer.parseInt(cval) : cval);
                    }
                } else {
                    return " ";
                }
                if (i == 0) {
                    criStr.append(value.toString());
                } else {
                    // The first predicate has no joiner. Later ones get "OR" only when andOr
                    // equals "OR" ignoring case, otherwise "AND". A null andOr gives AND.
                    criStr.append("  ").append("OR".equalsIgnoreCase(andOr) ? "OR" : "AND").append(" ").append(value.toString());
                }
            }
            return criStr.toString();
        }
        return "";
    }

        /**
         * Counts events with STATUS 1 per PROBLEMCLASS, largest count first. The time range is
         * added when either bound is non-zero. A zero bound is still formatted, as the epoch
         * instant.
         */
        public static String getProblemClassEventCount(long stTime, long edTime, LinkedList whereCri){
    	final StringBuffer clsQuery = new StringBuffer();
        clsQuery.append("select PROBLEMCLASS as cls, count(EVID) as count from NBA_FE where STATUS =");
        clsQuery.append("?");
        whereCri.add(1);
        if(stTime!=0 || edTime!=0) {
            // DateFormat.format accepts the boxed long as epoch milliseconds. The string is in the
            // JVM default time zone and is parsed back by Timestamp.valueOf.
            final SimpleDateFormat sdfmt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final String ftime=sdfmt.format(stTime);
            final String totime=sdfmt.format(edTime);
            clsQuery.append(" and STARTON between ");
            clsQuery.append("?");
            clsQuery.append(" and ");
            clsQuery.append("?");
            whereCri.add(Timestamp.valueOf(ftime));
            whereCri.add(Timestamp.valueOf(totime));
        }
        clsQuery.append(" group by PROBLEMCLASS order by count(EVID) desc ");
        return clsQuery.toString();
    }

    /**
     * Count query for a list. Its WHERE construction repeats getFlowEventQuery step by step, so a
     * change to either must be made in both to keep the counts and the pages in agreement.
     * tableName is put into the SQL text as given.
     */
    public static String getTotalRecordsQuery(HttpServletRequest request, String tZone, String tableName,HashMap filter, LinkedList whereCri) {
        final StringBuffer query = new StringBuffer();
        query.append("select count(*) from ").append(tableName);
        String status = String.valueOf(1);
        String st = request.getParameter("status");
        String critlist = "";
        String subCriteria = "";
        String andOr = "";
        if(request.getRequestURI().contains("/v2") && filter != null){
            ArrayList ls =filter.get("NFA_Attacks")!=null ? (ArrayList)filter.get("NFA_Attacks") : new ArrayList();
            if(ls.size()>0){
                if(ls.contains("DDos")){
                    critlist = "(PROBLEMCLASS-PROBLEM,3_-1)";
                }
                if(ls.contains("Scans")){
                    critlist = critlist.length()==0?"(PROBLEMCLASS-PROBLEM,4_-1)":critlist+"@@(PROBLEMCLASS-PROBLEM,4_-1)";
                }
                if(ls.contains("Bad_Src-Dst")){
                    critlist = critlist.length()==0?"(PROBLEMCLASS-PROBLEM,1_-1)":critlist+"@@(PROBLEMCLASS-PROBLEM,1_-1)";
                }
                if(ls.contains("Suspect_Flows")){
                    critlist = critlist.length()==0?"(PROBLEMCLASS-PROBLEM,2_-1)":critlist+"@@(PROBLEMCLASS-PROBLEM,2_-1)";
                }
                andOr = "OR";
            }
            ArrayList lis = filter.get("NFA_Attacks_State")!=null ? (ArrayList)filter.get("NFA_Attacks_State") : new ArrayList();
            if(lis.size()>0){
                if(lis.contains("Open")){ 
                    subCriteria = "1";
                }
                if(lis.contains("Close")){
                    subCriteria = subCriteria.length()==0?"2":subCriteria+",2"; 
                }   
                if(lis.contains("Ignore")){ 
                    subCriteria = subCriteria.length()==0?"3":subCriteria+",3";
                }   
                status = subCriteria.length()==0?status:subCriteria;
            }
        }else{
            critlist = request.getParameter("criteriaList") != null ? request.getParameter("criteriaList") : (String) request.getAttribute("criteriaList");
            if (st != null && !"".equalsIgnoreCase(st)) {
                status = st;
            }
            andOr = request.getParameter("oper");
        }
        // getValues adds to whereCri unconditionally, so the list must be non-null even though the
        // time step below checks for null.
        query.append(" where STATUS IN " + getValues(status, whereCri ));
        String fTime = request.getParameter("StartTime");
        String tTime = request.getParameter("EndTime");
        String tFrame = request.getParameter("TimeFrame");
        final String[] stEdTime = TimeZoneUtil.getStartEndTime(tFrame, fTime, tTime, tZone);
        if (stEdTime[0] != null && stEdTime[1] != null) {
            query.append(" and ");
            {
                query.append(" STARTON between ? and ? ");
                if (whereCri != null) {
                    whereCri.add(Timestamp.valueOf(stEdTime[0]));
                    whereCri.add(Timestamp.valueOf(stEdTime[1]));
                }
            }
        }
        // Criteria come after status and time in both text and list, the same order
        // getFlowEventQuery uses.
        if (critlist != null && !"".equalsIgnoreCase(critlist)) {
            query.append(" and (");
            query.append(getCriteriaList(critlist, andOr, whereCri));
            query.append(")");
        }
        return query.toString();
    }

    /**
     * Counts alert rows in NBA_FE_ALERT, optionally for one profile and a time range. profileID -1
     * means every profile. A null profileID throws on unboxing.
     */
    public static String getProfileAlertCountQuery(HttpServletRequest request, Integer profileID, String tZone, LinkedList whereCri) {
    StringBuilder query = new StringBuilder();
    query.append("select count(EVID) as EventID from NBA_FE_ALERT");
    StringBuilder whereCrit = new StringBuilder();
    boolean whereCl = Boolean.FALSE;
    if (profileID != -1) {
        whereCrit.append(" PROFILE_ID=?");
        whereCl = Boolean.TRUE;
        if (whereCri != null) {
            whereCri.add(profileID);
        }
    }
    String fTime = request.getParameter("StartTime");
    String tTime = request.getParameter("EndTime");
    String tFrame = request.getParameter("TimeFrame");
    // A range is added only when both explicit bounds or a TimeFrame are present and both resolved
    // bounds are non-null.
    if ((fTime != null && tTime != null) || tFrame != null) {
        String[] stEdTime = TimeZoneUtil.getStartEndTime(tFrame, fTime, tTime, tZone);
        if (stEdTime[0] != null && stEdTime[1] != null) {
            if (whereCl) {
                whereCrit.append(" and ");
            }
            whereCrit.append(" STARTON between ? and ?");
            if (whereCri != null) {
                whereCri.add(Timestamp.valueOf(stEdTime[0]));
                whereCri.add(Timestamp.valueOf(stEdTime[1]));
            }
            whereCl = Boolean.TRUE;
        }
    }
    if(whereCl) {
        query.append(" where ").append(whereCrit.toString());
    }
    return query.toString();
    }

    public static String getEventByColQuery(String col, HttpServletRequest request, String tZone, LinkedList whereCri){
        // Passes "600000" as the fallback time frame, which is used only when the request has no
        // TimeFrame parameter.
        return getEventByColQuery(col, request, tZone, "600000", whereCri);
    }

     /**
      * Groups NBA_FE events by col and returns per-value counts with the earliest and latest
      * STARTON, largest group first. col is put into the select and group-by text as given. A
      * missing status means "1", and an empty one falls back to the same value.
      */
     public static String getEventByColQuery(String col, HttpServletRequest request, String tZone, String tFrame, LinkedList whereCri){
            StringBuilder query = new StringBuilder();
            String status = String.valueOf(1);
            String st = request.getParameter("status") != null ? request.getParameter("status") : "1";
            if(st != null && !"".equalsIgnoreCase(st)){
                   status = st; 
            }
            query.append(" select ").append(col).append(" as COLA, count(EVID) as count, MIN(STARTON), MAX(STARTON) from NBA_FE ");
            query.append(" where STATUS IN " + getValues(status, whereCri ));
            String critlist = request.getParameter("criteriaList");
            String andOr = request.getParameter("oper");
            // Here the criteria come before the time range, so their values go into whereCri
            // before the two timestamps, which matches the text.
            if (critlist != null && !"".equalsIgnoreCase(critlist)) {
                    String critlist1 = getCriteriaList(critlist, andOr, whereCri);
                    query.append(" and (");
                    query.append(critlist1);
                    query.append(")");
            }
            String fTime = request.getParameter("StartTime");
            String tTime = request.getParameter("EndTime");
            // A TimeFrame request parameter overrides the tFrame argument.
            tFrame = request.getParameter("TimeFrame")!=null ? request.getParameter("TimeFrame") : tFrame;
            final String[] stEdTime = TimeZoneUtil.getStartEndTime(tFrame, fTime, tTime, tZone);
            if (stEdTime[0] != null && stEdTime[1] != null ) {
                    query.append(" and ");
                    {
                            query.append(" STARTON between ? and ? ");
                            whereCri.add(Timestamp.valueOf(stEdTime[0]));
                            whereCri.add(Timestamp.valueOf(stEdTime[1]));
                    }
            }
            query.append(" group by ").append(col).append(" order by count(EVID) desc");
            String pcount = request.getParameter("page");
            String rcount = request.getParameter("rows");
            // Paging uses the "page" and "rows" parameters. Without both, the full grouped result
            // is returned.
            return limitOffsetQuery(query, pcount, rcount);
    }

    /**
     * Lists event summaries filtered by status, then passes the query to getCriteriaQuery for
     * time, criteria, sorting and paging.
     */
    public static String getTopNIpListQuery(HttpServletRequest request, String tZone, String tFrame, LinkedList whereCri){
            StringBuilder query = new StringBuilder();
            String status = String.valueOf(1);
            String st = request.getParameter("status") != null ? request.getParameter("status") : "1";
            if(st != null && !"".equalsIgnoreCase(st)){
                    status = st;
            }
            query.append("select EVID, SUMMARY, STARTON, ENDON, STATUS, KIND from NBA_FE");
            query.append(" where STATUS IN " + getValues(status, whereCri ));
            return getCriteriaQuery(request, query, tZone, tFrame, whereCri);
    }
     
     /**
      * Same flow as the IP list, but joins NBA_FE_SDAgg to also return LDIST_RIP.
      */
     public static String getTopNDeviceQuery(HttpServletRequest request, String tZone, String tFrame, LinkedList whereCri){
     StringBuilder query            = new StringBuilder();
     String status ;
     String st = request.getParameter("status") != null ? request.getParameter("status") : "1";
     if(st != null && !"".equalsIgnoreCase(st)){
         status = st;
     }else{
         status = String.valueOf(1);
     }
     query.append("select A.EVID, STARTON, ENDON, STATUS, KIND, B.LDIST_RIP from NBA_FE as A JOIN NBA_FE_SDAgg as B on A.EVID=B.EVID");
     query.append(" where STATUS IN " + getValues(status, whereCri ));
     return getCriteriaQuery(request, query, tZone, tFrame, whereCri);
    }

    /**
     * Joins NBA_FE_Util to return QUERY_URL per event, with the same status default and criteria
     * handling.
     */
    public static String getTopInterface(HttpServletRequest request, String tZone, String tFrame, LinkedList whereCri){
    StringBuilder query		   = new StringBuilder();
    String status ;
    String st = request.getParameter("status") != null ? request.getParameter("status") : "1";
    if(st != null && !"".equalsIgnoreCase(st)){
            status = st;
    }else{
            status = String.valueOf(1);
    }
    query.append("select A.EVID, STATUS, QUERY_URL from NBA_FE as A JOIN NBA_FE_Util as B on A.EVID=B.EVID");
    query.append(" where STATUS IN " + getValues(status, whereCri ));
    return getCriteriaQuery(request, query, tZone, tFrame, whereCri);
    }

    /**
     * Appends time range, criteria, sort and paging to a query that already ends in a WHERE
     * clause, because every addition starts with " and ". Values are added in text order:
     * timestamps, then criteria values.
     */
    public static String getCriteriaQuery(HttpServletRequest request, StringBuilder query, String tZone, String tFrame, LinkedList whereCri){
    String fTime = request.getParameter("StartTime");
    String tTime = request.getParameter("EndTime");
    tFrame = request.getParameter("TimeFrame")!=null ? request.getParameter("TimeFrame") : tFrame;
    final String[] stEdTime = TimeZoneUtil.getStartEndTime(tFrame, fTime, tTime, tZone);
    if (stEdTime[0] != null && stEdTime[1] != null) {
        query.append(" and ");
        {
            query.append(" STARTON between ? and ? ");
            whereCri.add(Timestamp.valueOf(stEdTime[0]));
            whereCri.add(Timestamp.valueOf(stEdTime[1]));
        }
    }

    final String critlist= request.getParameter("criteriaList");
    final String andOr = request.getParameter("oper");
    if(critlist!=null && !"".equalsIgnoreCase(critlist)){
        String critlist1 = getCriteriaList(critlist, andOr, whereCri);
            query.append(" and (");
        query.append(critlist1);
        query.append(")");
    }
    final String sortby = request.getParameter("sortByColumn");
    final String sortorder = request.getParameter("sortByType");
    if (sortby != null && sortorder != null && sortby.matches("[A-Za-z0-9_.]+")
            && ("asc".equalsIgnoreCase(sortorder) || "desc".equalsIgnoreCase(sortorder))) {
        query.append(" order by ");
        query.append(sortby);
        query.append(" ");
        query.append(sortorder);
    } else {
        query.append(" order by STARTON desc");
    }
    String pcount = request.getParameter("page");
            String rcount = request.getParameter("rows");
            if(pcount != null && !"".equalsIgnoreCase(pcount) && rcount != null && !"".equalsIgnoreCase(rcount)){
        // Page 2 with 50 rows gives an offset of 50.
        int toffset = ((Integer.parseInt(pcount)-1)*Integer.parseInt(rcount));
            switch (NetFlowUtil.dbType) {
                case 0: {
                    query.append(" limit ");
                    query.append(rcount);
                    query.append(" offset ");
                    query.append(toffset);
                    query.toString();
                    return query.toString();
                }
                case 1: {
                    // TOP is set to offset plus page size, so page 2 with 50 rows becomes "select
                    // TOP 100", which returns every row from the start through the end of that
                    // page. replaceFirst changes only the first lowercase "select".
                    int elimit = toffset + Integer.parseInt(rcount);
                    String qry = query.toString().replaceFirst("select", "select TOP "+elimit);
                    return qry;
                }
                case 2: {
                    query.append(" limit ");
                    query.append(toffset);
                    query.append(",");
                    query.append(rcount);
                    query.toString();
                    return query.toString();
                }
                default:
                    break;
            }
    }
    return query.toString();
    }

    /**
     * Adds paging to any built query when both page and rows are non-empty, using the same dbType
     * cases as getCriteriaQuery. Otherwise the text is returned unchanged.
     */
    public static String limitOffsetQuery(StringBuilder query, String pcount, String rcount){
        if (pcount != null && !"".equalsIgnoreCase(pcount) && rcount != null && !"".equalsIgnoreCase(rcount)) {
            int toffset = ((Integer.parseInt(pcount) - 1) * Integer.parseInt(rcount));
            switch (NetFlowUtil.dbType) {
                case 0: {
                    query.append(" limit ");
                    query.append(rcount);
                    query.append(" offset ");
                    query.append(toffset);
                    return query.toString();
                }
                case 1: {
                    int elimit = toffset + Integer.parseInt(rcount);
                    String mssqlQ = query.toString().replaceFirst("select", "select TOP " + elimit);
                    return mssqlQ;
                }
                case 2: {
                    query.append(" limit ");
                    query.append(toffset);
                    query.append(",");
                    query.append(rcount);
                    return query.toString();
                }
                default:
                    break;
            }
        }
        return query.toString();
    }

    /**
     * Resolves the requested time range and picks a chart bucket size and a database-specific SQL
     * expression that rounds STARTON down to a bucket start. The returned map holds fromTimeMS,
     * toTimeMS, fromTimeStr, toTimeStr, plotintvl in milliseconds, and tQuery. For an unrecognized
     * database type tQuery stays "".
     */
    public static HashMap getTimeslotString(HttpServletRequest request, String tZone) {
        String fTime = request.getParameter("StartTime");
        String tTime = request.getParameter("EndTime");
        String tFrame = request.getParameter("TimeFrame");
        long ftimeL = 0;
        long ttimeL = 0;
        HashMap valueMap = new HashMap();
        // Positions 0 and 1 of the vector are the range as strings, and positions 2 and 3 are the
        // same range as epoch milliseconds.
        Vector v = TimeZoneUtil.getAllStartEndTime(tFrame, fTime, tTime, tZone);
        ftimeL = (Long) v.get(2);
        ttimeL = (Long) v.get(3);
        valueMap.put("fromTimeMS", ftimeL);
        valueMap.put("toTimeMS", ttimeL);
        valueMap.put("fromTimeStr", (String) v.get(0));
        valueMap.put("toTimeStr", (String) v.get(1));
        String dbtype = NbaQueryUtil.getDbType();
        // Bucket size grows with the span: up to 1h gives 1 min, 2h gives 2 min, 6h gives 5 min,
        // 12h gives 10 min, 24h gives 30 min, 2d gives 1h, 7d gives 2h, 30d gives 12h, and
        // anything longer gives 1 day. A 3h span (10,800,000 ms) falls in the 6h band and gets
        // 5-minute buckets.
        long interval = ttimeL - ftimeL;
        String tQuery = "";
        long plotInterval = 0;
        if (interval <= 1 * 1 * 60 * 60 * 1000L) {
            plotInterval = 1 * 1 * 60 * 1000L;
            if (dbtype.equals("mysql")) {
                // The MySQL form floors the minute to a bucket multiple and rebuilds hhmmss. For
                // 10:37 with 5-minute buckets, 10*10000 + floor(37/5)*5*100 = 103500, read as
                // 10:35:00. It is joined to the yyyymmdd date and turned into a Unix timestamp.
                tQuery = "unix_timestamp(concat(date_format(STARTON, '%Y%m%d'),time_format(hour(STARTON)*10000+floor(minute(STARTON)/" + "1" + " )*" + "1" + "*100 , '%H%i%s')))";
            } else if ((dbtype.equals("mssql"))) {
                // The MSSQL form counts whole minutes from the base date 0, integer-divides by the
                // bucket, multiplies back and adds the result to 0, giving the bucket start.
                tQuery = "dateadd(minute,(datediff(minute,0,Starton)/" + "1" + ")*" + "1" + ",0)";
            } else if (dbtype.equals("postgres")) {
                tQuery = " ceiling_minutes(STARTON," + "1" + ")::timestamp ";
            }
        } else if (interval <= 2 * 1 * 60 * 60 * 1000L) {
            plotInterval = 2 * 1 * 60 * 1000L;
            if (dbtype.equals("mysql")) {
                tQuery = "unix_timestamp(concat(date_format(STARTON, '%Y%m%d'),time_format(hour(STARTON)*10000+floor(minute(STARTON)/" + "2" + " )*" + "2" + "*100 , '%H%i%s')))";
            } else if (dbtype.equals("mssql")) {
                tQuery = "dateadd(minute,(datediff(minute,0,Starton)/" + "2" + ")*" + "2" + ",0)";
            } else if (dbtype.equals("postgres")) {
                tQuery = " ceiling_minutes(STARTON," + "2" + ")::timestamp ";
            }
        } else if (interval <= 6 * 1 * 60 * 60 * 1000L) {
            plotInterval = 5 * 1 * 60 * 1000L;
            if (dbtype.equals("mysql")) {
                tQuery = "unix_timestamp(concat(date_format(STARTON, '%Y%m%d'),time_format(hour(STARTON)*10000+floor(minute(STARTON)/" + "5" + " )*" + "5" + "*100 , '%H%i%s')))";
            } else if (dbtype.equals("mssql")) {
                tQuery = "dateadd(minute,(datediff(minute,0,Starton)/" + "5" + ")*" + "5" + ",0)";
            } else if (dbtype.equals("postgres")) {
                tQuery = " ceiling_minutes(STARTON," + "5" + ")::timestamp ";
            }
        } else if (interval <= 12 * 1 * 60 * 60 * 1000L) {
            plotInterval = 10 * 1 * 60 * 1000L;
            if (dbtype.equals("mysql")) {
                tQuery = "unix_timestamp(concat(date_format(STARTON, '%Y%m%d'),time_format(hour(STARTON)*10000+floor(minute(STARTON)/" + "10" + " )*" + "10" + "*100 , '%H%i%s')))";
            } else if (dbtype.equals("mssql")) {
                tQuery = "dateadd(minute,(datediff(minute,0,Starton)/" + "10" + ")*" + "10" + ",0)";
            } else if (dbtype.equals("postgres")) {
                tQuery = " ceiling_minutes(STARTON," + "10" + ")::timestamp ";
            }
        } else if (interval <= 24 * 1 * 60 * 60 * 1000L) {
            plotInterval = 30 * 1 * 60 * 1000L;
            if (dbtype.equals("mysql")) {
                tQuery = "unix_timestamp(concat(date_format(STARTON, '%Y%m%d'),time_format(hour(STARTON)*10000+floor(minute(STARTON)/" + "30" + " )*" + "30" + "*100 , '%H%i%s')))";
            } else if (dbtype.equals("mssql")) {
                tQuery = "dateadd(minute,(datediff(minute,0,Starton)/" + "30" + ")*" + "30" + ",0)";
            } else if (dbtype.equals("postgres")) {
                tQuery = " ceiling_minutes(STARTON," + "30" + ")::timestamp ";
            }

        } else if (interval <= 2 * 24 * 1 * 60 * 60 * 1000L) {
            plotInterval = 1 * 1 * 60 * 60 * 1000L;
            if (dbtype.equals("mysql")) {
                // From hourly buckets on, the MySQL form floors the hour instead of the minute.
                // The MSSQL and postgres forms keep working in minutes (60, 120, 720, 1440).
                tQuery = "unix_timestamp(concat(date_format(starton, '%Y%m%d'),time_format(floor(hour(starton)/" + "1" + " )*" + "1" + "*10000 , '%H%i%s')))";
            } else if (dbtype.equals("mssql")) {
                tQuery = "dateadd(minute,(datediff(minute,0,Starton)/" + "60" + ")*" + "60" + ",0)";
            } else if (dbtype.equals("postgres")) {
                tQuery = " ceiling_minutes(STARTON," + "60" + ")::timestamp ";
            }
        } else if (interval <= 7 * 24 * 1 * 60 * 60 * 1000L) {
            plotInterval = 2 * 1 * 60 * 60 * 1000L;
            if (dbtype.equals("mysql")) {
                tQuery = "unix_timestamp(concat(date_format(starton, '%Y%m%d'),time_format(floor(hour(starton)/" + "2" + " )*" + "2" + "*10000 , '%H%i%s')))";
            } else if (dbtype.equals("mssql")) {
                tQuery = "dateadd(minute,(datediff(minute,0,Starton)/" + "120" + ")*" + "120" + ",0)";
            } else if (dbtype.equals("postgres")) {
                tQuery = " ceiling_minutes(STARTON," + "120" + ")::timestamp ";
            }
        } else if (interval <= 30 * 24 * 1 * 60 * 60 * 1000L) {
            // The products are evaluated left to right in int until the final 1000L. 90 days is
            // 7,776,000 seconds before that step, which fits in an int.
            plotInterval = 12 * 1 * 60 * 60 * 1000L;
            if (dbtype.equals("mysql")) {
                tQuery = "unix_timestamp(concat(date_format(starton, '%Y%m%d'),time_format(floor(hour(starton)/" + "12" + " )*" + "12" + "*10000 , '%H%i%s')))";
            } else if (dbtype.equals("mssql")) {
                tQuery = "dateadd(minute,(datediff(minute,0,Starton)/" + "720" + ")*" + "720" + ",0)";
            } else if (dbtype.equals("postgres")) {
                tQuery = " ceiling_minutes(STARTON," + "720" + ")::timestamp ";
            }
        } else if (interval <= 90 * 24 * 1 * 60 * 60 * 1000L) {
            plotInterval = 24 * 1 * 60 * 60 * 1000L;
            if (dbtype.equals("mysql")) {
                tQuery = "unix_timestamp(concat(date_format(starton, '%Y%m%d'),time_format(floor(hour(starton)/" + "24" + " )*" + "24" + "*10000 , '%H%i%s')))";
            } else if (dbtype.equals("mssql")) {
                tQuery = "dateadd(minute,(datediff(minute,0,Starton)/" + "1440" + ")*" + "1440" + ",0)";
            } else if (dbtype.equals("postgres")) {
                tQuery = " ceiling_minutes(STARTON," + "1440" + ")::timestamp ";
            }
        } else {
            // Spans over 90 days still use daily buckets, the same as the 90-day band.
            plotInterval = 24 * 1 * 60 * 60 * 1000L;
             if (dbtype.equals("mssql")) {
                    tQuery = "dateadd(minute,(datediff(minute,0,Starton)/" + "1440" + ")*" + "1440" + ",0)";
              } else if(dbtype.equals("mysql")){
                            tQuery = "unix_timestamp(concat(date_format(starton, '%Y%m%d'),time_format(floor(hour(starton)/" + "24" + " )*" + "24" + "*10000 , '%H%i%s')))";
              }else if (dbtype.equals("postgres")) {
                    tQuery = " ceiling_minutes(STARTON," + "1440" + ")::timestamp ";
              }
        }
        valueMap.put("plotintvl", plotInterval);
        valueMap.put("tQuery", tQuery);
        return valueMap;
    }
    /**
     * Returns the largest value of colName in tableName, or 0 when there is no result or the value
     * is null, as for an empty table. The value must come back as an Integer, or the cast throws.
     */
    public static int getMaxId(String tableName, String colName){
        StringBuilder sb = new StringBuilder();
        sb.append("select max(").append(colName).append(") from ").append(tableName);
        Object[] frows = NbaQueryUtil.executeSelect(sb.toString());
        // frows[0] is the first row, held as an Object[] of its columns.
        Object[] fcolumns = frows == null ? null : (Object[]) ((Object[]) frows[0]);
        int fmaxid = fcolumns == null || fcolumns[0] == null ? 0 : ((Integer) fcolumns[0]).intValue();
        return fmaxid;
    }
    /**
     * True when at least one NBA_AlertProfile row has this PROFILE_NAME. Any exception is printed
     * and reported as false.
     */
    public static boolean profileExists(String profName) {
        try {
            SelectQueryImpl selectAltProps = new SelectQueryImpl(new Table("Nba_AlertProfile"));
            selectAltProps.addSelectColumn(new Column("Nba_AlertProfile", "*"));
            Criteria crit = new Criteria(new Column("Nba_AlertProfile", "PROFILE_NAME"), profName, 0);
            selectAltProps.setCriteria(crit);
            DataObject dObject = NetFlowPersistenceRemote.getPersistence().get(selectAltProps);
            return dObject.getRows("Nba_AlertProfile").hasNext();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Selects profiles with their filters and filter field ranges through two joins on PROFILE_ID
     * and FID. A null profileID selects every profile. A non-numeric one throws in
     * Integer.valueOf.
     */
    public static SelectQueryImpl getProfileDetailsQuery(String profileID) {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("NBA_AlertProfile"));
        sq.addSelectColumn(new Column("NBA_AlertProfile", "*"));
        sq.addSelectColumn(new Column("NBA_Alert_Filter", "*"));
        sq.addSelectColumn(new Column("NBA_Alert_FilterFieldRange", "*"));
        if (profileID != null) {
            sq.setCriteria(new Criteria(new Column("NBA_AlertProfile", "PROFILE_ID"), Integer.valueOf(profileID), 0));
        }
        sq.addJoin(new Join("NBA_AlertProfile", "NBA_Alert_Filter", new Criteria(new Column("NBA_AlertProfile", "PROFILE_ID"),new Column("NBA_Alert_Filter", "PROFILE_ID"), 0), 1));
        sq.addJoin(new Join("NBA_Alert_Filter", "NBA_Alert_FilterFieldRange", new Criteria(new Column("NBA_Alert_Filter", "FID"),new Column("NBA_Alert_FilterFieldRange", "FID"), 0), 1));
        return sq;
    }
    // MSSQL has no limit/offset here, so later pages are cut out with nested TOP queries
    private static String getOffsetQueryForMssql(StringBuffer query, int rcount, int pcount, String selectList, int totRecds) {
        // elimit is the last row of the requested page plus one extra, and rc is how many rows to
        // keep from its tail. With 100 rows per page and page 2 of 1000 records, elimit is 201 and
        // rc is 101. With page 3 of 250 records, elimit 301 exceeds the total and rc becomes 250 %
        // 100 = 50. When elimit equals the total, rc is 100.
        int elimit=(pcount*rcount)+1;
        int range=rcount+1;
        int rc=0;
        if (elimit<totRecds) {
            rc = range;
        } else if (elimit==totRecds) {
            rc = range-1;
        }else{
            // When the total is an exact multiple of the page size, the remainder 0 is replaced by
            // a full page.
            rc = totRecds%(range-1) == 0 ? range-1 : totRecds%(range-1);
        }
        if (pcount==1) {
            // The first page needs no tail cut, so "select TOP 101" is enough for 100 rows.
            return query.toString().replaceFirst("select", "select TOP "+elimit);
        }else{
            // Later pages nest three queries. The original takes the first elimit rows. The middle
            // takes rc of them ordered by STARTON ascending, which are the latest by STARTON. The
            // outer query re-sorts them by STARTON descending.
            final String retQry = " select "+selectList+" from (select TOP "+rc+" "+selectList+" from (select TOP "+elimit;
            query.append(" ) AS customTbl1 order by STARTON asc ) AS customTbl2 order by STARTON desc");
            // Replacing the first "select" puts the wrapper prefix in front, so the original query
            // becomes the innermost subquery and the appended suffix closes both derived tables.
            return query.toString().replaceFirst("select", retQry);
        }
    }
    /**
     * Turns a comma-separated list of integers into an IN group and adds each parsed value to
     * whereCri. "1,3" gives "( ?  , ?  ) " and adds 1 then 3. Every item must parse as an int, and
     * an empty string throws NumberFormatException.
     */
    public static String getValues(String value, LinkedList whereCri){
    StringBuilder sb=new StringBuilder();
        String vals[]=value.split(",");
        whereCri.add(Integer.parseInt(vals[0]));
        sb.append("( ? ");
        for (int i = 1; i < vals.length; i++) {
            whereCri.add(Integer.parseInt(vals[i]));
            sb.append(" , ? ");
        }
    sb.append(" ) ");
        return sb.toString();
    }
	}
