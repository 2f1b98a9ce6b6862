package kd.bos.xdb.exception;

/**
 * The sharding layer's unchecked exception. The message is the caller's text, unchanged.
 */
public class XdbException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public XdbException(String message) {
        super(message);
    }

    public XdbException(String message, Throwable cause) {
        super(message, cause);
    }
}
