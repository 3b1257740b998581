/*
 * Copies a native library bundled as a class-loader resource into a directory on disk and reports
 * whether a copy is in place. An existing file is deleted first; if the delete fails, the existing
 * file is left as it is and true is returned. Errors are logged through AppletLogger and give
 * false.
 */
package com.sun.messaging.smime.applet.util;

import com.sun.messaging.smime.applet.AppletLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class dllHandler {
    
    public boolean loadLibraryFileFromCAB( File fileTemp ) {
        // The file name doubles as the resource name that is looked up.
        return loadLibraryFileFromCAB( fileTemp.getParent(), fileTemp.getName() );        
    }    
    
    public boolean loadLibraryFileFromCAB(String DIR,String LAUNCHDLL)	{
        try	 {
            File dirDll = new File( DIR );			
            // The mkdirs result is not checked; if the directory is missing, opening the output
            // file throws and false is returned.
            dirDll.mkdirs();
            File f = new File(dirDll,LAUNCHDLL);
            
            boolean bWriteDll = true;
            
            if (f.exists())
            {
                boolean bDelete = false;
                try
                {
                    AppletLogger.log( "Deleting existing DLL" );    
                    bDelete = f.delete();
                }
                catch( SecurityException exp )
                {
                    AppletLogger.log( "Security error deleting existing" );                       
                    AppletLogger.log( exp );
                }
                if( !bDelete )
                {
                    AppletLogger.log( "Failed to delete existing dll, probably already loaded" );                    
                    bWriteDll = false;
                }
            }
            if( !bWriteDll )
            {
                return true;
            }
            // Get Input Stream
            InputStream in = getClass().getClassLoader().getResourceAsStream(LAUNCHDLL);  

            if( in == null )
            {
                AppletLogger.log( "No Input" );     
                return false;
            }
            
            // A stream reporting 0 available bytes is treated as empty and gives false.
            if( in.available() != 0 ) {              
              
	      FileOutputStream out = new FileOutputStream(f);
	      byte[] b = new byte[2048];
	      int count = 0;
	      // Copies in 2048-byte chunks until read returns -1; a read of 0 bytes writes nothing and
	      // loops again.
	      while (count != -1 ) {
	        if( (count = in.read( b )) > 0) {              
	          out.write(b,0,count);
	          }
	      	}	
	      out.flush();
  	      out.close();
              in.close();
              return true;
            }
            else {
                AppletLogger.log( "Empty Input" );    
                in.close();
            }            
        }
        catch ( Exception e ) { 
            // Any exception, including I/O errors during the copy, is logged and ends in false.
            AppletLogger.log( e );             
        }
        return false;
    }
}
