// Stand-in for the host product's API request holder: one per request, carrying the response builder.
package com.adventnet.netflow.api;

public class ApiRequestParams
{
	public ApiResponse resp = new ApiResponse();
}
