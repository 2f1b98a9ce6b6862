package kd.bos.xdb.ext;

/**
 * Marks SQL text as written in the database's own dialect, so it is passed on as it is and not
 * translated from KSQL. The mark is a head comment, which the database ignores.
 */
public final class KSQL {

    public static final String DIALECT_HINT = "/*dialect*/";

    private KSQL() {
    }

    public static String dialect(String sql) {
        if (sql == null || isDialect(sql)) {
            return sql;
        }
        return DIALECT_HINT + sql;
    }

    public static boolean isDialect(String sql) {
        return sql != null && sql.trim().startsWith(DIALECT_HINT);
    }
}
