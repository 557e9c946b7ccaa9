/*
 * Identifies a filter by a category, used as the segment, and a stream id, and packs both into one
 * BigInteger key. The key is the category's low byte, then a marker byte of 1, then the bytes
 * NbaUtil.toBytes gives for the stream id at length 4. getKeyPartList(Comparable) reads such a key
 * back into category and stream. Equality, hashing and ordering are left to BigKey. toString
 * prints the key, with labels for categories 1 and 2 and the stream's name from StreamCatalog.
 */
package com.adventnet.nba.meta;

import com.adventnet.nba.dstruct.BigKey;
import com.adventnet.nba.util.NbaUtil;

import java.math.BigInteger;

public class FilterKey extends BigKey{

	public static boolean isValid(FilterKey fkey) {
		// The category must be non-null and at least 0; the stream must be non-null and at least
		// -1.
		if(fkey != null && fkey.getCtgy() != null && fkey.getCtgy().intValue() >= 0 && fkey.getStream() != null && fkey.getStream().intValue() >= -1 ) return true;
		return false;
	}


	private Integer ctgy=null;
	private Integer strm=null;

	public FilterKey(){}

	public FilterKey(Integer ctgy,Integer strm){
		setCtgy(ctgy);
		setStream(strm);
	}
	
	public Integer getCtgy(){
		return this.ctgy;
	}
	
	public void setCtgy(Integer ctgy){
		this.ctgy=ctgy;
	}
	
	public Integer getStream(){
		return this.strm;
	}
	
	public void setStream(Integer strm){
		this.strm=strm;
	}

	@Override
	public Integer getSegment(){
		return getCtgy();
	}

	@Override
	public Integer getId(){
		return getStream();
	}

	@Override
	public BigInteger getKey(){
		// Returns null until both parts are set.
		if(getCtgy() == null || getStream() == null) return null;
		byte[] ids = NbaUtil.toBytes(getId().intValue(),4);
		byte[] keys = new byte[2+ids.length];
		// byteValue keeps only the low 8 bits, so categories above 127 come out negative.
		keys[0] = getSegment().byteValue();
		keys[1] = 1;
		System.arraycopy(ids,0,keys,2,ids.length);
		return new BigInteger(keys);
	}

	@Override
	public Comparable[] getKeyPartList(){
		// The category is reduced to its byte, as in getKey, so both forms agree.
		return new Comparable[]{new Integer(getSegment().byteValue()),getStream()};
	}

	@Override
	public Comparable[] getKeyPartList(Comparable bigint){
		if(bigint instanceof BigInteger == false) return null;
		byte[] keys = ((BigInteger)bigint).toByteArray();
		int fullLen = 2 + NbaUtil.toBytes(0,4).length;
		if( keys.length == fullLen - 1 ){
			// A category of 0 is a leading zero byte, which toByteArray leaves out.
			byte[] full = new byte[fullLen];
			System.arraycopy(keys,0,full,1,keys.length);
			keys = full;
		}
		// A shorter array cannot hold a category, the marker and an id, so the result is null.
		if( keys.length < 3 ) return null;
		Comparable[] parts = new Comparable[2];
		parts[0] = new Integer(keys[0]);
		byte[] ids = new byte[keys.length-2];
		System.arraycopy(keys,2,ids,0,ids.length);
		// The id bytes start after the marker, and BigInteger reads them as a signed big-endian
		// two's-complement number.
		parts[1] = new Integer(new BigInteger(ids).intValue());
		return parts;
	}

	@Override
	public int hashCode(){
		// Delegates to BigKey, as equals, compareTo and compare below also do.
		return super.hashCode();
	}

	@Override
	public boolean equals(Object k){
		if(k instanceof FilterKey){
			FilterKey f = (FilterKey) k;
		}
		return super.equals(k);
	}

	@Override
	public int compareTo(Object k){
		if(k instanceof FilterKey){
			FilterKey f = (FilterKey) k;
		}
		return super.compareTo(k);
	}

	@Override
	public int compare(Object k1,Object k2){
		if(k1 instanceof FilterKey){
			FilterKey f = (FilterKey) k1;
		}
		if(k2 instanceof FilterKey){
			FilterKey f = (FilterKey) k2;
		}
		return super.compare(k1,k2);
	}


		@Override
		public String toString(){
			StringBuffer content = new StringBuffer();
			content.append("<FilterKey");
			content.append(" isValid=\"" + FilterKey.isValid(this) + "\"");
			content.append(" segment=\"" + getSegment() + "\"");
			content.append(" key=\"" + getKey() + "\"");
			if(ctgy != null && ctgy.intValue() == 1){
				content.append(" ctgy=\"IGNORE EVENTS\"");
			}
			else if(ctgy != null && ctgy.intValue() == 2){
				content.append(" ctgy=\"DISCARD FLOWS\"");
			}
			content.append(" stream=\"" + StreamCatalog.getInstance().getName(getStream()) + "\"");
			content.append("/>\r\n");
			return content.toString();
		}

}
