/*
 * Wraps one parsed Druid statement with its source SQL info, collects the statement's table
 * sources, join sources and EXISTS expressions by running three AST visitors over it, and
 * classifies it into a StatementType. The constructor fills the lists before it classifies the
 * statement, and an unrecognised statement kind makes construction throw
 * UnsupportedStatementException. shardingSQL then turns the recorded type into the matching
 * ShardingSQL object, passing this instance so that object can read the statement, the lists and
 * the SQL info.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLExistsExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.statement.KSQLIfExistsStatement;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLCommentStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLEXECStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLTruncateStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.exception.UnsupportedStatementException;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.ddl.AlterTableShardingSQL;
import kd.bos.xdb.sharding.sql.ddl.CommentShardingSQL;
import kd.bos.xdb.sharding.sql.ddl.CreateIndexShardingSQL;
import kd.bos.xdb.sharding.sql.ddl.CreateTableShardingSQL;
import kd.bos.xdb.sharding.sql.ddl.DropIndexShardingSQL;
import kd.bos.xdb.sharding.sql.ddl.DropTableShardingSQL;
import kd.bos.xdb.sharding.sql.dml.DeleteShardingSQL;
import kd.bos.xdb.sharding.sql.dml.ExecShardingSQL;
import kd.bos.xdb.sharding.sql.dml.IfExistsShardingSQL;
import kd.bos.xdb.sharding.sql.dml.InsertShardingSQL;
import kd.bos.xdb.sharding.sql.dml.SelectShardingSQL;
import kd.bos.xdb.sharding.sql.dml.TruncateTableShardingSQL;
import kd.bos.xdb.sharding.sql.dml.UpdateShardingSQL;
import kd.bos.xdb.sharding.sql.visitor.MySqlExistsVisitor;
import kd.bos.xdb.sharding.sql.visitor.MySqlJoinTableVisitor;
import kd.bos.xdb.sharding.sql.visitor.TableVisitor;

public class StatementInfo {
	private final SQLInfo sqlInfo;
	private final SQLStatement stmt;
	/**
	 * Holds the tables found by the table visitor, each with its position among the kept sources;
	 * getTableInfos hands out this same list, so a caller holding it sees the clear and refill
	 * done by refreshTableInfo.
	 */
	private List<TableInfo>	tableInfos		= new ArrayList<>();
	/**
	 * Like tableInfos, refilled in place by refreshTableInfo and returned as the same list by its
	 * getter.
	 */
	private List<SQLJoinTableSource> joinTableInfos	= new ArrayList<>();
	private List<SQLExistsExpr> existsExprs	= new ArrayList<>();
	/**
	 * Set once by init from the constructor and never null afterwards, because init either assigns
	 * a type or throws.
	 */
	private StatementType statementType;

	/**
	 * Construction throws if the current database type has no table visitor (from
	 * refreshTableInfo) or if the statement kind is not supported (from init).
	 */
	public StatementInfo(SQLInfo sqlInfo, final SQLStatement stmt) {
		this.sqlInfo = sqlInfo;
		this.stmt = stmt;
		this.refreshTableInfo();
		this.init();
	}

	/**
	 * Rebuilds all three lists from the current AST, so it can be called again after the statement
	 * has been rewritten; clearing first keeps entries from piling up across calls.
	 */
	public void refreshTableInfo() {
		tableInfos.clear();
		joinTableInfos.clear();
		existsExprs.clear();
		// The visitor is chosen from the KSQL configuration flag and the current connection's
		// database type.
		TableVisitor visitor = TableVisitor.create();
		stmt.accept(visitor);
		// pos counts only kept sources, so for the sources t1, UDT_INTTABLE(?), t2 the two tables
		// get positions 0 and 1.
		int pos = 0;
		for (SQLExprTableSource tableSource : visitor.getTableSources()) {
			// 内部udt表不参与分表
			if (tableSource.getExpr() instanceof SQLMethodInvokeExpr
				&& ("UDT_INTTABLE(?)" .equals(tableSource.getExpr().toString().toUpperCase())
						|| "UDT_VARCHARTABLE(?)".equals(tableSource.getExpr().toString().toUpperCase())
						|| "UDT_NVARCHARTABLE(?)".equals(tableSource.getExpr().toString().toUpperCase()))) {
				// The match is on the upper-cased call text, so udt_inttable(?) is skipped too,
				// but only when the call has a single placeholder argument.
				continue;
			}
			// Sources with a null table name are left out as well and do not consume a position.
			if (null == tableSource.getTableName())
				continue;
			tableInfos.add(new TableInfo(tableSource, pos++));
		}

		// Join sources and EXISTS expressions are always collected with the MySQL visitors,
		// whichever table visitor was chosen above.
		final MySqlJoinTableVisitor joinVisitor = new MySqlJoinTableVisitor();
		stmt.accept(joinVisitor);
		joinTableInfos.addAll(joinVisitor.getJoinTableSources());

		final MySqlExistsVisitor existsVisitor = new MySqlExistsVisitor();
		stmt.accept(existsVisitor);
		existsExprs.addAll(existsVisitor.getExistList());
	}

	/**
	 * DDL is checked first, and comment statements count as DDL through isDDL; a DDL statement not
	 * listed in this branch throws without reaching the DML checks.
	 */
	private void init() {
		if (isDDL()) {
			if (stmt instanceof SQLDropTableStatement) {
				statementType = StatementType.drop_table;
			} else if (stmt instanceof SQLCreateTableStatement) {
				statementType = StatementType.create_table;
			} else if (stmt instanceof SQLAlterTableStatement) {
				statementType = StatementType.alter_table;
			} else if (stmt instanceof SQLCreateIndexStatement) {
				statementType = StatementType.create_index;
			} else if (stmt instanceof SQLDropIndexStatement) {
				statementType = StatementType.drop_index;
			} else if (stmt instanceof SQLCommentStatement) {
				statementType = StatementType.comment;
			} else {
				throw new UnsupportedStatementException(//
						BosRes.get("bos-xdb", "StatementInfo_0", "语句不支持分片功能:{0}", sqlInfo));
			}
		} else if (stmt instanceof SQLSelectStatement) {
			statementType = StatementType.select;
		} else if (stmt instanceof SQLUpdateStatement) {
			statementType = StatementType.update;
		} else if (stmt instanceof SQLDeleteStatement) {
			statementType = StatementType.delete;
		} else if (stmt instanceof SQLInsertStatement) {
			statementType = StatementType.insert;
		} else if (stmt instanceof KSQLIfExistsStatement) {
			statementType = StatementType.if_exists;
		} else if (stmt instanceof SQLEXECStatement) {
			statementType = StatementType.exec;
		} else if (stmt instanceof SQLTruncateStatement) {
			statementType = StatementType.truncate;
		} else {
			throw new UnsupportedStatementException(//
					BosRes.get("bos-xdb", "StatementInfo_0", "语句不支持分片功能:{0}", sqlInfo));
		}
	}

	/**
	 * Builds a new ShardingSQL on every call; the default branch is reached only for a
	 * StatementType constant that has no case here.
	 */
	public ShardingSQL shardingSQL() {
		switch (statementType) {
		case select:
			return new SelectShardingSQL(this);
		case insert:
			return new InsertShardingSQL(this);
		case update:
			return new UpdateShardingSQL(this);
		case delete:
			return new DeleteShardingSQL(this);
		case create_table:
			return new CreateTableShardingSQL(this);
		case alter_table:
			return new AlterTableShardingSQL(this);
		case drop_table:
			return new DropTableShardingSQL(this);
		case create_index:
			return new CreateIndexShardingSQL(this);
		case drop_index:
			return new DropIndexShardingSQL(this);
		case if_exists:
			return new IfExistsShardingSQL(this);
		case exec:
			return new ExecShardingSQL(this);
		case truncate:
			return new TruncateTableShardingSQL(this);
		case comment:
			return new CommentShardingSQL(this);
		default:
			throw new UnsupportedStatementException(//
					BosRes.get("bos-xdb", "StatementInfo_0", "语句不支持分片功能:{0}", sqlInfo));
		}
	}

	public SQLStatement getSQLStatement() {
		return stmt;
	}

	/**
	 * Counting comment statements as DDL is what sends them into the DDL branch of init.
	 */
	public boolean isDDL() {
		return stmt instanceof SQLDDLStatement || stmt instanceof SQLCommentStatement;
	}

	public boolean isCreate() {
		return stmt instanceof SQLCreateStatement;
	}

	public boolean isDelete() {
		return stmt instanceof SQLDeleteStatement;
	}

	/**
	 * @return the tableInfos
	 */
	public List<TableInfo> getTableInfos() {
		return tableInfos;
	}

	/**
	 * @return the joinTableInfos
	 */
	public List<SQLJoinTableSource> getJoinTableInfos() {
		return joinTableInfos;
	}

	public List<SQLExistsExpr> getExistsExprs() {
		return existsExprs;
	}

	/**
	 * @return the sqlInfo
	 */
	public SQLInfo getSQLInfo() {
		return sqlInfo;
	}

	/**
	 * @return the statementType
	 */
	public StatementType getStatementType() {
		return statementType;
	}

	@Override
	public String toString() {
		return sqlInfo.toString();
	}
}
