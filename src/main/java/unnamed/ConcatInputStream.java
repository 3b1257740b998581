package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bodyStream first, then head, then tail. Each source is read until it returns -1, and then
 * the next is tried. dDone covers bodyStream, fDone covers head and hDone covers tail. Subclasses
 * fill the streams in prepare().
 */
public abstract class ConcatInputStream extends InputStream{
    protected boolean dDone;
    protected boolean hDone;
    protected boolean fDone;
    protected InputStream head;
    protected InputStream bodyStream;
    protected InputStream tail;
    protected int previous;
    protected int current;
    
    /**
     * Only head is pending (fDone false), so head must be set before the first read.
     */
    public ConcatInputStream(){
        head = null;
        dDone = true;
        bodyStream = null;
        fDone = false;
        hDone = true;
        tail = null;
        previous = -1;
        current = -1;
    }
    
    public void close() throws IOException{
        head.close();
    }
    
    public int read() throws IOException{
        // Runs before every read, so it must do nothing once the streams exist.
        prepare();
        if (!dDone){
            // previous takes the value current had, which is -1 right after a source ends.
            previous = current;
            current = bodyStream.read();
            if (current >= 0){
                return current;
            }else{
                dDone = true;
            }
        }
        
        if (!fDone){
            previous = current;
            current = head.read();
            if (current >= 0){
                return current;
            }else{
                fDone = true;
            }
        }
        
        if (!hDone){
            previous = current;
            current = tail.read();
            if (current >= 0){
                return current;
            }else{
                hDone = true;
            }
        }
        //All Done.
        return -1;
    }
    
    protected abstract void prepare() throws IOException;
    
    
    public ConcatInputStream(InputStream in){
        head = in;
        dDone = true;
        bodyStream = null;
        fDone = false;
        hDone = true;
        tail = null;
        previous = -1;
        current = -1;
    }
}
