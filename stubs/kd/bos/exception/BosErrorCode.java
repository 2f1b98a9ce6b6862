/* Stand-in for the platform's kd.bos.exception.BosErrorCode (not served by any registry): only the members this project calls. */
package kd.bos.exception;

public final class BosErrorCode {

    private BosErrorCode() {
    }

    public static final ErrorCode paramError = new ErrorCode("bos.paramError", "{0}");

    public static final ErrorCode mqException = new ErrorCode("bos.mqException", "{0}");
}
