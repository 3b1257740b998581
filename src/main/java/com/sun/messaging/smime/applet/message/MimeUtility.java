package com.sun.messaging.smime.applet.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MimeUtility {
    protected static byte[] crlf = { '\r', '\n' };
    

    /**
     * Returns the bytes read before the separator and consumes the separator itself. At end of
     * stream it returns what was collected, or null when nothing was. separator must have at least
     * one byte.
     */
    public static byte[] readUntil(InputStream in, byte[] separator) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ByteArrayOutputStream candidate = null;
        ByteArrayInputStream buf = null;
        
        boolean bEot = false;
        boolean bEof = false;
        int     iRead = 0;
        iRead = in.read();
        
        if (iRead < 0) {
            bEof = true;
        }
                
        while (!bEot && !bEof) {
            // Only the low 8 bits are kept so the value compares correctly with the signed
            // separator bytes.
            byte b = (byte)(iRead & 0xff);
            //compare the read byte against the separator's first byte.
            //if they match then try reading the rest of the separator
            
            if (b == separator[0]) {
                candidate = new ByteArrayOutputStream();   //buffer stream for reading rest of separator
                candidate.write(iRead);
                
                //check the next characters for the separator
                bEot = true;
                for (int i=1; i<separator.length; i++) {
                    if (buf == null) {
                        iRead = in.read();
                    } else {
                        iRead = buf.read();
                        if (iRead < 0) {
                            iRead = in.read();
                            buf = null;
                        } 
                    }
                    
                    // If the stream ends inside a partial separator match, the partly matched
                    // bytes are kept as data.
                    if (iRead < 0) {
                        if (candidate.size() > 0) {
                            bos.write(candidate.toByteArray());
                        }
                        if (bos.size() > 0) {
                            return bos.toByteArray();
                        } else {
                            return null;
                        }
                    }
                    
                    candidate.write(iRead);
                    byte bNext = (byte)(iRead & 0xff);
                    //if this character does not match the separator
                    //character, then reset bEot and break out of the loop
                    
                    if (bNext == separator[i]) {
                        continue;
                    } else {
                        // Only the separator's first byte is data here: the bytes after it are
                        // replayed below and checked again.
                        bos.write(separator[0]);
                        bEot = false;
                        break;
                    }
                }
                
                //only exit return when we find the rest of the
                //separator.
                if (bEot) {
                    return bos.toByteArray();
                }                

                //pushback the bytes already read from the
                //stream onto a byte array input stream.
                // The bytes of a failed match after its first one are replayed from buf, ahead of
                // any that buf still holds, before reading from the stream again.
                while (buf != null && (iRead = buf.read()) >= 0) {
                    candidate.write(iRead);
                }
                buf = new ByteArrayInputStream(candidate.toByteArray(), 1, candidate.size() - 1);

            } else {
                bos.write(iRead);
            }

            if (buf != null) {
                iRead = buf.read();
                if (iRead < 0) {
                    buf = null;
                } else {
                    continue;
                }
            }

	    iRead = in.read();
            if (iRead < 0) {
                bEof = true;
            } 
        }        

        //return any bytes read before the stream end, or null if there
        //were none.
    
        if (bEof) {
            if (bos == null) {
                return null;
            } else {
                if (bos.size() == 0) {
                    return null;
                } else {
                    return bos.toByteArray();
                }
            }
        } else {
            return bos.toByteArray();
        }
        
    }
    
    
    /**
     * Decoded with the default charset. Only CRLF ends a line, and a bare LF stays inside the
     * text. Returns null at end of stream.
     */
    public static String readLine(InputStream in) throws IOException {
        byte[] line = MimeUtility.readUntil(in, MimeUtility.getLineSeparator());
        if (line == null) {
            return null;
        } else {
            return new String(line);
        }
    }
    
    /**
     * Returns the shared array itself, so callers must not modify it.
     */
    public static byte[] getLineSeparator() {
        return crlf;
    }
        
}
