/*
 * Chooses the AST visitor that gathers a statement's table sources: the KSQL visitor whenever
 * configuration enables KSQL, otherwise the MySQL visitor for MySQL and TDSQL.
 */
package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.sharding.sql.visitor.ksql.KSqlTableVisitor;
import kd.bos.xdb.sharding.sql.visitor.mysql.MySqlTableVisitor;

public interface TableVisitor extends SQLASTVisitor {
	public static TableVisitor create(DBType dbType) {
		if (XDBConfig.get().isUseKSQL()) {
			return new KSqlTableVisitor();
		}
		// Any other database type throws UnsupportedOperationException.
		switch (dbType) {
		case mysql:
		case tdsql:
			return new MySqlTableVisitor();
		default:
			throw new UnsupportedOperationException(BosRes.get("bos-xdb", "TableVisitor_0", "不支持db类型:{0} ", dbType));
		}

	}
	/**
	 * Uses the database type of the current connection holder.
	 */
	static TableVisitor create() {
		return create(ConnectionProvider.get().getConnectionHolder().getDBType());
	}

	List<SQLExprTableSource> getTableSources();
}
