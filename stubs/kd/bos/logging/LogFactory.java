/* Stand-in for the platform's kd.bos.logging.LogFactory (not served by any registry): only the members this project calls. */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands logging on to slf4j.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new Slf4jLog(LoggerFactory.getLogger(cls));
    }

    public static Log getLog(String name) {
        return new Slf4jLog(LoggerFactory.getLogger(name));
    }

    private static final class Slf4jLog implements Log {

        private final Logger logger;

        Slf4jLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isDebugEnabled();
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isInfoEnabled();
        }

        @Override
        public void debug(String msg, Object... args) {
            logger.debug(msg, args);
        }

        @Override
        public void info(String msg, Object... args) {
            logger.info(msg, args);
        }

        @Override
        public void warn(String msg, Object... args) {
            logger.warn(msg, args);
        }

        @Override
        public void warn(String msg, Throwable t) {
            logger.warn(msg, t);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.error(msg, t);
        }
    }
}
