/* Stand-in for the platform's kd.bos.logging.Log (not served by any registry): only the members this project calls. */
package kd.bos.logging;

/**
 * Logger handed out by {@link LogFactory}. Messages may carry slf4j "{}" placeholders.
 */
public interface Log {

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void warn(String msg, Throwable t);

    void error(String msg, Throwable t);
}
