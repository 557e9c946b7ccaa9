// Stand-in for the host product's query API: the window (first row, row count) of a SelectQuery.
package com.adventnet.ds.query;

public class Range {
	private final int start;
	private final int count;

	public Range(int start, int count) {
		this.start = start;
		this.count = count;
	}

	public int getStartIndex() {
		return start;
	}

	public int getNumberOfObjects() {
		return count;
	}
}
