/*
 * Turns one KSQL "if exists" statement on a sharded table into one statement per target shard
 * table, with parameters rewritten per shard. The constructor rejects dropping the table or any of
 * its sharding columns. sharding() reads the WHERE clause of the condition query, asks the
 * strategy for shard groups and renders the statement once per group through genSQL. For DDL it
 * also emits statements for the prototype table, each of its archive routes and the original snap
 * table. genSQL edits the shared statement tree and restores it in finally, so each call leaves
 * the tree as it found it.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.KSQLIfExistsStatement;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableDropColumnItem;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableItem;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelect;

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
import kd.bos.xdb.xpm.metrics.action.sharding.spec.IfExistsSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class IfExistsShardingSQL extends DMLShardingSQL {

	/**
	 * Compared exactly against ShardingFieldValue fields; ConditionInfo fields are lowercased
	 * before they are looked up against the subset taken from these.
	 */
	private static final String ksqlTabNameKeys = "ksql_tabname,ksql_col_tabname,ksql_cons_tabname";
	private static final Set<String> ksqlTabNameKeySet = new HashSet<String>(
			Arrays.asList(ksqlTabNameKeys.split(",")));

	/**
	 * Validation runs at construction, so a forbidden statement fails before any routing work is
	 * done.
	 */
	public IfExistsShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
		limitDropTabOrChgShardField((KSQLIfExistsStatement) stmtInfo.getSQLStatement());
	}

	/**
	 * Only the first inner statement is checked. A DROP TABLE there always throws without any
	 * config lookup, and its message appends the first table source's name. For ALTER TABLE only
	 * drop-column items are checked, and only when the table has a sharding config; other alter
	 * items pass.
	 */
	private void limitDropTabOrChgShardField(KSQLIfExistsStatement stmt) {
		List<SQLStatement> sqlStatementList = stmt.getStatements();
		if (!sqlStatementList.isEmpty()) {
			SQLStatement sqlStatement = sqlStatementList.get(0);
			if (sqlStatement instanceof SQLDropTableStatement) {
				// 不允删除分片表
				throw new LimitedSQLException(XDBErrorCode.xdbDeleteShardingTable,
						BosRes.get("bos-xdb", "IfExistsShardingSQL_0", "不允许删除分片表，请先删除分片配置。",
								new Object[0]) + ((SQLDropTableStatement) sqlStatement).getTableSources().get(0).getName().toString());
			} else if (sqlStatement instanceof SQLAlterTableStatement) {
				ShardingConfigProvider scp = ShardingEngineFactory.get().getShardingConfigProvider();
				// alter table
				ShardingConfig config = scp.getConfig(((SQLAlterTableStatement) sqlStatement).getTableSource().getName().toString());
				// 分表
				if (config != null) {
					Set<String> fields = new HashSet<String>(Arrays.asList(config.getShardingFields()));
					List<SQLAlterTableItem> alterItems = ((SQLAlterTableStatement) sqlStatement).getItems();
					for (SQLAlterTableItem alterItem : alterItems) {
						if (alterItem instanceof SQLAlterTableDropColumnItem) {
							for (SQLName sqlName : ((SQLAlterTableDropColumnItem) alterItem).getColumns()) {
								// The field from PropertyInfo, not the raw SQLName text, is what
								// gets matched against the configured sharding fields.
								PropertyInfo pi = PropertyInfo.of(sqlName, true);
								if (fields.contains(pi.getField())) {
									throw new LimitedSQLException(XDBErrorCode.xdbDeleteShardingColumn,
											BosRes.get("bos-xdb", "IfExistsShardingSQL_1", "不允许删除分片属性: ", new Object[0]) + sqlName);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected boolean isFullShardingValueRequired() {
		// This flag goes to strategy.shardingGroups, so routing may use partial sharding values
		// from the condition.
		return false;
	}

	@Override
	protected ConditionExprList collectConditionExprs() {
		ConditionExprList ce = new ConditionExprList();
		KSQLIfExistsStatement stmt = (KSQLIfExistsStatement) stmtInfo.getSQLStatement();

		// If the condition's first child is not a SELECT, or the query has no WHERE, the list
		// stays empty. Only the first query block's WHERE is used.
		List<SQLObject> childrens = stmt.getCondition().getChildren();
		if (!childrens.isEmpty() && childrens.get(0) instanceof SQLSelect) {
			SQLSelect condition = (SQLSelect) childrens.get(0);
			SQLExpr where = condition.getFirstQueryBlock().getWhere();
			if (where != null) {
				ce.add(where);
			}
		}
		return ce;
	}

	@Override
	public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
		/** 收集where表达式中的condition */
		ConditionExprList ce = collectConditionExprs();

		ConditionShardingSQL.Pair<ParamsGroup, List<ConditionInfo>> pair = mapParamsGroup(ce);

		List<ConditionInfo> allCI = pair.getValue();
		ParamsGroup pg = pair.getKey();
		ShardingGroupTable[] groups = strategy.shardingGroups(pg, isFullShardingValueRequired());
		// With no groups nothing is produced, not even the DDL prototype or snap statements.
		if (groups.length == 0) {
			return new ShardingSQL[0];
		}
		// The first group's sharding values are reused below for the prototype and snap groups and
		// for detecting table-name keys.
		List<ShardingFieldValue> fieldValues = groups[0].getFieldValues();
		// The capacity is only a hint; the DDL branch can add more than one extra statement.
		List<ShardingSQL> ret = new ArrayList<>(groups.length + 1);

		for (ShardingGroupTable group : groups) {
			SQLInfo shardedSQLInfo = genSQL(group, allCI, shardingSourceTable);
			ShardingSQL shardingSQL = genShardingSQL(shardedSQLInfo, group.getShardingTable());
			ret.add(shardingSQL);
		}
		// tablename
		String originalTableName = shardingSourceTable.getName();
		TableName tableName = TableName.of(originalTableName);
		KSQLIfExistsStatement ifStmt = (KSQLIfExistsStatement) stmtInfo.getSQLStatement();
		SQLStatement execStmt = ifStmt.getStatements().get(0);
		// Only DDL also reaches the prototype table, its archive copies and the original snap
		// table.
		if (execStmt instanceof SQLDDLStatement) {
			// 生成原型表和原型snap归档的
			String prototypeTable = tableName.getPrototypeTable();
			ShardingGroupTable prototypeGroup = new ShardingGroupTable(prototypeTable);
			for (ShardingFieldValue fieldValue : fieldValues) {
				prototypeGroup.addShardingFieldValue(fieldValue);
			}
			// The hint context carries the original table name, and genSQL copies it onto the
			// resulting SQLInfo.
			prototypeGroup.setIfExistsShardingHintContext(tableName.getOriginalName());
			SQLInfo prototypeSqlInfo = genSQL(prototypeGroup, allCI, shardingSourceTable);
			ShardingSQL prototypeShardingSQL = genShardingSQL(prototypeSqlInfo, prototypeTable);
			ret.add(prototypeShardingSQL);
			// 生成原型表的路由表
			Set<String> archiveRoutes = XDBConfig.getShardingConfigProvider()
					.getMainConfig(tableName.getOriginalName()).getOptions().getIndexRoute().getAllArchiveRoutes();
			// Each archive route gets the prototype's SQL, params and hint context unchanged, sent
			// to that route and still tagged with the prototype table. These statements share the
			// prototype's params array.
			for (String archiveRoute : archiveRoutes) {
				SQLInfo archiveSqlInfo = new SQLInfo(archiveRoute, prototypeSqlInfo.getSql(),
						prototypeSqlInfo.getParams(), true);
				archiveSqlInfo.setShardingHintContext(prototypeSqlInfo.getShardingHintContext());
				ShardingSQL archiveRrototypeShardingSQL = genShardingSQL(archiveSqlInfo, prototypeTable);
				ret.add(archiveRrototypeShardingSQL);
			}

			String originalsnapTable = tableName.getOriginalsnapTable();
			ShardingGroupTable originalsnapGroup = new ShardingGroupTable(originalsnapTable);
			for (ShardingFieldValue fieldValue : fieldValues) {
				originalsnapGroup.addShardingFieldValue(fieldValue);
			}
			originalsnapGroup.setIfExistsShardingHintContext(tableName.getOriginalName());
			SQLInfo originalsnapSqlInfo = genSQL(originalsnapGroup, allCI, shardingSourceTable);
			ShardingSQL originalsnapShardingSQL = genShardingSQL(originalsnapSqlInfo, originalsnapTable);
			ret.add(originalsnapShardingSQL);

		}

		// 条件中含表名类字段时，用各分片的表名替换对应参数
		Set<String> ks = new HashSet<String>(fieldValues.size());
		for (ShardingFieldValue fv : fieldValues) {
			if (ksqlTabNameKeySet.contains(fv.getField())) {
				ks.add(fv.getField());
			}
		}
		if (!ks.isEmpty()) {
			// 取到改变的参数，在params中用新表名替换
			// 注意有可能不止一个值
			boolean hasAlterValue = false;
			// Condition i is taken to correspond to parameter i; alterValue[i] marks parameters
			// whose condition field, lowercased, is one of the keys found above.
			boolean[] alterValue = new boolean[allCI.size()];
			for (int i = 0; i < alterValue.length; i++) {
				if (ks.contains(allCI.get(i).getField().toLowerCase())) {
					alterValue[i] = true;
					if (!hasAlterValue) {
						hasAlterValue = true;
					}
				}
			}

			if (hasAlterValue) {
				MetricsCollector mc = MetricsCollector.getCurrent();
				for (ShardingSQL ss : ret) {
					SQLInfo si = ss.getSQLInfo();
					TableName tn = TableName.of(ss.getShardingTables().get(0));
					// For example, an alias "t_a" with suffix "1" gives "t_a$1". It is derived
					// from each statement's first sharding table.
					String replaceTableName = tn.getAliasName() + "$" + tn.getSuffix();
					Object[] params = si.getParams();
					// Written to a copy because arrays can be shared between statements, such as
					// the archive copies of the prototype, and with the source SQLInfo.
					Object[] newParams = Arrays.copyOf(params, params.length);
					for (int j = 0; j < alterValue.length; j++) {
						if (alterValue[j]) {
							newParams[j] = replaceTableName;
						}
					}
					si.setParams(newParams);
					// 记录替换前后的参数
					if (mc.isActionMetricEnabled()) {
						// Both the params before rewriting and a further copy of the rewritten
						// ones are recorded, so later changes to newParams do not alter the
						// metric.
						mc.actionMetric().stat(
								new IfExistsSpan(si.getSql(), params, Arrays.copyOf(newParams, params.length)));
					}
				}
			}
		}
		// This runs last, on a copy of each statement's params (the statements can share one
		// array): any parameter equal to the source table name, ignoring case, becomes that
		// statement's own shard table name.
		replaceParams(originalTableName, ret);

		return ret.toArray(new ShardingSQL[ret.size()]);
	}

	/**
	 * Null params are skipped. A param matches when it is non-null and its String.valueOf text
	 * equals the source name ignoring case. Each statement's replacement is its own first sharding
	 * table.
	 */
	private void replaceParams(String originalTableName, List<ShardingSQL> ret) {
		for (ShardingSQL shadingSql : ret) {
			Object[] params = shadingSql.getSQLInfo().getParams();
			if (params == null) {
				continue;
			}
			params = params.clone();
			shadingSql.getSQLInfo().setParams(params);
			int paramIndex = 0;
			String shardingTable = shadingSql.getShardingTables().get(0);
			for (Object param : params) {
				if (param != null && originalTableName.equalsIgnoreCase(String.valueOf(param))) {
					params[paramIndex] = shardingTable;
				}
				paramIndex++;
			}
		}
	}

	@Override
	protected SQLInfo genSQL(ShardingGroupTable group, List<ConditionInfo> allCI, TableInfo shardingTable) {
		// Every call starts from the same source statement and params; the params array is not
		// copied here.
		SQLInfo sqlInfo = stmtInfo.getSQLInfo();
		SQLStatement stmt = stmtInfo.getSQLStatement();
		Object[] params = sqlInfo.getParams();
		expandSQLVariant(stmt, params);

		ShardingUnreplace unreplace = null;
		/** 保存整个原始表达式，用于恢复stmt */
		SQLExpr originTableExpr = shardingTable.getSQLTableSource().getExpr();
		try {
			/** 替换表名 */
			shardingTable.getSQLTableSource().setExpr(SQLUtil.wrapSQLTableName(group.getShardingTable()));

			// 替换下propertyExpr里的owner名称
			resolveSQLPropertyExprOwner(stmt);
			unreplace = replaceWhenGenSQL(stmt, shardingTable.getSQLTableSource());
			// The route is found through the main config of the shard's original table, keyed by
			// the shard table name.
			String dbRoute = XDBConfig.getShardingConfigProvider()
					.getMainConfig(TableName.of(group.getShardingTable()).getOriginalName()).getOptions().getIndexRoute()
					.getRoute(group.getShardingTable());

			List<SQLStatement> sqlStatementList = ((KSQLIfExistsStatement) stmt).getStatements();
			if (!sqlStatementList.isEmpty()) {
				SQLStatement sqlStatement = sqlStatementList.get(0);
				// Index DDL needs a per-shard index name, so it is rendered by the helpers below
				// instead of directly.
				if (sqlStatement instanceof SQLCreateIndexStatement) {
					SQLInfo ret = getCreateIndexSQLInfo((KSQLIfExistsStatement) stmt, shardingTable, params, dbRoute);
					ret.setShardingHintContext(group.getShardingHintContext());
					return ret;
				} else if (sqlStatement instanceof SQLDropIndexStatement) {
					SQLInfo ret = getDropIndexSQLInfo((KSQLIfExistsStatement) stmt, shardingTable, params, dbRoute);
					ret.setShardingHintContext(group.getShardingHintContext());
					return ret;
				}
			}
			// The returned SQLInfo holds the source params array itself; later rewrites in
			// sharding() clone before writing.
			SQLInfo ret = new SQLInfo(dbRoute, stmt.toString(), params, true);
			ret.setShardingHintContext(group.getShardingHintContext());
			return ret;
		} finally {
			/** 恢复替换 */
			if (unreplace != null) {
				unreplace.unreplace();
			}
			/** 恢复整个表达式 */
			shardingTable.getSQLTableSource().setExpr(originTableExpr);

			resolveSQLPropertyExprOwner(stmt);
		}

	}

	/**
	 * Renders the statement with a shard-specific index alias and then restores the original name.
	 * Any param equal to the original index name, ignoring case, is replaced in a clone. For
	 * example, with index "idx_a", a param "IDX_A" becomes the alias that AliasManager gives for
	 * this shard table. With null params the SQLInfo gets null.
	 */
	private SQLInfo getCreateIndexSQLInfo(KSQLIfExistsStatement stmt, TableInfo shardingTable, Object[] params,
			String dbRoute) {
		Object[] cloneParams = null;
		SQLCreateIndexStatement sqlStatement = (SQLCreateIndexStatement) stmt.getStatements().get(0);
		String orignalIndexName = sqlStatement.getName().toString();

		String shardingTableName = shardingTable.getSQLTableSource().getName().toString();
		String shardingIndexName = AliasManager.get().getIndexAliasName(shardingTableName, orignalIndexName);
		sqlStatement.setName(new SQLIdentifierExpr(shardingIndexName));
		if (params != null) {
			cloneParams = params.clone();
			for (int i = 0; i < cloneParams.length; i++) {
				String paramStr = String.valueOf(cloneParams[i]);
				if (orignalIndexName.equalsIgnoreCase(paramStr)) {
					cloneParams[i] = shardingIndexName;
				}
			}
		}
		// Must render before the name is restored, or the SQL would carry the original index name.
		String sql = stmt.toString();
		sqlStatement.setName(new SQLIdentifierExpr(orignalIndexName));
		return new SQLInfo(dbRoute, sql, cloneParams, true);
	}

	/**
	 * Same steps as getCreateIndexSQLInfo, but the index name comes from and is restored through
	 * the drop-index statement's index-name accessor.
	 */
	private SQLInfo getDropIndexSQLInfo(KSQLIfExistsStatement stmt, TableInfo shardingTable, Object[] params,
			String dbRoute) {
		Object[] cloneParams = null;
		SQLDropIndexStatement sqlStatement = (SQLDropIndexStatement) stmt.getStatements().get(0);
		String orignalIndexName = sqlStatement.getIndexName().toString();

		String shardingTableName = shardingTable.getSQLTableSource().getName().toString();
		String shardingIndexName = AliasManager.get().getIndexAliasName(shardingTableName, orignalIndexName);
		sqlStatement.setIndexName(new SQLIdentifierExpr(shardingIndexName));
		if (params != null) {
			cloneParams = params.clone();
			for (int i = 0; i < cloneParams.length; i++) {
				String paramStr = String.valueOf(cloneParams[i]);
				if (orignalIndexName.equalsIgnoreCase(paramStr)) {
					cloneParams[i] = shardingIndexName;
				}
			}
		}
		String sql = stmt.toString();
		sqlStatement.setIndexName(new SQLIdentifierExpr(orignalIndexName));
		return new SQLInfo(dbRoute, sql, cloneParams, true);
	}
}
