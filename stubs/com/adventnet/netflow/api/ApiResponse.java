// Stand-in for the host product's API response builder: the handler puts "data" into prop and the
// builder writes prop as JSON (org.json) to the servlet response.
package com.adventnet.netflow.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ApiResponse
{
	public Map prop = new HashMap();

	public void getMapResponse(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response)
	{
		sendResponse(response, new JSONObject(prop));
	}

	public void getListResponse(ApiRequestParams params, HttpServletRequest request, HttpServletResponse response)
	{
		sendResponse(response, new JSONObject(prop));
	}

	public Object getErrorResponse(int code, String message)
	{
		JSONObject err = new JSONObject();
		err.put("code", code);
		err.put("message", message);
		return new JSONObject().put("error", err);
	}

	public void sendResponse(HttpServletResponse response, Object body)
	{
		try
		{
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().write(String.valueOf(body));
			response.getWriter().flush();
		}
		catch(IOException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
