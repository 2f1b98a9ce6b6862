package kd.bos.xdb.log;

/**
 * Receives the sharding SQL log entries instead of the default log (XDBLog.setSqlLogger).
 */
public interface SqlLogger {
    void logMessage(String message);
}
