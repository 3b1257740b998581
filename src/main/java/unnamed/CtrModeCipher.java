package unnamed;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 *	The CtrModeCipher provides operations to perform "Counter Mode"
 * encryption on a block. This is a leu of chaining a block with
 * an identical previously chained block, and a bit like a stream
 * cipher.
 **/
public class CtrModeCipher
{

	private Cipher blockCipher = null;

	private Cipher streamCipher = null;

	private int blockSize = 0;

	private int bufferedCount;

	private NonceGenerator counter;

	private SecretKeySpec key = null;

	private NonceGenerator seedCounter = null;

	/**
	 * Holds at most one block of leftover bytes. bufferedCount says how many are valid.
	 */
	private byte[] buffer;

	/**
	 * Offset into the current keystream block for processBlocks. 0 means the data is aligned to a
	 * block.
	 */
	private int blockPos;

	/**
	 * counter and seedCounter are the same object, so this also rewinds the sequence used by
	 * encryptBlock.
	 */
	void reset() throws InvalidKeyException {
		this.streamCipher.init(Cipher.ENCRYPT_MODE, this.key);
		this.counter.reset();
		this.blockPos = 0;
	}

	/**
	 * XORs the keystream into len bytes of ct in place, continuing a partly used block across
	 * calls. Example with blockSize 8, blockPos 3, len 10: 5 bytes finish the block, no whole
	 * blocks remain, and 5 bytes are left over, so blockPos becomes 5.
	 */
	void processBlocks(byte[] ct, int off, int len) {
		int left = len;

		// handle left over
		if (this.blockPos > 0) {
			// A previous encryption left residue.
			byte[] b = new byte[this.blockSize];

			// got some junk to process
			int cMove = Math.min(this.blockSize - this.blockPos, len);
			System.arraycopy(ct, off, b, this.blockPos, cMove);

			int pOff = this.blockPos;

			// update position
			this.blockPos = (this.blockPos + cMove) % this.blockSize;


			// The counter advances only when this call completes the block. A partial fill reuses
			// the current counter.
			applyKeystream(b, 0, this.blockPos == 0);
			// copy the altered part of the block back into the
			// caller's array
			System.arraycopy(b, pOff, ct, off, cMove);


			off += cMove;
			left -= cMove;
		}

		// handle remaining data
		while (left >= this.blockSize) {
			applyKeystream(ct, off, true);
			off += this.blockSize;
			left -= this.blockSize;
		}

		// handle residue
		if (left > 0) {
			byte[] b = new byte[this.blockSize];
			System.arraycopy(ct, off, b, 0, left);
			// A trailing partial block uses the current counter without advancing it.
			applyKeystream(b, 0, false);
			System.arraycopy(b, 0, ct, off, left);
			this.blockPos = left;
		}
	}

	int getBlockSize() {
		return this.blockCipher.getBlockSize();
	}

	/**
	 * Always XORs a full blockSize of bytes from off, so partial data must first go into a scratch
	 * block.
	 */
	void applyKeystream(byte[] b, int off, boolean fUpdateCounter) {

		trace("Ciphertext", b, off, this.blockSize);

		// Get the next counter
		byte[] ctr = (fUpdateCounter
			? this.counter.nextBytes()
			: this.counter.currentBytes());
		trace("Counter", ctr, 0, ctr.length);

		// Encrypt the counter
		byte[] ct = this.streamCipher.update(ctr);
		trace("Pad", ct, 0, ct.length);

		// EX_OR plaintext to create ciphertext.
		for (int ii = 0; ii < this.blockSize; ++ii) {
			b[off+ii] ^= ct[ii];
		}
		trace("Plaintext", b, off, this.blockSize);
	}

	/**
	 * @param cipherAlg is the cipher algorithm (DES, RC2, etc.)
	 * @param prngAlg is the generator algorithm (SHA1PRNG, etc)
	 *
	 * @exception InvalidKeyException bad keying material.
	 * @exception NoSuchAlgorithmException if cipher or prng
	 *		algorithm not found.
	 * @exception NoSuchPaddingException if the cipher's padding
	 *		is not available.
	 **/
	public CtrModeCipher(String cipherAlg, String prngAlg)
		throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		// Store the block cipher
		this.blockCipher = Cipher.getInstance(cipherAlg);

		// Store the block cipher block size
		this.blockSize = this.blockCipher.getBlockSize();

		// Store a stream cipher
		this.streamCipher = Cipher.getInstance(cipherAlg);

		//
		// Generate keying material the same number of bytes as
		// the block size for our cipher algorithm (three times
		// that for DESEDE).
		//
		int cKm = this.blockSize + ("DESEDE".equals(cipherAlg) ? 2 * this.blockSize : 0);

		// Create the random number generator
		SecureRandom rnd = SecureRandom.getInstance(prngAlg);
		// Only the exact, case-sensitive name "DESEDE" gets three blocks of key material.
		byte[] keyMaterial = new byte[cKm];

		// use system random numbers
		rnd.nextBytes(keyMaterial);

		// Create a secret key for our block cipher
		this.key = new SecretKeySpec(
			keyMaterial,
			this.blockCipher.getAlgorithm());

		// Init the block cipher
		this.blockCipher.init(Cipher.ENCRYPT_MODE, this.key);

		// Initialize a counter for the first block.
		this.seedCounter = new NonceGenerator(rnd,blockSize);
		// The counter is seeded from the same SecureRandom that produced the key.
		this.seedCounter.reset();

		// Create buffer
		this.buffer = new byte[this.blockSize];
		this.bufferedCount = 0;

		// Initialize the counter machinery
		this.counter = this.seedCounter;
	}

	/**
	 * Works in place on one full block at off and advances the shared counter. Applying it again
	 * with the same counter undoes it.
	 */
	void encryptBlock(byte[] pt, int off) {

		trace("Plaintext", pt, off, this.blockSize);

		// Get the next counter
		byte[] ctr = this.seedCounter.nextBytes();
		trace("Counter", ctr, 0, ctr.length);

		// Encrypt the counter
		byte[] ct = this.blockCipher.update(ctr);
		trace("Pad", ct, 0, ct.length);

		// EX_OR plaintext to create ciphertext.
		for (int ii = 0; ii < this.blockSize; ++ii) {
			pt[ii+off] ^= ct[ii];
		}
		trace("Ciphertext", pt, off, this.blockSize);
	}

	/**
	 * Throws before copying if the total would exceed one block, so the buffer is left unchanged.
	 */
	void bufferData(byte[] b, int off, int len) throws Exception {
		if (len + this.bufferedCount > this.blockSize) {
			throw new Exception("Leftover data length exceeds eCipher block size");
		}
		System.arraycopy(
			b,
			off,
			this.buffer,
			this.bufferedCount,
			len);
		this.bufferedCount += len;
	}

	/**
	 * Returns the buffered bytes, possibly none, and empties the buffer.
	 */
	byte[] drainBuffer() {
		byte[] out = new byte[this.bufferedCount];
		if (this.bufferedCount > 0) {
			System.arraycopy(this.buffer, 0, out, 0, this.bufferedCount);
		}
		this.bufferedCount = 0;
		return out;
	}
	
	void trace(String message, byte[] b, int offset, int len) {
	}
}
