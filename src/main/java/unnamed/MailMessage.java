/*
 * Holds one mail message for an S/MIME applet. It keeps the sender, To/Cc/Bcc recipient maps,
 * subject, body text, attachments, flags and named attributes. One constructor starts an empty
 * message for composing; the URL constructor parses a MIME message, fills the recipients and
 * subject, and creates a per-message temp folder that cleanup later erases. Body text arrives
 * through beginPart, addPartHeader and addToMessageBodyText into a list of parts.
 * getMessageBodyText or getRawMessageBodyText joins those parts once and caches the result, and
 * getBodyParts turns the body, any forwarded message and the attachments into MimeBodyParts. Most
 * attachment methods synchronize on the instance; the recipient and body methods do not.
 */
package unnamed;

import com.sun.messaging.smime.applet.AppletLogger;
import com.sun.messaging.smime.applet.AppletParameters;
import com.sun.messaging.smime.applet.SMIMEAppletAPI;
import com.sun.messaging.smime.applet.SMIMEAppletBase;
import com.sun.messaging.smime.applet.message.TempFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

public class MailMessage {

    /**
     * Process-wide table of named strings shared by every instance, such as the dialog and file
     * chooser labels read in saveAttachmentWithDialog. A Hashtable rejects null keys and values,
     * so setParameter with a null argument throws NullPointerException.
     */
    static Hashtable params = new Hashtable(0);

    /**
     * Keyed by the email string exactly as given to addRecipient, or by Address.toString in
     * addRecipients. Adding the same key again replaces the earlier RecipientEntry.
     */
    private Map toRecipients;

    /**
     * Ordered list of MimePartData. initBody seeds it with one part and beginPart appends more;
     * the body-text getters concatenate the parts in this order.
     */
    private Vector bodyParts;

    /**
     * Set only by the URL constructor; for a composed message it stays null, so getSentDate,
     * getReceivedDate and getMimeMessage return null.
     */
    private MimeMessage message;

    private Map ccRecipients;

    /**
     * When true, addRecipient clears it once an added email string equals the sender address's
     * toString.
     */
    private boolean senderPending;

    private X509Certificate certificate;

    private RecipientEntry sender;

    private Map attributes;

    /**
     * A single sequence shared by makeAttachmentId and getUniqueAttachmentDir, reset to 1 by
     * initBody.
     */
    private int idCounter;

    /**
     * Keyed by String.valueOf(File.hashCode()). The linked map keeps insertion order, which
     * removeAttachmentAt, getAttachmentHashCode and the name searches depend on.
     */
    private LinkedHashMap attachments;

    private List headers;

    private Map bccRecipients;

    /**
     * Indexed by the FLAG_ constants, which are bit positions, not masks.
     */
    private BitSet flags;

    /**
     * Cache for the joined body. Once it is non-null, both body getters return it unchanged, and
     * setMessageBodyText overrides it directly.
     */
    private String bodyText;

    private int state;

    /**
     * Only the URL constructor sets this; a composed message keeps null here.
     */
    private File tempDir;

    /**
     * Raw byte total of the files accepted by addAttachment, before any encoding overhead.
     * attachFile does not add to it; removeAttachment and removeAttachmentAt subtract.
     */
    private long totalSize;

    /**
     * Filled lazily from AppletParameters on the first dialog save and written back there when the
     * user picks a different folder.
     */
    private File saveDir;

    private String subject;

    /**
     * Error codes joined by ';' in the order addError received them; null until the first error.
     */
    private String errors;

    private String messageId;

    private int messageType;

    private String contentType;

    private String digestOid;

    /**
     * Part that receives addPartHeader and addToMessageBodyText; beginPart replaces it, and
     * endPart leaves it unchanged.
     */
    private MimePartData currentPart;

    /**
     * Counter used by addLock and releaseLock; isUnlocked is true only at zero.
     */
    private short lockCount;

    /**
     * Nesting depth raised by beginPart and lowered by endPart; isTopLevel is true at zero or
     * below.
     */
    private short partDepth;

    /**
     * Falls back to UTF-8 in getBodyParts when null.
     */
    private String charset;

    private SmimeMessageParser signedParser;

    /**
     * Embedded as a message/rfc822 attachment by getBodyParts when set.
     */
    private MailMessage forwardMessage;

    /**
     * Bit index into flags. FLAG_SIGNED (1) and this flag (3) are separate bits, so they can be
     * set and tested independently.
     */
    public static final int FLAG_SIGNATURE_VERIFIED = 3;

    public static final int FLAG_VERIFY_DECRYPTION_CERT = 12;

    public static final int FLAG_SIGNED = 1;

    public static final int FLAG_VERIFY_RECIPIENT_CERT = 11;

    public static final int FLAG_ENCRYPTED = 2;

    public static final int FLAG_CRL_CHECK_SIGNING_CERT = 7;

    public static final int FLAG_CRL_CHECK_DECRYPTION_CERT = 9;

    public static final int FLAG_CRL_CHECK_RECIPIENT_CERT = 8;

    /**
     * this message was downloaded - flag indicates cleanup needs to be done
     */
    public static final int FLAG_TEMP_FILES = 5;

    public static final int FLAG_DRAFT = 6;

    /**
     * Growth factor applied to raw sizes in the size estimates: 3,000,000 bytes count as
     * 3,990,000.
     */
    private static final float ENCODING_OVERHEAD = (float) 1.33;

    /**
     * Matched case-sensitively, so a header spelled "Charset=" yields no charset in extractCharset
     * or setContentType.
     */
    private static final String CHARSET_PARAM = "charset=";

    /**
     * private constants
     */
    private static final String[] INVALID_FILE_CHARS = new String[]{
        "\\",
        "/",
        ":",
        "*",
        "?",
        "<",
        ">",
        "|"};

    /**
     * Stripped from a Received header so that a folded header reads as one line before date
     * parsing.
     */
    private static final String[] LINE_BREAKS = {"\r", "\n"};

    public static final String RECEIPT_KEY = "RECPT";

    public static final String TIME_ZONE_ID = "TZ";

    public static final String PRIORITY_KEY = "PRI";

    public static final String COPY_TYPE = "COPY";

    /**
     * setState with this value sends every recipient, and the sender if present, back to
     * TOBE_VERIFIED.
     */
    public static final int STATE_NEW = 0;

    public static final int FLAG_VERIFY_SIGNING_CERT = 10;

    /**
     * Synchronized on the class, so it serializes with getParameter across all instances.
     */
    public static synchronized void setParameter(String paramName, String paramValue)
    {
        params.put(paramName, paramValue);
    }

    /**
     * Returns null for a name never set.
     */
    public static synchronized String getParameter(String paramName)
    {
        return (String) params.get(paramName);
    }

    /**
     * Composing constructor: there is no parsed MimeMessage and no temp folder, and
     * FLAG_TEMP_FILES stays off, so cleanup never erases files for this message.
     */
    public MailMessage(String sMsgID)
    {
        toRecipients = new HashMap();
        ccRecipients = new HashMap();
        bccRecipients = new HashMap();
        headers = new ArrayList();
        attributes = new HashMap();
        attachments = new LinkedHashMap();
        // Same value that setDigestAlgorithm assigns for the MD5 name, so MD5 is the default until
        // that method changes it.
        digestOid = "1.2.840.113549.2.5";
        state = STATE_NEW;
        flags = new BitSet();
        senderPending = false;
        partDepth = 0;
        lockCount = 0;

        // Default message parameters
        enableFlag(0);
        messageId = sMsgID;
        // Creates the first body part and resets idCounter to 1.
        initBody();
    }

    /**
     * Checks To, then Cc, then Bcc using Address.equals. Entries whose address failed to parse
     * (null) never match.
     */
    public boolean isRecipient(Address recip)
    {
        boolean bYes = false;
        if (containsAddress(this.toRecipients, recip))
        {
            bYes = true;
        } else
        if (containsAddress(this.ccRecipients, recip))
        {
            bYes = true;
        } else
        if (containsAddress(this.bccRecipients, recip))
        {
            bYes = true;
        } else
        {
            bYes = false;
        }
        return (bYes);
    }

    public void setMessageType(int iMessageType)
    {
        messageType = iMessageType;
        return;
    }

    /**
     * Returns null when there is no parsed message or when reading the header fails; the failure
     * is logged.
     */
    public Date getSentDate()
    {
        Date date = null;
        if (message != null)
        {
            try
            {
                date = message.getSentDate();
            } catch (MessagingException exp)
            {
                AppletLogger.log(exp);
                date = null;
            }
        }
        return (date);
    }

    /**
     * Synchronized, so concurrent callers get distinct numbers. With idCounter at 1, "a.txt" gives
     * "1_a.txt" and leaves the counter at 2.
     */
    public synchronized String makeAttachmentId(String attachmentFileName)
    {
        String id = String.valueOf(idCounter++);
        return id + "_" + attachmentFileName;
    }

    /**
     * Looks up the attachment by hash-code key, relabels the Swing file chooser from params, and
     * loops until the user picks a writable target or cancels. It then copies the file on a
     * separate thread while a modal progress dialog shows and blocks this call.
     */
    public synchronized void saveAttachmentWithDialog(int fileHashCode)
            throws Exception
        {
            // The key must be the decimal String of the File's hashCode, the same form
            // addAttachment and attachFile store.
            String key = String.valueOf(fileHashCode);
            File f = (File) attachments.get(key);

            if (saveDir == null)
                saveDir = AppletParameters.getInstance().getAttachmentSaveDir();

            File targetFile = null;

            if (f != null)
            {
                //set the default file chooser text
                String[] str = new String[18];
                int cnt = 0;
                str[cnt++] = "FileChooser.lookInLabelText";
                str[cnt++] = "FileChooser.filesOfTypeLabelText";
                str[cnt++] = "FileChooser.upFolderToolTipText";
                str[cnt++] = "FileChooser.helpButtonToolTipText";
                str[cnt++] = "FileChooser.updateButtonToolTipText";
                str[cnt++] = "FileChooser.cancelButtonToolTipText";
                str[cnt++] = "FileChooser.openButtonToolTipText";
                str[cnt++] = "FileChooser.saveButtonToolTipText";
                str[cnt++] = "FileChooser.helpButtonText";
                str[cnt++] = "FileChooser.updateButtonText";
                str[cnt++] = "FileChooser.cancelButtonText";
                str[cnt++] = "FileChooser.openButtonText";
                str[cnt++] = "FileChooser.saveButtonText";
                str[cnt++] = "FileChooser.detailsViewButtonToolTipText";
                str[cnt++] = "FileChooser.listViewButtonToolTipText";
                str[cnt++] = "FileChooser.newFolderToolTipText";
                str[cnt++] = "FileChooser.homeFolderToolTipText";
                str[cnt++] = "FileChooser.fileNameLabelText";

                for (cnt = 0; cnt < str.length; cnt++)
                    UIManager.put(str[cnt], getParameter(str[cnt]));

                //create a default filename and a file chooser to allow user to 
                //save attachment
                File defaultFile = new File(f.getName());
                JFrame frame = new JFrame(getParameter("File.chooser.heading"));
                JFileChooser chooser = new JFileChooser();

                chooser.setCurrentDirectory(saveDir);
                chooser.setSelectedFile(defaultFile);
                int ret;
                //this loop ensures that the file the user chooses to save is valid.
                for (boolean selected = false; !selected;)
                {
                    //show the dialog
                    ret = chooser.showSaveDialog(frame);

                    if (ret == JFileChooser.CANCEL_OPTION)
                        return;
                    else
                    if (ret == JFileChooser.ERROR_OPTION)
                        throw new Exception(getParameter("File.chooser.error"));

                    //assign the file chosen from the dialog to targetFile
                    targetFile = chooser.getSelectedFile();
                    selected = true;

                    //	file already exists, do some more checking
                    if (targetFile.exists())
                    {
                        //confirm the overwrite
                        int answer = JOptionPane.showConfirmDialog(new JFrame(), getParameter("Warn.dup.file.overwrite"));

                        if (answer == JOptionPane.YES_OPTION)
                        {
                            //	check permissions
                            if (!targetFile.canWrite())
                            {
                                Object[] options =
                                    {
                                        getParameter("Ok.option")};
                                JOptionPane.showOptionDialog(
                                                             null,
                                                             getParameter("Overwrite.permission.denied"),
                                                             getParameter("Overwrite.warning.title"),
                                                             JOptionPane.DEFAULT_OPTION,
                                                             JOptionPane.WARNING_MESSAGE,
                                                             null,
                                                             options,
                                                             options[0]);
                                selected = false;
                            }
                        } else
                        if (answer == JOptionPane.NO_OPTION)
                            selected = false;
                        else
                        if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
                            return;
                    }
                }

                // Records the folder the chooser ended in, so the next save in this or a later
                // session starts there.
                if (saveDir == null || !saveDir.equals(chooser.getCurrentDirectory()))
                {
                    saveDir = chooser.getCurrentDirectory();
                    AppletParameters.getInstance().setAttachmentSaveDir(saveDir);
                }

                FileInputReader reader =
                    new FileInputReader(f);
                // Opening the target truncates any existing file that the user agreed to
                // overwrite.
                FileOutputStream out = new FileOutputStream(targetFile);

                //create a progress bar
                JProgressBar progressBar = new JProgressBar(0, (int) f.length());
                progressBar.setValue(0);
                progressBar.setStringPainted(true);

                //create the dialog
                JDialog progressDlg = new JDialog();

                progressDlg.setTitle(getParameter("Save.attach.message"));
                progressDlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                frame.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                progressDlg.setModal(true);
                progressDlg.getContentPane().setLayout(new BorderLayout());
                progressDlg.getContentPane().add(progressBar, java.awt.BorderLayout.CENTER);

                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension size = progressDlg.getSize();

                progressDlg.setResizable(false);

                size = progressDlg.getSize();

                // Centres the dialog: half the screen minus half the size read here. A 1280x800
                // screen and a 200x60 size give x = 640 - 100 = 540 and y = 400 - 30 = 370.
                screenSize.height /= 2;
                screenSize.width /= 2;
                size.height /= 2;
                size.width /= 2;

                int y = screenSize.height - size.height;
                int x = screenSize.width - size.width;

                progressDlg.setLocation(x, y);
                progressDlg.pack();

                FileCopyTask copyTask =
                    new FileCopyTask(this, reader, out, progressBar, progressDlg);
                // Declared final so the anonymous listener below can capture the thread.
                final Thread t = new Thread(copyTask);
                // the copy disposes the dialog: start it once the dialog is open
                progressDlg.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowOpened(java.awt.event.WindowEvent e) {
                        t.start();
                    }
                });
                // show() on a modal dialog blocks here until the dialog is disposed; only then are
                // the streams flushed and closed.
                progressDlg.show();
                out.flush();
                out.close();
                reader.close();
            } else
            {
                // The message is the literal key text and is not looked up through getParameter.
                throw new Exception("File.hashcode.nonexistent");
            }
        }

    /**
     * Lists every entry whose isValid is false: the sender first, then To, Cc and Bcc, joined by
     * ';'. bErrors picks the numeric state instead of the original text. A sender must already be
     * set, because it is dereferenced unconditionally. With a valid sender and invalid To entries
     * "a" and "b", the text form is "a;b".
     */
    public String getFailedAddresses(boolean bErrors)
    {
        Map[] maps = null;
        StringBuffer buff = new StringBuffer();

        maps = new Map[]
            {
                this.toRecipients,
                this.ccRecipients,
                this.bccRecipients};

        if (sender.isValid() == false)
        {
            if (bErrors == true)
            {
                buff.append(sender.getState());
            } else
            {
                buff.append(sender.getOriginal());
            }
        }
        for (int idx = 0; idx < maps.length; idx++)
        {
            Iterator it = maps[idx].entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry) it.next();
                RecipientEntry value = (RecipientEntry) entry.getValue();
                if (value.isValid() == false)
                {
                    if (buff.length() > 0)
                    {
                        buff.append(";");
                    }
                    if (bErrors == true)
                    {
                        buff.append(value.getState());
                    } else
                    {
                        buff.append(value.getOriginal());
                    }
                }
            }
        }
        return buff.toString();
    }

    /**
     * Not synchronized; callers pair each call with releaseLock.
     */
    public void addLock()
    {
        lockCount++;
    }

    /**
     * A name containing the platform separator is taken as a full path; otherwise it is resolved
     * inside tempDir. A null tempDir (composed message) makes File treat it as a bare relative
     * name. Matches use File.equals on the path; the last match's length is returned, or -1 if
     * none.
     */
    public synchronized long getAttachmentSize(String sName)
    {
        long nSize = -1;
        File fileSearch = null;

        if (sName.indexOf(File.separator) >= 0)
        {
            fileSearch = new File(sName);
        } else
        {
            fileSearch = new File(this.getTempDir(), sName);
        }
        Iterator it = attachments.values().iterator();
        while (it.hasNext())
        {
            File file = (File) it.next();
            if (file.equals(fileSearch))
            {
                nSize = file.length();
            }
        }
        return (nSize);
    }

    public void setFlag(int iFlag, boolean bON)
    {
        flags.set(iFlag, bON);
    }

    public Object removeAttribute(String sAttrib)
    {
        return (attributes.remove(sAttrib));
    }

    public void clearRecipients()
    {
        toRecipients.clear();
        ccRecipients.clear();
        bccRecipients.clear();
	}

    public SmimeMessageParser getSignedParser()
    {
        return (signedParser);
    }

    /**
     * Erases the temp folder only for a downloaded message that has attachments. If erasing fails,
     * the RuntimeException leaves this method before the recipient maps and attachments are
     * cleared.
     */
    public void cleanup()
    {
        // Destroy all files in tmp dir associated with this message.
        if (isFlagSet(FLAG_TEMP_FILES) == true && attachments.size() > 0)
        {
            try
            {
                TempFile.erase(tempDir);
            } catch (Throwable t)
            {
                AppletLogger.log("Cannot delete temp dir");
                throw new RuntimeException("Cannot delete temp dir: \r\n" + tempDir.getAbsolutePath());
            }
        }

        toRecipients.clear();
        ccRecipients.clear();
        bccRecipients.clear();
        attachments.clear();
    }

    /**
     * Base names in insertion order, joined with File.pathSeparator (':' on Unix, ';' on Windows).
     */
    public synchronized String getAttachmentNames()
    {
        StringBuffer buff = new StringBuffer();

        Iterator it = attachments.values().iterator();
        while (it.hasNext())
        {
            if (buff.length() > 0)
            {
                buff.append(File.pathSeparator);
            }
            File f = (File) it.next();
            buff.append(f.getName());
        }
        return buff.toString();
    }

    /**
     * If parsing throws AddressException, the previous sender stays in place.
     */
    public void setFrom(String strFrom)
            throws AddressException
    {
        sender = new RecipientEntry(this, new InternetAddress(strFrom), strFrom);
        return;
    }

    public void enableFlag(int iFlag)
    {
        setFlag(iFlag, true);
        return;
    }

    public List getHeaders()
    {
        return (headers);
    }

    public String getContentType()
    {
        return (contentType);
    }

    /**
     * A null header is ignored; otherwise the header is appended to whichever part beginPart last
     * made current.
     */
    public void addPartHeader(String header)
    {
        if (header == null)
            return;

        currentPart.appendHeader(header);
        return;
    }

    /**
     * Copies through copyFile, creating the target's parent folders. An unknown key throws
     * IOException.
     */
    public synchronized void saveAttachment(int fileHashCode, String fileName)
            throws IOException
    {
        String key = String.valueOf(fileHashCode);
        File f = (File) attachments.get(key);

        if (f != null)
        {
            copyFile(f, fileName);
            return;
        } else
        {
            throw new IOException("No file exists with given File hashcode");
        }
    }

    /**
     * A negative type searches all three maps. An address not found is ignored without error.
     */
    public void setRecipientState(Address addr, int type, int iState)
    {
        RecipientEntry entry = findRecipient(addr, type);
        if (entry != null)
        {
            entry.setState(iState);
        }
        return;
    }

    /**
     * Replaces the current part's body, type and charset together; earlier body text in that part
     * is lost.
     */
    private void setCurrentPart(String content, String contentType, String charset)
    {
        currentPart.setBody(content);
        currentPart.setContentType(contentType);
        currentPart.setCharset(charset);
        return;
    }

    public String getErrors()
    {
        return (errors);
    }

    public boolean hasFailedAddresses()
    {
        return (getFailedAddresses(false).length() > 0);
    }

    public int getSenderState()
    {
        return (sender.getState());
    }

    /**
     * Skips entries whose address failed to parse. Order follows HashMap iteration, not the order
     * of insertion.
     */
    private Address[] getAddresses(Map mapRecipients)
    {
        List listAddress = new ArrayList();
        Iterator it = mapRecipients.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            RecipientEntry value = (RecipientEntry) entry.getValue();
            if (value.getAddress() != null)
            {
                listAddress.add(value.getAddress());
            }
        }
        return ((Address[]) listAddress.toArray(new Address[listAddress.size()]));
    }

    public void addHeader(String sHeader)
    {
        this.headers.add(sHeader);
        return;
    }

    /**
     * The algorithm name is compared case-insensitively. An unknown name leaves digestOid as it
     * was and returns false.
     */
    public boolean setDigestAlgorithm(String strAlg)
    {
        boolean bSet = false;

        if (strAlg.equalsIgnoreCase(SMIMEAppletAPI.DIGEST_MD5) == true)
        {
            this.digestOid = "1.2.840.113549.2.5";
            bSet = true;
        } else if (strAlg.equalsIgnoreCase(SMIMEAppletAPI.DIGEST_SHA1) == true)
        {
            this.digestOid = "1.3.14.3.2.26";
            bSet = true;
        }
        return bSet;
    }

    public Address getFrom()
    {
        return (sender.getAddress());
    }

    /**
     * Joins every part's headers and body once and caches the result. text/plain bodies get '<'
     * and '>' escaped and CRLF turned into "\r\r<br>" before charset conversion, so "a<b\r\nc"
     * becomes "a&lt;b\r\r<br>c". text/html bodies are only converted. Any other type, or a null
     * type, is appended as it is.
     */
    public String getMessageBodyText()
    {

        if (bodyText == null && bodyParts.size() > 0)
        {
            // the text built from the parts is HTML; a text the page set keeps its type
            this.contentType = "text/html";

            StringBuffer finalBuffer = new StringBuffer();

            for (int i = 0; i < bodyParts.size(); i++)
            {

                MimePartData part = (MimePartData) bodyParts.get(i);

                String headers = part.getHeaders();
                String content = part.getBody();

                String type = part.getContentType();

                if (type == null)
                {
                    AppletLogger.log("getMessageBodyText: no content-type found in buffer?");
                } else if (type.equalsIgnoreCase("text/plain"))
                {
                    content = content.replaceAll("<", "&lt;");
                    content = content.replaceAll(">", "&gt;");
                    content = content.replaceAll("\r\n", "\r\r<br>");

                    content = convertCharset(content, part.getCharset());
                } else if (type.equalsIgnoreCase("text/html"))
                {

                    content = convertCharset(content, part.getCharset());
                }

                finalBuffer.append(headers);
                finalBuffer.append(content);
            }
            bodyText = finalBuffer.toString();
        }
        return (bodyText);
    }

    /**
     * The new part becomes current and joins bodyParts immediately, so text added later lands
     * after every earlier part.
     */
    public void beginPart()
    {
        partDepth++;
        currentPart = new MimePartData();
        bodyParts.add(currentPart);
    }

    public boolean isUnlocked()
    {
        return (lockCount == 0);
    }

    public String getMessageId()
    {
        return (messageId);
    }

    /**
     * When the parsed message has no received date, uses the last Received header. It takes the
     * text after its first ';', removes CR and LF, and tries each SMIMEAppletBase.g_DateFormats
     * entry in order until one parses; "from a by b; <date>" is parsed as "<date>". If nothing
     * works, the current time is returned. A header-read failure returns null.
     */
    public Date getReceivedDate()
    {
        Date date = null;

        if (message != null)
        {
            try
            {
                date = message.getReceivedDate();

                if ((date == null) && (message.getHeader("Received") != null))
                {
                    String[] arr = message.getHeader("Received");
                    String sReceived = arr[arr.length - 1];
                    int idxDate = sReceived.indexOf(";");

                    if (idxDate >= 0)
                    {
                        sReceived = sReceived.substring(idxDate + 1).trim();
                    }
                    sReceived = removeChars(sReceived, LINE_BREAKS);
                    // A ParseException moves on to the next format; the break after a successful
                    // parse keeps the first format that matches.
                    for (int idx = 0; idx < SMIMEAppletBase.g_DateFormats.length; idx++)
                    {
                        try
                        {
                            date = SMIMEAppletBase.g_DateFormats[idx].parse(sReceived);
                        } catch (ParseException exp)
                        {
                            continue;
                        }
                        break;
                    }
                    if (date == null)
                    {
                        AppletLogger.log("Failed to parse recieved date " + arr[arr.length - 1]);
                    }
                }
                if (date == null)
                {
                    AppletLogger.log("No recieved date available using current time");
                    date = new Date();
                }
            } catch (MessagingException exp)
            {
                AppletLogger.log(exp);
                date = null;
            }
        }
        return (date);
    }

    /**
     * Codes accumulate as "c1;c2"; the log text goes only to AppletLogger.
     */
    public void addError(String logstr, String errorcode)
    {
        if (errors == null)
        {
            errors = errorcode;
        } else
        {
            errors = errors + ";" + errorcode;
        }
        AppletLogger.log(logstr);
        AppletLogger.log("==== message part being ignored");
    }

    public void setSignedParser(SmimeMessageParser signedParser)
    {
        this.signedParser = signedParser;
        return;
    }

    public int getState()
    {
        return (state);
    }

    /**
     * "text/plain; charset=x" gives "text/plain". Only a ';' after position 0 splits the string,
     * and a null argument throws.
     */
    private String getMimeType(String contentType)
    {
        String type = contentType;
        if (contentType.indexOf(";") > 0)
        {
            type = contentType.substring(0, contentType.indexOf(";"));
        }

        return type.trim();
    }

    /**
     * The key must exist: the lookup result is dereferenced before removal, and its length is
     * subtracted from totalSize.
     */
    public synchronized void removeAttachment(int fileHashCode)
    {
        String key = String.valueOf(fileHashCode);
        totalSize -= ((File) attachments.get(key)).length();
        attachments.remove(key);
    }

    /**
     * A null charset returns the input unchanged. Otherwise the name is upper-cased, and a quoted
     * name loses its first quote and last character. UTF-8 needs no work. A supported charset
     * encodes the string to bytes with that charset and decodes them back with the same charset.
     * Unsupported names and any failure are logged, and the input comes back unchanged.
     */
    private String convertCharset(String in, String charset)
    {
        String upcase;

        if (charset == null)
        {
            AppletLogger.log("convertCharset: No character set specified in content-type");
        } else
        {
            upcase = charset.toUpperCase();

            int inx = upcase.indexOf("\"");

            if (inx >= 0)
            {
                // For "\"ISO-8859-1\"" this keeps the text from after the first quote up to the
                // final character, giving ISO-8859-1.
                upcase = upcase.substring(inx + 1, upcase.length() - 1);
            }

            AppletLogger.log("convertCharset:character set: " + upcase);

            if (upcase.equals("UTF-8"))
            {
                AppletLogger.log("convertCharset:no conversion needed");
            } else
            {
                try
                {
                    if (Charset.isSupported(upcase))
                    {
                        Charset cset = Charset.forName(upcase);

                        ByteBuffer bb = ByteBuffer.wrap(in.getBytes(upcase));
                        CharBuffer uni = cset.decode(bb);
                        in = uni.toString();
                    } else
                    {
                        AppletLogger.log("convertCharset:character set not supported:" + upcase);
                    }
                } catch (IllegalCharsetNameException e)
                {
                    AppletLogger.log("convertCharset:failed to convert to UTFn: " + e.getMessage());
                    AppletLogger.log(e);
                } catch (UnsupportedEncodingException e)
                {
                    AppletLogger.log("convertCharset:unsupported Encoding to UTFn: " + e.getMessage());
                    AppletLogger.log(e);
                } catch (Exception e)
                {
                    AppletLogger.log(e);
                    AppletLogger.log("convertCharset:failed");
                }
            }
        }

        return in;
    }

    /**
     * Each address is keyed by its toString. A null array does nothing, and an unrecognised type
     * discards the entries.
     */
    public void addRecipients(Address[] arrAddr, int type)
    {
        if (arrAddr != null)
        {
            for (int idx = 0; idx < arrAddr.length; idx++)
            {
                String sEmail = arrAddr[idx].toString();
                RecipientEntry entry = new RecipientEntry(this, arrAddr[idx], sEmail);
                switch (type)
                {
                    case SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO:

                        this.toRecipients.put(sEmail, entry);
                        break;

                    case SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC:

                        this.ccRecipients.put(sEmail, entry);
                        break;

                    case SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC:

                        this.bccRecipients.put(sEmail, entry);
                        break;
                }
            }
        }
        return;
    }

    public String getDigestOid()
    {
        return (digestOid);
    }

    public String getSubject()
    {
        return (subject);
    }

    /**
     * Only a message built by the URL constructor carries a MimeMessage for getBodyParts to embed.
     */
    public void setForwardMessage(MailMessage forwardMessage)
            throws MessagingException
    {
        this.forwardMessage = forwardMessage;
        return;
    }

    /**
     * Returns tempDir unless an existing attachment has the same base name. In that case it
     * creates tempDir/<name><counter>/: with idCounter at 3, "a.txt" gives folder "a.txt3" and the
     * counter becomes 4. Each further match makes another folder, and the last one is returned.
     */
    public synchronized File getUniqueAttachmentDir(String fileName)
    {
        File uniquePath = this.tempDir;

        for (Iterator it = attachments.values().iterator(); it.hasNext();)
        {
            String uniqueSubFolderName;
            File f = (File) it.next();
            String existingName = f.getName();

            if (existingName.equals(fileName))
            {
                uniqueSubFolderName =
                    fileName + String.valueOf(idCounter++);

                uniquePath =
                    new File(
                             tempDir.getAbsolutePath()
                             + File.separator
                             + uniqueSubFolderName
                             + File.separator);

                uniquePath.mkdir();
                uniquePath.deleteOnExit();
            }
        }

        return uniquePath;
    }

    /**
     * Deletes every occurrence of the first character of each banned string; all banned strings
     * used here are one character long. With INVALID_FILE_CHARS, "<a:b>" becomes "ab".
     */
    private String removeChars(String sString, String[] arrBanned)
    {
        StringBuffer buffer = new StringBuffer(sString);
        for (int idxBanned = 0; idxBanned < arrBanned.length; idxBanned++)
        {
            for (int idxBannedChar = buffer.indexOf(arrBanned[idxBanned]); idxBannedChar >= 0; idxBannedChar = buffer.indexOf(arrBanned[idxBanned]))
            {
                buffer.deleteCharAt(idxBannedChar);
            }
        }
        return (buffer.toString());
    }

    public File getTempDir()
    {
        return (tempDir);
    }

    public X509Certificate getCertificate()
    {
        return (certificate);
    }

    public int getAttachmentCount()
    {
        return (attachments.size());
    }

    /**
     * sTo must name a parent folder, because getParentFile() is dereferenced to create missing
     * directories. Data moves in 2048-byte blocks until readBlock returns 0 or less. Non-IO
     * failures are rethrown as IOException with the same message.
     */
    protected void copyFile(File file, String sTo)
            throws IOException
    {
        //create the directory if necessary.
        File fileTo = new File(sTo);
        fileTo.getParentFile().mkdirs();

        OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(fileTo));

        // attachment files are kept encrypted: read them back through the registry
        try
        {
            FileInputReader fileIn = new FileInputReader(file);
            byte[] buffer = new byte[2048];
            for (int n; (n = fileIn.readBlock(buffer, 0, buffer.length)) > 0; )
            {
                fileOut.write(buffer, 0, n);
            }
            fileIn.close();
        } catch (IOException e)
        {
            throw e;
        } catch (Exception e)
        {
            throw new IOException(e.getMessage());
        }
        fileOut.flush();
        fileOut.close();

        return;
    }

    /**
     * A negative type searches To, Cc and Bcc in that order, and the switch narrows the search for
     * the three known types. The first entry whose Address equals addr is returned; a null addr
     * returns null.
     */
    private RecipientEntry findRecipient(Address addr, int iType)
    {
        RecipientEntry entryFound = null;
        if (addr != null)
        {
            Map[] maps = null;
            if (iType < 0)
            {
                maps = new Map[]
                    {
                        this.toRecipients,
                        this.ccRecipients,
                        this.bccRecipients};
            }
            switch (iType)
            {
                case SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO:

                    maps = new Map[]
                        {this.toRecipients};
                    break;

                case SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC:

                    maps = new Map[]
                        {this.ccRecipients};
                    break;

                case SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC:

                    maps = new Map[]
                        {this.bccRecipients};
                    break;
            }
            for (int idx = 0; idx < maps.length; idx++)
            {
                Iterator it = maps[idx].entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    if (addr.equals(((RecipientEntry) entry.getValue()).getAddress()) == true)
                    {
                        entryFound = (RecipientEntry) entry.getValue();
                        break;
                    }
                }
                if (entryFound != null)
                {
                    return (entryFound);
                }
            }
        }
        return (entryFound);
    }

    /**
     * Same join as getMessageBodyText but with no '<'/'>' escaping and no charset conversion. It
     * also sets contentType to text/html on every call, even when the cache is used. The two
     * getters share bodyText, so whichever runs first decides what both return.
     */
    public String getRawMessageBodyText()
    {

        this.contentType = "text/html";

        if (bodyText == null && bodyParts.size() > 0)
        {
            StringBuffer finalBuffer = new StringBuffer();

            for (int i = 0; i < bodyParts.size(); i++)
            {

                MimePartData part = (MimePartData) bodyParts.get(i);

                String headers = part.getHeaders();
                String content = part.getBody();

                // for HTML content, carriage return and line returns
                // generally mean nothing.  This adds the html version of LF
                // if we see it combined with a CR, and leaves the orignial
                // CR in place.
                if ("text/plain".equalsIgnoreCase(part.getContentType()))
                {
                    content = content.replaceAll("\r\n", "\r\r<br>");
                }
                finalBuffer.append(headers);
                finalBuffer.append(content);
            }
            bodyText = finalBuffer.toString();
        }
        return (bodyText);
    }

    public String getCharset()
    {
        return (charset);
    }

    public Object getAttribute(String sAttrib)
    {
        return (attributes.get(sAttrib));
    }

    /**
     * Sample run that composes a message, turns it into body parts, and writes the MIME result to
     * example.message in the working folder. With both limits at 20000000, only attachments up to
     * about 15,037,593 raw bytes pass the 1.33 overhead check.
     */
    public static void main(String[] args)
            throws Exception
        {

            MailMessage mailMessage = new MailMessage("wibble");
            mailMessage.setFrom("user@mail.example");
            mailMessage.addRecipient("user@mail.example", SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO);

            mailMessage.addAttachment("C:/Documents and Settings/user/My Documents/My Pictures/face2.gif", 20000000L, 20000000L);

            mailMessage.setSubject("This is a test");
            mailMessage.setMessageBodyText("This the body for the test");

            Session session =
                Session.getDefaultInstance(System.getProperties(), null);

            // create a message
            MimeMessage mimeMessage = new MimeMessage(session);

            List list = mailMessage.getBodyParts();

            // A single part is copied directly into the message, while several parts are wrapped
            // in one multipart.
            if (list.size() > 1)
            {
                MimeMultipart mpWrap = new MimeMultipart();

                for (int idx = 0; idx < list.size(); idx++)
                {
                    mpWrap.addBodyPart((MimeBodyPart) list.get(idx));
                }

                mimeMessage.setContent(mpWrap);
            } else
            {
                MimeBodyPart part = (MimeBodyPart) list.get(0);
                mimeMessage.setContent(part.getContent(), part.getContentType());
            }

            // The first To address; one was added above, so the array is not empty.
            Address to = mailMessage.getRecipients(SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO)[0];
            mimeMessage.setFrom(mailMessage.getFrom());
            mimeMessage.setRecipient(Message.RecipientType.TO, to);
            mimeMessage.setSubject(mailMessage.getSubject());
            mimeMessage.saveChanges();
            mimeMessage.writeTo(new FileOutputStream("example.message"));
        }

    public void setSenderState(int iState)
    {
        sender.setState(iState);
        return;
    }

    /**
     * The index follows insertion order. The map key is recomputed from the file's hashCode, the
     * same form addAttachment stores; removing from the copied list has no effect on the map. An
     * index out of range throws IndexOutOfBoundsException.
     */
    public synchronized void removeAttachmentAt(int index)
    {
        Enumeration enumeration = Collections.enumeration(attachments.values());
        ArrayList list = Collections.list(enumeration);
        File file = ((File) list.get(index));
        totalSize -= file.length();
        list.remove(index);
        attachments.remove(String.valueOf(file.hashCode()));
    }

    public void endPart()
    {
        partDepth--;
    }

    /**
     * Sets every entry in the map to TOBE_VERIFIED.
     */
    private boolean resetRecipientStates(Map mapRecipients)
    {
        boolean bYes = false;
        Iterator it = mapRecipients.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            ((RecipientEntry) entry.getValue()).setState(SMIMEAppletAPI.TOBE_VERIFIED);
        }
        return (bYes);
    }

    /**
     * Starts from the body text length; calling getMessageBodyText here builds and caches the body
     * and can switch contentType. For each attachment it adds the size reported by
     * MimeAttachmentPart.computeSize. A read failure throws IOException naming the file.
     */
    public long estimateEncodedSize()
            throws IOException
        {
            long lEstimate = getMessageBodyText().length();

            Iterator it = attachments.values().iterator();
            while (it.hasNext())
            {
                File fileAttach = (File) it.next();
                try
                {
                    FileInputStream fis = new FileInputStream(fileAttach);
                    lEstimate += new MimeAttachmentPart(fis, fileAttach.getName(), fileAttach.length(), null).computeSize();
                    fis.close();
                } catch (IOException exp)
                {
                    AppletLogger.log(exp);
                    throw new IOException("Failed to read attachment " + fileAttach.getAbsolutePath());
                }
            }
            // Allow 2.5% extra
            lEstimate += (lEstimate / 100L) * 2.5;
            return (lEstimate);
        }

    public Map getAttributes()
    {
        return (attributes);
    }

    /**
     * Returns the first attachment, in insertion order, whose base name equals sName exactly, or
     * null if none does.
     */
    public File findAttachment(String sName)
    {
        File fileAttached = null;

        Iterator it = this.attachments.values().iterator();
        while (it.hasNext())
        {
            File file = (File) it.next();
            if (file.getName().equals(sName))
            {
                fileAttached = file;
                break;
            }
        }
        return (fileAttached);
    }

    /**
     * Checks are made in a fixed order, each with its code: missing file 1, unreadable 2, same
     * hash-code key already present 5, post limit 3, message limit 4. With totalSize 1,000,000 and
     * a 500,000-byte file, 1,500,000 * 1.33 = 1,995,000 is compared with each limit. totalSize
     * changes only on success.
     */
    public synchronized FileInfo addAttachment(String strAttachment, long maxPostSize, long maxMsgSize)
            throws AttachmentException
        {
            File file = new File(strAttachment);

            if (file.exists() == false)
            {
                throw new AttachmentException(1);
            } else if (file.canRead() == false)
            {
                throw new AttachmentException(2);
            } else if (attachments.containsKey(String.valueOf(file.hashCode())) == true)
            {
                throw new AttachmentException(5);
            } else
            {
                long newSize = totalSize + file.length();
                if (newSize * ENCODING_OVERHEAD > maxPostSize)
                {
                    throw new AttachmentException(3);
                } else if (newSize * ENCODING_OVERHEAD > maxMsgSize)
                {
                    throw new AttachmentException(4);
                }
                attachments.put(String.valueOf(file.hashCode()), file);
                totalSize = newSize;
                AppletLogger.log("Added attachment " + strAttachment);
                FileInfo info = new FileInfo();
                info.setKey(file.hashCode());
                info.setFileName(file.getName());
                info.setSize(file.length());
                return (info);
            }
        }

    /**
     * An unknown key leaves f null and the dereference throws.
     */
    public String getAttachmentPath(int fileHashCode)
    {
        File f = (File) attachments.get(String.valueOf(fileHashCode));
        return f.getAbsolutePath();
    }

    /**
     * Address strings joined by ',' with no spaces.
     */
    private String joinAddresses(Address[] arrAddr)
    {
        StringBuffer buffer = new StringBuffer();
        for (int idx = 0; idx < arrAddr.length; idx++)
        {
            if (buffer.length() > 0)
            {
                buffer.append(",");
            }
            buffer.append(arrAddr[idx].toString());
        }
        return (buffer.toString());
    }

    /**
     * Estimate the size of a MailMessage
     * 
     * @return    The size of the message in bytes.  Probably a slight window of error.
     */
    public long estimateMessageSize()
    {
        double estimatedSize = 0, estimatedEnvelopeSize = 500;

        // body text plus base64 overhead of the attachments
        estimatedSize =
            ((this.bodyText == null) ? 0 : this.bodyText.length()) + totalSize * ENCODING_OVERHEAD;

        if (this.getMessageType() != SMIMEAppletAPI.MSG_TYPE_MIMEONLY)
        {
            if (this.getMessageType() != SMIMEAppletAPI.MSG_TYPE_SIGNONLY)
            {
                estimatedSize *= ENCODING_OVERHEAD;
            }

            estimatedSize += estimatedEnvelopeSize;
        }
        return ((long) estimatedSize);
    }

    public boolean isTopLevel()
    {
        return (partDepth <= 0);
    }

    /**
     * An unrecognised type returns null, not an empty array.
     */
    public Address[] getRecipients(int type)
    {
        Address[] arrRecips = null;
        switch (type)
        {
            case SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO:

                arrRecips = getAddresses(this.toRecipients);
                break;

            case SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC:

                arrRecips = getAddresses(this.ccRecipients);
                break;

            case SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC:

                arrRecips = getAddresses(this.bccRecipients);
                break;
        }
        return (arrRecips);
    }

    /**
     * The enumeration walks the live map values. Adding or removing an attachment while the caller
     * is still enumerating causes a ConcurrentModificationException.
     */
    public Enumeration getAttachments()
    {

        return (Collections.enumeration(attachments.values()));
    }

    /**
     * Only STATE_NEW has a side effect: it puts every recipient, and the sender if any, back to
     * TOBE_VERIFIED.
     */
    public void setState(int iState)
    {
        state = iState;
        if (state == STATE_NEW)
        {
            resetRecipientStates(toRecipients);
            resetRecipientStates(ccRecipients);
            resetRecipientStates(bccRecipients);
            if (sender != null)
            {
                sender.setState(SMIMEAppletAPI.TOBE_VERIFIED);
            }
        }
        return;
    }

    /**
     * Unlike addAttachment, this skips the size limits, leaves totalSize unchanged and silently
     * replaces an entry with the same key. It returns false when the file is missing or
     * unreadable.
     */
    public synchronized boolean attachFile(File file)
    {
        boolean bValid = false;
        if (file.exists() == true && file.canRead() == true)
        {
            attachments.put(String.valueOf(file.hashCode()), file);
            AppletLogger.log("Added attachment " + file.getAbsolutePath());
            bValid = true;
        }
        return (bValid);
    }

    public void setAttribute(String sAttrib, Object obValue)
    {
        attributes.put(sAttrib, obValue);
        return;
    }

    /**
     * Builds the outgoing parts in order: the body (charset defaults to UTF-8 and type to
     * text/plain), the forwarded message if set, then one part per attachment.
     */
    public List getBodyParts()
            throws MessagingException,
                   IOException
        {
            ArrayList listParts = new ArrayList();
            MimeBodyPart msg = new MimeBodyPart();

            String bodyCharset = (charset == null) ? "UTF-8" : charset;
            String topLevelContentType = (contentType == null) ? "text/plain" : contentType;
            topLevelContentType = topLevelContentType + "; charset=" + bodyCharset;
            msg.setText(getMessageBodyText(), bodyCharset);
            msg.addHeader("Content-type", topLevelContentType);

            listParts.add(msg);

            // The forwarded message's parsed MimeMessage becomes a message/rfc822 attachment with
            // 7bit transfer encoding, so forwardMessage must have come from the URL constructor.
            if (this.forwardMessage != null)
            {

                MimeBodyPart part = new MimeBodyPart();

                if (AppletParameters.getInstance().isDecryptForward())
                {
                    part.setContent(forwardMessage.getMimeMessage(),
                                    "message/rfc822");
                } else
                {
                    part.setContent(forwardMessage.getMimeMessage(),
                                    "message/rfc822");
                }

                part.setHeader("Content-Type",
                               "message/rfc822");
                part.setHeader("Content-Transfer-Encoding",
                               "7bit");
                part.setHeader("Content-Disposition",
                               "attachment");

                listParts.add(part);
            }

            // Each attachment is rendered byte by byte by MimeAttachmentPart into memory and
            // parsed back as a MimeBodyPart, so a whole file is held in memory at once. A part
            // that fails to parse is logged and left out, and the remaining parts are still
            // returned.
            Iterator it = attachments.values().iterator();

            while (it.hasNext())
            {
                File fileAttach = (File) it.next();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try
                {
                    FileInputStream fis = new FileInputStream(fileAttach);

                    MimeAttachmentPart attachmentPart = new MimeAttachmentPart(fis, fileAttach.getName(), fileAttach.length(), null);

                    int iRead = attachmentPart.read();

                    while (iRead >= 0)
                    {
                        baos.write(iRead);
                        iRead = attachmentPart.read();
                    }
                } catch (IOException exp)
                {
                    AppletLogger.log(exp);
                    throw new IOException("Failed to read attachment " + fileAttach.getAbsolutePath());
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

                try
                {
                    MimeBodyPart part = new MimeBodyPart(bais);
                    listParts.add(part);
                } catch (MessagingException exp)
                {
                    AppletLogger.log(exp);
                }
            }
            return (listParts);
        }

    /**
     * Both constructors call this last, so every message starts with one empty current part.
     */
    private void initBody()
    {
        this.bodyParts = new Vector();
        currentPart = new MimePartData();
        bodyParts.add(currentPart);
        idCounter = 1;
    }

    /**
     * Needs a ';' after position 0 and "charset=" after position 0. The value runs to the next ';'
     * and is trimmed, so "text/plain; charset=ISO-8859-1; format=flowed" gives ISO-8859-1. Any
     * quotes are kept and later stripped by convertCharset.
     */
    private String extractCharset(String contentType)
    {
        String charset = null;

        if (contentType.indexOf(";") > 0)
        {
            int idxCharSet = contentType.indexOf(CHARSET_PARAM);
            if (idxCharSet > 0)
            {
                charset = contentType.substring(idxCharSet + CHARSET_PARAM.length()).trim();
                idxCharSet = charset.indexOf(";");
                if (idxCharSet > 0)
                {
                    charset = charset.substring(0, idxCharSet).trim();
                }
            } else
                charset = null;
        }

        return charset;
    }

    /**
     * Copies the first attachment, in insertion order, whose base name matches. No match does
     * nothing and throws nothing.
     */
    public synchronized void saveAttachmentByName(String sName, String sTo)
            throws IOException
        {
            Iterator it = attachments.values().iterator();
            while (it.hasNext())
            {
                File file = (File) it.next();
                if (file.getName().equals(sName))
                {
                    copyFile(file, sTo);
                    break;
                }
            }
            return;
        }

    public void setCharset(String charset)
    {
        this.charset = charset;
        return;
    }

    public int getMessageType()
    {
        int iMsgType = messageType;
        if (isFlagSet(FLAG_DRAFT) == true)
        {
        }

        return (iMsgType);
    }

    public MimeMessage getMimeMessage()
    {
        return (message);
    }

    /**
     * Not synchronized; each call should match an earlier addLock.
     */
    public void releaseLock()
    {
        lockCount--;
        return;
    }

    public void setCertificate(X509Certificate cert)
    {
        certificate = cert;
        return;
    }

    /**
     * Uses insertion order and returns the hashCode that forms the file's key in attachments.
     */
    public int getAttachmentHashCode(int index)
    {
        Enumeration e = Collections.enumeration(attachments.values());
        ArrayList l = Collections.list(e);
        File f = (File) l.get(index);
        return f.hashCode();
    }

    /**
     * Entries whose address is null are skipped, so they never match.
     */
    private boolean containsAddress(Map mapRecipients, Address addr)
    {
        boolean bYes = false;
        Iterator it = mapRecipients.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            RecipientEntry value = (RecipientEntry) entry.getValue();
            if (value.getAddress() != null)
            {
                if (value.getAddress().equals(addr) == true)
                {
                    bYes = true;
                    break;
                }
            }
        }
        return (bYes);
    }

    public boolean isFlagSet(int iFlag)
    {
        return (flags.get(iFlag));
    }

    /**
     * "text/html; charset=UTF-8" stores "text/html" and charset "UTF-8". Everything after
     * "charset=" is kept, so "text/plain; charset=X; format=flowed" stores charset "X;
     * format=flowed". A value without ';' after position 0 is stored whole, and null is accepted.
     */
    public void setContentType(String contentType)
    {
        if (contentType != null && contentType.indexOf(";") > 0)
        {
            this.contentType = contentType.substring(0, contentType.indexOf(";")).trim();

            int idxCharSet = contentType.indexOf(CHARSET_PARAM);
            if (idxCharSet > 0)
            {
                setCharset(contentType.substring(idxCharSet + CHARSET_PARAM.length()).trim());
            }
        } else
        {

            this.contentType = contentType;
        }
    }

    /**
     * The string must match the exact key used when the recipient was added; it is removed from
     * all three maps.
     */
    public void removeRecipient(String email)
    {
        toRecipients.remove(email);
        ccRecipients.remove(email);
        bccRecipients.remove(email);
    }

    /**
     * Construct a MailMessage from a MIME message read from a URL.
     * 
     * @param sURL		- URL reference to a mime message
     * @param session   - Java Mail session
     * @param sMsgID	- Message ID
     * @throws MalformedURLException
     * @throws IOException
     * @throws MessagingException
     */
    public MailMessage(String sURL, Session session, String sMsgID)
            throws MalformedURLException,
                   IOException,
                   MessagingException
        {

            toRecipients = new HashMap();
            ccRecipients = new HashMap();
            bccRecipients = new HashMap();
            headers = new ArrayList();
            attributes = new HashMap();
            attachments = new LinkedHashMap();
            digestOid = "1.2.840.113549.2.5";
            state = STATE_NEW;
            flags = new BitSet();
            senderPending = false;
            partDepth = 0;
            lockCount = 0;

            messageId = sMsgID;

            // create a message
            URL urlMessage = new URL(sURL);
            InputStream urlStream = urlMessage.openStream();

            // The whole message is parsed from the stream, which is closed afterwards.
            message = new MimeMessage(session, urlStream);
            urlStream.close();

            // Without a From header, sender stays null, and methods that dereference it, such as
            // getFrom and getFailedAddresses, throw.
            if (message.getFrom() != null && message.getFrom().length > 0)
            {
                sender =
                    new RecipientEntry(this,
                                       message.getFrom()[0],
                                       message.getFrom()[0].
                                       toString());
            }

            // Recipients are keyed by Address.toString, so a later addRecipient only replaces one
            // when its email string is identical.
            addRecipients(message.getRecipients(Message.RecipientType.CC), SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC);
            addRecipients(message.getRecipients(Message.RecipientType.BCC), SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC);
            addRecipients(message.getRecipients(Message.RecipientType.TO), SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO);

            subject = message.getSubject();

            String sMsgDir = null;

            // The folder name is the message ID with INVALID_FILE_CHARS removed, or the current
            // time in milliseconds when there is no ID.
            if (message.getMessageID() == null)
            {
                long ltime = System.currentTimeMillis();
                sMsgDir = Long.toString(ltime);
            } else
            {
                sMsgDir = removeChars(message.getMessageID(), INVALID_FILE_CHARS);
                // an id of dots (or of nothing) would name the temp folder or its parent: keep
                // the message's folder inside the temp folder
                if (!new File(TempFile.tempDir, sMsgDir).getCanonicalFile().getParentFile()
                    .equals(new File(TempFile.tempDir).getCanonicalFile()))
                {
                    sMsgDir = Long.toString(System.currentTimeMillis());
                }
            }

            // The folder sits directly under TempFile.tempDir, one per message.
            tempDir =
                new File(
                         TempFile.tempDir
                         + File.separator
                         + sMsgDir
                         + File.separator);

            // deleteOnExit removes the folder at JVM exit only if it is empty by then; cleanup
            // erases its contents.
            tempDir.mkdirs();
            tempDir.deleteOnExit();

            // Marks the message as owning temp files so that cleanup erases the folder.
            enableFlag(FLAG_TEMP_FILES);
            initBody();
        }

    public void setSubject(String strSubject)
    {
        this.subject = strSubject;
    }

    /**
     * The message-level contentType takes the new type unless it is already text/html. An untyped
     * current part takes the content outright. A matching type and charset (compared
     * case-insensitively, or both null) appends the content plus "\r\n". A different type replaces
     * the part only when the new type is html and the current one is not. So plain followed by
     * html keeps the html, while html followed by plain drops the plain text.
     */
    public void addToMessageBodyText(String content, String contentType)
    {

        AppletLogger.log("addToMessageBodyText: contenttype= " + contentType);

        String newContentType = getMimeType(contentType);
        String newCharset = extractCharset(contentType);

        //we don't replace any text/html content-type ....
        if (this.contentType == null || !this.contentType.equalsIgnoreCase("text/html"))
        {
            this.contentType = newContentType;
        }

        String currentContentType = currentPart.getContentType();
        String currentCharset = currentPart.getCharset();

        if (currentContentType == null &&
            (newContentType != null && newContentType.length() > 0))
        {

            setCurrentPart(content, newContentType, newCharset);
        } else
        {

            // content-type same as current accumulating buffer ...
            // just append and get out
            if (newContentType.equalsIgnoreCase(currentContentType) &&

                ((newCharset == null && currentCharset == null) ||

                 (newCharset != null && newCharset.equalsIgnoreCase(currentCharset))))
            {
                currentPart.appendBody(content);

                // we separate parts of the same content using blank lines ...
                if (currentPart.getBodyLength() > 0)
                {

                    currentPart.appendBody("\r\n");
                }
            } else
            {

                // some content-type other than the current or the start of
                // our message ...
                // we only replace if this is html and we currently have text ...
                if (!currentContentType.equalsIgnoreCase("text/html") &&
                    newContentType.equalsIgnoreCase("text/html"))
                {

                    setCurrentPart(content, newContentType, newCharset);
                }
            }
        }
    }

    /**
     * Sets the cache both getters return, so the parts are never joined; contentType is left
     * unchanged.
     */
    public void setMessageBodyText(String content)
    {
        this.bodyText = content;

    }

    /**
     * An unparseable email is still stored, with a null Address, and the method returns false;
     * getAddresses and the address searches skip that entry. When senderPending is true, getFrom
     * requires a sender. An unrecognised type stores nothing but still returns true for a valid
     * address.
     */
    public boolean addRecipient(String email, int type)
    {
        boolean result = true;
        Address recip = null;

        try
        {
            recip = new InternetAddress(email);
        } catch (AddressException exp)
        {

            AppletLogger.log("Invalid recipient " + email);
            result = false;
        }

        if (senderPending == true)
        {
            if (getFrom().toString().equals(email) == true)
            {
                senderPending = false;
            }
        }

        switch (type)
        {
            case SMIMEAppletAPI.RCPT_TYPE_EMAIL_TO:

                toRecipients.put(email, new RecipientEntry(this, recip, email));
                break;

            case SMIMEAppletAPI.RCPT_TYPE_EMAIL_CC:

                ccRecipients.put(email, new RecipientEntry(this, recip, email));
                break;

            case SMIMEAppletAPI.RCPT_TYPE_EMAIL_BCC:

                bccRecipients.put(email, new RecipientEntry(this, recip, email));
                break;

        }

        return (result);

    }
}
