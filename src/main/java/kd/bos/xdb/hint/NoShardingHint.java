package kd.bos.xdb.hint;

/**
 * A head comment that tells the sharding engine to run the SQL as written: the statement names
 * physical tables, or has already been routed. It is removed again before the SQL is executed.
 */
public final class NoShardingHint {

    public static final String HINT = "/*xdb:nosharding*/";

    private NoShardingHint() {
    }

    public static String genNoShardingSQL(String sql) {
        if (sql == null || hasNoShardingHint(sql)) {
            return sql;
        }
        return HINT + sql;
    }

    /**
     * Removes the hint from the head comments of sql; the rest of the text is kept as it is.
     */
    public static String removeNoShardingSQL(String sql) {
        if (sql == null) {
            return null;
        }
        int p = headIndexOf(sql);
        if (p < 0) {
            return sql;
        }
        return sql.substring(0, p) + sql.substring(p + HINT.length());
    }

    public static boolean hasNoShardingHint(String sql) {
        return sql != null && headIndexOf(sql) >= 0;
    }

    /**
     * Finds the hint among the comments that open sql, before the first SQL token.
     */
    private static int headIndexOf(String sql) {
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (sql.startsWith("/*", i)) {
                if (sql.startsWith(HINT, i)) {
                    return i;
                }
                int end = sql.indexOf("*/", i + 2);
                if (end < 0) {
                    return -1;
                }
                i = end + 2;
            } else {
                return -1;
            }
        }
        return -1;
    }
}
