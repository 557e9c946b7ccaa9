/*
 * Serves the HTTP API actions that configure two kinds of filters in the filter catalog:
 * ignore-event filters, keyed by category 1 and a stream, and discard-flow filters, keyed by
 * category 2 and a stream, or by category 3 and stream id -1 for all streams. The two public
 * dispatchers read the "action" parameter and call one private handler, which fills a shared
 * HashMap. That map is then put under "data" in the response and rendered. The populate handlers
 * read the problem, stream and filter catalogs and build the nested lists and maps the pages use.
 * The update handlers extend existing Filter objects or create new ones, numbering new ones from
 * the largest fid in the Filter table, and pass them to FilterCatalog.reinit. The remove handlers
 * parse comma-joined selections and strip ranges before calling reinit.
 */
package com.adventnet.nba.client.api.handler;

import com.adventnet.nba.client.api.NbaApiUtil;
import com.adventnet.nba.client.util.NbaQueryUtil;
import com.adventnet.nba.dstruct.Ipv6;
import com.adventnet.nba.dstruct.Ipv6Range;
import com.adventnet.nba.dstruct.LongRange;
import com.adventnet.nba.dstruct.Range;
import com.adventnet.nba.dstruct.UniRange;
import com.adventnet.nba.meta.DataKindCatalog;
import com.adventnet.nba.meta.Field;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.nba.meta.Filter;
import com.adventnet.nba.meta.FilterCatalog;
import com.adventnet.nba.meta.FilterKey;
import com.adventnet.nba.meta.I18NCatalog;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterSet;
import com.adventnet.nba.meta.Problem;
import com.adventnet.nba.meta.ProblemCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.meta.StreamSet;
import com.adventnet.nba.rules.Rule;
import com.adventnet.nba.rules.RuleSet;
import com.adventnet.nba.util.NbaUtil;
import com.adventnet.netflow.api.ApiRequestParams;
import com.adventnet.netflow.nba.engine.DiscardFlowsFieldMapper;
import com.adventnet.netflow.utils.Util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ManageWhiteList
{
	/**
	 * The only instance, created eagerly in the static block below. The constructor is private, so
	 * getInstance always returns this object. The handlers keep no instance fields, so all working
	 * state lives in each call's request and data map.
	 */
	private static ManageWhiteList objOne = null;

	static
	{
		objOne = new ManageWhiteList();
	}

	private ManageWhiteList()
	{
	}

	public static ManageWhiteList getInstance()
	{
		return objOne;
	}

	/**
	 * Routes an ignore-events request by its "action" parameter, compared without regard to case.
	 * An unknown action still sends a response with an empty data map. A missing action parameter
	 * makes equalsIgnoreCase throw a NullPointerException before any response is written.
	 */
	public void manageIgnoreEvents(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response)
	{
		String action = request.getParameter("action");
		HashMap dataMap = new HashMap();
		if(action.equalsIgnoreCase("populateConfPage"))
		{
			populateIgnoreConf(request, dataMap);
		}
		else if(action.equalsIgnoreCase("populateListPage"))
		{
			populateIgnoredList(request, dataMap);
		}
		else if(action.equalsIgnoreCase("updateFilter"))
		{
			updateIgnoreFilter(request, dataMap);
		}
		else if(action.equalsIgnoreCase("remove"))
		{
			removeIgnoredConfig(request, dataMap);
		}
		else if(action.equalsIgnoreCase("loadBaseProblem"))
		{
			populateBaseProblem(request, dataMap);
		}
		params.resp.prop.put("data",dataMap);	
		params.resp.getMapResponse(params,request,response);
	}

	/**
	 * Routes discard-flow actions the same way. The "stmlist" action is answered inline with the
	 * problem streams of the "basepbm" parameter, and the response step is the same as for ignore
	 * events.
	 */
	public void manageDiscardFlows(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String action = request.getParameter("action");
		HashMap dataMap = new HashMap();
		if(action.equalsIgnoreCase("populateConfPage"))
		{
			populateDiscardConf(request, dataMap);
		}
		else if(action.equalsIgnoreCase("populateListPage"))
		{
			populateDiscardList(request, dataMap);
		}
		else if(action.equalsIgnoreCase("updateFilter"))
		{
			updateDiscardFilter(request, dataMap);
		}
		else if(action.equalsIgnoreCase("remove"))
		{
			removeDiscardConfig(request, dataMap);
		}
		else if(action.equalsIgnoreCase("stmlist"))
		{
			dataMap.put("stmList",NbaApiUtil.getProblemStreamList(request.getParameter("basepbm")));
		}
		params.resp.prop.put("data",dataMap);	
		params.resp.getMapResponse(params,request,response);
	}

	/**
	 * Builds the ignore-configuration page for the problem whose numeric id is in "problem". That
	 * problem's base problem selects the sibling problems that can be ticked, and the "stream"
	 * parameter's ignore group supplies the streams. When no streams are found the method returns
	 * before anything is put in dataMap.
	 */
	private void populateIgnoreConf(HttpServletRequest request, HashMap dataMap)
	{
		String resource = request.getParameter("resource");
		String pname = request.getParameter("problem");
		Problem p1 = ProblemCatalog.getInstance().get(Integer.valueOf(pname));
		String basepbmname = p1.getBaseProblem();
		Stream[] stmlist = getIgnoreGroupStreams(request);
		if(stmlist == null || stmlist.length == 0)
		{
			return;
		}
		dataMap.put("noofstms",stmlist.length);
		Problem[] pbmlist = ProblemCatalog.getInstance().getList(basepbmname);
		dataMap.put("noofpbms",pbmlist.length);
		dataMap.put("resource",resource);
		dataMap.put("resourceAnyVal",-1);
		I18NCatalog i18n = I18NCatalog.getInstance();
		String derivedPbm = i18n.getString("Problem.Base_Arg_Derived_Problems");
		// Element 0 is the localized base problem name. Its key replaces spaces with underscores,
		// so base problem "Foo Bar" is looked up as "Problem.Foo_Bar". Element 1 is the suffix for
		// derived problems.
		String[] pbmKey = new String[]{i18n.getString(NbaUtil.findAndReplace("Problem."+basepbmname," ","_")),derivedPbm};
		String ignoreHeader = i18n.getString("Problem.Problem_Group_Name",pbmKey);
		// Long group names are shortened for the header. A 35-character name is longer than 30, so
		// the header shows its first 20 characters followed by "...", and the full header is kept
		// under ignoreHeaderTitle.
		if(pbmKey[0] != null && pbmKey[0].length() > 30)
		{
			dataMap.put("ignoreHeader",i18n.getString("Problem.Problem_Group_Name",new Object[]{pbmKey[0].substring(0,20),"..."}));
			dataMap.put("ignoreHeaderTitle",ignoreHeader);
		}
		else
		{
			dataMap.put("ignoreHeader",ignoreHeader);
		}
		ArrayList pbmDetailList = new ArrayList();
		// If the requested problem is not in the sibling list, checkedIndex stays 0 and the first
		// problem is the one reported as checked.
		int checkedIndex = 0;
		String pbmKeyVal = "Problem.";
		for(int i=0;i < pbmlist.length;i++)
		{
			Problem p = pbmlist[i];
			HashMap pdetails = new HashMap();
			pdetails.put("pbmid",p.getId());
			if(p.getId().intValue() == Integer.parseInt(pname))
			{
				checkedIndex = i;
			}
			pdetails.put("pname",p.getName());
			pdetails.put("i18nname",i18n.getString(NbaUtil.findAndReplace(pbmKeyVal+p.getName(), " ", "_")));
			if(p.getId().intValue() == Integer.parseInt(pname))
			{
				pdetails.put("checked",true);
			}
			pbmDetailList.add(pdetails);
		}
		dataMap.put("ProblemDetails",pbmDetailList);
		dataMap.put("checkedIndex",checkedIndex);		
		ArrayList stmDetailList = new ArrayList();
		for(int i=0;i < stmlist.length;i++)
		{
			HashMap stmDetails = new HashMap();
			Stream stm = stmlist[i];
			stmDetails.put("stmid",stm.getId());
			StringBuilder stmcontent = new StringBuilder();
			// Builds the stream label as HTML-ready text, with non-breaking spaces between the
			// alias caption and the localized alias.
			stmcontent.append("(").append(i18n.getString("Stream_ALIAS")).append(":&nbsp;&nbsp;").append(i18n.getString(NbaUtil.findAndReplace("Stream_ALIAS."+stmlist[i].getAlias()," ","_"))).append(")&nbsp;");
			stmDetails.put("stmalias",stmcontent.toString());
			stmDetails.put("selectBoxId","resource"+stm.getId());
			ParameterSet pset = stmlist[i].getParameterSet();
			Parameter kindparam = pset == null ? null : pset.get("KIND");
			String kindstr = kindparam == null ? null : kindparam.getValue();
			// The data kind comes from the stream's KIND parameter. A stream without a parameter
			// set or without KIND passes null to the catalog lookup.
			int kind = DataKindCatalog.getInstance().getId(kindstr);
			stmDetails.put("datakind",kind);
			// Only kinds 1, 2, 5, 8 and 9 get messages. Kinds 2 and 9 set just confMsg1. Any other
			// kind leaves resourceAnyDisp null, so the "any" option below gets a null label.
			switch(kind)
			{
				case 1:
					stmDetails.put("confMsg1",i18n.getString("Ignore_Events.Config.SAgg1"));
					stmDetails.put("confMsg2",i18n.getString("Ignore_Events.Config.SAgg2"));
					stmDetails.put("resourceAnyDisp",i18n.getString("Ignore_Events.Config.Any_Ip"));
					break;
				case 2:
					stmDetails.put("confMsg1",i18n.getString("Ignore_Events.Config.DAgg"));
					stmDetails.put("resourceAnyDisp",i18n.getString("Ignore_Events.Config.Any_Ip"));
					break;
				case 5:
					stmDetails.put("confMsg1",i18n.getString("Ignore_Events.Config.RAgg1"));
					stmDetails.put("confMsg2",i18n.getString("Ignore_Events.Config.RAgg2"));
					stmDetails.put("resourceAnyDisp",i18n.getString("Ignore_Events.Config.Any_Rip"));
					break;
				case 8:
					stmDetails.put("confMsg1",i18n.getString("Ignore_Events.Config.SAgg1"));
					stmDetails.put("confMsg2",i18n.getString("Ignore_Events.Config.SAgg2"));
					stmDetails.put("resourceAnyDisp",i18n.getString("Ignore_Events.Config.Any_Net"));
					break;
				case 9:
					stmDetails.put("confMsg1",i18n.getString("Ignore_Events.Config.DAgg"));
					stmDetails.put("resourceAnyDisp",i18n.getString("Ignore_Events.Config.Any_Net"));
					break;
			}
			// Each stream offers two choices: the requested resource and "any", which is -1.
			// Element 3 of each choice is "streamId,resource". For example, stream 7 with resource
			// R gives "7,R", and updateIgnoreFilter splits that text on the comma.
			ArrayList resourceList = new ArrayList();
			ArrayList rl = new ArrayList();
			rl.add(resource);
			rl.add(resource);
			rl.add(stm.getId()+","+resource);
			resourceList.add(rl);
			rl = new ArrayList();
			rl.add("-1");
			rl.add((String)stmDetails.get("resourceAnyDisp"));
			rl.add(stm.getId()+","+"-1");
			resourceList.add(rl);
			stmDetails.put("resourceList",resourceList);
			stmDetailList.add(stmDetails);
		}
		dataMap.put("streamList",stmDetailList);
	}

	/**
	 * Resolves the stream named by the "stream" parameter, reads its IGNOREGROUP parameter value,
	 * and returns the list of the stream set registered under that value. Any exception, such as a
	 * non-numeric id or a missing stream or parameter, is printed and null is returned, which
	 * populateIgnoreConf treats as having no streams.
	 */
	private Stream[] getIgnoreGroupStreams(HttpServletRequest request)
	{
		try
		{
			Integer stmid= new Integer(request.getParameter("stream"));
			Stream stm = StreamCatalog.getInstance().getResolvedStream(stmid);
			String ignoregroup = stm.getParameterSet().get("IGNOREGROUP").getValue();
			StreamSet sset = StreamCatalog.getInstance().getStreamSet("IGNOREGROUP",ignoregroup);
			return sset.getList();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Creates or extends category-1 filters for each pair of a selected stream/resource and a
	 * selected problem. "selStms" holds "streamId,resource" pairs joined by "@@", and "selPbms"
	 * holds problem ids joined by commas. One filter exists per stream and problem name, and any
	 * resource selected is added to it as a range.
	 */
	private void updateIgnoreFilter(HttpServletRequest request, HashMap dataMap)
	{
		try
		{
			String selectedStms = request.getParameter("selStms");
			if(selectedStms == null)
			{
				return;
			}
			// An empty parameter splits into one empty element rather than none, so "" reaches the
			// Integer conversion below, throws, and ends in the error message.
			String[] stmidlist = selectedStms.split("@@");
			if(stmidlist == null || stmidlist.length == 0)
			{
				return;
			}
			String selectedPbms = request.getParameter("selPbms");
			if(selectedPbms == null)
			{
				return;
			}
			String[] pbmidlist = selectedPbms.split(",");
			if(pbmidlist == null || pbmidlist.length == 0)
			{
				return;
			}
			// New filter ids continue from the largest fid already stored. An empty table gives 0,
			// so the first new filter gets id 1. Every filter created in this call increments
			// fmaxid, so ids in one call do not repeat.
			Object[] frows = NbaQueryUtil.executeSelect("select max(fid) from Filter");
			Object[] fcolumns = frows == null ? null : (Object[])frows[0];
			int fmaxid = fcolumns == null || fcolumns[0] == null ? 0 : ((Number)fcolumns[0]).intValue();
			FilterCatalog fci = FilterCatalog.getInstance();
			Field rsrcF = FieldCatalog.getInstance().get("RESOURCE");
			Field pbmF = FieldCatalog.getInstance().get("PROBLEM");
			
			// One slot is reserved per stream and problem pair. Pairs that are skipped leave their
			// slot null in the array given to reinit.
			Filter[] flist = new Filter[stmidlist.length * pbmidlist.length];
			int findex = 0;
			for(int i=0; i < stmidlist.length; i++)
			{
				String[] stmrsc = stmidlist[i].split(",");
				Integer stmid = new Integer(stmrsc[0].trim());
				Stream stm = StreamCatalog.getInstance().getResolvedStream(stmid);
				if(stm == null)
				{
					continue;
				}
				String rsrc= stmrsc[1].trim();
				if(rsrc == null)
				{
					continue;
				}
				Filter f = null;
				// The category-1 rule set for this stream is fetched once and used for all
				// selected problems.
				FilterKey fkey = new FilterKey(new Integer(1), stm.getId());
				RuleSet rset = fci.get(fkey);

				for(int j=0; j<pbmidlist.length; j++)
				{
					Integer pbmid = new Integer(pbmidlist[j]);
					Problem pbm = ProblemCatalog.getInstance().get(pbmid);
					if(pbm == null)
					{
						continue;
					}
					String fname = null;
					// The name encodes whether a resource is involved. Stream S with problem P and
					// resource -1 gives "IgnoreEvents: S: FIELD: PROBLEM: P". Any other resource
					// gives "IgnoreEvents: S: FIELD: RESOURCE: PROBLEM: P".
					if(rsrc.equals("-1"))
					{
						fname = "IgnoreEvents: "+stm.getName()+ ": FIELD: PROBLEM: "+pbm.getName();
					}
					else
					{
						fname = "IgnoreEvents: "+stm.getName()+ ": FIELD: RESOURCE: PROBLEM: "+pbm.getName();
					}
					
					// Filters are found by name, so saving the same selection again extends the
					// existing filter instead of creating a second one with a new id.
					f = rset == null ? null : (Filter) rset.get(fname);
					if(f == null)
					{
						f = new Filter();
						fmaxid++;
						f.setId((long) fmaxid);
						f.setName(fname);
						f.setCtgy(1);
						f.setFilterKey(fkey);
						f.setState(1);
					}
					// The catalog converts the resource and the problem name to longs, and each is
					// wrapped in a point range. Keeping the original text as the point string is
					// what lets the list page show the values via getPointString.
					long rsrcl = fci.tolong(rsrcF,rsrc);
					LongRange rsrcR = new LongRange(rsrcl);
					rsrcR.setPointString(rsrc);
					long pbml = fci.tolong(pbmF,pbm.getName());
					LongRange pbmR = new LongRange(pbml);
					pbmR.setPointString(pbm.getName());
					// If the filter already holds this resource range, the pair is dropped and the
					// filter is not passed to reinit for it.
					if(f.containsRange(rsrcF.getId(),rsrcR) )
					{
						continue;
					}
					// "Any resource" stores only the problem range. That is why
					// populateIgnoredList treats filters without a resource field as applying to
					// any resource.
					if(!rsrc.equals("-1"))
					{
						f.add(rsrcF.getId(),rsrcR);
					}
					f.add(pbmF.getId(),pbmR);
					flist[findex++] = f;
				}
			}

			// Reinitializes the catalog with the built filters, then reports success. Any
			// exception on the way sets isSuccess to FALSE and puts the error message instead.
			fci.reinit(flist);
			request.setAttribute("isSuccess",Boolean.TRUE);
			dataMap.put("message",I18NCatalog.getInstance().getString("Common.Message.Configuration_added_successfully"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			request.setAttribute("isSuccess",Boolean.FALSE);
			dataMap.put("message",I18NCatalog.getInstance().getString("Common.Message.Error_in_configuration"));
		}
	}

	/**
	 * Builds the base problem drop-down. The first entry is the "select" placeholder, followed by
	 * one [name, localized group label] pair per non-null base problem.
	 */
	private void populateBaseProblem(HttpServletRequest request, HashMap dataMap)
	{
		Problem[] basepbms = ProblemCatalog.getInstance().getBaseProblemList();
		int length = basepbms == null ? 0 : basepbms.length;
		I18NCatalog i18n = I18NCatalog.getInstance();
		ArrayList basePbmList = new ArrayList();
		ArrayList l = new ArrayList();
		l.add("select");
		l.add(i18n.getString("Ignore_Events.Select_Problem"));
		basePbmList.add(l);
		String derivedPbm = i18n.getString("Problem.Base_Arg_Derived_Problems");
		for(int i=0;i < length;i++)
		{
			if(basepbms[i] == null)
			{
				continue;
			}	
			l = new ArrayList();
			l.add(basepbms[i].getName());
			String[] pbmKey = new String[]{i18n.getString(NbaUtil.findAndReplace("Problem."+basepbms[i].getName()," ","_")),derivedPbm};
			l.add(i18n.getString("Problem.Problem_Group_Name",pbmKey));
			basePbmList.add(l);
		}
		dataMap.put("baseProblemlist",basePbmList);
	}

	/**
	 * Lists the existing ignore filters for the streams of the base problem in "basepbm". For each
	 * stream that has category-1 filters, the method makes one group for filters with a resource
	 * field and one for filters without it. Each resource row carries a "streamId,filterId,value"
	 * key that removeIgnoredConfig consumes.
	 */
	private void populateIgnoredList(HttpServletRequest request, HashMap dataMap)
	{
		String selBasePbm = request.getParameter("basepbm");
		if(selBasePbm == null)
		{
			return;
		}
		I18NCatalog i18n = I18NCatalog.getInstance();
		Problem[] basepbms = ProblemCatalog.getInstance().getBaseProblemList();
		int length = basepbms == null ? 0 : basepbms.length;
		boolean isSelectd = false;
		int checkedIndex = 0;
		String derivedPbm = i18n.getString("Problem.Base_Arg_Derived_Problems");
		for(int i=0;i < length;i++)
		{
			if(basepbms[i] == null)
			{
				continue;
			}
			isSelectd = selBasePbm != null && selBasePbm.equalsIgnoreCase(basepbms[i].getName());
			if(isSelectd)
			{
				checkedIndex = i+1;
			}
		}
		StreamCatalog stci = StreamCatalog.getInstance();
		// Streams are found through the PROBLEM stream set of the base problem. A base problem
		// with no set or an empty set returns without even the empty-list message.
		StreamSet sset = stci.getStreamSet("PROBLEM", selBasePbm);
		if(sset == null)
		{
			return;
		}
		Stream[] stmlist = sset.getList();
		if(stmlist == null || stmlist.length == 0)
		{
			return;
		}
		ArrayList streamFilterList = new ArrayList();
		for(int i=0; i<stmlist.length; i++)
		{
			if(stmlist[i] == null)
			{
				continue;
			}
			Stream stm =stmlist[i];
			ParameterSet pset = stm.getParameterSet();
			Parameter kindparam = pset == null ? null : pset.get("KIND");
			String kindstr = kindparam == null ? null : kindparam.getValue();
			Integer kind = DataKindCatalog.getInstance().getId(kindstr);
			FilterKey fkey = new FilterKey(new Integer(1), stmlist[i].getId());
			RuleSet rset = FilterCatalog.getInstance().get(fkey);
			if(rset == null || rset.size() == 0)
			{
				continue;
			}
			Rule[] filters = rset.getList();
			Integer pbmfid = FieldCatalog.getInstance().getId("PROBLEM");
			Integer rscfid = FieldCatalog.getInstance().getId("RESOURCE");
			boolean isRscfield = false;
			ArrayList anyRsclist = new ArrayList();
			// Sorts the filters: any filter with resource ranges marks the stream as having
			// resource filters, and the rest are collected as any-resource filters.
			for(int f=0;f < filters.length;f++)
			{
				if(filters[f].getRangeList(rscfid) != null)
				{
					isRscfield = true;
				}
				else
				{
					anyRsclist.add(filters[f]);
				}
			}
			HashMap stmDetails = new HashMap();
			StringBuilder sb = new StringBuilder();
			sb.append(i18n.getString("Stream_ALIAS")).append(": ").append(i18n.getString(NbaUtil.findAndReplace("Stream_ALIAS."+stm.getAlias()," ","_")));
			// A stream in state 0 is shown with a "disabled" suffix in its label.
			if(stm.getState().intValue() == 0){
				sb.append(" (").append(i18n.getString("Config.Status.Disabled")).append(")");
			}
			stmDetails.put("stmalias",sb.toString());
			if(isRscfield)
			{
				String aggType = null;
				// Kinds 1 and 8 are labelled as source aggregation, 2 and 9 as target, and 5 as
				// router. Other kinds leave rscFilterMsg null.
				switch (kind) 
				{
					case 1:
					case 8:
						aggType = i18n.getString("Ignore_Events.Config_List.Source_Aggregation");
					break;
					case 2:
					case 9:
						aggType = i18n.getString("Ignore_Events.Config_List.Target_Aggregation");
					break;
					case 5:
						aggType = i18n.getString("Ignore_Events.Config_List.Router_Aggregation");
					break;
				}
				stmDetails.put("rscFilterMsg",aggType);
				ArrayList resourceFilterList = new ArrayList();
				String pbmname = null;
				// Only filters that have both problem and resource ranges are listed here, so
				// any-resource filters are not shown twice.
				for(int j=0;j<filters.length;j++)
				{
					Filter filter = (Filter)filters[j];
					if(filter == null)
					{
						continue;
					}
					String fname = filter.getName();
					Range[] rangelist = filter.getRangeList(pbmfid);
					Range[] rangelist1 = filter.getRangeList(rscfid);
					if(rangelist == null || rangelist1 == null)
					{
						continue;
					}
					// Only the first problem range is read, matching updateIgnoreFilter, which
					// names one filter per problem.
					UniRange pbmr = (UniRange)rangelist[0];
					pbmname = pbmr.getPointString();
					HashMap pbmrscDetails = new HashMap();
					pbmrscDetails.put("problemalias",i18n.getString(NbaUtil.findAndReplace("Problem."+pbmname," ","_")));
					ArrayList rscList = new ArrayList();
					UniRange rscr;
					String rscvalue;
					for(int k=0;k < rangelist1.length;k++)
					{
						rscr = (UniRange)rangelist1[k];
						// A range appears as "start - end" and a point as its text. The selection
						// key is, for example, "7,40,R" for stream 7, filter 40 and resource R.
						rscvalue = !rscr.isRange() ? rscr.getPointString() : rscr.getStartString()+" - "+rscr.getEndString();
						ArrayList rl = new ArrayList();
						rl.add(rscvalue);
						rl.add(stm.getId()+","+filter.getId()+","+rscvalue);
						rscList.add(rl);
					}
					pbmrscDetails.put("resourceList",rscList);
					resourceFilterList.add(pbmrscDetails);
				}
				stmDetails.put("resourceFilterList",resourceFilterList);
				streamFilterList.add(stmDetails);
			}
			
			// Any-resource filters go into a separate group under the same stream label, and each
			// row uses -1 as its resource value.
			if(anyRsclist != null && anyRsclist.size() > 0)
			{
				ArrayList anyrscFilterList = new ArrayList();
				HashMap stmAnyRscMap = new HashMap();
				stmAnyRscMap.put("stmalias",(String)stmDetails.get("stmalias"));
				stmAnyRscMap.put("rscFilterMsg",i18n.getString("Ignore_Events.Config_List.Any_Resource"));
				for(int r=0;r<anyRsclist.size();r++)
				{
					Filter filter = (Filter)anyRsclist.get(r);
					if(filter == null)
					{
						continue;
					}
					String fname = filter.getName();
					Range[] rangelist = filter.getRangeList(pbmfid);
					if(rangelist == null)
					{
						continue;
					}
					UniRange pbmr = (UniRange)rangelist[0];
					String pbmname = pbmr.getPointString();
					HashMap pbmrscDetails = new HashMap();
					pbmrscDetails.put("problemalias",i18n.getString(NbaUtil.findAndReplace("Problem."+pbmname," ","_")));
					ArrayList anyRscL = new ArrayList();
					ArrayList rList = new ArrayList();
					anyRscL.add(i18n.getString("Ignore_Events.Config.Any_Ip"));
					anyRscL.add(stm.getId()+","+filter.getId()+","+"-1");
					rList.add(anyRscL);
					pbmrscDetails.put("resourceList",rList);
					anyrscFilterList.add(pbmrscDetails);
				}
				stmAnyRscMap.put("resourceFilterList",anyrscFilterList);
				streamFilterList.add(stmAnyRscMap);
			}
			
		}
		// When no stream produced a group, only the "no ignored list" message is returned.
		if(streamFilterList.size() == 0)
		{
			dataMap.put("message",i18n.getString("Ignore_Events.Message.Ignored_List.No_ignored_list_available_for_the_selected_problem"));
		}
		else
		{
			dataMap.put("streamFilterList",streamFilterList);
		}
	}
	
	/**
	 * Removes the selected resource values from category-1 filters. "selFilters" holds
	 * "streamId,filterId,value" triples joined by "@@", the keys built in populateIgnoredList.
	 * When a filter loses its last resource range, its problem range is removed as well.
	 */
	private void removeIgnoredConfig(HttpServletRequest request, HashMap dataMap)
	{
		try
		{
			FilterCatalog fci = FilterCatalog.getInstance();
			ArrayList flist = new ArrayList();
			Field rsrcF = FieldCatalog.getInstance().get("RESOURCE");
			Integer pbmF = FieldCatalog.getInstance().getId("PROBLEM");
			String selFilters = request.getParameter("selFilters");
			if(selFilters == null)
			{
				return;
			}
			String[] selfilterList = selFilters.split("@@");
			if(selfilterList == null || selfilterList.length == 0)
			{
				return;
			}
			// stmfilterMap maps a stream id to the filter ids chosen for it. stmfrscMap maps
			// "stream,filter" to the resource values to remove.
			HashMap stmfilterMap = new HashMap();
			HashMap stmfrscMap = new HashMap();
			for(int i=0;i < selfilterList.length;i++)
			{
				String[] stms = selfilterList[i].split(",");
				String stmId = stms[0].trim();
				String filterId = stms[1].trim();
				String rscVal = stms[2].trim();
				ArrayList fList = (ArrayList)stmfilterMap.get(stmId);
				if(fList == null)
				{
					fList = new ArrayList();
					stmfilterMap.put(stmId,fList);
				}
				fList.add(filterId);
				// Selections are grouped first by stream id and then by stream id and filter id
				// joined with a comma. For example, stream "12" and filter "40" give the key
				// "12,40".
				String fkey = stmId+","+filterId;
				ArrayList rList = (ArrayList)stmfrscMap.get(fkey);
				if(rList == null)
				{
					rList = new ArrayList();
					stmfrscMap.put(fkey,rList);
				}
				rList.add(rscVal);
			}
			Object[] stmidlist  = stmfilterMap .keySet().toArray();
			if(stmidlist == null || stmidlist.length == 0)
			{
				return;
			}
			for(int i=0;i<stmidlist.length;i++)
			{
				String stmIdVal = (String)stmidlist[i];
				// Uses the same category-1 key that the ignore update writes to.
				FilterKey fkey = new FilterKey(new Integer(1), Integer.valueOf(stmIdVal));
				RuleSet rset = fci.get(fkey);
				if(rset == null || rset.size() == 0)
				{
					continue;
				}
				ArrayList filternames = (ArrayList)stmfilterMap.get(stmIdVal);
				int fsize = filternames != null ? filternames.size() : 0;
				if(fsize == 0)
				{
					continue;
				}
				for(int p=0;p<fsize;p++)
				{
					String frscKey = stmIdVal+","+((String)filternames.get(p)).trim();
					ArrayList valuelist = (ArrayList)stmfrscMap.get(frscKey);
					int valSize = valuelist != null ? valuelist.size() : 0;
					if(valSize == 0)
					{
						continue;
					}
					// The filter is looked up by its numeric id here, whereas the update path
					// looks filters up by name.
					Filter filter = (Filter)rset.get(Long.valueOf((String)filternames.get(p)));
					if(filter == null || filter.size() == 0)
					{
						continue;
					}
					for(int l=0;l<valSize;l++)
					{
						String remVal = (String)valuelist.get(l);
						// Each value is converted as a resource and removed as a point range. An
						// any-resource filter never had a resource field, so on its value "-1" the
						// check below is false at once and the problem range is removed too, which
						// leaves the filter empty.
						long valuel = fci.tolong(rsrcF,remVal);
						filter.remove(rsrcF.getId(),new LongRange(valuel));
						if(!filter.containsField(rsrcF.getId()))
						{
							filter.remove(pbmF);
						}
					}
					flist.add(filter);
				}
			}
			// Copies the list into a typed Filter array because reinit takes one.
			Object[] values = flist.toArray();
			Filter[] filterList = new Filter[values.length];
			System.arraycopy(values, 0, filterList, 0, values.length);
			fci.reinit(filterList);
			dataMap.put("message",I18NCatalog.getInstance().getString("Common.Message.Changes_saved"));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			dataMap.put("message",I18NCatalog.getInstance().getString("Common.Message.Error_in_configuration"));
		}
	}

		/**
		 * Builds the discard-configuration page. It provides the problem choices for the base
		 * problem of "problem", led by a "-1"/"All Problems" entry whose name populateDiscardList
		 * recognizes. It also provides the discard-group streams of "stream" and the fields of
		 * event "evid".
		 */
		private void populateDiscardConf(HttpServletRequest request, HashMap dataMap)
	{
		String problem = request.getParameter("problem");
		String evid = request.getParameter("evid");
		String stmid = request.getParameter("stream");
		Problem pbm = ProblemCatalog.getInstance().get(Integer.valueOf(problem));
		if(pbm == null)
		{
			return;
		}
		I18NCatalog i18n = I18NCatalog.getInstance();
		String dervidP = i18n.getString("Problem.Base_Arg_Derived_Problems");
		String pi18n = i18n.getString(NbaUtil.findAndReplace("Problem."+pbm.getBaseProblem()," ","_"));
		// The group title is the localized base problem name and the derived-problems suffix,
		// joined by a space.
		dataMap.put("problemGrpName",pi18n+" "+dervidP);
		Problem[] pbmlist = ProblemCatalog.getInstance().getList(pbm.getBaseProblem());
		ArrayList pbmDetails = new ArrayList();
		ArrayList pl = new ArrayList();
		pl.add("-1");
		pl.add("All Problems");
		pl.add(i18n.getString("Problem.All_Problems"));
		pbmDetails.add(pl);
		for(int p=0;p < pbmlist.length;p++)
		{
			pbm = pbmlist[p];
			pl = new ArrayList();
			pl.add(pbm.getId());
			pl.add(pbm.getName());
			pl.add(i18n.getString(NbaUtil.findAndReplace("Problem."+pbm.getName()," ","_")));
			pbmDetails.add(pl);
		}
		dataMap.put("problemList",pbmDetails);
		try
		{
			// An empty stream list returns before fieldList is added. An exception, by contrast,
			// is only printed, so the field list is still added.
			Stream[] stmlist = NbaApiUtil.getInstance().getDiscardGroupStreams(Integer.parseInt(stmid));
			if(stmlist == null || stmlist.length == 0)
			{
				return;
			}
			ArrayList stmDetails = new ArrayList();
			Stream stm;
			for(int i=0; i<stmlist.length; i++)
			{
				stm =stmlist[i];
				ArrayList l = new ArrayList();
				l.add(stm.getId());
				l.add(stm.getName());
				l.add(i18n.getString(NbaUtil.findAndReplace("Stream_ALIAS."+stm.getAlias()," ","_")));
				stmDetails.add(l);
			}
			dataMap.put("stmList",stmDetails);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();   
		}
		dataMap.put("fieldList",NbaApiUtil.getInstance().getFieldListfromEvent(Integer.valueOf(evid),null));
	}
	
	/**
	 * Turns one discard filter into rows for display. It makes one map per field, holding a
	 * localized header and child rows, and each child row has a label "value (Equals)" or "value
	 * (Not equals)". The row key is "filterId,fieldName,value,flag", where flag 1 marks an
	 * excluded range; for example, filter 40 with an included point 5 on field PROT gives
	 * "40,PROT,5,0".
	 */
	private ArrayList getFilterFieldData(Filter filter,Integer stmid)
	{
		UniRange range;
		ArrayList filterDet = new ArrayList();
		Long fid = filter.getId();
		Integer[] field= filter.getFieldList();
		I18NCatalog i18n = I18NCatalog.getInstance();
		String eqlStr = i18n.getString("Discard_Flows.Criteria.Field_EQUALS");
		String neqlStr = i18n.getString("Discard_Flows.Criteria.Field_NOT_EQUALS");
		for(int i=0;i < field.length;i++)
		{
			HashMap fieldMap = new HashMap();
			String fieldname = FieldCatalog.getInstance().getName((Integer)field[i]);
			int v6index = fieldname.indexOf("V6");
			// IPv6 variants share the header of their IPv4 field, because the name is cut at "V6";
			// for example, "SIPV6" becomes "SIP".
			String sfname = (v6index == -1) ? fieldname:fieldname.substring(0,v6index);
			fieldMap.put("headerList",i18n.getString(NbaUtil.findAndReplace("Discard_Flows.Criteria.Field."+DiscardFlowsFieldMapper.getInstance().get(sfname)," ","_")));
			ArrayList childList = new ArrayList();
			Range[] rangelist = filter.getRangeList(field[i]);
			String value,isValue = null,isnotValue = null;
			for(int j=0; j<rangelist.length; j++)
			{
				range = (UniRange)rangelist[j];
				// Range text uses "  -  " with two spaces on each side, the separator that
				// updateDiscardFilter and removeDiscardConfig split on.
				value = !range.isRange() ? range.getPointString() : range.getStartString()+"  -  "+range.getEndString();
				if(!range.isExcl())
				{
					// Included and excluded values are collected separately as ", "-joined text
					// and split again below, so rows list every included value first.
					isValue = isValue == null ? value : isValue+", "+value;
				}
				else
				{
					isnotValue = isnotValue == null ? value : isnotValue+", "+value;
				}
			}
			if(isValue != null)
			{
				String[] valuelist = isValue.split(", ");	
				for(int k=0;k < valuelist.length;k++)
				{
					ArrayList l = new ArrayList();
					l.add(valuelist[k]+" ("+eqlStr+")");
					l.add(fid+","+fieldname+","+valuelist[k]+",0");
					childList.add(l);
				}
			}
			if(isnotValue != null)
			{
				String[] valuelist = isnotValue.split(", ");	
				for(int k=0;k < valuelist.length;k++)
				{
					ArrayList l = new ArrayList();
					l.add(valuelist[k]+" ("+neqlStr+")");
					l.add(fid+","+fieldname+","+valuelist[k]+",1");
					childList.add(l);
				}
			}
			fieldMap.put("childList",childList);
			filterDet.add(fieldMap);
		}
		return filterDet;
	}
	
	/**
	 * Collects single-field filters into one "match any" group. Each such filter has only one
	 * field, so only the first entry of its field data is taken.
	 */
	private void parseAnyFilterList(Integer stmid, HashMap dataMap, ArrayList flist)
	{
		I18NCatalog i18n = I18NCatalog.getInstance();
		String stmMsg = i18n.getString("Discard_Flows.Config.Flows_matching_any_Criteria");
		HashMap filterMap = new HashMap();
		filterMap.put("stmMsg",stmMsg);
		ArrayList dataList = new ArrayList();
		ArrayList fdataList = new ArrayList();
		for(int i=0; i<flist.size(); i++)
		{
			Filter f = (Filter) flist.get(i);
			ArrayList dlist = getFilterFieldData(f,stmid);
			fdataList.add(dlist.get(0));
		}
		filterMap.put("fieldData",fdataList);
		dataList.add(filterMap);
		dataMap.put("matchAny",dataList);
	}

	/**
	 * Makes one "match all" group per multi-field filter, each group holding all of that filter's
	 * field rows.
	 */
	private void parseAllFilterList(Integer stmid, HashMap dataMap, ArrayList flist)
	{
		I18NCatalog i18n = I18NCatalog.getInstance();
		String stmMsg = i18n.getString("Discard_Flows.Config.Flows_matching_all_Criteria");
		ArrayList dataList = new ArrayList();
		for(int i=0; i<flist.size(); i++)
		{
			HashMap filterMap = new HashMap();
			filterMap.put("stmMsg",stmMsg);
			Filter f = (Filter)flist.get(i);
			ArrayList dlist = getFilterFieldData(f,stmid);
			filterMap.put("fieldData",dlist);
			dataList.add(filterMap);
		}
		dataMap.put("matchAll",dataList);
	}

	/**
	 * Lists the discard filters for the base problem in "basepbm". "All Problems" reads the
	 * all-streams set, category 3 and stream -1. Any other value requires the "stream" parameter
	 * to name a stream of that base problem and reads its category-2 set. Filters with one field
	 * are shown as "match any" and those with several fields as "match all"; empty filters are
	 * skipped.
	 */
	private void populateDiscardList(HttpServletRequest request, HashMap dataMap)
	{
		String basePbm = request.getParameter("basepbm");
		String stmid = request.getParameter("stream");
		if(basePbm == null)
		{
			dataMap.put("message",I18NCatalog.getInstance().getString("Discard_Flows.Message.No_discarded_list_available_for_the_selected_problem"));
			return;
		}
		FilterKey fkey = null;
		RuleSet rset;
		Filter f;
		ArrayList flist = new ArrayList();
		ArrayList anyFilters = new ArrayList();
		ArrayList allFilters = new ArrayList();
		if(basePbm.equals("All Problems"))
		{
			fkey = new FilterKey(new Integer(3), new Integer(-1));
			rset = FilterCatalog.getInstance().get(fkey);
			if(rset == null || rset.size() == 0)
			{
				dataMap.put("message",I18NCatalog.getInstance().getString("Discard_Flows.Message.No_discarded_list_available_for_the_selected_problem"));
				return;
			}
			HashMap streamFilterList = new HashMap();
			Rule[] rulelist = rset.getList();
			for(int i=0; i<rulelist.length; i++)
			{
				f = (Filter)rulelist[i];
				if(f.size() == 0)
				{
					continue;
				}
				if(f.size() == 1)
				{
					anyFilters.add(f);
				}
				else
				{
					allFilters.add(f);
				}
			}
			if(anyFilters.size() == 0 && allFilters.size() == 0)
			{
				dataMap.put("message",I18NCatalog.getInstance().getString("Discard_Flows.Message.No_discarded_list_available_for_the_selected_problem"));
				return;
			}
			if(anyFilters.size() > 0)
			{
				parseAnyFilterList(-1,dataMap,anyFilters);
			}
			if(allFilters.size() > 0)
			{
				parseAllFilterList(-1,dataMap,allFilters);
			}
		}
		else
		{
			StreamCatalog stci = StreamCatalog.getInstance();
			StreamSet sset = stci.getStreamSet("PROBLEM", basePbm);
			if(sset == null)
			{
				dataMap.put("message",I18NCatalog.getInstance().getString("Discard_Flows.Message.No_discarded_list_available_for_the_selected_problem"));
				return;
			}
			// Integer.valueOf throws NumberFormatException when "stream" is missing or not
			// numeric, and nothing here catches it.
			Stream strm = sset.get(Integer.valueOf(stmid));
			if(strm == null)
			{
				dataMap.put("message",I18NCatalog.getInstance().getString("Discard_Flows.Message.No_discarded_list_available_for_the_selected_problem"));
				return;
			}
			fkey = new FilterKey(new Integer(2), strm.getId());
			rset = FilterCatalog.getInstance().get(fkey);
			if(rset == null || rset.size() == 0)
			{
				dataMap.put("message",I18NCatalog.getInstance().getString("Discard_Flows.Message.No_discarded_list_available_for_the_selected_problem"));
				return;
			}
			Rule[] rulelist = rset.getList();
			anyFilters = new ArrayList();
			allFilters = new ArrayList();
			for(int i=0; i<rulelist.length; i++)
			{
				f = (Filter)rulelist[i];
				if(f.size() == 0)
				{
					continue;
				}
				if(f.size() == 1)
				{
					anyFilters.add(f);
				}
				else
				{
					allFilters.add(f);
				}
			}
			if(anyFilters.size() == 0 && allFilters.size() == 0)
			{
				dataMap.put("message",I18NCatalog.getInstance().getString("Discard_Flows.Message.No_discarded_list_available_for_the_selected_problem"));
				return;
			}
			if(anyFilters.size() > 0)
			{
				parseAnyFilterList(strm.getId(),dataMap,anyFilters);
			}
			if(allFilters.size() > 0)
			{
				parseAllFilterList(strm.getId(),dataMap,allFilters);
			}
		}
	}

	/**
	 * Merges a comma list of addresses from the list page into the request attribute
	 * "custSelFieldMap". Values with a colon go under the IPv6 field name and the rest under the
	 * IPv4 name, and each gets the suffix " (Is)" that updateDiscardFilter parses. Each field name
	 * that receives values is appended to the "custSelFields" entry.
	 */
	private void loadIPAddressparams(HttpServletRequest request, String ipv4addr, String ipv6addr, String paramVal)
	{
		StringBuilder ipv4 = null, ipv6 = null;
		String[] valuelist = paramVal.split(",");
		String isStr = " (Is)";
		if(valuelist.length > 0)
		{
			ipv4 = new StringBuilder();
			ipv6 = new StringBuilder();
			if(valuelist[0].indexOf(":") !=-1)
			{
				ipv6.append(valuelist[0]+isStr);
			}
			else
			{
				ipv4.append(valuelist[0]+isStr);
			}
			for(int i=1;i < valuelist.length;i++)
			{
				if(valuelist[i].indexOf(":") !=-1)
				{
					ipv6.append(",").append(valuelist[i]+isStr);
				}
				else
				{
					ipv4.append(",").append(valuelist[i]+isStr);
				}
			}
			HashMap custMap = (HashMap)request.getAttribute("custSelFieldMap");
			if(custMap == null)
			{
				custMap = new HashMap();
			}
			String custSelFields = (String)custMap.get("custSelFields");
			// Both builders exist at this point. A family with no values stays empty, so for an
			// all-IPv6 list only the IPv6 name is added to custSelFields.
			if(ipv4 != null && ipv4.toString().length() > 0)
			{
				custMap.put(ipv4addr,ipv4.toString());
				if(custSelFields != null)
				{
					custSelFields += ","+ipv4addr;
				}
				else
				{
					custSelFields = ipv4addr;
				}
			}
			if(ipv6 != null && ipv6.toString().length() > 0)
			{
				custMap.put(ipv6addr,ipv6.toString());
				if(custSelFields != null)
				{
					custSelFields += ","+ipv6addr;
				}
				else
				{
					custSelFields = ipv6addr;
				}
			}
			// The attribute is set only when something was added, so later callers may still find
			// it null.
			if(custSelFields != null && custMap.size() > 0)
			{
				custMap.put("custSelFields",custSelFields);
				request.setAttribute("custSelFieldMap",custMap);
			}
		}
	}

	/**
	 * Does the same for a non-address field. For example, "3,4" for IINTF is stored as "3 (Is),4
	 * (Is)", and IINTF is appended to custSelFields.
	 */
	private void loadParams(HttpServletRequest request, String pname, String paramVal)
	{
		String[] valuelist = paramVal.split(",");
		StringBuilder sb = null;
		String isStr = " (Is)";
		if(valuelist.length > 0)
		{
			sb = new StringBuilder();
			sb.append(valuelist[0]+isStr);
			for(int i=1;i < valuelist.length;i++)
			{
				sb.append(",").append(valuelist[i]+isStr);
			}
			HashMap custMap = (HashMap)request.getAttribute("custSelFieldMap");
			if(custMap == null)
			{
				custMap = new HashMap();
			}
			if(sb != null && sb.toString().length() > 0)
			{
				custMap.put(pname,sb.toString());
				String custSelFields = (String)custMap.get("custSelFields");
				if(custSelFields != null)
				{
					custSelFields += ","+pname;
				}
				else
				{
					custSelFields = pname;
				}
				if(custSelFields != null && custMap.size() > 0)
				{
					custMap.put("custSelFields",custSelFields);
					request.setAttribute("custSelFieldMap",custMap);
				}
			}
		}
	}

	/**
	 * Feeds the three list-page parameters into custSelFieldMap. The calls run in this order, so
	 * custSelFields lists the offender fields, then the target fields, then IINTF.
	 */
	private void loadInputFromList(HttpServletRequest request)
	{
		String offenders = request.getParameter("offenders");
		String targets = request.getParameter("targets");
		String routedVia = request.getParameter("routedVia");
		if(offenders != null && offenders.length() >0)
		{
			loadIPAddressparams(request,"SIP","SIPV6",offenders);
		}
		if(targets != null && targets.length() >0)
		{
            loadIPAddressparams(request,"DIP","DIPV6",targets);
		}
		if(routedVia != null && routedVia.length() >0)
		{
            loadParams(request,"IINTF",routedVia);
		}
	}
	
	/**
	 * Creates or extends discard filters for the streams in "selStms", where -1 means all streams
	 * and any other id a single stream. loadInputFromList runs first so that custSelFieldMap holds
	 * the list-page values. Values that cannot be converted are reported by field in msgmap and
	 * left out of the filter.
	 */
	private void updateDiscardFilter(HttpServletRequest request, HashMap dataMap)
	{
		try
		{
			String selectedStms = request.getParameter("selStms");
			if(selectedStms == null)
			{
				return;
			}
			String[] stmidlist = selectedStms.split(",");
			if(stmidlist == null || stmidlist.length == 0)
			{
				return;
			}
			loadInputFromList(request);
			String selFields = request.getParameter("selFields");
			HashMap custFMap = (HashMap)request.getAttribute("custSelFieldMap");
			// Adds the custom field names to selFields, skipping names already present. For
			// example, selFields "PROT" with custom fields "SIP,PROT" becomes "PROT,SIP".
			if(custFMap != null)
			{
				String cusSelF = (String)custFMap.get("custSelFields");
				if(cusSelF != null && cusSelF.length() > 0)
				{
					if(selFields != null && selFields.length() != 0)
					{
						HashMap selMap = new HashMap();
						String[] self1 = selFields.split(",");
						for(int jk=0;jk < self1.length;jk++)
						{
							selMap.put(self1[jk],self1[jk]);
						}
						String[] self2 = cusSelF.split(",");
						for(int ik=0;ik < self2.length;ik++)
						{
							if(!selMap.containsKey(self2[ik]))
							{
								selFields += ","+self2[ik];
							}
						}
					}
					else
					{
						selFields = cusSelF;
					}
				}
			}
			if(selFields == null || selFields.equals(""))
			{
				return;
			}
			// With "or", each field gets its own filter, which the list page shows as "match any".
			// Otherwise the whole comma list is one entry, so one filter holds all fields. A
			// missing criteriaLogic throws, and the catch below reports the error message.
			String orAnd = request.getParameter("criteriaLogic");
			String[] fields = orAnd.equals("or") ? selFields.split(",") : new String[]{selFields};
			if(fields == null || fields.length == 0)
			{
				return;
			}
			// New ids are numbered from the stored maximum, as in updateIgnoreFilter.
			Object[] frows = NbaQueryUtil.executeSelect("select max(fid) from Filter");
			Object[] fcolumns = frows == null ? null : (Object[])frows[0];
			int fmaxid = fcolumns == null || fcolumns[0] == null ? 0 : ((Number)fcolumns[0]).intValue();
			FilterCatalog fci = FilterCatalog.getInstance();
			Filter[] flist = new Filter[stmidlist.length *fields.length];
			int findex = 0;
			HashMap msgmap = new HashMap();
			for(int i=0; i<stmidlist.length; i++)
			{
				Integer stmid = new Integer(stmidlist[i]);
				Stream stm = StreamCatalog.getInstance().getResolvedStream(stmid);
				// Stream -1 has no stream object but is kept; it maps to category 3 and the name
				// "All Streams". Any other unknown id is skipped.
				if(stm == null && stmid.intValue() != -1)
				{
					continue;
				}
				Integer ctgy = stmid.intValue() == -1 ? new Integer(3) : new Integer(2);
				String stmname = stmid.intValue() == -1 ? "All Streams" : stm.getName();
				Filter f = null;
				for(int j=0; j<fields.length; j++)
				{
					if(fields[j] == null)
					{
						continue;
					}
					FilterKey fkey = new FilterKey(ctgy, stmid);
					// The name identifies the filter for reuse; for example, "and" over SIP and
					// DIP for all streams gives "DiscardFlows: All Streams: FIELD: SIP,DIP".
					String fname = "DiscardFlows: "+stmname+": FIELD: "+fields[j];
					RuleSet rset = fci.get(fkey);
					Filter existingF = rset == null ? null : (Filter) rset.get(fname);
					// An existing filter is cloned, so new ranges are added to a copy that reinit
					// then takes in place of the stored one.
					f = existingF == null ? null : (Filter)existingF.clone();
					if(f == null)
					{
						f = new Filter();
						fmaxid++;
						f.setId((long) fmaxid);
						f.setName(fname);
						f.setCtgy(ctgy);
						f.setFilterKey(fkey);
						f.setState(1);
					}
					String[] fieldlist = fields[j].split(",");
					for(int k=0;k < fieldlist.length;k++)
					{
						Field field = FieldCatalog.getInstance().get(fieldlist[k]);
						// A field's values are its own request parameter plus any custom values
						// for it, joined by a comma.
						String values = request.getParameter(fieldlist[k]);
						String val1 = custFMap != null ? (String)custFMap.get(fieldlist[k]) : null;
						if(val1 != null)
						{
							if(values != null && values.length() > 0)
							{
								values += ","+val1;
							}
							else
							{
								values = val1;
							}
						}
       					String[] valuelist = values.split(",");
						String incorValues = null;
       					for(int l=0; l<valuelist.length; l++)
						{
							// each value has the form "<value or start  -  end> (<Is|Is not>)"
							String valueStr = valuelist[l].substring(0,valuelist[l].lastIndexOf("(") -1);
							String flag = valuelist[l].substring(valuelist[l].lastIndexOf("(") +1,valuelist[l].lastIndexOf(")"));
							String[] valueSplits = valueStr.split("  -  ");
							boolean isRange = valueSplits.length == 2  ;
							// A colon in the first part selects an IPv6 range; everything else is
							// converted by the field's catalog into a long range.
							boolean isIpv6 = (valueSplits[0].indexOf(":") != -1);
							UniRange r = null;
							Range range = isIpv6 ? new Ipv6Range() : new LongRange();
							if(flag.equalsIgnoreCase("Is not"))
							{
								((UniRange)range).setExcl(true);
								((UniRange)range).setExcl(1);
							}
							if(!isRange)
							{
								if( isIpv6 )
								{
									BigInteger point = NbaUtil.getBigInt(valueSplits[0]);
									((Ipv6Range)range).setPoint(new Ipv6(point));
									((UniRange)range).setPointString(valueSplits[0]);
									// An IPv6 value that cannot be parsed or is out of bounds is
									// recorded in incorValues, and continue skips adding it to the
									// filter.
									if(point == null || !NbaUtil.isInIpv6Bounds(point))
									{
										incorValues = incorValues == null ? valueStr : incorValues+", " +valueStr;
										continue;
									}
								}
								else
								{
									long point = fci.tolong(field,valueSplits[0]);
									((LongRange)range).setPoint(point);
									((UniRange)range).setPointString(valueSplits[0]);
									// The same applies to long values the range type does not
									// accept.
									if(!LongRange.isValidlong(point))
									{
										incorValues = incorValues == null ? valueStr : incorValues+", " +valueStr;
										continue;
									}
								}
							}
							else
							{
								if( isIpv6 )
								{
									BigInteger start = NbaUtil.getBigInt(valueSplits[0]);
									BigInteger end = NbaUtil.getBigInt(valueSplits[1]);
									((Ipv6Range)range).setStart( new Ipv6(start) );
									((Ipv6Range)range).setEnd( new Ipv6(end) );
									((UniRange)range).setStartString(valueSplits[0]);
									((UniRange)range).setEndString(valueSplits[1]);
									if(start == null || end == null || !NbaUtil.isInIpv6Bounds(start) || !NbaUtil.isInIpv6Bounds(end))
									{
										incorValues = incorValues == null ? valueStr : incorValues+", " +valueStr;
										continue;
									}
								}
								else
								{
									long start = fci.tolong(field,valueSplits[0]);
									long end = fci.tolong(field,valueSplits[1]);
									((LongRange)range).setStart(start);
									((LongRange)range).setEnd(end);
									((UniRange)range).setStartString(valueSplits[0]);
									((UniRange)range).setEndString(valueSplits[1]);
									if(!LongRange.isValidlong(start) || !LongRange.isValidlong(end))
									{
										incorValues = incorValues == null ? valueStr : incorValues+", " +valueStr;
										continue;
									}
								}
							}

							f.add(field.getId(), range);

						}
 						// Rejected values are kept per field name. They only decide which message
 						// is shown.
 						if(incorValues != null)
       					{
							msgmap.put(field.getName(),incorValues);
       					}
					}
					// The filter is stored for every stream and field group, even when some of its
					// values were rejected.
					flist[findex++] = f;
				}
			}
			// Any rejected value gives the error message, yet reinit still runs with the accepted
			// ranges. The success message is set only when none were rejected.
			if(msgmap.size() != 0)
			{
				dataMap.put("message",I18NCatalog.getInstance().getString("Common.Message.Error_in_configuration"));
			}
			fci.reinit(flist);
			if(msgmap.size() == 0)
			{
				dataMap.put("message",I18NCatalog.getInstance().getString("Common.Message.Configuration_added_successfully"));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			dataMap.put("message",I18NCatalog.getInstance().getString("Common.Message.Error_in_configuration"));
		}
	}

	/**
	 * Removes selected ranges from discard filters. "selStms" lists stream ids, with -1 for all
	 * streams, and "selFilters" holds "filterId,field,value,flag" entries joined by "@@", the keys
	 * built by getFilterFieldData. Each entry is tried against every selected stream's rule set,
	 * where the filter is matched by id.
	 */
	private void removeDiscardConfig(HttpServletRequest request, HashMap dataMap)
	{
		try
		{
			String selStms = request.getParameter("selStms");
			if(selStms == null || selStms.equals(""))
			{
				return;
			}
			String[] stmids = selStms.split(",");
			if(stmids == null || stmids.length == 0)
			{
				return;
			}
			String selFilters = request.getParameter("selFilters");
			if(selFilters == null || selFilters.equals(""))
			{
				return;
			}
			String[] filternames = selFilters.split("@@");
			if(filternames == null || filternames.length == 0)
			{
				return;
			}
			FilterCatalog fci = FilterCatalog.getInstance();
			FieldCatalog fieldci = FieldCatalog.getInstance();
			String filterId;
			FilterKey fkey;
			RuleSet rset;
			Integer sid;
			ArrayList flist = new ArrayList();
			for(int i=0; i<stmids.length; i++)
			{
				sid = new Integer(stmids[i]);
				fkey = null;
				// Stream -1 reads the all-streams category 3 set; other ids read category 2.
				if(sid.intValue() == -1)
				{
					fkey = new FilterKey(new Integer(3), sid);
				}
				else
				{
					fkey = new FilterKey(new Integer(2), sid);
				}
				rset = fci.get(fkey);
				if(rset == null || rset.size() == 0)
				{
					continue;
				}
				HashMap fmap = new HashMap();
				for(int j=0; j<filternames.length; j++)
				{
					String[] filterDet = filternames[j].split(",");
					filterId = filterDet[0];
					Filter filter =(Filter)rset.get(Long.valueOf(filterId));
					if(filter == null || filter.size() == 0)
					{
						continue;
					}
					String selField = filterDet[1];
					// The entry was already split on commas, so this holds a single field name and
					// the inner loop runs once.
					String[] fieldnames = selField.split(",");
					if(fieldnames == null || fieldnames.length == 0)
					{
						continue;
					}
					for(int k=0; k<fieldnames.length; k++)
					{
						Field field = fieldci.get(fieldnames[k]);
						String removedValues = filterDet[2];
						if(removedValues == null || removedValues.equals(""))
						{
							continue;
						}
						String flag = filterDet[3];
						String[] valueSplits = removedValues.split("  -  ");
						boolean isRange = valueSplits.length == 2  ;
						// A range is treated as IPv6 only when the field name contains "V6" and
						// the value parses as IPv6.
						boolean isIpv6 = fieldnames[k].contains("V6") ? Util.isIPV6(valueSplits[0].trim()) : Boolean.FALSE;
						UniRange r = null;
						Range range = isIpv6 ? new Ipv6Range() : new LongRange();
						// Flag "1" rebuilds an excluded range, matching the ",1" suffix written
						// for excluded values.
						if(flag.equalsIgnoreCase("1"))
						{
							((UniRange)range).setExcl(true);
							((UniRange)range).setExcl(1);
						}
						if(!isRange)
						{
							if( isIpv6 )
							{
								BigInteger point = NbaUtil.getBigInt(valueSplits[0]);
								((Ipv6Range)range).setPoint(new Ipv6(point));
							}
							else
							{
								long point = fci.tolong(field,valueSplits[0]);
								((LongRange)range).setPoint(point);
							}
						}
						else
						{
							if( isIpv6 )
							{
								BigInteger start = NbaUtil.getBigInt(valueSplits[0]);
								BigInteger end = NbaUtil.getBigInt(valueSplits[1]);
								((Ipv6Range)range).setStart( new Ipv6(start) );
								((Ipv6Range)range).setEnd( new Ipv6(end) );
							}
							else
							{
								long start = fci.tolong(field,valueSplits[0]);
								long end = fci.tolong(field,valueSplits[1]);
								((LongRange)range).setStart(start);
								((LongRange)range).setEnd(end);
							}
						}
						// Removes a range built from the same value, flag and type as the stored
						// one; the display strings are not set here.
						filter.remove(field.getId(), range);
					}
					// fmap ensures each filter is passed to reinit once, even when several of its
					// values are removed.
					if(fmap.get(filter.getId()) ==  null)
					{
						flist.add(filter);
						fmap.put(filter.getId(),filter);
					}
				}
			}
			Object[] values = flist.toArray();
			Filter[] filterList = new Filter[values.length];
			System.arraycopy(values, 0, filterList, 0, values.length);
			fci.reinit(filterList);
			dataMap.put("message",I18NCatalog.getInstance().getString("Common.Message.Changes_saved"));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			dataMap.put("message",I18NCatalog.getInstance().getString("Common.Message.Error_in_configuration"));
		}
	}

}
