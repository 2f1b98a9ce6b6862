/*
 * Builds and writes log text for sharding-related SQL when the xdb.log.sharding setting is on. Two
 * configuration observers keep the static flags in step with the settings. logSharding picks a
 * prefix by SQL kind, then adds the SQL, optional parameters, an extra message and timing. The
 * text goes to the installed SqlLogger or, when none is set, to the info log.
 */
package kd.bos.xdb;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.log.SqlLogger;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.util.ArrayUtil;

public class XDBLog implements XDBLogable {

    /**
     * 日志记录器
     */
    private static SqlLogger sqlLogger = null;

    /**
     * 输出分库分表SQL
     */
    public static boolean enableShardingOutSQL = false;

    /**
     * 输出带参数的SQL
     */
    public static boolean logWithParameter = false;

    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    static {
    	// Both flags start false and are set from configuration through these observer callbacks.
    	ConfigurationUtil.observeBoolean("xdb.log.sharding", false, v -> enableShardingOutSQL = v);

        ConfigurationUtil.observeBoolean("db.sql.out.withParameter", false, v -> logWithParameter = v);
    }

    public static void setSqlLogger(SqlLogger sqlLogger) {
        XDBLog.sqlLogger = sqlLogger;
    }
    
    public static void logSharding(SQLInfo ss, boolean forManager) {
    	logSharding(ss, forManager, null);
    }

    public static void logSharding(SQLInfo ss, boolean forManager, String appendMessage) {
    	logSharding(ss, forManager, appendMessage, 0);
    }

    /**
     * The shorter overloads end up here with ms 0 and, unless one is given, no extra message.
     */
    public static void logSharding(SQLInfo ss, boolean forManager, String appendMessage, long ms) {
        if (enableShardingOutSQL) {
            // 如果不是分库或分表的sql，且不记录无分库分表sql，直接返回
            // Manager SQL is always logged here; plain non-sharding SQL only when
            // isEnableLogNoShardingSQL is on.
            if ((!ss.isShardingSQL()) && (!forManager) && (!XDBConfig.get().isEnableLogNoShardingSQL())) {
                return;
            }
            // Skips building the text when no SqlLogger is installed and info logging is off.
            if (sqlLogger != null || log.isInfoEnabled()) {
                String prefix;
                // For example, a sharding SQL with a hint context and route "r1" starts with
                // "[Sharding-SQL]", then the context's toString, then "r1", each on its own line.
                // Manager SQL that is not sharding gets "[Sharding-Manager-SQL]" instead.
                if (ss.isShardingSQL()) {
                    prefix = "[Sharding-SQL]\n";
                    // 能获取到分库分表的context，说明是分库分表sql,记录和sql相关的线程变量
                    ShardingHintContext ctx = ss.getShardingHintContext();
                    if (ctx != null) {
                        prefix = prefix + ctx.toString() + '\n';
                    }
                    if (!StringUtils.isEmpty(ss.getDbRoute())) {
                        prefix = prefix + ss.getDbRoute() + '\n';
                    }
                } else if (forManager) {
                    prefix = "[Sharding-Manager-SQL]\n";
                } else {
                    prefix = "[NoSharding-SQL]\n";
                }

                StringBuilder sb = new StringBuilder(1024).append(prefix).append(ss.getSql());
                // Parameters are added on their own line only when the withParameter setting is on
                // and the array is non-empty.
                if (logWithParameter) {
                    Object[] params = ss.getParams();
                    if (params != null && params.length > 0) {
                        sb.append('\n');
                        sb.append(ArrayUtil.toParameterString(params));
                    }
                }
                if (appendMessage != null) {
                    sb.append('\n').append(appendMessage);
                }
                sb.append('\n');
                // Only a positive cost adds the timing part. For example, ms 12 gives
                // "#cost:12ms,time is:", then the current local time in the formatter's pattern,
                // then a trailing comma.
                if (ms > 0) {
                    sb.append("#cost:").append(ms).append("ms,time is:").append(dateTimeFormatter.format(LocalDateTime.now())).append(",");
                }
                if (sqlLogger != null) {
                    sqlLogger.logMessage(sb.toString());
                } else {
                    log.info(sb.toString());
                }
            }
        }
    }

}
