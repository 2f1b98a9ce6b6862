package kd.bos.xdb.ext;

import kd.bos.xdb.datasource.DBType;

/**
 * Translates KSQL text into the SQL of a database type. The caller hands one in through
 * XDBConfig.get().setKSqlTransfer when KSQL mode is off.
 */
public interface KSQLTransfer {
    String trans(String sql, DBType dbType);
}
