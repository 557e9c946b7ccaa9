package com.adventnet.nba.dstruct;

import java.math.BigInteger;

/**
 * <code>Ipv6</code> is one IPv6 address held as an unsigned 128-bit BigInteger.
 */

public class Ipv6
{
	public static final BigInteger MINVALUE = BigInteger.ZERO;
	/**
	 * 2^128 - 1, all 128 address bits set.
	 */
	public static final BigInteger MAXVALUE = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE);

	private BigInteger value = null;

	public Ipv6(BigInteger value) {this.value = value;}

	public BigInteger bigInt() {return value;}
}
