package com.adventnet.nba.client.api.handler;

import com.adventnet.nba.client.api.NbaApiUtil;
import com.adventnet.nba.client.util.NbaQueryUtil;
import com.adventnet.nba.meta.DataKind;
import com.adventnet.nba.meta.DataKindCatalog;
import com.adventnet.nba.meta.I18NCatalog;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterSet;
import com.adventnet.nba.meta.Problem;
import com.adventnet.nba.meta.ProblemCatalog;
import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;
import com.adventnet.nba.meta.StreamSet;
import com.adventnet.nba.util.NbaUtil;
import com.adventnet.netflow.api.APIError;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.api.ApiRequestParams;
import com.adventnet.netflow.api.handler.DefaultApiHandler;
import com.adventnet.netflow.api.handler.NFAAudit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * This is the Api Handler used by ManageThreshold Page. This is used for retrieving the 
 * Streams having non empty Upper_threshold value. This used for updating the 
 * Upper_Threshold value. The Streams having pattern are identified and can be 
 * configured through the advanced threshold settings.
 *
 */
public class ManageThreshold extends DefaultApiHandler {
	
	private static ManageThreshold thrldOne = new ManageThreshold();
	private ManageThreshold()
	{	
	}
	private static String []srcHThresholds = {"MIN_HORZ_SPAN_(SRC)",
		"MIN_VERT_SPAN_(SRC)", 
		"MIN_DIAG_SPAN_(SRC)", 
		"MIN_ASPECT_RATIO_(SRC)", 
		"MIN_SPARCITY_(SRC)", 
		"MIN_FLUX_RATE_(SRC)", 
		"MIN_DIVERGENCE"};
	private static String []srcThri18n = {"Threshold.Min_Horz_Span",
		"Threshold.Min_Vert_Span", 
		"Threshold.Min_Diag_Span", 
		"Threshold.Min_Aspect_Ratio", 
		"Threshold.Min_Occupancy", 
		"Threshold.Min_Flux_Rate", 		
		"Threshold.Min_Divergence"};
	private static String []srcTooltip = {"Threshold.Info.Min_Horz_Span_Src",
		"Threshold.Info.Min_Vert_Span_Src", 
		"Threshold.Info.Min_Diag_Span_Src", 
		"Threshold.Info.Min_Aspect_Ratio_Src",
		"Threshold.Info.Min_Occupancy_Src", 
		"Threshold.Info.Min_Flux_Rate_Src", 
		"Threshold.Info.Min_Divergence_Src"};
		
		private static String []dstHThresholds = {"MIN_HORZ_SPAN_(DST)",
		"MIN_VERT_SPAN_(DST)", 
		"MIN_DIAG_SPAN_(DST)", 
		"MIN_ASPECT_RATIO_(DST)", 
		"MIN_SPARCITY_(DST)", 
		"MIN_FLUX_RATE_(DST)", 
		"MIN_CONVERGENCE"};
		
		private static String []dstThri18n = {"Threshold.Min_Horz_Span",
		"Threshold.Min_Vert_Span", 
		"Threshold.Min_Diag_Span", 
		"Threshold.Min_Aspect_Ratio", 
		"Threshold.Min_Occupancy", 
		"Threshold.Min_Flux_Rate", 
		"Threshold.Min_Convergence"};
		
		private static String []dstTooltip = {"Threshold.Info.Min_Horz_Span_Dst",
		"Threshold.Info.Min_Vert_Span_Dst", 
		"Threshold.Info.Min_Diag_Span_Dst", 
		"Threshold.Info.Min_Aspect_Ratio_Dst",
		"Threshold.Info.Min_Occupancy_Dst", 
		"Threshold.Info.Min_Flux_Rate_Dst", 
		"Threshold.Info.Min_Convergence_Dst"};
		
	/*Making this class as singleton class*/
	public static ManageThreshold getInstance()
	{
		return thrldOne;
	}
	/* 
	 * Entry point of the threshold settings service. The "advS" parameter is 
	 * validated first; if it is true the advanced threshold settings are handled, 
	 * otherwise the upper threshold settings. If there are any errors then 
	 * API error message will be prepared.
	 */
	
	public void manageThresholdSettings(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response ) throws Exception {
		try {
			String advSettings = request.getParameter("advS");
			String res = null;
			if((res = checkValue(advSettings,13)) != null){
				APIError.getGeneralError(request,response, "[advS] "+res);
				return;
			}  
			
			if ("true".equalsIgnoreCase(advSettings)) {
				manageAdvacedThresholdSettings(params, request, response); //Retrieve or Modify Advanced Threshold Settings of Mangament fromMgmtList
			} else {
				manageUpperThresholdSettings(params, request, response); //Retrieve or Modify Normal Threshold Settings of Mangament from MgmtList
			}
		}catch (Exception e) {
			e.printStackTrace();
			APIError.getGeneralError(request,response, e.getMessage());
		}
		return;
		
	}
	
	/*
	 * This method is used for updating the Upper_Threshold value. And 
	 * retrieving the Streams having non empty Upper_threshold value.
	 * Before reading request parameters, these parameters are filtered using 
	 * checkParams() method. If there are any errors then API error message will 
	 * be prepared.
	 */
	
	private void manageUpperThresholdSettings(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception{
		try {
			String param[] = {"apiKey","task", "advS", "selList","valueList", "update"};
			String res = null;
			Map reqMap = request.getParameterMap();
			HashMap reqHash = new HashMap(reqMap);
			res = reqHash.get("selList")!=null?checkParams(param, request.getParameterMap()):checkParams(new String[]{"apiKey","task", "advS"}, request.getParameterMap());
			if(res != null) {
				APIError.getGeneralError(request,response,res);
				return;
			}
			HashMap dataMap = new HashMap();
			String update = request.getParameter("update");
			//If update is true then the upper threshold settings audit will be entered.
			if(update!=null&&"true".equalsIgnoreCase(update)) {
				updateUpperThreshold(request,dataMap);		//Server side validation are done
				
				if(dataMap.get("param") != null){
					APIError.getGeneralError(request,response,(String)dataMap.get("param"));
					return;
				}
				
				Object[] des = new Object[1];
				des[0] = ApiDBUtil.getInstance().fetchProfileName("PROBLEM", "ID", request.getParameter("selList"), "NAME");
				NFAAudit.getInstance().addToauditDB("webclient.audit.nfa.manageConfig", Long.valueOf(-1L),"nfa.audit.manageUpperThresholdSettings", des, request);
				
			}
			
			populate(request,dataMap);
			params.resp.prop.put("data",dataMap); 
			params.resp.getMapResponse(params, request, response);
		} catch (Exception e) {
			e.printStackTrace();
			APIError.getGeneralError(request,response, e.getMessage());
		}
	}
	
	/*
	 * This method is used for updating the Advanced Threshold value. And 
	 * retrieving the Advanced Threshold value.
	 * Before reading request parameters, these parameters are filtered using 
	 * checkParams() method. If there are any errors then API error message will 
	 * be prepared.
	 */
	private void manageAdvacedThresholdSettings(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response)throws Exception{
		try {
			String param[] = {"apiKey","task", "advS", "selList", "paramList", "valueList", "update"};
			String res = null;
			Map reqMap = request.getParameterMap();
			HashMap reqHash = new HashMap(reqMap);
			res = reqHash.get("paramList")!=null?checkParams(param, request.getParameterMap()):checkParams(new String[]{"apiKey","task", "advS", "selList"}, request.getParameterMap());
			if(res != null) {
				APIError.getGeneralError(request,response, res);
				return;
			}
			String selStream = request.getParameter("selList");	
			if((res = checkValue(selStream,11)) != null){
				APIError.getGeneralError(request,response, "[selList] "+res);		//Server side validation are done
				return;
			}
			String update = request.getParameter("update");
			HashMap dataMap = new HashMap();
			
			if (update != null && update.equals("true")) {
				updateAdvancedSetting(request,dataMap);		//Stream will be updated with parameters.
				if(dataMap.get("param") != null){
					APIError.getGeneralError(request,response,(String)dataMap.get("param"));
					return;
				}
				NFAAudit.getInstance().addToauditDB("webclient.audit.nfa.manageConfig", Long.valueOf(-1L),"nfa.audit.updated", " (" + I18NCatalog.getInstance().getString("nfa.ManageAdvancedThreshold") +" ) ", request);
			}
			populateAdvacedSetting(request,dataMap);
			params.resp.prop.put("data",dataMap); 
			params.resp.getMapResponse(params, request, response);
			
		} catch (Exception e) {
			e.printStackTrace();
			APIError.getGeneralError(request,response, e.getMessage());
		}
	}
	
	private void populateAdvacedSetting(HttpServletRequest request, HashMap dataMap){
		String selsid = request.getParameter("selList");
		Integer sid = Integer.parseInt(selsid);					//particular Stream id to be retrieved from selList parameter
		Stream stm = StreamCatalog.getInstance().getResolvedStream(sid);	
		ParameterSet pset = stm == null ? null : stm.getParameterSet();		//Parameter set will be retrieved from stream. 
		if(pset == null){
			return;
		}
		Parameter patternseq = pset == null ? null : pset.get("PATTERNSEQUENCE");		
		if (patternseq != null) {
			String stmName = I18NCatalog.getInstance().getString(NbaUtil.findAndReplace("Stream_ALIAS."+stm.getAlias()," ","_"));
			dataMap.put("AdvSettingMsg", 
				I18NCatalog.getInstance().getString("Mgmt_List.Message.Heuristics_thrld_conf_for_Stream", new Object[] {stmName}));
			I18NCatalog i18n = I18NCatalog.getInstance();
			dataMap.put("Field", i18n.getString("Field"));
			dataMap.put("Value",i18n.getString("Value"));
			Parameter param = pset.get("UPPERTHRESHOLD");
			String upperexpr = param == null ? null : param.getValue();
			String thrlvalue = upperexpr==null?null:upperexpr.substring(1,upperexpr.length()-1);
			String[] thrlvalues =  thrlvalue==null?null:thrlvalue.split(" OR "); 
			if(thrlvalues != null) thrlvalues[0] = thrlvalues[0].replace('(',' ').replace(')',' ').trim(); 
			String[] lvalues = thrlvalues==null?null:thrlvalues[0].split(" ge "); 
			ArrayList aggThList = new ArrayList(); 
			ArrayList upperThList = new ArrayList();
			upperThList.add("UPPERTHRESHOLD");
			upperThList.add(i18n.getString("Threshold.Upper_Limit"));
			upperThList.add(i18n.getString("Threshold.Info.Upper_Limit"));
			upperThList.add(lvalues==null?null:lvalues[1]);
			upperThList.add(true);
			upperThList.add(i18n.getString("Threshold.Aggregation_Limit_Settings"));
			aggThList.add(upperThList);
			ArrayList lthList = new ArrayList(); 
			param = pset.get("LOWERTHRESHOLD");
			String lowerexpr = param == null ? null : param.getValue();
			thrlvalue =  lowerexpr==null?null:lowerexpr.substring(1,lowerexpr.length()-1);
			thrlvalues = thrlvalue==null?null:thrlvalue.split(" OR ");
			if(thrlvalues != null) thrlvalues[0] = thrlvalues[0].replace('(',' ').replace(')',' ').trim(); 
			lvalues = thrlvalues==null?null:thrlvalues[0].split(" ge "); 
			lthList.add("LOWERTHRESHOLD");
			lthList.add(i18n.getString("Threshold.Lower_Limit"));
			lthList.add(i18n.getString("Threshold.Info.Lower_Limit"));
			lthList.add(lvalues==null?null:lvalues[1]);
			lthList.add(false);
			lthList.add(i18n.getString("Threshold.Aggregation_Limit_Settings"));
			aggThList.add(lthList);
			ArrayList valueMap = new ArrayList(aggThList);
			String pval;
			ArrayList sthValue;
			ArrayList srclthList = new ArrayList(); 
			for(int i=0; i<srcHThresholds.length; i++) {
				if(pset != null){
					param = pset.get(srcHThresholds[i]);
					if(param != null) {
						pval = param.getValue();
						sthValue = new ArrayList(); 	
						sthValue.add(srcHThresholds[i]);
						sthValue.add(i18n.getString(srcThri18n[i]));
						sthValue.add(i18n.getString(srcTooltip[i]));
						sthValue.add(pval);
						sthValue.add(false);
						sthValue.add(i18n.getString("Threshold.Src_Pat_Settings"));
						srclthList.add(sthValue);
					}
				}	
			}
			valueMap.addAll(srclthList);
			ArrayList dstlthList = new ArrayList(); 
			for(int i=0; i<dstHThresholds.length; i++) {
				if(pset != null){	
					param = pset.get(dstHThresholds[i]);
				    if(param != null) {
						pval = param.getValue();
						ArrayList dthValue = new ArrayList(); 
						dthValue.add(dstHThresholds[i]);
						dthValue.add(i18n.getString(dstThri18n[i]));
						dthValue.add(i18n.getString(dstTooltip[i]));
						dthValue.add(pval);
						dthValue.add(false);
						dthValue.add(i18n.getString("Threshold.Dst_Pat_Settings"));
						dstlthList.add(dthValue);
					}
				}	
			}
			valueMap.addAll(dstlthList);
			dataMap.put("data",valueMap);
		}else{
			dataMap.put("ErrorMsg", I18NCatalog.getInstance().getString("Threshod.Message.Advanced_Settings_Conf"));
		}
	}
	/*
	 * This pushes the parameter list of the selected stream from the advanced settings.
	 * Before reading request parameters, these parameters are filtered using 
	 * checkValue() method. If there are any errors then the error message is put 
	 * into dataMap under "param".
	 */
	private void updateAdvancedSetting (HttpServletRequest request, HashMap dataMap){
		String selStream = request.getParameter("selList");
		String paramList = request.getParameter("paramList");
		String paramValList = request.getParameter("valueList");
		
		LinkedHashMap<String,Integer> map = new LinkedHashMap<String,Integer>();
		map.put(paramValList,-1);
		map.put(paramList,-1);
		String res = null;
		if((res = checkValue(map)) != null) {
			dataMap.put("param", res);		//Server side validation are done
			return;
		}
		if(selStream == null || selStream.equals("")){
			return;
		}
		Integer selsid = Integer.parseInt(selStream); //find the particular stream id and update stream parameter value
		if(paramList == null || paramList.equals("")){
			return;
		}
		if(paramValList == null || paramValList.equals("")){
			return;
		}
		
		String params[] = paramList.split(",");
		if(params == null || params.length ==0){
			return;
		}
		
		String vals[] = paramValList.split(",");
		if(vals == null || vals.length ==0){
			return;
		}
		
		HashMap stmParamMap= new HashMap();
		ArrayList paramlist = new ArrayList(); //Update the parameter and add together to list 
		int pmaxid = getMaxId();
		for(int i=0;i<params.length;i++){
			if(i >= vals.length){
				break;
			}
			if(params[i].equalsIgnoreCase("LOWERTHRESHOLD") && !isNumber(vals[i].trim())){
				continue;
			}
			if( !stmParamMap.containsKey(selsid) && vals[i] !=null && vals[i].trim().length() !=0 && vals[i].split("\\.").length <= 2 ){	
				String paramVal = params[i].equalsIgnoreCase("LOWERTHRESHOLD")?"(CNT_FLOWS ge "+vals[i]+")":vals[i];
				Stream stm = StreamCatalog.getInstance().getResolvedStream(selsid);
				if (stm != null && stm.getParameterSet() != null) {	//Retrive stream param according to Stream Id
					Parameter param = stm.getParameterSet().get(params[i]);
					if(param == null){
						param = new Parameter(++pmaxid,params[i],paramVal); // adding new parameter for that stream.
					}
					param.setValue(paramVal);								//Set the value to stream parameters
					paramlist.add( param);
				}
			}
		}
		Object[] values = paramlist.toArray();
		Parameter[] pList = new Parameter[values.length];
		System.arraycopy(values, 0, pList, 0, values.length);
		stmParamMap.put(selsid, pList);
		StreamCatalog.getInstance().updateParameter(stmParamMap);
		dataMap.put("isSuccess",Boolean.TRUE);
		
	}
	
	/*
	 * This method is used for updating the Upper_Threshold value of the 
	 * selected streams. Before reading request parameters, these parameters are 
	 * filtered using checkValue() method. If there are any errors then the error 
	 * message is put into dataMap under "param".
	 */
	
	private void updateUpperThreshold(HttpServletRequest request, HashMap dataMap) {
		
		String selList = request.getParameter("selList");
		String valueList = request.getParameter("valueList");
		
		LinkedHashMap<String,Integer> map = new LinkedHashMap<String,Integer>();
		map.put(selList,-1);
		map.put(valueList,-1);
		String res = null;
		if((res = checkValue(map)) != null) {
			dataMap.put("param", res);			//Server side validation are done
			return;
		}
		
		if(selList==null||selList.length()==0){
			return;
		}
		String stmidlist[] = selList.split(","); //one or more streams id	will be comes.
		if(stmidlist == null || stmidlist.length ==0){
			return;
		}
		String pvalueList[] = valueList.split(",");
		HashMap stmParamMap= new HashMap();
		int pmaxid = getMaxId();
		for(int i=0;i<stmidlist.length;i++){
			if(i >= pvalueList.length){
				break;
			}
			Integer stmid = new Integer(stmidlist[i]);
			if( !stmParamMap.containsKey(stmid)){
				String upperThrVal = pvalueList[i].trim();
				if(upperThrVal == null || upperThrVal.trim().length()==0 || upperThrVal.split("\\.").length > 2 || !isNumber(upperThrVal)){
					continue;
				}
				String upperThrExp = "(CNT_FLOWS ge "+upperThrVal+")"; //Upper threshold expression 
				Stream stm = StreamCatalog.getInstance().getResolvedStream(stmid);
				if (stm != null && stm.getParameterSet() != null) { 	//Retrive stream param according to Stream Id
					Parameter upperthrfp = stm.getParameterSet().get("UPPERTHRESHOLD"); 
					if(upperthrfp == null){
						upperthrfp = new Parameter(++pmaxid,"UPPERTHRESHOLD",upperThrExp);
					}
					upperthrfp.setValue(upperThrExp);							//Set the value to stream parameters
					stmParamMap.put(stmid, new Parameter[]{ upperthrfp});
				}
			}
		}
		StreamCatalog.getInstance().updateParameter(stmParamMap);
		dataMap.put("isSuccess",Boolean.TRUE);
	}
	
	private void populate(HttpServletRequest request, HashMap dataMap){
		StreamCatalog stci = StreamCatalog.getInstance();
		ArrayList pbmStmsMap = new ArrayList();
		Problem[] pbmlist = ProblemCatalog.getInstance().getBaseProblemList();//Retrieve all Base problem from Catalog
		if(pbmlist == null || pbmlist.length==0){
			return;
		}
		for(int i=0;i<pbmlist.length;i++){
			//the Streams will be retrieved for problemList and checking the threshold is null or not
			StreamSet sset = stci.getStreamSet("PROBLEM",pbmlist[i].getName());
			if(sset != null){
				Stream[] stmlist=sset.getList();										//The Streams for each problem set 
				if(stmlist == null || stmlist.length==0){
					continue;
				}
				I18NCatalog i18n = I18NCatalog.getInstance();
				HashMap valueMap = new HashMap();
				String pName = i18n.getString("Problem."+NbaUtil.findAndReplace(pbmlist[i].getName()," ","_"));
				valueMap.put("headerList",pName);
				ArrayList childList = new ArrayList();
				for(int j=0;j<stmlist.length;j++){	//stmlist - Streams has been retrieved from Stream set.
						if(stmlist[j]!=null){
							ParameterSet pset = stmlist[j].getParameterSet();				//Retrieve paramerter set from Stream. 
							if(pset != null){
								Parameter upperthr = pset.get("UPPERTHRESHOLD");
								Parameter fltgrep = pset.get("KIND");				//Retrieve the data kind parameter of the Stream. 
								if(fltgrep!=null){
									String upperexpr = upperthr == null ? null : upperthr.getValue();
									if(upperexpr != null ){
										String thruvalue = upperexpr.substring(1,upperexpr.length()-1); //Here the expression we are checking
										String[] thruvalues =  thruvalue.split(" OR ");
										thruvalues[0] = thruvalues[0].replace('(',' ').replace(')',' ').trim(); 
										String[] uvalues = thruvalues[0].split(" ge "); 
										stmlist[j].getState();
										String kind = fltgrep.getValue();
										DataKind dkind = DataKindCatalog.getInstance().get(kind);
										String stmalias = i18n.getString(NbaUtil.findAndReplace("Stream_ALIAS."+stmlist[j].getAlias()," ","_"));
										Integer stmSt = stmlist[j].getState();
										stmalias = stmSt == 0 ? stmalias+" ("+i18n.getString("Config.Status.Disabled")+")" : stmalias;
										String imgLoc =
					NbaApiUtil.getInstance().getAlogorithmImage(dkind.getId(),dkind.getAlias(),"'max-height:20px;max-width:15px;'");
												
										ArrayList valueList = new ArrayList();
										valueList.add(stmlist[j].getId()); //Stream id
										valueList.add(stmalias);		//Stream or Algorithm Name 
										valueList.add(uvalues[1].trim()); 
										valueList.add(imgLoc);	// img path with alt message
										valueList.add(i18n.getString("Threshold.Info.Upper_Limit"));							
										Parameter patternseq = pset.get("PATTERNSEQUENCE");//Retrieve paramerter set from Stream
										valueList.add(patternseq != null);
										childList.add(valueList); // put the upper_threshold value to list
									}
								}
								
							}
						}						
				}
				valueMap.put("childList",childList);
				pbmStmsMap.add(valueMap);
			}
			
		}
		dataMap.put("data",pbmStmsMap);
		return;
	}
	
	private static boolean isNumber(String value){
		try {
			new java.math.BigDecimal(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	private int getMaxId(){
		
		String pmaxQuery = "select max(id) from StreamParameter";
		Object[] prows = NbaQueryUtil.executeSelect(pmaxQuery);
		Object pcolumns[] = prows == null ? null : (Object[]) prows[0];
		int pmaxid = pcolumns == null || pcolumns[0] == null ? 0 : ((Integer) pcolumns[0]).intValue();
		return pmaxid;
	}
}
