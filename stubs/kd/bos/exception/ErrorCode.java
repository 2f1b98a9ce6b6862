/* Stand-in for the platform's kd.bos.exception.ErrorCode (not served by any registry): only the members this project calls. */
package kd.bos.exception;

import java.io.Serializable;

/**
 * An error code and its message pattern ({0}, {1}, ... take the exception's arguments).
 */
public class ErrorCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
