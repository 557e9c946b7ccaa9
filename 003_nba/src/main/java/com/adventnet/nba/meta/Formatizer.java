package com.adventnet.nba.meta;

/**
 * interface Formatizer.
 * 
 * <p>
 * The interface <code>Formatizer</code> encapsulates the functionality for
 * converting a String to a Long and an Object to a formatted String.
 */

public interface Formatizer
{
	/**
	 * converts the specified String to Long Object.
	 * 
	 * @param s
	 *            String to convert
	 * @return
	 *         <ul
	 *         type=square><code>Long</code> Long value for the specified String
	 *         </ul>
	 */
	public Long toLong(String s);

	/**
	 * converts the specified Object to a particular format.
	 * 
	 * @param obj
	 *            instance of a class
	 * @return
	 *         <ul
	 *         type=square><code>String</code> String value for the specified
	 *         Object value.
	 *         </ul>
	 */
	public String toString(Object obj);
}
