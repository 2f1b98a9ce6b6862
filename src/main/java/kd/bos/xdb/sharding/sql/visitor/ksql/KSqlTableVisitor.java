package kd.bos.xdb.sharding.sql.visitor.ksql;

import kd.bos.xdb.sharding.sql.visitor.mysql.MySqlTableVisitor;

/**
 * Collects the table sources of a KSQL statement (parsed with the MySQL dialect, see SQLParser) in
 * the order they are visited, as MySqlTableVisitor does.
 */
public class KSqlTableVisitor extends MySqlTableVisitor {
}
