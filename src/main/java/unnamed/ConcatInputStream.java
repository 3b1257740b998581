package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads headerStream first, then content, then tail. Each source is read until it returns -1, and
 * then the next is tried; headerDone, contentDone and tailDone mark each source as done. Subclasses
 * fill the streams in prepare().
 */
public abstract class ConcatInputStream extends InputStream{
    protected boolean headerDone;
    protected boolean tailDone;
    protected boolean contentDone;
    protected InputStream content;
    protected InputStream headerStream;
    protected InputStream tail;
    protected int previous;
    protected int current;
    
    /**
     * Only content is pending (contentDone false), so content must be set before the first read.
     */
    public ConcatInputStream(){
        content = null;
        headerDone = true;
        headerStream = null;
        contentDone = false;
        tailDone = true;
        tail = null;
        previous = -1;
        current = -1;
    }
    
    public void close() throws IOException{
        content.close();
    }
    
    public int read() throws IOException{
        // Runs before every read, so it must do nothing once the streams exist.
        prepare();
        if (!headerDone){
            // previous takes the value current had, which is -1 right after a source ends.
            previous = current;
            current = headerStream.read();
            if (current >= 0){
                return current;
            }else{
                headerDone = true;
            }
        }
        
        if (!contentDone){
            previous = current;
            current = content.read();
            if (current >= 0){
                return current;
            }else{
                contentDone = true;
            }
        }
        
        if (!tailDone){
            previous = current;
            current = tail.read();
            if (current >= 0){
                return current;
            }else{
                tailDone = true;
            }
        }
        //All Done.
        return -1;
    }
    
    protected abstract void prepare() throws IOException;
    
    
    public ConcatInputStream(InputStream in){
        content = in;
        headerDone = true;
        headerStream = null;
        contentDone = false;
        tailDone = true;
        tail = null;
        previous = -1;
        current = -1;
    }
}
