package com.adventnet.nba.meta;

import com.adventnet.nba.dstruct.BigKey;
import com.adventnet.nba.util.NbaUtil;

import java.math.BigInteger;

/**
 * 
 * Class FilterKey
 * <p>
 * class <code>FilterKey</code> is the key of a <code>Filter</code>, built
 * from the filter category and the stream.
 * 
 * @see com.adventnet.nba.dstruct.BigKey
 * @see com.adventnet.nba.util.NbaUtil
 */
public class FilterKey extends BigKey
{
	/**
	 * checks whether the given Filter key is valid
	 * 
	 * @param fkey
	 *            <code>FilterKey</code> instance
	 * @return
	 *         <ul type=square>
	 *         <li><code>true</code> if the given filter key is valid.
	 *         <li><code>false</code> if the given filter key is invalid.
	 *         </ul>
	 */
	public static boolean isValid(FilterKey fkey)
	{
		// The category must be 0 or more and the stream -1 or more. A key with either part null is
		// invalid.
		if (fkey != null && fkey.getCtgy() != null
				&& fkey.getCtgy().intValue() >= 0 && fkey.getStream() != null
				&& fkey.getStream().intValue() >= -1)
		{
			return true;
		}
		return false;
	}

	private Integer ctgy = null;
	private Integer strm = null;

	public FilterKey()
	{
	}

	public FilterKey(Integer ctgy, Integer strm)
	{
		setCtgy(ctgy);
		setStream(strm);
	}

	/**
	 * Returns the filter category key.
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>Integer</code> represents the filter category key of
	 *         a filter.
	 *         </ul>
	 */
	public Integer getCtgy()
	{
		return ctgy;
	}

	/**
	 * Sets the filter category key.
	 * 
	 * @param ctgy
	 */
	public void setCtgy(Integer ctgy)
	{
		this.ctgy = ctgy;
	}

	/**
	 * returns the stream associated with this filter key
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>Integer</code> representing the stream associated
	 *         with the filter key.
	 *         </ul>
	 */
	public Integer getStream()
	{
		return strm;
	}

	/**
	 * stream to be set with the filter key
	 * 
	 * @param strm
	 */
	public void setStream(Integer strm)
	{
		this.strm = strm;
	}

	/**
	 * returns the filter category .
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>Integer</code> representing the segment associated
	 *         with the filter key.
	 *         </ul>
	 */
	public Integer getSegment()
	{
		// BigKey's segment is the filter category, so keys segment by category.
		return getCtgy();
	}

	/**
	 * returns the stream of the filter key
	 * @return
	 *        <ul type=square>
	 *        <li><code>Integer</code> representing the stream of the filter key.
	 *        </ul>
	 */
	public Integer getId()
	{
		// BigKey's id is the stream, not a filter id.
		return getStream();
	}

	/**
	 * returns the key for the filter
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>BigInteger</code> representing the filter key in
	 *         big Integer form.
	 *         <li><code>null</code> if the category or the stream is null
	 *         </ul>
	 */
	public BigInteger getKey()
	{
		// Key layout: byte 0 is the low byte of the category, byte 1 is always 1, and then come
		// the 4 bytes of the stream. The first byte is the BigInteger sign byte, so a category of
		// 128 or more gives a negative key. A category of 300, for example, becomes 44.
		if (getCtgy() == null || getStream() == null)
			return null;
		byte[] ids = NbaUtil.toBytes(getId().intValue(), 4);
		byte[] keys = new byte[2 + ids.length];
		keys[0] = getSegment().byteValue();
		// A fixed marker that getKeyPartList skips over when decoding.
		keys[1] = 1;
		System.arraycopy(ids, 0, keys, 2, ids.length);
		return new BigInteger(keys);
	}

	/**
	 * returns a list of filter key parts like filter category and stream
	 * 
	 * @return
	 *         <ul
	 *         type=square><code>Comparable[]</code>representing the filter
	 *         category and stream.
	 *         </ul>
	 */
	public Comparable[] getKeyPartList()
	{
		// The segment goes through byteValue so it matches the byte stored by getKey, e.g. 300 is
		// reported as 44.
		return new Comparable[]
		{ new Integer(getSegment().byteValue()), getStream() };
	}

	/**
	 * returns the key part list for the given filter key
	 * 
	 * @param bigint
	 *            Object of the filter key object.
	 * @return
	 *         <ul type=square>
	 *         <li><code>Array</code> of the filter key parts the segment
	 *         and stream Id.
	 *         <li><code>null</code> if the filter key is not valid.
	 *         </ul>
	 */
	public Comparable[] getKeyPartList(Comparable bigint)
	{
		// Decodes byte 0 as the category and bytes 2 onward as a signed stream. Any value other
		// than a BigInteger, or one shorter than 3 bytes, gives null.
		if (!(bigint instanceof BigInteger))
			return null;
		byte[] keys = ((BigInteger) bigint).toByteArray();
		int fullLen = 2 + NbaUtil.toBytes(0, 4).length;
		if (keys.length == fullLen - 1)
		{
			// A category of 0 is a leading zero byte, which toByteArray leaves out.
			byte[] full = new byte[fullLen];
			System.arraycopy(keys, 0, full, 1, keys.length);
			keys = full;
		}
		if (keys.length < 3)
			return null;
		Comparable[] parts = new Comparable[2];
		parts[0] = new Integer(keys[0]);
		byte[] ids = new byte[keys.length - 2];
		System.arraycopy(keys, 2, ids, 0, ids.length);
		parts[1] = new Integer(new BigInteger(ids).intValue());
		return parts;
	}

	/**
	 * returns the hashcode value of the filter key.
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>hashcode</code> value of the filter key.
	 *         </ul>
	 */
	public int hashCode()
	{
		// The hash follows getKey, so keys with the same category byte and the same stream hash
		// alike.
		return getKey().hashCode();
	}

	/**
	 * verifies the equality of two keys.
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>true</code> if the <code>FilterKey</code> value
	 *         is equal.
	 *         <li><code>false</code>. if both keys are not equal.
	 *         </ul>
	 */
	public boolean equals(Object k)
	{
		return super.equals(k);
	}

	/**
	 * compares <code>FilterKey</code> and the <code>Object</code>
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>0</code> if the key is equal to another key.
	 *         <li><code>1</code> if the key is greater than the passed
	 *         object.
	 *         <li><code>-1</code> if the key is lesser than the passed key.
	 *         </ul>
	 */
	public int compareTo(Object k)
	{
		return super.compareTo(k);
	}

	/**
	 * compares value of 2 object.
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>0</code> if the key is equal to another key.
	 *         <li><code>1</code> if the key is greater than the passed
	 *         object.
	 *         <li><code>-1</code> if the key is lesser than the passed key.
	 *         </ul>
	 * 
	 */
	public int compare(Object k1, Object k2)
	{
		return super.compare(k1, k2);
	}

	/**
	 * returns string representation of filter key
	 * @return
	 *        <ul type=square>
	 *        <li><code>String</code> representing the filter key
	 *        </ul>
	 */
	public String toString()
	{
		StringBuffer content = new StringBuffer();
		content.append("<FilterKey");
		content.append(" isValid=\"" + isValid(this) + "\"");
		content.append(" segment=\"" + getSegment() + "\"");
		content.append(" key=\"" + getKey() + "\"");
		// Only these two categories get a label. Other categories leave out the ctgy attribute.
		if (ctgy != null && ctgy.intValue() == Filter.IGNOREEVENTS)
			content.append(" ctgy=\"IGNORE EVENTS\"");
		else if (ctgy != null && ctgy.intValue() == Filter.DISCARDFLOWS)
			content.append(" ctgy=\"DISCARD FLOWS\"");
		// The stream is shown by its name from StreamCatalog, not by its number.
		content.append(" stream=\""
				+ StreamCatalog.getInstance().getName(getStream()) + "\"");
		content.append("/>" + "\r\n");
		return content.toString();
	}
}
