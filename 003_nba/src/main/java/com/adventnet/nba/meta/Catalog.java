package com.adventnet.nba.meta;

/**
 * interface Catalog.
 * 
 * <p>
 * The interface <code>Catalog</code> is the common life cycle of the in-memory
 * catalogues of the NBA configuration. NbaEngine loads each catalogue named by
 * the ENGINE_CATALOGS and APPLICATION_CATALOGS parameters through its static
 * getInstance() and this interface.
 */

public interface Catalog
{
	/**
	 * @return true when the catalogue holds entries
	 */
	public boolean isInit();

	/**
	 * drops the cached entries and loads them again from the database.
	 */
	public void reinit();

	/**
	 * drops the cached entries.
	 */
	public void clear();

	/**
	 * writes the catalogue contents to its test log file.
	 */
	public void toTestLog();
}
