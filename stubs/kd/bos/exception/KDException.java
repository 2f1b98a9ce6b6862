/* Stand-in for the platform's kd.bos.exception.KDException (not served by any registry): only the members this project calls. */
package kd.bos.exception;

import java.text.MessageFormat;

/**
 * Runtime exception carrying an {@link ErrorCode}. Its message is the code's pattern formatted
 * with the arguments; the codes here use "{0}", so the caller's text is the message unchanged.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return args == null || args.length == 0 ? null : String.valueOf(args[0]);
        }
        String pattern = errorCode.getMessage();
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        if ("{0}".equals(pattern)) {
            // Keeps the text exactly, with no number formatting or quote handling.
            return String.valueOf(args[0]);
        }
        return MessageFormat.format(pattern, args);
    }
}
