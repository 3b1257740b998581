/*
 * Mutable holder for one MIME part: headers and body build up in StringBuffers, while content type
 * and charset are kept as plain strings.
 */
package unnamed;

class MimePartData {
    StringBuffer headers;
    StringBuffer body;
    short flags = 0;
    String contentType;
    String charset;


    void setContentType(String contenttype) {
        contentType = contenttype;
    }

    String getContentType() {
        return contentType;
    }

    /**
     * Appends without a separator, so the caller supplies any line breaks.
     */
    void appendBody(String passedbody) {
        body.append(passedbody);
    }

    String getCharset() {
        return charset;
    }

    MimePartData() {
        body = new StringBuffer();
        headers = new StringBuffer();
    }

    void setCharset(String charset) {
        this.charset = charset;
    }

    String getBody() {
        if (body != null) {
            return body.toString();
        }
        return "";
    }

    void appendHeader(String passedheader) {
        headers.append(passedheader);
    }

    int getBodyLength() {
        return body.length();
    }

    /**
     * Clears the buffer before appending, which replaces the body while keeping the same buffer.
     */
    void setBody(String passedbody) {
        body.setLength(0);
        body.append(passedbody);
    }

    String getHeaders() {
        if (headers != null) {
            return headers.toString();
        }
        return "";
    }
}
