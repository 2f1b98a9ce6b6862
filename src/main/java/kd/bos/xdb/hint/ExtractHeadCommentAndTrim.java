package kd.bos.xdb.hint;

import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * Reads the comments that open a SQL text: the dialect mark, the no-sharding hint and a sharding
 * hint, and trims the text. The sharding hint is taken out of the text. The dialect mark and the
 * no-sharding hint stay: the first must still reach the database, and the second keeps the text
 * apart from the same SQL without it in the parse cache, where it is recorded as non-sharding.
 */
public class ExtractHeadCommentAndTrim {
    private final MetricsCollector mc;
    private String sql;
    private boolean dialect;
    private boolean noShardingHint;
    private ShardingHintContext shardingHintContext;

    public ExtractHeadCommentAndTrim(MetricsCollector mc) {
        this.mc = mc;
    }

    public void extract(String sql) {
        dialect = false;
        noShardingHint = false;
        shardingHintContext = null;
        if (sql == null) {
            this.sql = null;
            return;
        }
        StringBuilder kept = new StringBuilder();
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (!sql.startsWith("/*", i)) {
                break;
            }
            int end = sql.indexOf("*/", i + 2);
            if (end < 0) {
                break;
            }
            String comment = sql.substring(i, end + 2);
            if (comment.equals(KSQL.DIALECT_HINT)) {
                dialect = true;
                kept.append(comment);
            } else if (comment.equals(NoShardingHint.HINT)) {
                noShardingHint = true;
                kept.append(comment);
            } else if (comment.startsWith(ShardingHintContext.COMMENT_PREFIX)) {
                shardingHintContext = ShardingHintContext
                        .parse(comment.substring(ShardingHintContext.COMMENT_PREFIX.length(), comment.length() - 2));
            } else {
                // Any other comment belongs to the statement and ends the head.
                break;
            }
            i = end + 2;
        }
        this.sql = kept.append(sql.substring(i).trim()).toString();
        if (mc != null) {
            if (dialect) {
                mc.sqlFeature().setDialect(true);
            }
            if (noShardingHint) {
                mc.sqlFeature().setWithNoShardingHint(true);
            }
        }
    }

    /**
     * @return the SQL without the sharding hint comment, trimmed
     */
    public String getSql() {
        return sql;
    }

    public boolean isWithNoShardingHint() {
        return noShardingHint;
    }

    /**
     * @return the sharding hint carried in the head comment, or null
     */
    public ShardingHintContext getShardingHintContext() {
        return shardingHintContext;
    }
}
