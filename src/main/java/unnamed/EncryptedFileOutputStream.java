/*
 * Writes bytes to a file, encrypted block by block with a cipher that EncryptedStreamRegistry
 * keeps under the file's path. The constructor registers a fresh cipher for the file before
 * opening it. Each write hands its data to the registry, which returns only whole encrypted blocks
 * and keeps the rest. finish must come last: it encrypts and writes that remainder and then closes
 * the file.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EncryptedFileOutputStream {

	private FileOutputStream out;
	private File file = null;
	private EncryptedStreamRegistry registry = null;
	
	public void writeByte(final int b) throws java.io.IOException, Exception {
		byte[] bt = new byte[1];
		bt[0] = (byte)b;
		writeRange(bt,0,1);
		return;
	}
	public void flush() throws java.io.IOException {
		try {
			out.flush();
		} catch (java.io.IOException e) {
			throw e;
		}
		return;
	}
	public EncryptedFileOutputStream(String filename) throws Exception{

		this(new File(filename));
	}
	public EncryptedFileOutputStream(File file) throws Exception {
		this.file = null;
		out = null;
		registry = EncryptedStreamRegistry.open(file, true);
		this.file = file;
		out = new FileOutputStream(file);

	}
	
	public void writeBytes(final byte[] buf) throws IOException, Exception{
		writeRange(buf,0,buf.length);
	} 
	
	public void writeRange(final byte[] buf, int offs, int len) throws java.io.IOException, Exception {
		byte[] data = registry.encrypt(file, buf, offs, len);
		out.write(data);
		return;
	}
	
	public void finish() throws java.io.IOException, Exception {
		byte[] leftover = registry.finish(file);
		if (leftover.length > 0) out.write(leftover);
		out.close();
		return;
	}

}
