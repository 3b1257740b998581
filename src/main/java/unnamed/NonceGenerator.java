/*
 * Produces fixed-length counter blocks starting from a random seed. nextBytes returns the current
 * value and then increments it, currentBytes only reads it, and reset goes back to the seed.
 */
package unnamed;

import java.math.BigInteger;
import java.security.SecureRandom;

public class NonceGenerator {
	
	private BigInteger seed;
	private BigInteger counter;
	private final int length;
	
	void reset() {
		counter = seed;
	}

	public NonceGenerator(SecureRandom rnd, int noncelen) {
		byte[] buf = new byte[noncelen];
		rnd.nextBytes(buf);
		length = noncelen;
		seed = new BigInteger(buf);
		counter = seed;
	}
	
	byte[] currentBytes(){
		return toBytes(counter);
	}

	byte[] nextBytes(){
		BigInteger rc = counter;
		counter = counter.add(BigInteger.ONE);
		return toBytes(rc);
	}

	/**
	 * The counter as exactly one block: sign-extended on the left, wrapped on overflow.
	 */
	private byte[] toBytes(BigInteger n) {
		// With length 4, -1 becomes FF FF FF FF, and 2^32, whose bytes are 01 00 00 00 00, becomes
		// 00 00 00 00.
		byte[] b = n.toByteArray();
		byte[] out = new byte[length];
		java.util.Arrays.fill(out, (byte) (n.signum() < 0 ? -1 : 0));
		int c = Math.min(b.length, length);
		System.arraycopy(b, b.length - c, out, length - c, c);
		return out;
	}
}
