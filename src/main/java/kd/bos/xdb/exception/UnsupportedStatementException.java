package kd.bos.xdb.exception;

/**
 * A statement the sharding layer does not support.
 */
public class UnsupportedStatementException extends XdbException {

    private static final long serialVersionUID = 1L;

    public UnsupportedStatementException(String message) {
        super(message);
    }
}
