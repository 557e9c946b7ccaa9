package com.adventnet.nba.util;

/**
 * <code>XLong</code> is a mutable long counter, the value of the XLong data type.
 */

public class XLong
{
	private long value = 0;

	public XLong(long value) {this.value = value;}

	public long getlong() {return value;}
	public void setlong(long value) {this.value = value;}

	public String toString() {return Long.toString(value);}
}
