package unnamed;

/**
 * Thrown when a file cannot be attached.  The code tells why:
 * 1 the file does not exist, 2 it cannot be read, 3 the maximum post size
 * is exceeded, 4 the maximum message size is exceeded, 5 it is already
 * attached.
 */
public class AttachmentException extends Exception {
    private final int errorCode;

    public AttachmentException(int errorCode) {
        super("Attachment error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
