/*
 * Shards EXEC-style statements such as rename, alter column, primary-key and index changes on a
 * sharded table. The constructor rejects a table rename and any change to a configured sharding
 * column before sharding starts. sharding renders one statement per sharding group from the
 * strategy, then one for the prototype table, a copy of that for each archive route, and one for
 * the original snapshot table. The prototype and snapshot groups copy the field values of the
 * first group. genSQL renders all of these from the single shared parsed statement: it swaps in
 * the physical table and index names, and puts the table name back in a finally block.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.KSQLPAlterColumnStatement;
import com.alibaba.druid.sql.ast.statement.KSQLPAlterPKStatement;
import com.alibaba.druid.sql.ast.statement.KSQLPDropIdxStatement;
import com.alibaba.druid.sql.ast.statement.KSQLPModifyObjectNameStatement;
import com.alibaba.druid.sql.ast.statement.SQLEXECIndex;
import com.alibaba.druid.sql.ast.statement.SQLEXECStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.exception.XDBErrorCode;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.sharding.ShardingFieldValue;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.PropertyInfo;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.condition.ConditionShardingSQL;
import kd.bos.xdb.sharding.sql.condition.ShardingUnreplace;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.tablemanager.AliasManager;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 处理包含EXEC语法的SQL
 */
public class ExecShardingSQL extends DMLShardingSQL{

	public ExecShardingSQL(StatementInfo statementInfo) {
		super(statementInfo);
		
		// Because validation runs in the constructor, a forbidden statement fails as soon as this
		// object is created.
		limitDropTabOrChgShardField((SQLEXECStatement)stmtInfo.getSQLStatement());
	}
	
	/**
	 * 修改表名、索引相关的操作，禁止对分片表进行
	 */
	private void limitDropTabOrChgShardField(SQLEXECStatement stmt) {

		SQLExprTableSource tableSource = stmt.getTableSource();
		SQLExpr column = null;
		if(stmt instanceof KSQLPModifyObjectNameStatement) {
			// A rename of the table itself is always rejected, whether or not the table has a
			// sharding config.
			if( ((KSQLPModifyObjectNameStatement)stmt).isAlterTable() ) { 
				throw new LimitedSQLException(XDBErrorCode.xdbDeleteShardingTable, BosRes.get("bos-xdb", "ExecShardingSQL_0", "不允许删除分片表，请先删除分片配置。", new Object[0]) + stmt.getTableSource().getName().getSimpleName());
			}
			// For a rename that is not a table rename, the renamed column is checked against the
			// sharding fields below.
			column = ((KSQLPModifyObjectNameStatement)stmt).getColumn();
		}
		if(stmt instanceof KSQLPAlterPKStatement) {
		}
		if(stmt instanceof KSQLPDropIdxStatement) {
		}
		if(stmt instanceof KSQLPAlterColumnStatement) {
			column = ((KSQLPAlterColumnStatement)stmt).getColumn();
		}
		
		//检查是否对分片属性进行删除
		ShardingConfigProvider scp = ShardingEngineFactory.get().getShardingConfigProvider();
		ShardingConfig config = scp.getConfig(tableSource.getName().toString());
		// No check is made when no column was found or the table has no sharding config.
		if(column == null || config == null) {
			return;
		}
		
		Set<String> fields = new HashSet<>(Arrays.asList(config.getShardingFields()));
		// The column expression is reduced to a field name through PropertyInfo before it is
		// matched against the configured sharding fields.
		PropertyInfo pi = PropertyInfo.of(column, true);
		if(fields.contains(pi.getField())) {
			throw new LimitedSQLException(XDBErrorCode.xdbDeleteShardingColumn, BosRes.get("bos-xdb", "ExecShardingSQL_1", "不允许删除分片属性: ", new Object[0]) + column);
		}
	}

	@Override
	public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
		ConditionExprList ce = collectConditionExprs();
		// mapParamsGroup receives the empty list from collectConditionExprs, so no WHERE values
		// take part in grouping.
		ConditionShardingSQL.Pair<ParamsGroup, List<ConditionInfo>>  pair = mapParamsGroup(ce);
		
		List<ConditionInfo> allCI = pair.getValue();
		ParamsGroup pg = pair.getKey();
		
		List<ShardingSQL> ret = new ArrayList<>(16);
		ShardingGroupTable[] groups = strategy.shardingGroups(pg, isFullShardingValueRequired());

		List<ShardingFieldValue> fieldValues = new ArrayList<>();
		
		// Only the first group's field values are kept; with no groups the list stays empty, and
		// the prototype and snapshot groups get no values.
		boolean isFirst = true;
		for(ShardingGroupTable group : groups) {
			
			if(isFirst) {
				fieldValues = group.getFieldValues();
				isFirst = false;
			}
			
			SQLInfo shardedSQLInfo = genSQL(group, allCI, shardingSourceTable);
			ShardingSQL shardingSQL = genShardingSQL(shardedSQLInfo, group.getShardingTable());
			
			ret.add(shardingSQL);			
		}
		
		//拼裝分單原型語句
		String originalTableName = shardingSourceTable.getName();
		TableName tableName = TableName.of(originalTableName);
		String prototypeTable = tableName.getPrototypeTable();
		
		ShardingGroupTable prototypeGroup = new ShardingGroupTable(prototypeTable);
		for(ShardingFieldValue fieldValue : fieldValues) {
			prototypeGroup.addShardingFieldValue(fieldValue);
		}
		// The hint context is keyed on the original table name, and the snapshot group below does
		// the same.
		prototypeGroup.setIfExistsShardingHintContext(tableName.getOriginalName());
		
		SQLInfo prototypeSqlInfo = genSQL(prototypeGroup, allCI, shardingSourceTable);
		ShardingSQL prototypeShardingSQL = genShardingSQL(prototypeSqlInfo, prototypeTable);
		
		ret.add(prototypeShardingSQL);
		
		//对分单表添加路由
		Set<String> archiveRoutes = XDBConfig.getShardingConfigProvider().getMainConfig(tableName.getOriginalName()).getOptions().getIndexRoute().getAllArchiveRoutes();
		// Each archive copy reuses the prototype SQL, parameters and hint context; only the route
		// is different.
		for(String archiveRoute : archiveRoutes) {
			SQLInfo archiveSqlInfo = new SQLInfo(archiveRoute, prototypeSqlInfo.getSql(), prototypeSqlInfo.getParams(), true);
			archiveSqlInfo.setShardingHintContext(prototypeSqlInfo.getShardingHintContext());
			ShardingSQL archiveRrototypeShardingSQL = genShardingSQL(archiveSqlInfo, prototypeTable);
			ret.add(archiveRrototypeShardingSQL);
		}
		
		//拼装快照原表语句
		String originalsnapTable = tableName.getOriginalsnapTable();
		
		ShardingGroupTable originalsnapGroup = new ShardingGroupTable(originalsnapTable);
		for(ShardingFieldValue fieldValue : fieldValues) {
			originalsnapGroup.addShardingFieldValue(fieldValue);
		}
		originalsnapGroup.setIfExistsShardingHintContext(tableName.getOriginalName());
		
		SQLInfo originalsnapSqlInfo = genSQL(originalsnapGroup, allCI, shardingSourceTable);
		ShardingSQL originalsnapSQL = genShardingSQL(originalsnapSqlInfo, originalsnapTable);
		
		ret.add(originalsnapSQL);
		
		// Example: three sharding groups and two archive routes give 3 + 1 + 2 + 1 = 7 statements.
		return ret.toArray(new ShardingSQL[ret.size()]);
	}

	@Override
	protected boolean isFullShardingValueRequired() {
		return false;
	}

	@Override
	protected ConditionExprList collectConditionExprs() {
		return new ConditionExprList();
	}

	@Override
	protected SQLInfo genSQL(ShardingGroupTable group, List<ConditionInfo> allCI, TableInfo shardingTable) {
		SQLInfo sqlInfo = stmtInfo.getSQLInfo();
		SQLStatement stmt = stmtInfo.getSQLStatement();
		Object[] params = sqlInfo.getParams();

		// expandSQLVariant is applied to the shared statement before any name is replaced.
		expandSQLVariant(stmt, params);
		
		ShardingUnreplace unreplace = null;
		// The original table expression is saved because the same statement is reused for every
		// group and must be restored after each render.
		SQLExpr originTableExpr = shardingTable.getSQLTableSource().getExpr();
		try {
			
			// 更换表名为分表
			shardingTable.getSQLTableSource().setExpr(SQLUtil.wrapSQLTableName(group.getShardingTable()));
			// resolveSQLPropertyExprOwner runs after this swap and again after the restore in
			// finally.
			resolveSQLPropertyExprOwner(stmt);
			
			unreplace = replaceWhenGenSQL(stmt, shardingTable.getSQLTableSource());
			
			String orignalIndexName = null;
			
			//替换索引名
			if(stmt instanceof SQLEXECIndex) {
				// The original index name is kept so it can be put back right after rendering.
				orignalIndexName = ((SQLEXECIndex)stmt).getIndexName().toString();
				
				// After the swap, the table source's name is the physical table name, so the alias
				// is looked up for that table.
				String shardingTableName = shardingTable.getSQLTableSource().getName().toString();
				String shardingIndexName = AliasManager.get().getIndexAliasName(shardingTableName, orignalIndexName);
				
				((SQLEXECIndex)stmt).setIndexName(new SQLIdentifierExpr(shardingIndexName));
			}
			
			// The text is produced while both the table name and the index name are replaced.
			String sql = stmt.toString();
			
			//生成SQL后还原索引名
			if(stmt instanceof SQLEXECIndex) {
				((SQLEXECIndex)stmt).setIndexName(new SQLIdentifierExpr(orignalIndexName));
			}
			//获取分片路由
			String dbRoute = XDBConfig.getShardingConfigProvider().getMainConfig(TableName.of(group.getShardingTable()).getOriginalName()).getOptions().getIndexRoute().getRoute(group.getShardingTable());
			
			SQLInfo ret = new SQLInfo(dbRoute, sql, params, true);
			ret.setShardingHintContext(group.getShardingHintContext());
			
			return ret;
		}finally {
			// The alias swap is undone before the table expression, the reverse of the order in
			// which they were applied.
			if(unreplace != null) {
				unreplace.unreplace();
			}
			
			shardingTable.getSQLTableSource().setExpr(originTableExpr);
			resolveSQLPropertyExprOwner(stmt);
		}
	}	
	
}
