package com.sun.messaging.smime.applet.message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.UniqueIdGenerator;
import unnamed.ConfigException;
import unnamed.InternetHeaders;
import unnamed.MimeAttachmentPart;
import unnamed.MimeContentPart;

/**
 * MIME message encoder implemented as an InputStream. To create a new MIME
 * message build up the message by setting the values of the fields described by
 * class data members. To serialize the message simply read the stream;
 * getContent() returns the leading headers as a String and getLength() the
 * computed length. The message properties can also be modified by getting the
 * object member whose properties are being set.
 *
 */
public class MimeEncodeInputStream extends InputStream {
    /**
     * Byte count of the body alone, as last set by a setBody method, and zero when the body is
     * cleared. getLength() does not read it.
     */
    protected long messageLength;

    /**
     * Address lists hold the strings as given; joinAddresses() joins them with ", " in insertion
     * order.
     */
    protected Vector to = new Vector();

    protected Vector cc = new Vector();

    protected Vector bcc = new Vector();

    protected String from = null;

    protected String replyTo = null;

    protected String messageId;

    protected boolean fullHeader;

    protected String subject = null;

    protected MimeContentPart bodyPart;

    /**
     * Attachment parts in the order they are streamed by read(). Their count, together with
     * bodyPart, decides whether the message is multipart.
     */
    protected Vector parts;

    protected String mimeVersion;

    protected String boundary;

    protected String contentType;

    protected Vector extraHeaders;

    protected boolean multipart;

    /**
     * Built once on the first read from getContent(). Header changes made after reading starts do
     * not reach the stream.
     */
    protected InputStream headerStream;

    /**
     * Phase flags for read(): header, body, parts, then closing boundary, always in that order. No
     * method resets them, so an instance can be read through only once.
     */
    protected boolean headerDone;

    protected boolean bodyDone;

    protected MimeAttachmentPart currentPart;

    protected boolean partsDone;

    /**
     * Index in parts of currentPart while attachments are streamed.
     */
    protected int partIndex;

    protected InputStream closingStream;

    protected boolean trailerDone;

    /**
     * Create a MIME message input stream.
     */
    public MimeEncodeInputStream() {
        fullHeader = true;
        bodyPart = null;
        messageLength = 0;
        parts = new Vector();
        messageId = null;
        mimeVersion = "1.0";
        boundary = null;
        contentType = null;
        extraHeaders = new Vector();
        multipart = false;

        headerStream = null;
        headerDone = false;
        bodyDone = false;
        currentPart = null;
        partsDone = false;
        partIndex = 0;
        closingStream = null;
        trailerDone = false;

        // Also sets messageId, because the boundary is built from a freshly generated message ID.
        // A later setMessageId() leaves the boundary unchanged.
        initBoundary();
    }

    /**
     *
     * Get the mulitpart boundary used to separate parts in the multipart
     * message.
     *
     * @return multipart mime delimiter used for separating parts
     */
    public String getBoundary() {
        return boundary;
    }

    /**
     * Set the multipart boundary used to separate parts in the message.
     *
     * @param boundary
     *            the multipart mime delimiter
     */
    public void setBoundary(String boundary) {
        // Parts and the body capture the boundary string when they are created. Set it before
        // adding them, or they keep the old value.
        this.boundary = boundary;
    }

    /**
     * Internal method used to initialize the MIME boundary. The boundary used
     * for MIME is based on the message ID.
     *
     * @return the MIME boundary initialized in this method
     */
    protected String initBoundary() {
        // The result is "----=_Part_0_" followed by the generated ID. generateMessageId()
        // overwrites messageId as a side effect.
        boundary = "----=_Part_0_" + generateMessageId();
        return boundary;
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    /**
     * Get the header portion of the message: the message headers followed by
     * either the headers of the single part or the multipart Content-Type
     * header. This is the first data returned when reading the stream.
     *
     * @return the header text of the message
     */
    public String getContent() {

        // The message is multipart for two or more attachments, or for a body plus at least one
        // attachment. A lone body or a lone attachment is sent single-part.
        if (parts.size() > 1 || (bodyPart != null && parts.size() > 0)) {
            if (getContentType() == null) {
                setContentType("multipart/mixed; boundary=\"" + getBoundary()
                        + "\"");
            } else {
                // A caller-set type that is not multipart is replaced, because the parts need a
                // boundary declared in the top-level Content-Type.
                if (getContentType().toLowerCase().startsWith("multipart") == false) {
                    setContentType("multipart/mixed; boundary=\""
                            + getBoundary() + "\"");
                }
            }
            // getContent() only ever sets this flag and never clears it. getLength() and read()
            // both depend on the state left here.
            setMultipart(true);
        }

        StringBuffer sb = new StringBuffer();

        if (fullHeader) {
            // messageId is filled by the constructor through initBoundary(). It is null here only
            // if setMessageId(null) was called.
            sb.append("Message-ID: <" + getMessageId() + ">\r\n");
            if (from != null) {
                sb.append("From: " + getFrom() + "\r\n");
            }
            if (replyTo != null) {
                sb.append("Reply-To: " + getReplyTo() + "\r\n");
            }
            // Bcc addresses are stored but never written as a header line.
            if (to != null && to.size() > 0) {
                sb.append("To: " + getTo() + "\r\n");
            }
            if (cc != null && cc.size() > 0) {
                sb.append("Cc: " + getCc() + "\r\n");
            }
            if (subject != null) {
                sb.append("Subject: " + getSubject() + "\r\n");
            }
            sb.append("Mime-Version: " + getMimeVersion() + "\r\n");

            // Extra headers are emitted as given with CRLF appended, so each entry must be one
            // complete header line with no trailing line break.
            for (int i = 0; i < extraHeaders.size(); i++) {
                sb.append(extraHeaders.elementAt(i) + "\r\n");
            }
        }

        // Single-part: the one part's own headers become the top-level entity headers, so its
        // boundary is cleared. getLength() counts those headers here and subtracts them from the
        // part's size.
        if (isMultipart() == false) {
            if (bodyPart != null) {
                bodyPart.setBoundary(null);
                sb.append(new String(bodyPart.getHeaderBytes()));
                bodyPart.markHeaderDone();
            } else {
                // With no body, the single-part case takes the first attachment. An empty message,
                // with no body and no parts, fails here because elementAt(0) throws on an empty
                // Vector.
                currentPart = (MimeAttachmentPart) parts.elementAt(0);
                currentPart.setBoundary(null);
                sb.append(new String(currentPart.buildHeaders()));
                currentPart.markHeaderDone();
            }
        } else {
            // The blank line ends the top-level headers. The extra CRLF appended below then leaves
            // an empty preamble line before the first part's boundary.
            sb.append("Content-Type: " + getContentType() + "\r\n");
            sb.append("\r\n");
        }
        if (multipart) {
            sb.append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Get the computed message length, summed from the header text, the
     * body and attachment parts and the closing boundary.
     *
     * @return the length of the message
     */
    public long getLength() throws IOException {
        long len = 0L;
        // Calling getContent() again repeats its side effects: content type, multipart flag and
        // part marking. Call it only in the same state that reading will see.
        len += getContent().getBytes().length;
        if (isMultipart()) {
            if (bodyPart != null) {
                len += bodyPart.length();
            }
            for (int i = 0; i < parts.size(); i++) {
                len += ((MimeAttachmentPart) parts.elementAt(i)).computeSize();
            }
            // This counts the closing delimiter "--" + boundary + "--\r\n", which is 2 + boundary
            // length + 4 bytes. A 30-byte boundary adds 36.
            len += 2 + boundary.getBytes().length + 4;
        } else {
            if (bodyPart != null) {
                // The part's length includes its headers, which getContent() already counted. For
                // a 40-byte header and a length of 140, this adds 100.
                len += bodyPart.length();
                len -= bodyPart.getHeaderBytes().length;
            } else {
                len += ((MimeAttachmentPart) parts.elementAt(0)).computeSize();
                len -= ((MimeAttachmentPart) parts.elementAt(0))
                        .buildHeaders().length;
            }
        }
        return len;
    }

    //=================================================================
    // Getters and setters for all the MIME object properties.
    // for the message
    //=================================================================

    /**
     * Get the "To:" addresses properly formatted with a single "To" header
     * line. Multiple recipients are joined together and separated by a comma.
     *
     * @return the formatted string for the "To:"
     */
    public String getTo() {
        return joinAddresses(to);
    }

    /**
     * Get the "Cc:" addresses properly formatted with a single "Cc" header line.
     * Multiple recipients are joined together and separated by a comma.
     *
     * @return the formatted string for the "Cc:"
     */
    public String getCc() {
        return joinAddresses(cc);
    }

    /**
     * Get the "Bcc:" addresses properly formatted with a single "Bcc" header
     * line. Multiple recipients are joined together and separated by a comma.
     *
     * @return the formatted string for the "Bcc:"
     */
    public String getBcc() {
        return joinAddresses(bcc);
    }

    /**
     * Helper method for joining up list of addresses into a single string
     *
     * @param addresses
     *            list of addresses to join
     * @return single string for "To:","Cc:","Bcc:",...
     */
    protected String joinAddresses(Vector addresses) {
        // An empty list gives "". Elements are appended through String.valueOf, so a null entry
        // appears as "null".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < addresses.size(); i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(addresses.elementAt(i));
        }
        return sb.toString();
    }

    /**
     * Add a "To:" address to the message.
     *
     * @param address
     *            to portion of the message
     */
    public void addTo(String address) {
        to.addElement(address);
    }

    /**
     * Get a list of all "To:" values.
     *
     * @return Enumeration of all the "To:" values.
     */
    public Enumeration getToElements() {
        return to.elements();
    }

    /**
     * Remove a String from the list of "To:" values
     *
     * @param address
     *            the "To" address to remove
     */
    public void removeTo(String address) {
        to.removeElement(address);
    }

    /**
     * Add a formatted "Cc:" value to the list
     *
     * @param address
     *            the "Cc:" value.
     */
    public void addCc(String address) {
        cc.addElement(address);
    }

    /**
     * Get a list of all "Cc:" values.
     *
     * @return Enumeration of all the "Cc:" values.
     */
    public Enumeration getCcElements() {
        return cc.elements();
    }

    /**
     * Remove a String from the list of "Cc:" values
     *
     * @param address
     *            the "Cc" address to remove
     */
    public void removeCc(String address) {
        cc.removeElement(address);
    }

    /**
     * Add a "Bcc:" value to the message
     *
     * @param address
     *            the "Bcc:" value.
     */
    public void addBcc(String address) {
        bcc.addElement(address);
    }

    /**
     * Get a list of all "Bcc:" values.
     *
     * @return Enumeration of all the "Bcc:" values.
     */
    public Enumeration getBccElements() {
        return bcc.elements();
    }

    /**
     * Remove a String from the list of "Bcc:" values
     *
     * @param address
     *            the "Bcc" address to remove
     */
    public void removeBcc(String address) {
        bcc.removeElement(address);
    }

    /**
     * Get the "From:" value
     *
     * @return the string value for "From:"
     */
    public String getFrom() {
        return from;
    }

    /**
     * Set the From value. Only one "From:" value is kept.
     *
     * @param from
     *            the from value
     */
    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Get the "Reply-To" header value
     *
     * @return the reply to string
     */
    public String getReplyTo() {
        return replyTo;
    }

    /**
     * Set the value for "Reply-To".
     *
     * @param replyTo
     *            the string value for "Reply-To".
     */
    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    /**
     * Get the "Subject" header value
     *
     * @return the Subject string
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Set the Subject String
     *
     * @param subject
     *            the subject string
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Get the Message-ID value
     *
     * @return the Message-ID value
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Set the Message-ID value
     *
     * @param messageId
     *            the Message-ID value
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Helper method that generates a new unique message ID and stores it as
     * the Message-ID of this message.
     *
     * @return the generated message ID
     */
    protected String generateMessageId() {
        messageId = new UniqueIdGenerator().toString();
        return messageId;
    }

    /**
     * Read one character from the message
     *
     *
     * @return a character read from the message
     * @exception IOException
     *                if problem reading from message stream
     */
    public int read() throws IOException {
        // Building the header stream here triggers getContent(), which fixes multipart status and
        // the content type before any byte is returned.
        ensureHeaderStream();
        int iRead = 0;

        // Each phase returns a byte as soon as its source has one. It sets its done flag only when
        // that source reports end of stream.
        if (headerDone == false) {
            iRead = headerStream.read();
            if (iRead >= 0) {
                return iRead;
            }
            headerDone = true;
        }

        if (bodyDone == false) {
            if (bodyPart == null) {
                bodyDone = true;
            } else {
                iRead = bodyPart.read();
                if (iRead >= 0) {
                    return iRead;
                }
                bodyDone = true;
            }
        }

        if (partsDone == false) {
            // For a single attachment, getContent() has already set currentPart to parts[0].
            // partIndex is still 0, so the two agree.
            if (currentPart == null) {
                if (parts.size() > 0) {
                    currentPart = (MimeAttachmentPart) parts
                            .elementAt(partIndex);
                } else {
                    partsDone = true;
                }
            }

            while (partsDone == false) {
                // Parts are drained and closed one after another. No part is read again after its
                // close.
                iRead = currentPart.read();
                if (iRead >= 0) {
                    return iRead;
                }
                if (currentPart != null) {
                    currentPart.close();
                }
                // Moves to the next part until the last one is exhausted.
                if (partIndex < parts.size() - 1) {
                    partIndex++;
                    currentPart = (MimeAttachmentPart) parts
                            .elementAt(partIndex);
                } else {
                    partsDone = true;
                }
            }
        }

        if (trailerDone == false) {
            if (isMultipart() == false) {
                trailerDone = true;
            } else {
                if (closingStream == null) {
                    // The closing delimiter is only sent for multipart messages. For boundary "B"
                    // it is "--B--\r\n".
                    String closing = "--" + boundary + "--\r\n";
                    closingStream = new ByteArrayInputStream(closing.getBytes());
                }
                iRead = closingStream.read();
                if (iRead >= 0) {
                    return iRead;
                }
                trailerDone = true;
            }
        }
        // Once every phase is done, each further call also returns -1.
        return -1;
    }

    /**
     * Read a list of bytes from the message.
     *
     *
     * @param b
     *            set of bytes read from the message
     * @return the number of bytes read from the message
     * @see com.sun.messaging.smime.applet.message.MimeEncodeInputStream#read(
     *      byte[], int, int)
     * @exception IOException
     *                if problem reading from the message stream
     */
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Reads up to len bytes from the message into b, starting at offset off.
     *
     *
     * @param b
     *            set of bytes read from the message
     * @param off
     *            offset in b to start write to
     * @param len
     *            length of bytes to read
     * @return the number of bytes read from the message
     * @exception IOException
     *                if problem reading from the message stream
     */
    public int read(byte b[], int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (off > b.length) || (len < 0)
                || ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        // The first byte is read apart from the loop, so a stream already at end returns -1 rather
        // than 0, as the InputStream contract requires.
        int c = read();
        if (c == -1) {
            return -1;
        }
        b[off] = (byte) c;

        int i = 1;
        try {
            // Bytes are fetched one at a time through read(). The loop stops at end of stream and
            // returns the count copied so far, which is at least 1.
            for (; i < len; i++) {
                c = read();
                if (c == -1) {
                    break;
                }
                if (b != null) {
                    b[off + i] = (byte) c;
                }
            }
        } catch (IOException ee) {
            throw ee;
        }
        return i;

    }

    /**
     * Closes the streams of the attachment parts.
     */
    public void close() throws IOException {
        for (int i = 0; i < parts.size(); i++) {
            ((MimeAttachmentPart) parts.elementAt(i)).close();
        }
    }

    /**
     * Whether or not this message is multipart and requires a boundary to
     * separate parts within the message
     *
     * @return true if the message is multipart, false otherwise.
     */
    public boolean isMultipart() {
        return multipart;
    }

    //=================================================================
    // Methods for all the message parts
    //=================================================================

    /**
     * Get the Mime Version value added to the message. This value is typically
     * "1.0" and is used to indicate the MIME compliant message version
     *
     * @return the Mime version string
     */
    public String getMimeVersion() {
        return mimeVersion;
    }

    /**
     * Set the version of MIME used in the message. This value of the mime
     * version is added to the MIME message value
     *
     * @param mimeVersion
     *            the MIME version to specify.
     */
    public void setMimeVersion(String mimeVersion) {
        this.mimeVersion = mimeVersion;
    }

    /**
     * Get a list of all the parts to be included in the message
     *
     * @return an enumeration of all the message's parts.
     */

    public Enumeration getPartsElements() {
        return parts.elements();
    }

    /**
     * Remove a part from the message using its index into the parts vector.
     *
     * @param index
     *            the index of the part to remove in the parts vector
     */
    public void removePart(int index) {
        // removeElement drops the first element equal to the one at index, using equals().
        parts.removeElement(parts.elementAt(index));
    }

    /**
     * Add a MimeAttachmentPart object to the message
     *
     * @param part
     *            the part to add.
     * @return index of the newly added part
     */
    public int addPart(MimeAttachmentPart part) {
        parts.addElement(part);
        return parts.size() - 1;
    }

    /**
     * Set a file include in this message as an attachment. file specified is
     * read in as an attachment
     *
     * @param filename
     *            the file to read in as an attachment
     *
     * @return index of the newly added file attachment
     * @exception IOException
     *                - If there's a problem reading the file
     */
    public int addFile(String filename) throws IOException {
        return addFileObject(new File(filename));
    }

    /**
     * Set a file include in this message as an attachment. file specified is
     * read in as an attachment
     *
     * @param attach
     *            the file to read in as an attachment
     * @return index of newly added file attachment
     * @exception IOException
     *                - If there's a problem reading the file
     */
    public int addFileObject(File attach) throws IOException {
        if (attach.exists() == false) {
            throw new IOException("File " + attach.getName()
                    + " does not exist!");
        }
        // The stream is handed to the attachment part and not closed here. read() closes each part
        // after draining it.
        FileInputStream fis = new FileInputStream(attach);
        int iSlashIndex = attach.getName().lastIndexOf("/");
        String filename = null;
        if (iSlashIndex >= 0) {
            filename = attach.getName().substring(iSlashIndex);
        } else {
            filename = attach.getName();
        }
        return addStreamPart(fis, filename, attach.length());
    }

    /**
     * Add a new attachment to the end of the parts vector with the given input
     * stream and file name.
     *
     * @param inputStream
     *            input stream to read attachment from
     * @param name
     *            name of the attachment
     * @param length
     *            length of the attachment stream
     * @return index of newly added stream part
     */
    public int addStreamPart(InputStream inputStream, String name, long length) {
        // The part receives the boundary value current at this moment.
        parts.addElement(new MimeAttachmentPart(inputStream, name, length,
                getBoundary()));
        return parts.size() - 1;
    }

    //=================================================================
    // Body or primary message part operations
    //=================================================================

    /**
     * Set the String as the body of the message, converted to a byte[] and
     * written to the message with MIME header.
     *
     * @param msg
     *            written as the body of the message
     *
     */

    public void setBodyText(String msg) {
        // Converted with the platform default charset.
        setBodyBytes(msg.getBytes());
    }

    /**
     * Set the bytes of the body to be written to the message. Does not add
     * mime-encoding to message, only adds plain text bytes.
     *
     * @param msg
     *            bytes to be written as the body of the message
     *
     */
    public void setBodyBytes(byte[] msg) {
        // A null array clears the body rather than failing.
        if (msg != null) {
            bodyPart = new MimeContentPart(new ByteArrayInputStream(msg), msg.length,
                    getBoundary());
            messageLength = msg.length;
        } else {
            bodyPart = null;
            messageLength = 0;
        }
    }

    /**
     * Set the bytes of the body after encoding it to be written to the message.
     * The headers provided are added to the mime part.
     *
     * @param msg
     *            bytes to be written as the body of the message
     * @param headers
     *            MIME headers used to encode the body
     * @exception ConfigException
     *                - problem encoding the message
     */
    public void setBodyEncoded(byte[] msg, InternetHeaders headers)
            throws ConfigException {
        if (msg != null) {

            bodyPart = new MimeContentPart(new ByteArrayInputStream(msg),
                    msg.length, getBoundary());
            bodyPart.setHeader(headers);
            messageLength = msg.length;
        } else {
            bodyPart = null;
            messageLength = 0;
        }
    }

    /**
     * Set the bytes of the body to be written to the message after encoding for
     * transport. The header provided is a string of MIME text headers added to
     * the mime part.
     *
     * @param msg
     *            bytes to be written as the body of the message
     * @param mimeHeader
     *            header string representation of the MIME headers for this the
     *            body
     * @exception ConfigException
     *                - problem encoding the message
     */
    public void setBodyWithHeader(byte[] msg, String mimeHeader)
            throws ConfigException {
        if (msg != null) {

            bodyPart = new MimeContentPart(new ByteArrayInputStream(msg), msg.length,
                    getBoundary());
            try {
                bodyPart.setHeaderText(mimeHeader);
            } catch (IOException e) {
                throw new ConfigException(e.getMessage());
            }
            messageLength = msg.length;
        } else {
            bodyPart = null;
            messageLength = 0;
        }
    }

    /**
     * Set the InputStream to be read and returned as the body of the message.
     *
     * @param in
     *            to be read as the body of the message
     * @param length
     *            number of bytes expected to be returned from the body stream
     *
     */
    public void setBodyStream(InputStream in, long length) {
        // The caller's length is taken as the body size for messageLength. The stream is not
        // checked for null.
        bodyPart = new MimeContentPart(in, length, getBoundary());
        messageLength = length;
    }

    /**
     * Return the bodyPart regardless of its type as returned by
     * getContentType()
     *
     * @return the MimeContentPart assumed to be the body portion of the current
     *         message.
     */

    public InputStream getBodyStream() {
        // Returns the part itself. Reading from it consumes the body that read() would otherwise
        // emit.
        return bodyPart;
    }

    //=================================================================
    // Methods for all the object headers
    //=================================================================

    /**
     * Set to true if the message header should be fully created
     *
     * @param fullHeader
     *            whether to write the full message header in getContent()
     *
     */
    public void setFullHeader(boolean fullHeader) {
        this.fullHeader = fullHeader;
    }

    /**
     * Set the contentType value for the message. If the multipart boolean is
     * set, the contentType is always overidden with some form of a multipart
     * content-type header by getContent().
     *
     * @param contentType
     *            the contentType string for the message
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Get the contentType header value. If none was set, one is derived from
     * the body and parts and stored.
     *
     * @return the contentType string for the message
     */
    public String getContentType() {
        // Once derived, the value is stored. Later changes to the body or parts do not update it
        // unless setContentType(null) is called first.
        if (contentType != null) {
            return contentType;
        } else {
            if (parts.size() > 1 || (bodyPart != null && parts.size() > 0)) {
                if (contentType == null) {
                    setContentType("multipart/mixed; boundary=\""
                            + getBoundary() + "\"");
                } else {
                    if (contentType.toLowerCase().startsWith("multipart") == false) {
                        setContentType("multipart/mixed; boundary=\""
                                + getBoundary() + "\"");
                    }
                }
                setMultipart(true);
            } else if (parts.size() == 0) {
                // A body alone, or no content at all, defaults to text/plain.
                setContentType("text/plain");
            } else {
                // This is a local that shadows the field. The field, set through setContentType(),
                // is what the method returns.
                String contentType = "text/plain";
                String ct[] = ((MimeAttachmentPart) parts.elementAt(0))
                        .getContentTypes();
                StringBuffer sb = new StringBuffer();

                if (ct != null && ct.length > 0) {
                    for (int i = 0; i < ct.length; i++) {
                        // Every entry, the last included, is followed by CRLF. Entries "a" and "b"
                        // give "a\r\nb\r\n".
                        sb.append(ct[i] + "\r\n");
                    }
                    contentType = sb.toString();
                }
                setContentType(contentType);
            }
        }
        return contentType;
    }

    /**
     * Method to add a textual header to the list of additional message headers.
     *
     * @param header
     *            the header to be added to the message
     */
    public void addHeader(String header) {
        extraHeaders.addElement(header);
    }

    /**
     * Method to remove a textual header from the list of additional message
     * headers.
     *
     * @param header
     *            the header to remove from the message
     */
    public void removeHeader(String header) {
        extraHeaders.removeElement(header);
    }

    /**
     * Get a list of any other unmanaged headers being added to the message.
     *
     * @return the list of additional headers added to the message
     *
     */
    public Vector getExtraHeaders() {
        return extraHeaders;
    }

    //=================================================================
    // Helper Methods
    //=================================================================

    /**
     * Make sure the headerStream has been initialized.
     */
    protected void ensureHeaderStream() throws IOException {
        if (headerStream == null) {
            // Default-charset bytes, the same conversion getLength() uses, so the counted length
            // matches the bytes read.
            headerStream = new ByteArrayInputStream(getContent().getBytes());
        }
    }

}
