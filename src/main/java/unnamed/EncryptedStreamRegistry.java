/*
 * Keeps one CtrModeCipher per absolute file path in a static map behind a lazily created
 * singleton. open either creates a fresh cipher for writing or resets the existing one for
 * reading. encrypt turns each write into whole encrypted blocks and carries any tail into the
 * cipher's buffer for the next call, and finish encrypts the final partial block. One blockSize
 * field serves every path.
 */
package unnamed;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.NoSuchPaddingException;

class EncryptedStreamRegistry {

	// singleton object
	private static EncryptedStreamRegistry instance = null;
	/**
	 * Set from the cipher at each open for writing, then read by encrypt and finish for every
	 * registered stream.
	 */
	private static int blockSize = 0;
	
	// define default block cipher specification
	private static final String CIPHER_NAME = "DESEDE";	
	private static final String PRNG_ALGORITHM = "SHA1PRNG"; // default
	
	// registry of active streams
	private static HashMap streams = null;

	// initializing capacity of the registry map
	private static final int INITIAL_CAPACITY = 200;
	
	/**
	 * private constructor 
	 */
	private EncryptedStreamRegistry() {
		streams = new HashMap(INITIAL_CAPACITY);
	}
	
	/**
	 * The cipher must already have been registered by an open for writing; open(file, false)
	 * resets it before reading.
	 */
	void decrypt(File file, byte[] input, int off, int len) throws Exception {
		CtrModeCipher c = (CtrModeCipher)streams.get(file.getAbsolutePath());
		if (c == null) throw new Exception("No encrypted stream found for "+file.getAbsolutePath());
		c.processBlocks(input, off, len);
	}
	
	byte[] encrypt(File file, byte[] data, int off, int len) throws Exception {
		byte[] output = new byte[0];

		CtrModeCipher c = (CtrModeCipher)streams.get(file.getAbsolutePath());
		if (c == null) throw new Exception("Encrypted data stream is not initialized for " + 
			file.getAbsolutePath());
                
		byte[] leftover = c.drainBuffer();
		int leftoverlen = leftover.length;
		int inlen = leftoverlen + len;
		
		// Output is rounded down to whole blocks. With blockSize 8, 3 buffered bytes and len 10,
		// inlen is 13 and outlen is 8: the block takes the 3 buffered bytes and then 5 new ones,
		// and the other 5 new bytes are buffered again. With 3 buffered bytes and len 2, outlen is
		// 0, the loop is skipped and all 5 bytes go back to the buffer.
		int outlen = (inlen / blockSize) * blockSize;
		output = new byte[outlen];
		int inOff = off;
		int outOff = 0;
		int restLength = outlen;
		while (restLength >= blockSize) {
            int dataLen = blockSize;
			int blockStart = outOff;
			// Buffered bytes can only start the first block. leftoverlen is zeroed so that later
			// blocks and the tail copy take only new data.
			if (leftoverlen > 0) {
				System.arraycopy(leftover, 0, output, outOff, leftoverlen);
				dataLen -= leftoverlen;
				outOff += leftoverlen;
				leftoverlen = 0;
			}
			System.arraycopy(data, inOff, output, outOff, dataLen);
			inOff += dataLen;
			outOff += dataLen;
			c.encryptBlock(output, blockStart);
			restLength -= blockSize;
		}
        if (inlen > outlen) {
			// Counts the new bytes not yet consumed, which is len minus how far inOff has moved
			// past off.
			len = len - inOff + off;
			byte[] buf = new byte[leftoverlen + len];
			System.arraycopy(leftover, 0, buf, 0, leftoverlen);
			System.arraycopy(data, inOff, buf, leftoverlen, len);
			c.bufferData(buf, 0, leftoverlen + len);
        }

		return output;
	}
	
	/**
	 * Opening for writing drops any cipher stored for the path and stores a new one. Opening for
	 * reading requires a stored cipher and resets it. Lookup failures for the algorithm or padding
	 * are rethrown as plain Exception.
	 */
	static EncryptedStreamRegistry open(File file, boolean encrypt) throws Exception {
		// if we're just starting out, instantiate the registry
		if (instance == null) {
			instance = new EncryptedStreamRegistry();
		}

		CtrModeCipher c = (CtrModeCipher)streams.get(file.getAbsolutePath());
		if (encrypt) {
			if (c != null) {
				streams.remove(file.getAbsolutePath());
			} 
			try {				
				c = new CtrModeCipher(CIPHER_NAME, PRNG_ALGORITHM);
			} catch (NoSuchPaddingException ex) {
				throw new Exception("Null padding is not supported: "+ex.toString());
			} catch (NoSuchAlgorithmException ex) {
				throw new Exception(CIPHER_NAME+" is not supported: "+ex.toString());
			}
			blockSize = c.getBlockSize();
			streams.put(file.getAbsolutePath(), c);
		} else {
			if (c == null) throw new Exception("No encrypted stream found for "+file.getAbsolutePath());
			c.reset();
		}
		return instance;
	}

	byte[] finish(File file) throws Exception {
	
		CtrModeCipher c = (CtrModeCipher)streams.get(file.getAbsolutePath());
		if (c == null) throw new Exception("Encrypted data stream is not initialized for " + 
			file.getAbsolutePath());
                
		byte[] leftover = c.drainBuffer();
		
		if (leftover.length > 0) {
			// The partial block is zero-filled to blockSize, encrypted, and cut back to its own
			// length, so 5 leftover bytes give 5 output bytes. The cipher stays in the map, where
			// a later open for reading can find it.
			byte[] buf = new byte[blockSize];
			System.arraycopy(leftover, 0, buf, 0, leftover.length);
			c.encryptBlock(buf, 0);
			System.arraycopy(buf, 0, leftover, 0, leftover.length);
		}
		return leftover;
	}
}
