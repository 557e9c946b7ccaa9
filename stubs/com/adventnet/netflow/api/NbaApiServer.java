// Stand-in for the host product's API servlet: serves /api[/v2]/<Handler>/<method> on 127.0.0.1 in an embedded
// Jetty. NbaConfigHandler and NbaEventReportHandler methods taking (ApiRequestParams, HttpServletRequest,
// HttpServletResponse) answer themselves; NbaDashBoardHandler widget methods answer {"data": rows}. The
// caller's role is the userRole parameter (default Operator).
package com.adventnet.netflow.api;

import com.adventnet.nba.client.api.handler.NbaConfigHandler;
import com.adventnet.nba.client.api.handler.NbaDashBoardHandler;
import com.adventnet.nba.client.api.handler.NbaEventReportHandler;
import com.adventnet.netflow.api.handler.DefaultApiHandler;
import com.adventnet.netflow.credential.NFACredentialThreadLocal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;

public class NbaApiServer extends HttpServlet
{
	private static final Logger logger = Logger.getLogger(NbaApiServer.class.getName());
	private final Map handlers = new HashMap();

	// system property nba.api.port, else environment NBA_API_PORT, else 8089
	public static int port()
	{
		String v = System.getProperty("nba.api.port");
		if(v == null) v = System.getenv("NBA_API_PORT");
		return v == null ? 8089 : Integer.parseInt(v.trim());
	}

	public static Server start(int port) throws Exception
	{
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addServlet(new ServletHolder(new NbaApiServer()), "/api/*");
		server.setHandler(ctx);
		server.start();
		return server;
	}

	private synchronized Object handler(String name)
	{
		if(!handlers.containsKey(name))
		{
			Object h = "NbaConfigHandler".equals(name) ? new NbaConfigHandler() : "NbaEventReportHandler".equals(name) ? new NbaEventReportHandler()
				: "NbaDashBoardHandler".equals(name) ? new NbaDashBoardHandler() : null;
			if(h != null) handlers.put(name, h);
		}
		return handlers.get(name);
	}

	protected void service(HttpServletRequest request, HttpServletResponse response)
	{
		String[] path = request.getPathInfo() == null ? new String[0] : request.getPathInfo().replaceFirst("^/v2/", "/").substring(1).split("/");
		Object h = path.length == 2 ? handler(path[0]) : null;
		ApiRequestParams params = new ApiRequestParams();
		String role = request.getParameter("userRole");
		NFACredentialThreadLocal.setUserRole(role == null ? "Operator" : role);
		try
		{
			if(h instanceof NbaDashBoardHandler)
			{
				Method m = null;
				for(Method c : h.getClass().getMethods()) if(c.getName().equals(path[1]) && c.getReturnType() == ArrayList.class) m = c;
				if(m == null) throw new NoSuchMethodException(path[1]);
				String tZone = new DefaultApiHandler().getTZone(request, response);
				String count = request.getParameter("count"), tFrame = request.getParameter("TimeFrame");
				Object[] args = m.getParameterCount() == 5 ? new Object[] {request, response, count, tZone, tFrame}
					: new Object[] {request, response, request.getParameter("widgetId"), count, tZone, tFrame};
				Object rows = m.invoke(h, args);
				params.resp.sendResponse(response, new JSONObject().put("data", rows == null ? new ArrayList() : rows));
				return;
			}
			if(h == null) throw new NoSuchMethodException(request.getPathInfo());
			h.getClass().getMethod(path[1], ApiRequestParams.class, HttpServletRequest.class, HttpServletResponse.class).invoke(h, params, request, response);
		}
		catch(NoSuchMethodException ex)
		{
			response.setStatus(404);
			APIError.getGeneralError(request, response, "no such API: " + request.getPathInfo());
		}
		catch(Exception ex)
		{
			Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
			logger.log(Level.WARNING, "API " + request.getPathInfo() + " failed", cause);
			if(!response.isCommitted())
			{
				response.setStatus(500);
				APIError.getGeneralError(request, response, String.valueOf(cause));
			}
		}
		finally
		{
			NFACredentialThreadLocal.setUserRole(null);
		}
	}
}
