/*
 * Base class for DDL statements, such as index or primary-key changes, that must be replayed on
 * every physical table of a sharded table. sharding parses the original SQL again, builds the list
 * of target tables, asks the subclass's genDDL for each table's text, and routes it through the
 * main table's index route. A statement for a prototype table is also repeated for each archive
 * route. For drop_table the target list grows to include the map table, the PK table and the
 * sharding tables fetched with true, and the table cache is cleared.
 */
package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingIndexRoute;
import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.children.ChildrenStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 处理索引、主键变更等DDL动作的SQL
 */
public abstract class DDLShardingSQL extends ShardingSQL{

	public DDLShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}
	
	@Override
	public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
		// genDDL works on the statement from this fresh parse of the original SQL text and
		// parameters, not on the one held in stmtInfo.
		SQLDDLStatement ddlStmt = reParseStatement();
		
		List<String> optTableList = getOperateTableList(strategy);
		
		TableName mainTableName = TableName.of(strategy.getConfig().getTable());
		ShardingIndexRoute indexRoute = XDBConfig.getShardingConfigProvider().getMainConfig(mainTableName.getOriginalName()).getOptions().getIndexRoute();
		Set<String> archiveRoutes = indexRoute.getAllArchiveRoutes();
		
		List<ShardingSQL> retList = new ArrayList<>(3);
		for(String tableName : optTableList) {
			String sql = genDDL(tableName, ddlStmt);
			// Each physical table is routed on its own name, not on the main table's name.
			String dbRoute = indexRoute.getRoute(tableName);
			ShardingSQL ss = new FinalShardingSQL(new SQLInfo(dbRoute, sql, null, true), tableName);
			retList.add(ss);
			//分单原型表
			if(TableName.of(tableName).isPrototypeTable()) {
				for(String archiveRoute : archiveRoutes) {
					ShardingSQL archiveShardingSQL = new FinalShardingSQL(new SQLInfo(archiveRoute, sql, null, true), tableName);
					retList.add(archiveShardingSQL);
				}
			}
		}

		return retList.toArray(new ShardingSQL[retList.size()]);
	}
	
	private List<String> getOperateTableList(ShardingStrategy strategy) {
		List<String> optTableList = new ArrayList<String>();
		
		TableName tn = TableName.of(strategy.getConfig().getTable());
		
		optTableList.add(tn.getPrototypeTable());
		optTableList.add(tn.getOriginalsnapTable());
		
		String[] tableNames;
		
		// The cache is cleared while the list is being built, which is before any generated drop
		// statement has run.
		if(stmtInfo.getStatementType() == StatementType.drop_table) {
			tableNames = strategy.getAllShardingTables(true);
			
			if(strategy instanceof MapStrategy) {
				// A map table exists as a drop target only when the strategy is a MapStrategy.
				optTableList.add(tn.getMapTable());
			}

			//if not children table, remove the pk table
			if(!(strategy instanceof ChildrenStrategy) && strategy.getConfig().isIndexPK()) {
				optTableList.add(tn.getPKTable());
			}
			
			//drop时清除缓存
			XDBConfig.getTableManager().clearCahce(tn.getOriginalName());
		}else {
			// Statements other than drop_table pass false, which matches CommentShardingSQL.
			tableNames = strategy.getAllShardingTables(false);
		}
		
		// Sharding tables always come last, after the prototype, snapshot, map and PK tables.
		optTableList.addAll(Arrays.asList(tableNames));
		
		return optTableList;
	}

	/**
	 * Protected so that subclasses can supply the statement genDDL receives in a different way.
	 */
	protected SQLDDLStatement reParseStatement() {
		StatementInfo shardingStmtInfo = SQLParser.parse(stmtInfo.getSQLInfo().isShardingSQL(), stmtInfo.getSQLInfo().getSql(), stmtInfo.getSQLInfo().getParams());
		return (SQLDDLStatement)shardingStmtInfo.getSQLStatement();
	}
	
	/**
	 * Implementations must return the complete DDL text for the given physical table, built from
	 * the re-parsed statement.
	 */
	protected abstract String genDDL(String shardingTable, SQLDDLStatement stmt);
}
