package com.adventnet.nba.engine;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nba.meta.ParameterCatalog;
import com.adventnet.netflow.flow.collector.NbaSchema;
import com.adventnet.netflow.flow.collector.NbaServiceUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The engine of the engine tests, brought up as the program's start does: the schema and data
 * applied, the catalogs loaded from the database, the engine started through NbaServiceUtil.
 */
public class NbaTestEngine {

	static final String SESSION = "NbaTestSession";

	private static String[] catalogs() {
		ParameterCatalog pc = ParameterCatalog.getInstance();
		return (pc.get("ENGINE_CATALOGS").getValue() + "," + pc.get("APPLICATION_CATALOGS").getValue()).split(",");
	}

	/** Applies the schema and builds the engine when fresh; catalogs other tests filled are loaded anew. */
	public static synchronized void built() throws Exception {
		if (System.getProperty("server.home") == null) {
			File home = Files.createTempDirectory("nba-test").toFile();
			new File(home, "NBA" + File.separator + "logs").mkdirs();
			System.setProperty("server.home", home.getPath());
		}
		try (Connection c = RelationalAPI.getInstance().getConnection()) {
			NbaSchema.apply(c);
		}
		if (NbaEngine.getInstance().getState() == NbaEngine.FRESH) {
			ParameterCatalog.getInstance().reinit();
			NbaEngine.getInstance().unbuild(catalogs());
			NbaEngine.getInstance().build();
		}
	}

	static synchronized NbaSession started() throws Exception {
		built();
		if (!NbaServiceUtil.isNbaEngineRunning()) NbaServiceUtil.startNbaEngine(SESSION);
		return NbaServiceUtil.createSession(SESSION);
	}

	/** Stops the engine's threads and clears its catalogs for the test classes that follow. */
	public static synchronized void stopped() {
		String[] names = catalogs();
		if (NbaServiceUtil.isNbaEngineRunning()) NbaServiceUtil.stopNbaEngine();
		if (NbaEngine.getInstance().getState() == NbaEngine.BUILT) NbaEngine.getInstance().unbuild();
		if (NbaEngine.getInstance().getState() == NbaEngine.FRESH) NbaEngine.getInstance().unbuild(names);
	}

	static int sql(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
			return ps.executeUpdate();
		}
	}

	/** The first column of the first row, or null. */
	static Object value(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/** Polls the query for up to 20 seconds until it gives a value. */
	static Object await(String sql, Object... values) throws Exception {
		Object v = null;
		for (int i = 0; i < 100 && (v = value(sql, values)) == null; i++) Thread.sleep(200);
		return v;
	}
}
