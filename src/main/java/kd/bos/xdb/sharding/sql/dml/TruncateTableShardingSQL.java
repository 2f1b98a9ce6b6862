/*
 * Expands a TRUNCATE on a logical sharded table into one TRUNCATE per physical table, plus the PK
 * index table when the strategy is not a ChildrenStrategy and its config indexes PKs. sharding
 * parses the original SQL again, then for each target table overwrites the first table source of
 * that one statement object, serializes it and pairs the text with a database route. Because the
 * same object is reused, each string is taken before the next rewrite.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLTruncateStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.children.ChildrenStrategy;
import kd.bos.xdb.tablemanager.TableName;

/**
 * TRUNCATE TABLE分表实现
 *
 */
public class TruncateTableShardingSQL extends DMLShardingSQL {

	public TruncateTableShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}

	@Override
	public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
		// Parsed again from the original SQL text and params; this statement is the one whose
		// table source is overwritten below.
		SQLStatement truncateStmt = reParseStatement();
		List<String> optTableList = getOperateTableList(strategy);
		ShardingSQL[] ret = new ShardingSQL[optTableList.size()];
		int i = 0;
		for(String tableName : optTableList) {
	        String sql = genDML(tableName, truncateStmt);
	        String dbRoute = XDBConfig.getShardingConfigProvider().getMainConfig(TableName.of(tableName).getOriginalName()).getOptions().getIndexRoute().getRoute(tableName);
	        // TRUNCATE carries no parameters, so params are null.
	        ShardingSQL ss = new FinalShardingSQL(new SQLInfo(dbRoute, sql, null, true), tableName);
	        ret[i++] = ss;
		}
		return ret;
	}
	
	private SQLStatement reParseStatement() {
		StatementInfo shardingStmtInfo = SQLParser.parse(stmtInfo.getSQLInfo().isShardingSQL(), stmtInfo.getSQLInfo().getSql(), stmtInfo.getSQLInfo().getParams());
		return shardingStmtInfo.getSQLStatement();
	}
	
	private String genDML(String shardingTable, SQLStatement stmt) {
		SQLTruncateStatement truncateStmt = (SQLTruncateStatement)stmt;
		truncateStmt.getTableSources().get(0).setExpr(SQLUtil.wrapSQLTableName(shardingTable));
		return truncateStmt.toString();
	}
	
	private List<String> getOperateTableList(ShardingStrategy strategy) {
		List<String> optTableList = new ArrayList<>();
		TableName tn = TableName.of(strategy.getConfig().getTable());
		// The PK table comes first; for example two sharding tables with PK indexing give three
		// statements.
		if(!(strategy instanceof ChildrenStrategy) && strategy.getConfig().isIndexPK()) {
			optTableList.add(tn.getPKTable());
		}
		optTableList.addAll(Arrays.asList(strategy.getAllShardingTables(true)));
		// The table manager's cache for the logical table is cleared while the target list is
		// built.
		XDBConfig.getTableManager().clearCahce(tn.getOriginalName());
		return optTableList;
	}
	
	@Override
	protected boolean isFullShardingValueRequired() {
		// Truncating every table needs no sharding values.
		return false;
	}

	@Override
	protected ConditionExprList collectConditionExprs() {
		// TRUNCATE has no conditions, so a shared empty list is returned.
		return empty;
	}
	
	private static final ConditionExprList empty = new ConditionExprList();
}
