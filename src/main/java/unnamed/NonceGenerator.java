package unnamed;

import java.math.BigInteger;
import java.security.SecureRandom;

public class NonceGenerator {
	
	private BigInteger seed;
	private BigInteger counter;
	
	void reset() {
		counter = seed;
	}

	public NonceGenerator(SecureRandom rnd, int noncelen) {
		byte[] buf = new byte[noncelen];
		rnd.nextBytes(buf);
		seed = new BigInteger(buf);
		counter = seed;
	}
	
	byte[] currentBytes(){
		return counter.toByteArray();
	}

	byte[] nextBytes(){
		BigInteger rc = counter;
		counter = counter.add(BigInteger.ONE);
		return rc.toByteArray();
	}
}
