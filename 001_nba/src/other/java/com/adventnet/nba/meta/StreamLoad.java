package com.adventnet.nba.meta;

/**
 * This class implements the load (which in turn handles the processing of
 * received flows on a stream) for the stream. On a stream, that are two
 * alternative methods can be used for specifying the "load".
 * <UL>First method: Specifying a load in terms of list/a single stream
 * id. In this method, the received flow is processed and passed to the stream
 * specifed in the list.</UL>
 * <UL>Second method: Specifying a load in terms of a category id. In this
 * case, based on the passed category of the stream, streams/stream would be
 * taken from store. Then the received flow would be passed into the selected
 * streams.</UL>
 * Format/Details: In the first method, the 'type' has to be 'STREAM'. Followed
 * to the argument, the id of the stream has to be passed. In the second method,
 * the 'type' has to be 'CTGY'. Followed to the argument, the id of the
 * category has to be passed.
 * 
 * @see com.adventnet.nba.meta.DataCtgy
 * @see com.adventnet.nba.meta.Stream
 *  
 */
public class StreamLoad {
	/**
	 * loading of a single stream.
	 */
	public static final int STREAM = 0;

	/**
	 * loading of a category.
	 */
	public static final int CTGY = 1;

	/**
	 * Checks the passed instance is valid or not.
	 * 
	 * @param stmload <code>StreamLoad</code> the stream load instance to be
	 *                checked.
	 * @return true, id the instance works for one of the stream.
	 */
	public static boolean isValid(StreamLoad stmload) {
		// Only the id matching the type is checked. A STREAM load needs a positive id, which is
		// not looked up in the catalog. A CTGY load needs a valid category.
		return ((stmload != null) && ((stmload.getType().intValue() == STREAM
				&& stmload.getStream() != null && stmload.getStream()
						.intValue() > 0) || (stmload.getType().intValue() == CTGY && DataCtgy
				.isValid(stmload.getCtgy()))));
	}

	/**
	 * Holds whether the load is for a stream or a category.
	 */
	private Integer type = null;

	/**
	 * Holds the stream id, when the load is for the stream.
	 */
	private Integer stream = null;

	/**
	 * Holds the category id, when the load is for category load.
	 */
	private Integer ctgy = null;

	/**
	 * Default constructor.
	 */
	StreamLoad() {
	}

	/**
	 * Parameterized constructor.
	 * 
	 * @param load <code>Integer</code> stream/category id.
	 * @param type <code>Integer</code> type of the load.
	 */
	StreamLoad(Integer load, Integer type) {
		// The type argument only picks the setter; the setter writes the type field itself. Any
		// other type value leaves type and both ids null.
		if (type.intValue() == STREAM) {
			setStream(load);
		} else if (type.intValue() == CTGY) {
			setCtgy(load);
		}
	}

	/**
	 * Returns the type of the load. The possible values are 'STREAM' and
	 * 'CTGY'.
	 * 
	 * @return the type of the load.
	 */
	public Integer getType() {
		return type;
	}

	/**
	 * Returns the id of the stream to which the load is applied to.
	 * 
	 * @return id of stream.
	 */
	public Integer getStream() {
		return stream;
	}

	/**
	 * Sets the id of the stream to which the load has to be applied.
	 * 
	 * @param stream <code>Integer</code> id of the stream.
	 */
	public void setStream(Integer stream) {
		this.stream = stream;
		// Switching to a stream load keeps any earlier category id. equals, hashCode and
		// getStreamList ignore it because they read only the id matching the type.
		type = new Integer(STREAM);
	}

	/**
	 * Returns the id of the category to which the load is applied to.
	 * 
	 * @return id of category.
	 */
	public Integer getCtgy() {
		return ctgy;
	}

	/**
	 * Sets the id of the category to which the load has to be applied.
	 * 
	 * @param ctgy the id of the category.
	 */
	public void setCtgy(Integer ctgy) {
		this.ctgy = ctgy;
		// Switching to a category load keeps any earlier stream id, which is then ignored.
		type = new Integer(CTGY);
	}

	/**
	 * Returns a list of streams specified in the load. If the type of load is
	 * STREAM then the set would contain only on the stream. If the type of the
	 * load is CTGY and the category of the load is valid, then the set would be
	 * listed back with the streams under the category. If there is no stream
	 * defined under the category, 'null' is returned.
	 * 
	 * @return list of streams.
	 */
	public Integer[] getStreamList() {
		// 1. The load is of type 'STREAM'.
		if (getType().intValue() == STREAM) {
			// A one-element array is returned even when the id is null or not registered.
			return new Integer[] { getStream() };
		}
		// 2. The load is of type 'CTGY', get the streams of the category.
		if (getType().intValue() == CTGY) {
			StreamSet strmset = StreamCatalog.getInstance().getStreamSet(
					getCtgy());
			// A null or empty stream set gives null rather than an empty array.
			return (strmset == null || strmset.size() == 0) ? null : strmset
					.getIdList();
		}

		return null;
	}

	/**
	 * Overrides <code>Object</code> class' 'public native int hashCode();' method
	 * and calculates the hash code of this <code>StreamLoad</code>
	 * instance from its type and its stream or category id. Handles null
	 * fields for safety.
	 * 
	 * @return <code>int</code> a calculated hashcode value.
	 */
	@Override
	public int hashCode() {
		try {
			if (getType().intValue() == STREAM) {
				// Integer.hashCode is the value itself, so the type tag 0 or 1 is XORed into the
				// id. A stream load for id 7 hashes to 0^7 = 7 and a category load for id 7 to 1^7
				// = 6.
				return getType().hashCode() ^ getStream().hashCode();
			} else if (getType().intValue() == CTGY) {
				return getType().hashCode() ^ getCtgy().hashCode();
			} else {
				return 0;
			}
		} catch (Exception npex) {
			// A null type or id yields 0 instead of an exception.
			return 0;
		}
	}

	/**
	 * Overrides <code>Object</code> class' 'public boolean equals(Object o);'
	 * method and provides an intelligent comparison for two
	 * <code>StreamLoad</code> objects. This will be called, when the StreamLoad
	 * object get included/removed from hashtable or hashmap. Handles null fields
	 * for safety.
	 * 
	 * @param o <code>Object</code>, a StreamLoad instance.
	 * @return <code>boolean</code>, true if the arg object is also a
	 *         StreamLoad with matching properties, otherwise false. Won't throw
	 *         NPE.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof StreamLoad)) {
			return false;
		}
		StreamLoad sl = (StreamLoad) o;
		try
		{
			// Types are compared first, so a stream load and a category load with the same id are
			// never equal.
			if (!this.getType().equals(sl.getType())) // no match
			{
				return false;
			}
			if (this.getType().intValue() == STREAM) {
				return this.getStream().equals(sl.getStream());
			} else if (this.getType().intValue() == CTGY) {
				return this.getCtgy().equals(sl.getCtgy());
			} else {
				return false;
			}
		} catch (Exception npex) // if some null fields were illegaly populated.
		{
			// A null type or id on either side makes the loads unequal.
			return false;
		}

	}

	/**
	 * Serializes the load to a string.
	 * 
	 * @return string holding the formatted xml values
	 */
	@Override
	public String toString() {
		StringBuffer content = new StringBuffer();

		content.append("<StreamLoad");

		if (getType().intValue() == STREAM) {
			content
					.append(" stream="
							+ "\""
							+ StreamCatalog.getInstance()
									.getName(getStream()) + "\"" + "/>");
		} else if (getType().intValue() == CTGY) {
			content.append(" ctgy=" + "\""
					+ DataCtgyCatalog.getInstance().getName(getCtgy()) + "\""
					+ "/>");
		} else {
			// A load whose type is neither STREAM nor CTGY yields null, not a string.
			return null;
		}

		return content.toString();
	}
}
