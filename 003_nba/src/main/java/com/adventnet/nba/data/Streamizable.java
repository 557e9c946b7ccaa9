package com.adventnet.nba.data;

/**
 * <code>Streamizable</code> is a tuple of a stream that goes through the engine's life cycle:
 * rationalize, process, insert. The get* decisions answer 0 undecided, 1 yes, 2 no, 3 not configured.
 */

public interface Streamizable extends Tuple
{
	public Integer getStream();
	public Integer getCtgy();

	public int getState();
	public void setState(int state);

	public boolean isReady();

	public int getRationalize();
	public boolean isRationalized();
	public void setRationalized();

	public int getProcess();
	public boolean isProcessed();
	public void setProcessed();

	public int getInsert();
	public boolean isInserted();
	public void setInserted();
}
