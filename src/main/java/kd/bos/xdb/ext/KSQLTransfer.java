package kd.bos.xdb.ext;

import kd.bos.xdb.datasource.DBType;

/**
 * Translates KSQL text into the SQL of a database type. The caller hands one in through
 * XDBConfig.get().setKSqlTransfer: with KSQL mode off, statements are translated with it; with
 * KSQL mode on, the KSQL table manager translates the primary-key tables it creates (it must be set).
 */
public interface KSQLTransfer {
    String trans(String sql, DBType dbType);
}
