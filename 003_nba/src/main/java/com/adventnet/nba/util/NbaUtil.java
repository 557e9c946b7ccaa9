package com.adventnet.nba.util;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 *	common NBA utility
 */
public class NbaUtil {

	private static NbaUtil nbautilOne	=	null;

	//	IPv4 address constants
	public static final long		MIN     =	0x00000000L;
	public static final long        MAX     =	0xFFFFFFFFL;

	//	IPv6 address constants
	public static final BigInteger	MINIPV6 =	BigInteger.ZERO;
	/**
	 * 2^128 - 1, all 128 address bits set.
	 */
	public static final BigInteger	MAXIPV6 =	new BigInteger("340282366920938463463374607431768211455");
	
	static {
		// Created eagerly when the class loads, so getInstance never returns null.
		nbautilOne = new NbaUtil();
	}
	
	/**
	 *	creates a NBA utility instance
	 */
	private NbaUtil() { }
		
	/**
 	 *	get NbaUtil's single instance
	 */
	public static NbaUtil getInstance() {
		return nbautilOne;
	}

	/**
	 *	checks if a long valued ip is within the IPv4 range
	 */
	public static boolean isInBounds(long longip) {
		return ((MIN <= longip) && (longip <= MAX));
	}

	/**
	 *	get the long valued ip mask
	 *	from the cidr mask length
	 */
	public static long getMaskIp(final byte maskip) {
		// The shift is done on a long, so mask 0 gives 0 and mask 32 gives MAX. For mask 24,
		// MAX<<8 is 0xFFFFFFFF00, and the AND leaves 0xFFFFFF00.
		return ( (MAX<<(32-maskip)) & MAX);
	}

	/**
	 *	checks if the ip could be a network ip
	 *	all host bits of IP will be zero from mask
	 */
	public static boolean isNet(long longip,final byte mask) {
		return (getNetIp(longip,mask)	==	longip);
	}

	public static long getNetIp(final long longip,final byte mask) {
		return getNetIp(longip,getMaskIp(mask));
	}

	public static long getNetIp(final long longip,final long lmask) {
		return (longip&lmask);
	}

	/**
	 *	checks if the ip could be a broadcast ip
	 *	all host bits of IP will be one from mask
	 */
	public static boolean isBroadcast(final long longip, final byte mask) {
		return (getBroadcastIp(longip,mask) == longip);
	}

	public static long getBroadcastIp(final long longip, final byte mask) {
		return getBroadcastIp(longip,getMaskIp(mask));
	}

	public static long getBroadcastIp(final long longip, final long netip) {
		return (netip&longip) + (MAX^netip);
	}

	/**
	 *	if a 192.168.25.25 kind of ip
	 *	get its long valued ip
	 */
	
	public static long tolong(String strip) {

		long longip = 0L;

		// A colon means IPv6 text. Both that and the literal "-1" map to the same -1 that signals
		// failure.
		if((strip==null)||
		   (strip.indexOf(":")!=-1)||
		   (strip.equals("-1"))) {
			return -1L;
		}

		if(strip.trim().equals("")){
			return -1L;
		}

		try {

			InetAddress inetIp = InetAddress.getByName(strip);
			byte[] b4 = inetIp.getAddress();
			byte[] b8 = {0x00,0x00,0x00,0x00,b4[0],b4[1],b4[2],b4[3]};
			BigInteger bigIp = new BigInteger(b8);
			longip = bigIp.longValue();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return -1L;
		}

		return longip;
	}

	/**
	 *	get the 192.168.25.25 kind of ip
	 *	from its long valued ip
	 */
	public static String toAddr(long longip) {
		Inet4Address inetIp = toInet4Address(longip);
		return ((inetIp == null)?null:inetIp.getHostAddress());
	}

	public static Inet4Address toInet4Address(long longip) {

		try {
				
			byte[] b4 = toByte4(longip);
			InetAddress InetIp = InetAddress.getByAddress(b4);
			return (Inet4Address)InetIp;
		}
		catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Values outside 0..MAX give null rather than a truncated address.
	 */
	public static byte[] toByte4(long longip) {
		
		if(!isInBounds(longip)) {
			return null;
		}

		return toBytes(longip,4);
	} 

	/**
	 *	converts arraylist to bytearray
	 */
	public static byte[] concatenate(ArrayList bytearraylist) {

		if((bytearraylist==null) || (bytearraylist.size()==0)) {
			return null;
		}

		int totlen	=	0;
		for(int i=0;i<bytearraylist.size();i++) {
			if(bytearraylist.get(i)==null) {
				continue;	
			}
			else if(bytearraylist.get(i) instanceof Byte) {
				totlen++;
			}
			else if(bytearraylist.get(i) instanceof byte[]) {
				totlen+=((byte[])bytearraylist.get(i)).length;
			}
		}

		byte[] combined	=	new byte[totlen];
		int j	=	0;
		for(int i=0;i<bytearraylist.size();i++) {
			if(bytearraylist.get(i)==null) {
				continue;	
			}
			else if(bytearraylist.get(i) instanceof Byte) {
				combined[j]	= ((Byte)bytearraylist.get(i)).byteValue();
				j++;	
			}
			else if(bytearraylist.get(i) instanceof byte[]) {
				byte[] b	=	(byte[])bytearraylist.get(i);
				System.arraycopy(b,0,combined,j,b.length);
				j+=b.length;
			}
		}

		return combined;
	}

	/**
	 *	converts any short value to byte array
	 */
	public static byte[] toBytes(short value,int size) {

		byte[] b;
		int temp=value;
		int loop=0;

		if(size!=2 && size>0) {
			if(size>2) loop=2; 
			else loop=size; 
		}else {
			size=2; loop=2; 
		}

		b= new byte[size];               
		b[size-1]=(byte)temp;

		for(int i=1;i<loop;i++) {   
			temp=temp>>=8;
			b[(size-1)-i]=(byte)temp;
		} 
		return b;
	}

	/**
	 *	converts any int value to byte array
	 */
	public static byte[] toBytes(int value,int size) {

		byte[] b;
		int temp=value;
		int loop=0;

		if(size!=4 && size>0) {
			if(size>4) loop=4; 
			else loop=size; 
		}else {
			size=4; loop=4; 
		}

		b= new byte[size];               
		b[size-1]=(byte)temp;

		for(int i=1;i<loop;i++) {   
			temp=temp>>=8;
			b[(size-1)-i]=(byte)temp;
		} 
		return b;
	}


	/**
	 *	converts any long value to byte array
	 */
	public static byte[] toBytes(long value,int size) {

		byte[] b;
		long temp=value;
		int loop=0;

		if(size!=8 && size>0) {
			if(size>8) loop=8; 
			else loop=size; 
		}else {
			size=8; loop=8; 
		}

		b= new byte[size];               
		b[size-1]=(byte)temp;

		for(int i=1;i<loop;i++) {   
			temp=temp>>=8;
			b[(size-1)-i]=(byte)temp;
		} 
		return b;
	}

	/**
	 *	find and replace all occurances of strings
	 */
	public static String findAndReplace(final String given_string,final String old_pattern,final String new_pattern) {

		String findit = given_string;
		int a,b;
		if (findit == null || old_pattern == null || new_pattern == null || old_pattern.length() == 0) {
			return findit;
		}
		StringBuffer sb = new StringBuffer();
		a = 0;b = 0;
		int findLength = old_pattern.length();
		// The input is trimmed even when nothing matches, so surrounding whitespace is always
		// removed.
		findit = findit.trim();
		while ((b = findit.indexOf(old_pattern,a)) != -1) {
			sb.append(findit.substring(a,b));
			sb.append(new_pattern);
			a=b+findLength;
		}
		if (a < findit.length()) {
			sb.append(findit.substring(a));
		}
		return sb.toString();
	}

	/**
	 *	verifies whether a Ipv6 in bigInteger is within range
	 */
	public static boolean isInIpv6Bounds(BigInteger ip) {

		int c	=	NbaUtil.MINIPV6.compareTo(ip);
		int c1	=	NbaUtil.MAXIPV6.compareTo(ip);

		return ((c<=0)&&(c1>=0));
	}

	/**
	 * returns the cidr ipv6mask from the NBA integer ipv6 mask
	 */
	public static BigInteger getMaskIpv6(byte maskip) {
	
		// Maximum Value 2^128-1
		BigInteger maxip = MAXIPV6; 
		
		// Ksize 128 NBA address bits  
		int ksize = 128;

		// mask ip in bigIntFormat
		return (maxip.shiftLeft(ksize-maskip).and(maxip));
	}

	/**
	 * checks whether the ip is network address from the ipv6mask
	 */
	public static boolean isNet(BigInteger ip,byte mask) {

		if(ip == null) {
			return false;
		}

		return (getNetIp(ip,mask).compareTo(ip)==0);	
	}

	/**
	 * returns the network ip from the given ip and ipv6mask
	 */
	public static BigInteger getNetIp(BigInteger ip,byte mask) {
		
		return getNetIp(ip,getMaskIpv6(mask)); 
	}

	/**
	 * returns the network ip from the given ip and ipv6mask
	 */
	public static BigInteger getNetIp(BigInteger ip,BigInteger mask) {
		
		return ip.and(mask);
	}

	/**
	 * checks whether the ip is broadcast address from the ipv6mask
	 */
	public static boolean isBroadcast(BigInteger nip,byte mask) {

		if(nip == null) {
			return false;
		}

		return (getBroadcast(nip,mask).compareTo(nip)==0);
	}

	/**
	 * returns the broadcast ip from the given ipv6mask
	 */
	public static BigInteger getBroadcast(BigInteger nip,byte mask) {

		return getBroadcast(nip,getMaskIpv6(mask));
	}

	/**
	 * returns the broadcast ip from the given network ip and ipv6mask
	 */
	public static BigInteger getBroadcast(BigInteger nip,BigInteger mask) {

		// The mask is the second argument here. Network bits plus the inverted mask give the last
		// address in the prefix.
		return nip.and(mask).add(MAXIPV6.xor(mask));
	}

	/**
	 * returns the NBA integer representation
	 * from a IPv6 address string
	 */
	public static BigInteger getBigInt(final String ipv6add) {

		if((ipv6add==null) || (ipv6add.equals(""))) {
			return null;
		}

		try {

			// A name that resolves to an IPv4 address fails this cast and ends up as null.
			Inet6Address inet6ip	=	(Inet6Address)InetAddress.getByName(ipv6add); 

			byte[] bytes = ((inet6ip==null)?null:inet6ip.getAddress());

			return getBigIntPositive(bytes);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}

	/**
	 *	get positive valued NBA integer representation
	 */
	public static BigInteger getBigIntPositive(byte[] bytes) {

		if(bytes == null) {
			return null;
		}

		// A leading zero byte keeps addresses whose top bit is set positive. Exactly 16 input
		// bytes are read.
		byte[] b	=	new byte[17];	
		b[0]	=	0;
		b[1]	=	bytes[0];
		b[2]	=	bytes[1];
		b[3]	=	bytes[2];
		b[4]	=	bytes[3];
		b[5]	=	bytes[4];
		b[6]	=	bytes[5];
		b[7]	=	bytes[6];
		b[8]	=	bytes[7];
		b[9]	=	bytes[8];
		b[10]	=	bytes[9];
		b[11]	=	bytes[10];
		b[12]	=	bytes[11];
		b[13]	=	bytes[12];
		b[14]	=	bytes[13];
		b[15]	=	bytes[14];
		b[16]	=	bytes[15];
		return (new BigInteger(b));		
	}

	/**
	 * returns the IPv6 address string
	 * corresponding to the NBA integer form
	 */
	public static String getIpv6Addr(BigInteger bigint) {

		//	get IPv6 address
		Inet6Address inetAdd	=	toInet6Address(bigint);

		//	return address
		return ((inetAdd == null)?null:inetAdd.getHostAddress());
	}

	/**
	 * returns the IPv6 address
	 * corresponding to the NBA integer form
	 */
	public static Inet6Address toInet6Address(BigInteger bigint) {

		Inet6Address retinetip	=	null;

		if(bigint == null) {
			return retinetip;
		}
		
		try {
			//	get bigint bytes array
			byte[] b16	=	toBytes(bigint,16);

			//	return equivalient InetAddress
			retinetip =	(Inet6Address)InetAddress.getByAddress(b16);
		}

		catch(Exception ex) {
			ex.printStackTrace();
		}

		return retinetip;
	}
	
	/**
	 * get byte array corresponding to the NBA integer
	 */
	public static byte[] toBytes(BigInteger bigint,int size) {

		byte[] b;
		BigInteger temp=bigint;
		int loop=0;

		if(size!=16 && size>0) {
			if(size>16) loop=16; 
			else loop=size; 
		}else {
			size=16; loop=16; 
		}

		b = new byte[size];
		// byteValue takes the lowest 8 bits, so after each shift this fills the low 16 bytes in
		// big-endian order.
		b[size-1]=temp.byteValue();

		for(int i=1;i<loop;i++) {   
			temp=temp.shiftRight(8);
			b[(size-1)-i]=temp.byteValue();
		}
		return b;
	}

	/**
	 * returns the volume string in KB/MB/GB/TB format
	 */
	public static String getVolumeString(long volume) {

		// Units are powers of 1000, not 1024. 1536000 gives "1.54 MB". Negative values fall into
		// the bytes branch unchanged.
		DecimalFormat twoDigit = new DecimalFormat("0.00");
		String volumeString = "";

		if (volume < 1000) {
			// No conversion for volume in bytes
			volumeString = ""+volume+" Bytes";
		}
		else if (volume < 1000000) {
			// conversion for value in KB
			volumeString = twoDigit.format(volume/1000.0)+" KB";
		}
		else if (volume < 1000000000) {
			// conversion for value to MB
			volumeString = twoDigit.format(volume/1000000.0)+" MB";
		}
		else if (volume < 1000000000000L){
			// conversion to GB
			volumeString = twoDigit.format(volume/1000000000.0)+" GB";
		}
		else {
			// conversion to TB
			volumeString = twoDigit.format(volume/1000000000000.0)+" TB";
		}
		return volumeString;
	}
}
