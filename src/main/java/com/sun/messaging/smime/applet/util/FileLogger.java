/*
 * Appends timestamped log lines, or a hex-and-ASCII dump of a byte array, to a named file,
 * reopening it in append mode on every call. A static helper writes the same timestamped format to
 * standard output instead. The file name is fixed by the constructor, and I/O failures print their
 * message to standard output rather than propagating.
 */
package com.sun.messaging.smime.applet.util;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
    
    private String logFileName = null;
    
    private boolean inBrowser = false;
    
    /**
     * Maps the low four bits of b to one lowercase hex character; the mask keeps the value within
     * 0..15.
     */
    private String hexDigit( byte b ) {
        byte lsn = (byte)(b & 0x0F);
        switch( lsn ) {
            case 0: return "0";
            case 1: return "1";
            case 2: return "2";
            case 3: return "3";
            case 4: return "4";
            case 5: return "5";
            case 6: return "6";
            case 7: return "7";
            case 8: return "8";
            case 9: return "9";     
            case 0xA: return "a";
            case 0xB: return "b";
            case 0xC: return "c";
            case 0xD: return "d";
            case 0xE: return "e";
            case 0xF: return "f";
            default: return "?";                  
        }        
    }
    
    private String toHex( byte b ) {
        // Shifting then masking drops the sign extension, so byte 0xA7 (-89) gives msn 0xA and lsn
        // 0x7 and the result "a7".
        byte msn = (byte)((b >> 4) & 0x0F);
        byte lsn = (byte)(b & 0x0F);        
        return new String ( hexDigit(msn) + hexDigit(lsn) );
    }
    
    /**
     * Writes a timestamp line, then 16 bytes per row as comma-separated hex pairs followed by
     * their printable characters in brackets; null input writes "[null]" instead.
     */
    public void dumpBytes( byte[] buff ) {
        try {
            FileWriter logFile = new FileWriter( logFileName, true );        
            // The pattern hh is a 12-hour clock with no AM/PM field.
            SimpleDateFormat sf = new SimpleDateFormat( "MM/dd/yyyy hh:mm:ss" );
            String strOut = "[" + sf.format( new Date() ) + "] " + "\r\n";
            logFile.write( strOut );
            
            if( buff != null ) {
                logFile.write( "\r\n" );
                StringBuffer sb = new StringBuffer();
                for( int i = 0; i < buff.length; i++ ) {
                    // The mask gives the unsigned value, so bytes above 127 are not negative; only
                    // ASCII 32..126 is shown as itself and the rest become dots.
                    int iVal = (buff[i] & 0xFF);                
                    if( iVal >= 32 && iVal <= 126 ) 
                        sb.append( (char)buff[i] );
                    else sb.append( '.' );
                    logFile.write( toHex( buff[i] ) );
                    // After every 16th byte (i = 15, 31, ...) the row closes with its ASCII column
                    // instead of a separating comma.
                    if( (i+1) % 16 == 0 && i != 0 ) {
                        logFile.write( "     [" + sb.toString() + "]\r\n" );
                        sb = new StringBuffer();
                    }
                    else if ( i== buff.length-1 ) {
                        // Pads a short last row to the 62-character width of a full row so its
                        // ASCII column lines up; with 3 bytes, "aa, bb, cc" is 10 characters and
                        // 63 - (9 + 3 - 1) = 52 spaces follow.
                        int iNumBytes = ((i+1) % 16);
                        int iNumSpaces = 0;
                        if( iNumBytes != 0 )
                            iNumSpaces = 63 - ((3 * iNumBytes) + (1 * iNumBytes)-1);
                        for( int j = 0; j < iNumSpaces; j++ )
                            logFile.write( " " );                       
                        logFile.write( "     [" + sb.toString() + "]\r\n" );
                        sb = new StringBuffer();
                    }
                    else logFile.write( ", " );                
                }
                logFile.write( "\r\n" );            
            }
            else {
                logFile.write( "[null]\r\n" );            
            }
            // The writer is closed on each call, so every entry is on disk when the method
            // returns.
            logFile.flush();
            logFile.close();
        }
        catch( IOException e ) {
            System.out.println( e.getMessage() );
            System.out.flush();
        }    
    }
    
    /**
     * Static, so it needs no instance or file; println adds another line break after the "\r\n".
     */
    static public void logToConsole( String msg ) {
        SimpleDateFormat sf = new SimpleDateFormat( "MM/dd/yyyy hh:mm:ss" );
        String strOut = "[" + sf.format( new Date() ) + "] " + msg + "\r\n";
        System.out.println( strOut );
        System.out.flush();
    }
    
    public void logToFile( String msg ) {
        try {
            FileWriter logFile = new FileWriter( logFileName, true );        
            SimpleDateFormat sf = new SimpleDateFormat( "MM/dd/yyyy hh:mm:ss" );
            String strOut = "[" + sf.format( new Date() ) + "] " + msg + "\r\n";
            logFile.write( strOut );
            logFile.flush();
            logFile.close();
        }
        catch( IOException e ) {
            System.out.println( e.getMessage() );
            System.out.flush();
        }
    }
    
    /**
     * Only stores the settings; no file is opened until logToFile or dumpBytes runs.
     */
    public FileLogger( String strLogFile,boolean bInBrowser ) {
        logFileName = strLogFile;
        inBrowser = bInBrowser;
    }	
    
}
