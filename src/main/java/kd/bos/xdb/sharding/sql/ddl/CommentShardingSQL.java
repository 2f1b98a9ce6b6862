/*
 * Turns one parsed COMMENT ON statement into a list of statements, one for each physical table
 * that belongs to a sharded main table. sharding gets the target tables from getOperateTableList:
 * the prototype table, then the original snapshot table, then the strategy's sharding tables. For
 * each target it renders the text with genDDL and routes it with the main table's index route. A
 * statement for a prototype table is also repeated once for every archive route. genDDL only reads
 * the parsed statement, so every target gets the same comment.
 */
package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLCommentStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingIndexRoute;
import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 为分片表添加注释的SQL
 */
public class CommentShardingSQL extends ShardingSQL{

	public CommentShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}
	
	@Override
	public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
		SQLCommentStatement sqlCommentStatement = (SQLCommentStatement)stmtInfo.getSQLStatement();
		
		// The order of this list sets the order of the returned statements.
		List<String> optTableList = getOperateTableList(strategy);
		
		TableName mainTableName = TableName.of(strategy.getConfig().getTable());
		// One index route, looked up by the main table's original name, serves every target table.
		ShardingIndexRoute indexRoute = XDBConfig.getShardingConfigProvider().getMainConfig(mainTableName.getOriginalName()).getOptions().getIndexRoute();
		Set<String> archiveRoutes = indexRoute.getAllArchiveRoutes();
		
		// Three is only the starting capacity; the list grows with the number of targets and
		// archive routes.
		List<ShardingSQL> retList = new ArrayList<>(3);
		for(String tableName : optTableList) {
			String sql = genDDL(tableName, sqlCommentStatement);
			String dbRoute = indexRoute.getRoute(tableName);
			ShardingSQL ss = new FinalShardingSQL(new SQLInfo(dbRoute, sql, null, true), tableName);
			retList.add(ss);
			//分单原型表
			if(TableName.of(tableName).isPrototypeTable()) {
				// If there are no archive routes, a prototype table gets only its primary
				// statement.
				for(String archiveRoute : archiveRoutes) {
					ShardingSQL archiveShardingSQL = new FinalShardingSQL(new SQLInfo(archiveRoute, sql, null, true), tableName);
					retList.add(archiveShardingSQL);
				}
			}
		}
		
		// Example: with two sharding tables, one archive route and only the prototype name counted
		// as a prototype table, the result holds five statements: two for the prototype, one for
		// the snapshot and one for each sharding table.
		return retList.toArray(new ShardingSQL[retList.size()]);

	}
	
	private List<String> getOperateTableList(ShardingStrategy strategy) {
		List<String> optTableList = new ArrayList<String>();
		
		TableName tn = TableName.of(strategy.getConfig().getTable());
		
		optTableList.add(tn.getPrototypeTable());
		optTableList.add(tn.getOriginalsnapTable());
		
		// This passes false, the same argument DDLShardingSQL uses for every statement except
		// drop_table.
		String[] tableNames = strategy.getAllShardingTables(false);
		optTableList.addAll(Arrays.asList(tableNames));
		
		return optTableList;
	}

	private String genDDL(String shardingTable, SQLCommentStatement stmt) {
		StringBuilder stringBuilder = new StringBuilder();
		
		stringBuilder.append("COMMENT ON ");//the whole sql is COMMENT ON TABLE|COLUMN name.[column] IS 'text';

		SQLCommentStatement.Type type = stmt.getType();
		
		SQLExprTableSource on = stmt.getOn();
		// Any type other than TABLE is rendered as a column comment.
		if(type == SQLCommentStatement.Type.TABLE){
			stringBuilder.append("TABLE ");
			//the table name
			stringBuilder.append(SQLUtil.wrapSQLTableName(shardingTable));
		}else {
			// For a column comment the target must be a table.column property expression, or this
			// cast throws ClassCastException.
			SQLPropertyExpr propertyExpr = (SQLPropertyExpr) on.getExpr();
			// Only the column name is kept, and the original owner table is replaced by the
			// physical table name.
			String column = propertyExpr.getName();//column name
			stringBuilder.append("COLUMN ");
			//表名.列名
			stringBuilder.append(SQLUtil.wrapSQLTableName(shardingTable)).append(".").append(column);
		}
		
		//IS 'text'
		stringBuilder.append(" IS ").append(stmt.getComment());
		
		// Example: for a column comment on column c, target T gives "COMMENT ON COLUMN " + wrapped
		// T + ".c IS " + the comment expression.
		return stringBuilder.toString();
	}
}
