package com.adventnet.nba.client.api;

import com.adventnet.nba.client.util.NbaQueryUtil;
import com.adventnet.nba.meta.DataKind;
import com.adventnet.nba.meta.DataKindCatalog;
import com.adventnet.nba.meta.Field;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.nba.meta.I18NCatalog;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.Problem;
import com.adventnet.nba.meta.ProblemCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.meta.StreamSet;
import com.adventnet.nba.util.NbaUtil;

import java.net.InetAddress;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.TimeZone;

/**
 * Helpers of the API handlers: lists built from the catalogs, values cut out of an event's
 * summary and distributions, top-N counts and display strings.
 */
public class NbaApiUtil {

	private static NbaApiUtil apiUtil = new NbaApiUtil();

	// event distribution columns of NBA_FE_SDAgg; LDIST_<field> holds the values of <field>
	private static final String[] LDIST_COLUMNS = {"LDIST_SIP", "LDIST_DIP", "LDIST_SNET", "LDIST_DNET", "LDIST_SPORT", "LDIST_DPORT", "LDIST_APP", "LDIST_ICMPPORT", "LDIST_TCPFLAGS", "LDIST_PROTO", "LDIST_TOS", "LDIST_RIP", "LDIST_IN_INTF", "LDIST_OUT_INTF"};

	private NbaApiUtil() {
	}

	public static NbaApiUtil getInstance() {
		return apiUtil;
	}

	/**
	 * Rows [sid, stream alias] of the streams of a base problem; empty when it has none.
	 */
	public static ArrayList getProblemStreamList(String basePbm) {
		ArrayList dataList = new ArrayList();
		StreamSet sset = StreamCatalog.getInstance().getStreamSet("PROBLEM", basePbm);
		Stream[] stmlist = sset == null ? null : sset.getList();
		if (stmlist == null) {
			return dataList;
		}
		I18NCatalog i18n = I18NCatalog.getInstance();
		for (int i = 0; i < stmlist.length; i++) {
			ArrayList l = new ArrayList();
			l.add(stmlist[i].getId());
			l.add(i18n.getString(NbaUtil.findAndReplace("Stream_ALIAS." + stmlist[i].getAlias(), " ", "_")));
			dataList.add(l);
		}
		return dataList;
	}

	/**
	 * "pbmid_sid" of every problem of a base problem with every stream of that base problem.
	 */
	public ArrayList getProblemStreamMap(String basePbm) {
		ArrayList pbmstmList = new ArrayList();
		Problem[] pbmlist = ProblemCatalog.getInstance().getList(basePbm);
		StreamSet sset = StreamCatalog.getInstance().getStreamSet("PROBLEM", basePbm);
		Stream[] stmlist = sset == null ? null : sset.getList();
		if (pbmlist == null || stmlist == null) {
			return pbmstmList;
		}
		for (int p = 0; p < pbmlist.length; p++) {
			for (int s = 0; s < stmlist.length; s++) {
				pbmstmList.add(pbmlist[p].getId() + "_" + stmlist[s].getId());
			}
		}
		return pbmstmList;
	}

	/**
	 * The enabled streams grouped by base problem: [{headerList: problem, childList: [[sid, alias,
	 * algorithm image]]}]; only the base problem named, when one is given.
	 */
	public ArrayList allProblemStreamList(String basePbm) {
		ArrayList pbmStmsMap = new ArrayList();
		Problem[] pbmlist = ProblemCatalog.getInstance().getBaseProblemList();
		if (pbmlist == null) {
			return pbmStmsMap;
		}
		I18NCatalog i18n = I18NCatalog.getInstance();
		for (int i = 0; i < pbmlist.length; i++) {
			if (basePbm != null && !basePbm.equals(pbmlist[i].getName())) {
				continue;
			}
			StreamSet sset = StreamCatalog.getInstance().getStreamSet("PROBLEM", pbmlist[i].getName());
			Stream[] stmlist = sset == null ? null : sset.getList();
			if (stmlist == null) {
				continue;
			}
			ArrayList stmList = new ArrayList();
			for (int j = 0; j < stmlist.length; j++) {
				Stream stm = stmlist[j];
				if (stm == null || stm.getState() == null || stm.getState().intValue() != Stream.ENABLED) {
					continue;
				}
				Parameter kindparam = stm.getParameterSet() == null ? null : stm.getParameterSet().get("KIND");
				DataKind dkind = kindparam == null ? null : DataKindCatalog.getInstance().get(kindparam.getValue());
				if (dkind == null) {
					continue;
				}
				ArrayList stmProps = new ArrayList();
				stmProps.add(stm.getId());
				stmProps.add(i18n.getString(NbaUtil.findAndReplace("Stream_ALIAS." + stm.getAlias(), " ", "_")));
				stmProps.add(getAlogorithmImage(dkind.getId(), dkind.getAlias(), "'max-height:20px;max-width:15px;'"));
				stmList.add(stmProps);
			}
			if (stmList.size() == 0) {
				continue;
			}
			HashMap stmListMap = new HashMap();
			stmListMap.put("childList", stmList);
			stmListMap.put("headerList", i18n.getString(NbaUtil.findAndReplace("Problem." + pbmlist[i].getName(), " ", "_")));
			pbmStmsMap.add(stmListMap);
		}
		return pbmStmsMap;
	}

	/**
	 * Rows [name, label] of the base problems; the name is what the basepbm parameters take.
	 */
	public ArrayList getBaseProblemList() {
		ArrayList dataList = new ArrayList();
		Problem[] pbmlist = ProblemCatalog.getInstance().getBaseProblemList();
		if (pbmlist == null) {
			return dataList;
		}
		I18NCatalog i18n = I18NCatalog.getInstance();
		for (int i = 0; i < pbmlist.length; i++) {
			ArrayList l = new ArrayList();
			l.add(pbmlist[i].getName());
			l.add(i18n.getString(NbaUtil.findAndReplace("Problem." + pbmlist[i].getName(), " ", "_")));
			dataList.add(l);
		}
		return dataList;
	}

	/**
	 * The streams sharing the DISCARDGROUP value of the stream; the stream alone when it names no
	 * group, null when the stream is unknown.
	 */
	public Stream[] getDiscardGroupStreams(Integer sid) {
		StreamCatalog stci = StreamCatalog.getInstance();
		Stream stm = stci.getResolvedStream(sid);
		if (stm == null) {
			return null;
		}
		String group = getParamValue(stm, "DISCARDGROUP");
		if (group == null) {
			return new Stream[] {stm};
		}
		ArrayList stms = new ArrayList();
		Stream[] stmlist = stci.getList();
		for (int i = 0; stmlist != null && i < stmlist.length; i++) {
			if (group.equals(getParamValue(stmlist[i], "DISCARDGROUP"))) {
				stms.add(stmlist[i]);
			}
		}
		return (Stream[]) stms.toArray(new Stream[stms.size()]);
	}

	private String getParamValue(Stream stm, String pname) {
		Parameter p = (stm == null || stm.getParameterSet() == null) ? null : stm.getParameterSet().get(pname);
		return p == null ? null : p.getValue();
	}

	/**
	 * The image of an algorithm (data kind), titled with its display name.
	 */
	public String getAlogorithmImage(Integer kindId, String alias, String style) {
		String title = I18NCatalog.getInstance().getString(NbaUtil.findAndReplace("Data_Kind." + alias, " ", "_"));
		return "<img src=\"/images/nba/algorithm_" + kindId + ".gif\" title=\"" + title + "\" alt=\"" + title + "\" style=" + style + ">";
	}

	//---------- event summary and distributions ----------

	/**
	 * Offender locations from the location segment of a summary, whose lines are offender geo,
	 * target geo, offender topo and target topo. Mode 2 gives the topo line, 3 both lines, any
	 * other the geo line; null when there is none.
	 */
	public String parseOffenderLocations(String locSeg, int mode) {
		return parseLocations(locSeg, mode, 0, 2);
	}

	public String parseTargetLocations(String locSeg, int mode) {
		return parseLocations(locSeg, mode, 1, 3);
	}

	private String parseLocations(String locSeg, int mode, int geoLine, int topoLine) {
		if (locSeg == null) {
			return null;
		}
		int tag = locSeg.indexOf("::");
		String[] lines = (tag == -1 ? locSeg : locSeg.substring(tag + 2)).split("<br>|\r\n");
		String geo = (mode != 2) ? getLine(lines, geoLine) : null;
		String topo = (mode >= 2) ? getLine(lines, topoLine) : null;
		if (geo == null || topo == null) {
			return geo == null ? topo : geo;
		}
		return geo + ", " + topo;
	}

	private String getLine(String[] lines, int i) {
		String line = i < lines.length ? lines[i].trim() : "";
		return line.length() == 0 ? null : line;
	}

	/**
	 * The IPs of an event's distribution column (LDIST_SIP, LDIST_DIP), for a summary that lists
	 * subnets only.
	 */
	public String[] getIpStrList(Integer evid, String col) {
		LinkedList whereCri = new LinkedList();
		whereCri.add(evid);
		ArrayList row = NbaQueryUtil.executeQueryForSingleRow("select " + col + " from NBA_FE_SDAgg where EVID = ?", whereCri);
		String value = row == null ? null : (String) row.get(0);
		if (value == null) {
			return new String[0];
		}
		ArrayList items = getDistList(value);
		return (String[]) items.toArray(new String[items.size()]);
	}

	/**
	 * The fields of an event's distributions, for the discard form: rows [field, label, [values]];
	 * only the given field when one is named.
	 */
	public ArrayList getFieldListfromEvent(Integer evid, String field) {
		ArrayList fieldList = new ArrayList();
		StringBuilder query = new StringBuilder("select ");
		for (int i = 0; i < LDIST_COLUMNS.length; i++) {
			query.append(i == 0 ? "" : ", ").append(LDIST_COLUMNS[i]);
		}
		query.append(" from NBA_FE_SDAgg where EVID = ?");
		LinkedList whereCri = new LinkedList();
		whereCri.add(evid);
		ArrayList row = NbaQueryUtil.executeQueryForSingleRow(query.toString(), whereCri);
		if (row == null) {
			return fieldList;
		}
		I18NCatalog i18n = I18NCatalog.getInstance();
		for (int i = 0; i < LDIST_COLUMNS.length; i++) {
			String fname = LDIST_COLUMNS[i].substring("LDIST_".length());
			Field f = FieldCatalog.getInstance().get(fname);
			String value = (String) row.get(i);
			if (f == null || value == null || (field != null && !field.equalsIgnoreCase(fname))) {
				continue;
			}
			ArrayList l = new ArrayList();
			l.add(fname);
			l.add(i18n.getString(NbaUtil.findAndReplace("Field." + f.getAlias(), " ", "_")));
			l.add(getDistList(value));
			fieldList.add(l);
		}
		return fieldList;
	}

	/**
	 * The items of a distribution value "count: [a, b]"; a value cut short ends at its last ','.
	 */
	private ArrayList getDistList(String value) {
		int start = value.indexOf("[") + 1;
		int end = value.indexOf("]") != -1 ? value.indexOf("]") : value.lastIndexOf(",");
		return stringToArrayList(end < start ? value.substring(start) : value.substring(start, end));
	}

	/**
	 * Connections "srcip:port-dstip:port" given comma separated: rows [source, destination].
	 */
	public ArrayList getConnDetails(String conns, boolean showDNS) {
		ArrayList connList = new ArrayList();
		ArrayList items = stringToArrayList(conns);
		for (int i = 0; i < items.size(); i++) {
			String conn = (String) items.get(i);
			int sep = conn.indexOf("-");
			ArrayList l = new ArrayList(2);
			l.add(getEndPointName(sep == -1 ? conn : conn.substring(0, sep), showDNS));
			l.add(sep == -1 ? "" : getEndPointName(conn.substring(sep + 1), showDNS));
			connList.add(l);
		}
		return connList;
	}

	/**
	 * [Integer count, [end points]] of the distinct source end points of a connection
	 * distribution.
	 */
	public ArrayList getSepDetails(String ldistConn, boolean showDNS) {
		return getEndPoints(ldistConn, true, showDNS);
	}

	public ArrayList getDepDetails(String ldistConn, boolean showDNS) {
		return getEndPoints(ldistConn, false, showDNS);
	}

	private ArrayList getEndPoints(String ldistConn, boolean src, boolean showDNS) {
		LinkedHashSet eps = new LinkedHashSet();
		ArrayList items = ldistConn == null ? new ArrayList() : getDistList(ldistConn);
		for (int i = 0; i < items.size(); i++) {
			String conn = (String) items.get(i);
			int sep = conn.indexOf("-");
			if (sep != -1) {
				eps.add(getEndPointName(src ? conn.substring(0, sep) : conn.substring(sep + 1), showDNS));
			}
		}
		ArrayList epList = new ArrayList(2);
		epList.add(Integer.valueOf(eps.size()));
		epList.add(new ArrayList(eps));
		return epList;
	}

	private String getEndPointName(String ep, boolean showDNS) {
		ep = ep.trim();
		int colon = ep.lastIndexOf(":");
		if (!showDNS || colon == -1 || ep.indexOf(":") != colon) {
			return showDNS ? getDnsName(ep) : ep;
		}
		return getDnsName(ep.substring(0, colon)) + ep.substring(colon);
	}

	/**
	 * The shape of a scan from its counts of IPs and ports: Horizontal (many IPs, one port),
	 * Vertical (one IP, many ports), Diagonal (many of both), else Point.
	 */
	public String getSpan(int ipCount, int portCount) {
		if (ipCount > 1) {
			return portCount > 1 ? "Diagonal" : "Horizontal";
		}
		return portCount > 1 ? "Vertical" : "Point";
	}

	/**
	 * Rows [ip, name] of a comma separated IP list; the name is the DNS name when asked.
	 */
	public ArrayList getIpDetails(String ipcsv, boolean showDNS) {
		ArrayList ipList = new ArrayList();
		ArrayList items = stringToArrayList(ipcsv);
		for (int i = 0; i < items.size(); i++) {
			String ip = (String) items.get(i);
			ArrayList l = new ArrayList(2);
			l.add(ip);
			l.add(showDNS ? getDnsName(ip) : ip);
			ipList.add(l);
		}
		return ipList;
	}

	private String getDnsName(String ip) {
		try {
			return ip.indexOf("/") != -1 ? ip : InetAddress.getByName(ip).getCanonicalHostName();
		} catch (Exception ex) {
			return ip;
		}
	}

	//---------- lists and counts ----------

	/**
	 * Rows [value, Integer count] of the n values met most often in the comma separated entries
	 * (null entries skipped), most frequent first; ties keep the order first met.
	 */
	public ArrayList getTopNList(String[] values, int n) {
		final LinkedHashMap counts = new LinkedHashMap();
		for (int i = 0; values != null && i < values.length; i++) {
			ArrayList items = stringToArrayList(values[i]);
			for (int j = 0; j < items.size(); j++) {
				Integer c = (Integer) counts.get(items.get(j));
				counts.put(items.get(j), Integer.valueOf(c == null ? 1 : c.intValue() + 1));
			}
		}
		ArrayList keys = new ArrayList(counts.keySet());
		Collections.sort(keys, new Comparator() {
			public int compare(Object a, Object b) {
				return ((Integer) counts.get(b)).compareTo((Integer) counts.get(a));
			}
		});
		ArrayList dataList = new ArrayList();
		for (int i = 0; i < keys.size() && i < n; i++) {
			ArrayList l = new ArrayList(2);
			l.add(keys.get(i));
			l.add(counts.get(keys.get(i)));
			dataList.add(l);
		}
		return dataList;
	}

	/**
	 * Rows [ip, Integer count, name] of the n IPs met most often; the name is the DNS name when
	 * asked, else the IP.
	 */
	public ArrayList getTopIpList(String[] iplist, int n, boolean showDNS) {
		ArrayList dataList = getTopNList(iplist, n);
		for (int i = 0; i < dataList.size(); i++) {
			ArrayList l = (ArrayList) dataList.get(i);
			l.add(showDNS ? getDnsName((String) l.get(0)) : l.get(0));
		}
		return dataList;
	}

	public ArrayList getValueList(String label, String value) {
		ArrayList l = new ArrayList(2);
		l.add(label);
		l.add(value);
		return l;
	}

	public ArrayList getValueArrayList(String csv) {
		return stringToArrayList(csv);
	}

	/**
	 * The trimmed, non-empty items of a comma separated string.
	 */
	public ArrayList stringToArrayList(String csv) {
		ArrayList l = new ArrayList();
		String[] items = csv == null ? new String[0] : csv.split(",");
		for (int i = 0; i < items.length; i++) {
			if (items[i].trim().length() > 0) {
				l.add(items[i].trim());
			}
		}
		return l;
	}

	public String getVolumeString(Long volume) {
		return NbaUtil.getVolumeString(volume.longValue());
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" in the zone given, else the local zone.
	 */
	public String getDateStringWithoutTZ(Timestamp time, String tZone) {
		return formatDate(time, tZone, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * As getDateStringWithoutTZ, followed by the zone.
	 */
	public String getDateString(Timestamp time, String tZone) {
		return formatDate(time, tZone, "yyyy-MM-dd HH:mm:ss z");
	}

	private String formatDate(Timestamp time, String tZone, String pattern) {
		if (time == null) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		if (tZone != null && tZone.length() > 0) {
			sdf.setTimeZone(TimeZone.getTimeZone(tZone));
		}
		return sdf.format(time);
	}
}
