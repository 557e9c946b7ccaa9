// Stand-in for the host product's audit trail: each audited operation becomes a log line (no audit
// table is named by the code).
package com.adventnet.netflow.api.handler;

import com.adventnet.netflow.meta.NFAI18NUtil;

import java.util.Arrays;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class NFAAudit
{
	private static final Logger logger = Logger.getLogger("NFAAudit");
	private static final NFAAudit instance = new NFAAudit();

	public static NFAAudit getInstance()
	{
		return instance;
	}

	public void addToauditDB(String operation, Long id, String msgKey, String desc, HttpServletRequest request)
	{
		addToauditDB(operation, id, msgKey, new Object[] {desc}, request);
	}

	public void addToauditDB(String operation, Long id, String msgKey, Object[] desc, HttpServletRequest request)
	{
		String who = request == null ? "-" : request.getRemoteUser() + "@" + request.getRemoteAddr();
		logger.info("AUDIT " + operation + " id=" + id + " by " + who + ": " + NFAI18NUtil.getInstance().getString(msgKey, desc) + " " + Arrays.toString(desc));
	}
}
