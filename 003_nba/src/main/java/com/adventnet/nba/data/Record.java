package com.adventnet.nba.data;

/**
 * <code>Record</code> is a translated fact of a stream, kept in its RecordLine by sequence number.
 */

public interface Record extends Streamizable
{
	public RecordKey getRecordKey();
	public Comparable getSeqNo();
}
