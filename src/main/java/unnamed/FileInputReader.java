package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 *	Reads a file from the disk and decrypts the bytes as they are read.
 */
public class FileInputReader {

	/**
	 *	Create a reader for the named file.
	 * @param name
	 * @throws Exception
	 */
	public FileInputReader(String name) throws Exception {
		this(new File(name));
	}

	public FileInputReader(File f) throws Exception {
		// The file is registered with EncryptedStreamRegistry before the stream opens; readBlock
		// decrypts through the returned tracker, passing this file.
		tracker = EncryptedStreamRegistry.open(f,false);
		file = f;
		stream = new FileInputStream(file);
	}

	public void close() throws java.io.IOException {
		stream.close();
	}
	
	public int available() {
		return 0;
	}
	
	/**
	 * Skips by reading through readBlock rather than seeking, so every skipped byte goes through
	 * decryption. It stops early at end of file and returns the count actually skipped.
	 */
	public long skip(long len) throws IOException, Exception {
		/*
			CALLS THE READ ROUTINE TO ACTUALLY PULL DATA
			DISCARDING IT.
		*/
		
		// read buffer
		byte abData[] = new byte[(int)Math.min(2048,len)];
		
		// count skipped
		long cSkip = 0;
		
		// predefine
		int cIn;
		
		 // until we've read it all
		for(long cLeft=len;cLeft > 0;cLeft-=cIn) {
			
			// min help
			long mv = Math.min(cLeft,Integer.MAX_VALUE);
			
			// min help
			cIn = Math.min(abData.length,(int)mv);
			
			// read them data
			cIn = readBlock(abData,0,cIn);
			
			// done ?
			if (cIn < 0) break;
			
			// update
			cSkip += cIn;
		}
		
		return cSkip;
	}
	
	public int read() throws IOException, Exception {
		
		// read a byte, return it on valid
		byte[] b = new byte[1];
		int cIn = readBlock(b,0,1);
		// A negative count from readBlock means end of file and is passed straight back; a byte
		// read is given as 0 to 255.
		return (cIn<0)?cIn:(b[0] & 0xff);
	}
	
	/**
	 *	Requests data from the file, and reads it into a buffer. If no data is
	 * available, then the method will block until data is available.
	 */
	public int readBlock(byte[] b, int off, int len) throws IOException, Exception {
		
		// count
		int cIn = stream.read(b,off,len);
		
		 // got some
		if (cIn > 0) {
		
			// decrypt on the go
			tracker.decrypt(file,b,off,cIn);
		}
		
		// return count
		return cIn;
	}

	/**
	 * @param buf
	 * @throws IOException
	 * @return
	 */
	public int readBytes(byte buf[]) throws IOException, Exception {
		// Fills buf from index 0. It may return fewer than buf.length bytes, or a negative count
		// at end of file.
		return readBlock(buf,0,buf.length);
	}
	
	private EncryptedStreamRegistry tracker = null;
	private File file = null;
	private FileInputStream stream = null;
}
