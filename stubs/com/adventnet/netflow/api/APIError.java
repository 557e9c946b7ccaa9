// Stand-in for the host product's API error writer: the message goes out as a JSON error object.
package com.adventnet.netflow.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class APIError
{
	public static void getGeneralError(HttpServletRequest request, HttpServletResponse response, String message)
	{
		JSONObject err = new JSONObject().put("message", message);
		new ApiResponse().sendResponse(response, new JSONObject().put("error", err));
	}
}
