package unnamed;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.NoSuchPaddingException;

class EncryptedStreamRegistry {

	// singleton object
	private static EncryptedStreamRegistry instance = null;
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
		
		int outlen = (inlen / blockSize) * 8;
		output = new byte[outlen];
		int coff = off;
		int noff = 0;
		int restLength = outlen;
		while (restLength >= blockSize) {
            int len1 = blockSize;
			int noff1 = noff;
			if (leftoverlen > 0) {
				System.arraycopy(leftover, 0, output, noff, leftoverlen);
				len1 -= leftoverlen;
				noff += leftoverlen;
				leftoverlen = 0;
			}
			System.arraycopy(data, coff, output, noff, len1);
			coff += len1;
			noff += len1;
			c.encryptBlock(output, noff1);
			restLength -= blockSize;
		}
        if (inlen > outlen) {
			len = len - coff + off;
			byte[] buf = new byte[leftoverlen + len];
			System.arraycopy(leftover, 0, buf, 0, leftoverlen);
			System.arraycopy(data, coff, buf, leftoverlen, len);
			c.bufferData(buf, 0, leftoverlen + len);
        }

		return output;
	}
	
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
                
		byte[] rc = c.drainBuffer();
		
		if (rc.length > 0) {
			byte[] buf = new byte[blockSize];
			System.arraycopy(rc, 0, buf, 0, rc.length);
			c.encryptBlock(buf, 0);
			System.arraycopy(buf, 0, rc, 0, rc.length);
		}
		return rc;
	}
}
