/*
 * Copies data from a FileInputReader into a FileOutputStream in 1024-byte chunks on whichever
 * thread runs it. After each chunk the progress bar is set to the running byte count. The dialog
 * is disposed whether the copy succeeds or fails. Any failure is rethrown as a RuntimeException
 * whose message is the "Attachment.failure" parameter and whose cause is the original error.
 */
package unnamed;

import java.io.FileOutputStream;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

/**
 * Runner task instance that carries out the copy to a file.
 * 
 *
 */
class FileCopyTask implements Runnable {

    private final MailMessage message;
    private final JProgressBar progressBar;
    private final JDialog dialog;
    private final FileInputReader reader;
    private final FileOutputStream output;
    
    public void run() {
        int BUF_SIZE = 1024;
        try {
            byte[] buf = new byte[BUF_SIZE];
            int numRead = reader.readBytes(buf);
            int byteWritten = 0;
            // The loop ends at the first read of zero or fewer bytes; e.g. reads of 1024, 1024 and
            // 300 bytes set the bar to 1024, 2048 and then 2348.
            while (numRead > 0) {
                output.write(buf, 0, numRead);
                byteWritten += numRead;
                progressBar.setValue(byteWritten);
                buf = new byte[BUF_SIZE];
                numRead = reader.readBytes(buf);
            }
        }catch(Throwable t){
            throw new RuntimeException(
                    MailMessage.getParameter("Attachment.failure"), t);
        }finally {
            dialog.dispose();
        }
    }

    FileCopyTask(MailMessage message, FileInputReader reader,
            FileOutputStream output, JProgressBar progressBar, JDialog dialog) {
        this.message = message;  
        this.reader = reader;
        this.output = output;
        this.progressBar = progressBar;
        this.dialog = dialog;
    }
    
}
