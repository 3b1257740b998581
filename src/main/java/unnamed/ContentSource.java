package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This interface represents content that can be copied and written to an
 * output stream.
 * 
 *
 */
public interface ContentSource {

    /**
	 * Returns a copy of the content.
	 * 
	 * @return the newly copied object.
	 */
    public Object copy();

    /**
	 * Cause the content to be written to the output stream passed in.
	 * 
	 * @param out
	 *            stream to write content to.
	 * @throws SmimeException
	 */
    public void writeTo(OutputStream out) throws IOException, SmimeException;

}
