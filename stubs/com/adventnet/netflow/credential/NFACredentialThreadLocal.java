// Stand-in for the host product's per-request credential: the role of the user the current request
// runs for, set by the API servlet for the thread that serves it.
package com.adventnet.netflow.credential;

public class NFACredentialThreadLocal
{
	private static final ThreadLocal<String> role = new ThreadLocal<String>();

	public static void setUserRole(String userRole)
	{
		role.set(userRole);
	}

	public static boolean isUserRole(String userRole)
	{
		return userRole != null && userRole.equalsIgnoreCase(role.get());
	}
}
