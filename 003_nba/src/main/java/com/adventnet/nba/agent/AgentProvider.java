/*
 * Contract for a monitoring data source that names its tables, returns their rows in full or
 * first-time form, and renders its content as text in the TEXT, XML or HTML mode.
 */
package com.adventnet.nba.agent;

import com.adventnet.persistence.Row;

public interface AgentProvider
{
	public static final int TEXT = 0;
	public static final int XML = 1;
	public static final int HTML = 2;

	public Object get(String name);
	public String[] getTableList();
	public Row[] getRowList(String tableName);
	public Row[] getFirstRowList(String tableName);
	public String getString(int mode);
	public String getFirstString(int mode);
	public String getString(int mode,String name);
}
