/*
 * Identifies a record by its stream id alone: equality, hashing and ordering all compare that id,
 * so keys can serve hash and sorted maps, and isValid accepts a key only when its stream passes
 * Stream.isValid.
 */
package com.adventnet.nba.data;

import com.adventnet.nba.meta.Stream;
import com.adventnet.nba.meta.StreamCatalog;

public class RecordKey implements Comparable
{
	public static long news = 0;

	public static long gcs = 0;

	public static boolean isValid(RecordKey rkey)
	{
		if (rkey == null || !Stream.isValid(rkey.getStream())) return false;

		return true;
	}

	private Integer stmid = null;

	public RecordKey()
	{
		news++;
		return;
	}

	public RecordKey(Integer stmid)
	{
		setStream(stmid);

		news++;
	}

	protected void finalize()
	{
		gcs++;
	}

	public Integer getStream(){ return this.stmid; }
	public void setStream(Integer stmid)
	{
		this.stmid = stmid;

		return ;
	}

	/**
	 * The stream must be set before hashing or comparing, since both dereference it; compareTo
	 * also expects another RecordKey, which equals checks first.
	 */
	public int hashCode(){ return getStream().hashCode(); }

	public boolean equals(Object k){ return (k instanceof RecordKey) && (compareTo(k) == 0); }

	public int compareTo(Object k)
	{
		RecordKey rkey1 = (RecordKey)k;

		return this.getStream().compareTo(rkey1.getStream());
	}

	public String toString()
	{
		StringBuffer content = new StringBuffer();

		content.append("<RecordKey");
		content.append(" stream=" + "\"" + StreamCatalog.getInstance().getName(getStream()) + "\"");
		content.append("/>");

		return content.toString();
	}
}
