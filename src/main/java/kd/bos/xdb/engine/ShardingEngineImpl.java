/*
 * Routes a SQL statement and its parameters to physical shard tables. It strips a leading hint
 * comment and checks a per-route statement cache and the sharding config provider to decide
 * cheaply whether any referenced table is sharded; only then does it parse, rewrite and split the
 * statement into per-shard SQLInfo entries. For selects it first reworks ORDER BY, DISTINCT and
 * GROUP BY, guided by the SelectFeature, so that per-shard rows carry what merging needs.
 * Statement-level sharding walks tables main-first: the first sharded table splits the statement,
 * and each later table either follows a suffix already chosen or splits every partial result
 * again. Batch sharding routes the first parameter row in full and derives the other rows from it
 * when hints or an index lookup allow.
 */
package kd.bos.xdb.engine;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLOrderBy;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.KSQLIfExistsStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlCreateTableStatement;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.cache.global.DefaultShardingSQLCacheFactory;
import kd.bos.xdb.cache.global.ShardingSQLCache;
import kd.bos.xdb.cache.global.ShardingSQLCacheFactory;
import kd.bos.xdb.context.XDBContextImpl;
import kd.bos.xdb.engine.spec.SelfSharding;
import kd.bos.xdb.engine.spec.SelfShardingSQL;
import kd.bos.xdb.engine.spec.SpecUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.exception.UnsupportedStatementException;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.ExtractHeadCommentAndTrim;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.MergeFeatureVisitor;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.DefaultShardingConfigProvider;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.indexpk.BatchInsertIndexPKAction;
import kd.bos.xdb.sharding.indexpk.IndexPKStore;
import kd.bos.xdb.sharding.indexpk.QueryIndexPKAction;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.condition.ConditionShardingSQL;
import kd.bos.xdb.sharding.sql.ddl.DDLShardingSQL;
import kd.bos.xdb.sharding.sql.dml.DeleteShardingSQL;
import kd.bos.xdb.sharding.sql.dml.IfExistsShardingSQL;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.ExtractParameterPosition;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.ConditionVisitor;
import kd.bos.xdb.sharding.sql.visitor.ResolvePropertyOwnerVisitor;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.children.ChildrenStrategy;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.Ternary;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingEmptySpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingTableSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

class ShardingEngineImpl implements ShardingEngine, StatementShardingEngine, XDBLogable
{
	/**
	 * Read once when the class loads; here it only decides whether KSQL pre-checks run before
	 * parsing.
	 */
	private static final XDBConfig config = XDBConfig.get();
	
	/**
	 * Default cache factory and config provider; setup may replace either before use.
	 */
	private ShardingSQLCacheFactory ssf = new DefaultShardingSQLCacheFactory();
	private ShardingConfigProvider scp = new DefaultShardingConfigProvider();
	
	/**
	 * A null argument keeps the current value, so a caller can replace just one of the two
	 * collaborators.
	 */
	void setup(ShardingSQLCacheFactory ssf, ShardingConfigProvider scp) {
		if(ssf!=null) {
			this.ssf = ssf;
		}
		if(scp!=null) {
			this.scp = scp;
		}
	}
	
	/**
	 * Single-statement entry: passes a null comment extractor and a null parameter-position
	 * extractor, so the private overload trims the head comment itself and may bypass sharding for
	 * an archive route.
	 */
	@Override
	public ShardingResult sharding(String sql, Object[] params) {
		MetricsCollector mc = MetricsCollector.getCurrent();
		mc.sqlFeature().setSql(sql);
		
		ShardingResult sr = sharding(null, sql, params, ssf.getShardingSQLCache(), null, mc);

		// The shard SQL count is recorded only when the statement was really sharded.
		if (mc.sqlFeature().isSharding() && mc.isPerformanceMetricEnabled()) {
			mc.performanceMetric().setShardingSQLCount(sr.getSQLInfos().length);
		}

		// 分库分表存在，并且解析成功
		if (sr.getSQLInfos().length>0 && sr.getSQLInfos()[0].isShardingSQL()) {
			// For any statement other than a select, pending batch index-PK inserts are committed
			// before listeners are told about the result.
			if(sr.getStatementInfo().getStatementType() != StatementType.select) {
				BatchInsertIndexPKAction.commitActionIfPresent();
			}
			
			// Listeners are notified only when a context is bound to the current thread, and only
			// for sharded results.
			XDBContextImpl ctx = XDBContextImpl.get();
			if (ctx != null) {
				ctx.fireOnSharding(sr);
			}
		}
		
		return sr;
	}
	
	/**
	 * 批量更新时是否按照主键提前加载分片索引
	 */
	private boolean batchLoadShardingTableByPK(StatementInfo stmtInfo, List<Object[]> paramsList, ShardingResult[] srs)
	{
		// Qualifies only for a single-table UPDATE on a main sharded table whose WHERE holds
		// exactly one condition, an equality on the primary key or on an indexed field; every
		// other case returns false and leaves srs[1..] unset for batchSharding's other paths.
		if(stmtInfo.getStatementType() != StatementType.update) {
			return false;
		}
		
		SQLUpdateStatement stmt = (SQLUpdateStatement)stmtInfo.getSQLStatement();
		String updateTable = stmt.getTableName().toString();
		
		ShardingConfig tableConfig = XDBConfig.getShardingConfigProvider().getConfig(updateTable);
		
		int N = paramsList.size();
		if(!(tableConfig instanceof MainTableConfig) || stmtInfo.getTableInfos().size() != 1 || stmt.getWhere() == null) {
			return false;
		}
		
		SQLExpr conditionExp = stmt.getWhere();
		ConditionVisitor cv = new ConditionVisitor();
		conditionExp.accept(cv);
		List<ConditionInfo> cis = cv.getConditionInfos();
		if(cis.size() != 1) {
			return false;
		}
		
		String pkField = ((AbstractShardingStrategy)tableConfig.getShardingStrategy()).getPKField();		
		String field = cis.get(0).getField();
		boolean isEffective = false;
		
		// The primary key is looked up under the index column fpk, while an indexed field keeps
		// its own name.
		if (pkField.equals(field)) {
				field = "fpk";
				isEffective = true;
		} else if (tableConfig.getOptions().getIndexNameSet().contains(field)) {
			isEffective = true;
		}
		
		FilterType filterType = cis.get(0).getFilterType();
		
		if(filterType != FilterType.eq || !isEffective) {
			return false;
		}
		
		List<Object> pks = new ArrayList<>(paramsList.size());
		// The key value is taken from the last parameter of each row. Example: UPDATE t SET a=?,
		// b=? WHERE fid=? has 3 parameters, so seg is 2 and the third value of each row is the
		// key.
		int seg = paramsList.get(0).length - 1;
		for(int i = 0; i < N; ++i) {
			pks.add(paramsList.get(i)[seg]);
		}
		
		// One query covers the keys of all rows, bypassing the index cache, and maps each key to
		// the set of shard indexes where it was found.
		Map<Object, Set<Long>> pkIndexMap = QueryIndexPKAction._queryShardingIndexWithoutCache(updateTable,
				field, pks);
		
		// Starts at 1 because row 0 was already routed in full into srs[0].
		for(int i = 1; i < N; ++i) {
			Object pk = paramsList.get(i)[seg];
			
			//PK不存在，直接使用第一条sql路由
			Long[] pkIndexs = {-1L};
			if(null != pkIndexMap.get(pk)) {
				Set<Long> pkIndexSet = pkIndexMap.get(pk);
				pkIndexs = pkIndexSet.toArray(new Long[pkIndexSet.size()]);
			} 
			// Each row reuses row 0's rewritten result with its own parameters and its own shard
			// index array; a key found in two shards yields two indexes.
			srs[i] = srs[0].shareShardingResult(paramsList.get(i),pkIndexs);
		}
		
		// True tells batchSharding that srs is now completely filled.
		return true;
	}
	
	//精准路由优化
	@Override
	public ShardingResult[] batchSharding(String sql, List<Object[]> paramsList) {
		
		MetricsCollector mc = MetricsCollector.getCurrent();
		mc.sqlFeature().setSql(sql);
		// An empty batch returns an empty array before any parsing or hint extraction.
		int N = paramsList.size();
		if(N == 0) {
			return new ShardingResult[0];
		}
		
		// The head comment is extracted once and the same extractor is passed for every row, so
		// one hint governs the whole batch.
		ExtractHeadCommentAndTrim ec = new ExtractHeadCommentAndTrim(mc);
		ec.extract(sql);
		sql = ec.getSql();
		
		// Filled while parsing the first row; sameExtract later applies the same parameter
		// positions to the other rows.
		ExtractParameterPosition ep = new ExtractParameterPosition();

		ShardingSQLCache sqlStmtCache = ssf.getShardingSQLCache();
		
		ShardingResult sr = sharding(ec, sql, paramsList.get(0), sqlStmtCache, ep, mc);
		// Returns null instead of an array when the first row is not routed to shards; this return
		// precedes the try, so no index-PK commit happens on this path.
		if (!sr.getSQLInfos()[0].isShardingSQL()) {
			return null;
		}

		try {
			ShardingResult[] srs = new ShardingResult[N];
			srs[0] = sr;
			
			// A hint from the SQL's head comment takes precedence over one bound to the thread.
			ShardingHintContext hintCtx = ec.getShardingHintContext();
			if(hintCtx == null) {
				hintCtx = ShardingHintContext.get();
			}
			
			// Bulk index lookup is tried only with no hint at all, when parameter extraction left
			// the count unchanged, and when neither an index field nor a sharding field is
			// updated; batchLoadShardingTableByPK comes last so it fills srs only after all the
			// other tests pass.
			boolean batchLoad = hintCtx == null && 
							    sr.getSQLInfos()[0].getParams().length == paramsList.get(0).length
							    && !mc.sqlFeature().isWithUpdateIndexField()
							    && !mc.sqlFeature().isWithUpdateShardingField()
							    && batchLoadShardingTableByPK(sr.getStatementInfo(), paramsList, srs);

			// 分成多条语句的insert不共享批量分片结果
			boolean allowBatch = !batchLoad && (sr.getSQLInfos().length == 1 || sr.getStatementInfo().getStatementType() != StatementType.insert);
			// Sharing the first row's result requires a hint that enables batch sharding and does
			// not ask to be skipped, and is refused when an index or sharding field is updated.
			boolean shareBatchSharding = allowBatch && hintCtx != null && !hintCtx.isSkipHint() && hintCtx.isBatchShardingEnabled()
																				&& !mc.sqlFeature().isWithUpdateIndexField()
																				&& !mc.sqlFeature().isWithUpdateShardingField();

			if (shareBatchSharding) {
				SQLInfo si0 = sr.getSQLInfos()[0];
				Object[] params0 = si0.getParams();
				// The rows are copied into a new ArrayList when the input is another list type or
				// when extracted parameters must be rewritten, so sameExtract works on this copy
				// and not on the caller's list.
				if(!(paramsList instanceof ArrayList) || ep.hasExtract()) {
					paramsList = new ArrayList<Object[]>(paramsList);
				}
					
				// Starting at row 1 applies the parameter extraction done on row 0 to every later
				// row.
				if(ep.hasExtract()) {
					ep.sameExtract(params0, paramsList, 1);
				}

				for(int i=1;i<N;++i) {
					srs[i] = sr.shareShardingResult(paramsList.get(i));
				}
			} else if(!batchLoad) {
				// Fallback: each remaining row is parsed and routed on its own; the iterator skips
				// row 0, and the batch context stays open across the loop and is closed by
				// try-with-resources.
				Iterator<Object[]> iter = paramsList.iterator();
				iter.next();
				
				try (BatchShardingContext bctx = BatchShardingContext.create()) {
					for(int i=1;i<N;++i) {
						srs[i] = sharding(ec, sql, iter.next(), sqlStmtCache, null, mc);
					}
				}
			}
			
			// The count is taken from the first row's result only.
			if (mc.isPerformanceMetricEnabled()) {
				mc.performanceMetric().setShardingSQLCount(sr.getSQLInfos().length);
			}
			
			// Listeners receive the whole array of per-row results at once.
			XDBContextImpl ctx = XDBContextImpl.get();
			if (ctx != null) {
				ctx.fireOnSharding(srs);
			}
			
			return srs;
		} finally {
			// In finally, so pending index-PK inserts are committed even when routing a later row
			// throws; selects never commit.
			if(sr.getStatementInfo().getStatementType() != StatementType.select) {
				BatchInsertIndexPKAction.commitActionIfPresent();
			}
		}
	}

	/**
	 * Core routing: cheap exits (no cache, archive route, KSQL dialect, no-sharding hint, no
	 * enabled config, cached non-sharding), then parse, a decision on whether any table is
	 * sharded, select rewrites, parameter extraction, object resolution, and finally special, self
	 * or normal sharding. Parse time runs from entry until tsEndParse is set; the time after that
	 * is counted as sharding time.
	 */
	private ShardingResult sharding(ExtractHeadCommentAndTrim ec, String sql, Object[] params, ShardingSQLCache sqlStmtCache, ExtractParameterPosition ep, MetricsCollector mc) {
		Long tsEndParse = null;
		long tsBeginParse = System.currentTimeMillis();
		try {
			// Without a cache no routing is attempted and the SQL passes through unchanged.
			if(sqlStmtCache == null) {
				return ShardingResult.noShardingResult(new SQLInfo[] { new SQLInfo(sql, params, false) });
			}
			
			// ec is null only on the single-statement path; there an archive route skips sharding
			// entirely, and otherwise the head comment is trimmed here.
			if(ec == null) {
				if(ExtContext.useArchiveRoute()) {
					return ShardingResult.noShardingResult(new SQLInfo[] { new SQLInfo(sql, params, false) });
				}
				
				ec = new ExtractHeadCommentAndTrim(mc);
				ec.extract(sql);
				sql = ec.getSql();
			}
			
			// Cache entries are keyed by the connection's database route together with the trimmed
			// SQL, so the same text may be sharded on one route and not on another.
			String connDbRoute = ExtContext.get().getDBRoute();
			SQLStatement cachedSQLStmt = sqlStmtCache.get(connDbRoute, sql);
			if(cachedSQLStmt == null) {
				if(mc.isActionMetricEnabled()) {
					mc.actionMetric().incMissParseCacheTimes();
				}
				
				// With KSQL enabled, a KSQL-dialect statement, a no-sharding hint, or no enabled
				// sharding config is remembered as non-sharding, so the next call for this SQL
				// returns from the cache-hit branch below without these checks.
				if(!config.isUseKSQL()) {
					// 不启用KSQL，直接解析
				} else {
					boolean noSharding = KSQL.isDialect(sql)
							|| ec.isWithNoShardingHint()
							|| !scp.hasEnabledShardingConfig();
					
					if(noSharding) {
						sqlStmtCache.addNonSharding(connDbRoute, sql);
						return ShardingResult.noShardingResult(new SQLInfo[] { new SQLInfo(sql, params, false) });
					}
				}
			} else {
				if(mc.isActionMetricEnabled()) {
					mc.actionMetric().incHitParseCacheTimes();
				}
				
				// A cache hit may be a non-sharding marker, which passes the SQL through without
				// parsing.
				if(sqlStmtCache.isNonSharding(cachedSQLStmt)) {
					return ShardingResult.noShardingResult(new SQLInfo[] { new SQLInfo(sql, params, false) });
				}
			}

			try {				
				// First parse stage: enough to learn the statement type and the referenced tables.
				StatementInfo stmtInfo = SQLParser.parse1_stmtInfo(false, sql, params);
				
				boolean withoutSharding = true;
				// Only the first enabled sharded table decides: with no db route key, or one equal
				// to the connection's route, sharding proceeds; with a different route, sharding
				// proceeds only if both routes use the same database.
				for (TableInfo ti : stmtInfo.getTableInfos()) {
					ShardingConfig tableConfig = scp.getConfig(ti.getName());
					if (tableConfig == null || !tableConfig.isEnabled()) {
						continue;
					}
					
					withoutSharding = false;
					String dbRoute = tableConfig.getOptions().getDbRouteKey();
					if(StringUtils.isEmpty(dbRoute) || dbRoute.equalsIgnoreCase(connDbRoute)) {
						break;
					}
					
					// The external check runs in its own scope and is closed by
					// try-with-resources.
					try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.isUseTheSameDatabase")) {
						boolean isUseTheSameDatabase = xdbe.isUseTheSameDatabase(dbRoute, connDbRoute);
						if (!isUseTheSameDatabase) {
							withoutSharding = true;
						}
					}
					
					break;
				}
				
				// Remembered as non-sharding so later calls for the same SQL skip parsing.
				if (withoutSharding) {
					sqlStmtCache.addNonSharding(connDbRoute, sql);
					return ShardingResult.noShardingResult(new SQLInfo[] { new SQLInfo(sql, params, false) });
				}

				// 已经确定SQL进行分库分表，记录metric，并准备分库分表
				mc.sqlFeature().setSharding(true);
				mc.sqlFeature().setStatementType(stmtInfo.getStatementType());
				
				// The hint parsed from the head comment is bound for the whole routing of this
				// statement and closed in the finally below.
				ShardingHintContext hintContext = ec.getShardingHintContext();
				
				// The sharding context lives for one statement; a prepare-sharding-index hint
				// makes it generate sharding indexes during routing.
				try (ShardingContext ctx = ShardingContext.create()) {
					if(hintContext != null) {
						hintContext.set();
						if(hintContext.isPrepareShardingIndex()) {
							ctx.setGenShardingIndexWhenSharding(true);
						}
					}
					
					ctx.setStatementType(stmtInfo.getStatementType());
					
					SelectFeature sf = null;
					// Select-only rewriting: the SelectFeature records limit, order, group,
					// distinct and aggregate facts that later steps change along with the
					// statement tree.
					if (stmtInfo.getStatementType() == StatementType.select) {
						MergeFeatureVisitor mfvisitor = new MergeFeatureVisitor(
								(SQLSelectStatement) stmtInfo.getSQLStatement());
						sf = mfvisitor.getSelectFeature();
						if (sf.hasLimit()) {
							// After the feature visitor runs, a limit causes the SQL text to be
							// regenerated from the statement tree so the stored text matches the
							// tree.
							stmtInfo.getSQLInfo().setSql(stmtInfo.getSQLStatement().toString());
						}
						
						// 处理OrderBy字段需补到select里面的情况
						if (sf.hasOrderBy() && !sf.hasGroupBy() && !sf.hasDistinct()) {
							// ORDER BY without GROUP BY or DISTINCT: every sort key not found in
							// the select list by expression text or alias is appended to it, on
							// each branch of a union. Example: SELECT a FROM t ORDER BY b becomes
							// SELECT a, b, so every shard returns the sort values.
							List<OrderByInfo.OrderByItem> orderItems = sf.getOrderByInfo().getOrderByItems();
							List<SQLSelectItem> selectItems = sf.getSelectItems();
							boolean added = false;

							/*
							 * 为防止是select * , 不再追加，因为select * 已经包含所有的select item
							 */
							if (selectItems.size() != 1 || !(selectItems.get(0).getExpr() instanceof SQLAllColumnExpr)) {

								for (OrderByInfo.OrderByItem item : orderItems) {
									// 匹配orderby的项目
									String orderByName = item.getField();
									if (isOrderByMiss(orderByName, selectItems)) {
										SQLSelectItem selectItem = new SQLSelectItem(item.getExpr());
										SQLSelect select = ((SQLSelectStatement) stmtInfo.getSQLStatement())
												.getSelect();
										if (select.getQuery() instanceof SQLUnionQuery) {
											SQLUnionQuery union = (SQLUnionQuery) select.getQuery();
											List<SQLSelectQuery> children = union.getChildren();
											for (SQLSelectQuery q : children) {
												((SQLSelectQueryBlock) q).addSelectItem(selectItem);
											}
										} else {
											select.getQueryBlock().addSelectItem(selectItem);
										}
										sf.addSQLSelectItem(selectItem);
										if (!added) {
											added = true;
										}
									}
								}
							}
							// The order-by info is rebuilt only when an item was appended, so its
							// references to select items stay current.
							if (added) {
								// 如果添加了新select item,需要重置orderby相关的数据
								sf.getOrderByInfo().resetSelectItemsAddOrderBy(sf.getSelectItems());
							}
							/*
							 * 处理具备distinct 参数的语句 需要在order by中补充select distinct的参数的order by
							 */
						} else if (sf.hasDistinct() && !sf.hasGroupBy() && !sf.hasAggregate()) {
							// DISTINCT without GROUP BY or aggregates, outside a union. When the
							// config allows it and every item is a plain or qualified column,
							// DISTINCT becomes GROUP BY of the existing sort keys followed by the
							// remaining select columns, with a matching ORDER BY. Example: SELECT
							// DISTINCT a, b ORDER BY b becomes GROUP BY b, a ORDER BY b, a.
							SQLSelect select = ((SQLSelectStatement) stmtInfo.getSQLStatement()).getSelect();
							if (!(select.getQuery() instanceof SQLUnionQuery)) {

								List<SQLSelectItem> selectItems = sf.getSelectItems();
								if (XDBConfig.isDistinctTransGroupby() && isAllFieldsCanTransform(selectItems)) {
									SQLSelectGroupByClause groupByClause = new SQLSelectGroupByClause();
									SQLOrderBy orderBy;
									if (sf.hasOrderBy()) {
										orderBy = select.getQueryBlock().getOrderBy();
										for (SQLSelectOrderByItem item : orderBy.getItems()) {
											groupByClause.addItem(item.getExpr());
										}
									} else {
										orderBy = new SQLOrderBy();
									}

									for (SQLSelectItem item : selectItems) {
										if (!isOrderByExist(orderBy, item)) {
											orderBy.addItem(item.getExpr());
											groupByClause.addItem(item.getExpr());
										}
									}
									// Clearing the distinct option and resetting the feature keep
									// the tree and SelectFeature consistent after the conversion.
									select.getQueryBlock().setDistionOption(0);
									select.getQueryBlock().setOrderBy(orderBy);
									select.getQueryBlock().setGroupBy(groupByClause);
									sf.resetDistinct();
									sf.setOrderByInfo(new OrderByInfo(orderBy.getItems(), selectItems));
									sf.setGroupByInfo(new GroupByInfo(groupByClause, selectItems));
								} else {

									// Otherwise DISTINCT stays and ORDER BY is extended with every
									// select column not already sorted. Example: SELECT DISTINCT
									// a, b with no ORDER BY gains ORDER BY a, b.
									SQLOrderBy orderBy = sf.hasOrderBy() ? select.getQueryBlock().getOrderBy()
											: new SQLOrderBy();
									for (SQLSelectItem item : selectItems) {
										if (!isOrderByExist(orderBy, item)) {
											orderBy.addItem(item.getExpr());
										}
									}
									select.getQueryBlock().setOrderBy(orderBy);
									sf.setOrderByInfo(new OrderByInfo(orderBy.getItems(), selectItems));
								}
							}
							/*
							 * 处理Group By语句
							 */
						} else if (sf.hasGroupBy()) {
							// GROUP BY outside a union: first record whether the requested order
							// already matches the grouping order (also true when there is no ORDER
							// BY); otherwise keep the original order-by info before it is
							// replaced.
							SQLSelect select = ((SQLSelectStatement) stmtInfo.getSQLStatement()).getSelect();
							if (!(select.getQuery() instanceof SQLUnionQuery)) {
								if (sf.hasOrderBy()) {
									// 判断orderby情况
									if (isGroupByAndOrderByItemsSame(sf)) {
										// 排序位置都是一致的时候设置为orderby一致
										sf.setGroupbyAndOrderbySame();
									} else {
										// 记录原始orderbyinfo
										sf.setOriginalOrderByInfo(new OrderByInfo(
												select.getQueryBlock().getOrderBy().getItems(), sf.getSelectItems()));
									}
								} else {
									// 如果本身就没有orderby
									sf.setGroupbyAndOrderbySame();
								}
								// The statement's ORDER BY is replaced by the group-by expressions
								// in group order. Example: GROUP BY a, b ORDER BY b becomes ORDER
								// BY a, b, with ORDER BY b kept as the original info.
								SQLOrderBy orderBy = new SQLOrderBy();
								for (GroupByInfo.GroupByItem item : sf.getGroupByInfo().getGroupByItems()) {
									orderBy.addItem(item.getExpr());
								}

								select.getQueryBlock().setOrderBy(orderBy);
								sf.setOrderByInfo(new OrderByInfo(orderBy.getItems(), sf.getSelectItems()));
							}
						}
					}

					// Second stage extracts parameters, recording positions in ep when one is
					// given; the third stage resolves objects into a new StatementInfo that is
					// flagged as sharding SQL.
					Ternary<SQLStatement, SQLInfo, Boolean> ternary = SQLParser.parse2_extractParameter(ep,
							stmtInfo.getSQLStatement(), sql, params);

					stmtInfo = SQLParser.parse3_resolveObject(ternary.getV1(), ternary.getV2());
					stmtInfo.getSQLInfo().setShardingSQL(true);

					// Parse time stops here; everything after is measured as sharding time.
					tsEndParse = System.currentTimeMillis();
					
					/*
					 * 解析减枝优化
					 */
					ShardingSQL shardingSQL = stmtInfo.shardingSQL();
					// Pruning runs only for condition-based sharding SQL that reports it supports
					// optimization.
					if( shardingSQL instanceof ConditionShardingSQL) {
						if (((ConditionShardingSQL) shardingSQL).isSupportOptimize()) {
							((ConditionShardingSQL) shardingSQL).optimize();
						}
					}
					// Precedence matters: a special sharding from SpecUtil wins, then a statement
					// that shards itself, and only then normal per-table sharding.
					Optional<SelfSharding> specSharding = SpecUtil.specSharding(stmtInfo, scp, sf);
					if(specSharding.isPresent()) {
						return specSharding.get().sharding(this, ctx);
					}

					//	自主控制sharding的SQL，比如：create table | select min max
					
					if (shardingSQL instanceof SelfShardingSQL) {
						SelfShardingSQL selfShardingSQL = (SelfShardingSQL) shardingSQL;
						if (selfShardingSQL.isSelfSharding()) {
							return selfShardingSQL.sharding(this, ctx);
						}
					}
					
					/*
					 * 正常sharding的SQL，比如：DDL|DML
					 */
					ShardingSQL[] sss = sharding(stmtInfo, false);
					// Each partial ShardingSQL is turned into its final executable SQLInfo, in the
					// same order.
					SQLInfo[] ret = new SQLInfo[sss.length];
					for (int i = 0; i < ret.length; i++) {
						ret[i] = FinalShardingSQL.finallyShardingSQL(sss[i]);
					}
					
					if (mc.isPerformanceMetricEnabled()) {
						mc.performanceMetric().incShardingSpent(System.currentTimeMillis() - tsEndParse);
					}
					
					// The result keeps the statement info and select feature alongside the shard
					// SQL for later use.
					return ShardingResult.shardingResult(ret, stmtInfo, sf);
				} finally {
					// The hint is closed even when routing throws, so it does not leak into the
					// next statement.
					if(hintContext != null) {
						hintContext.close();
					}
				}
			} catch (UnsupportedStatementException e) {
				// Without KSQL the hint does not skip parsing, so a hinted retry is refused.
				if (XDBConfig.get().isIgnoreUnsupportedStatement() && !ec.isWithNoShardingHint()) {
					// 如果发生未支持不解析语句错误时，忽略错误，直接按不分库分表处理，交给后端数据库
					log.warn(e.getMessage(), e);
					// The retry enters through the public method with the SQL marked by a
					// no-sharding hint, so it records the SQL in metrics again and trims the new
					// head comment.
					return sharding(NoShardingHint.genNoShardingSQL(sql), params);
				} else {
					throw e;
				}
			}
		} finally {
			// Parse time ends at tsEndParse or, after an early return or an exception, at the
			// current time.
			if (mc.isPerformanceMetricEnabled()) {
				mc.performanceMetric().incParseSpent(
						(tsEndParse == null ? System.currentTimeMillis() : tsEndParse) - tsBeginParse);
			}
		}
	}


	/**
	 * True when no select item matches the sort key; select text and alias are lowercased before
	 * comparing, while orderByName is compared as given.
	 */
	private boolean isOrderByMiss(String orderByName, List<SQLSelectItem> selectItems) {
		for (SQLSelectItem item : selectItems) {
			String selectName = item.getExpr().toString().toLowerCase();
			// 如果有匹配上的，直接退出
			if (selectName.equals(orderByName)) {
				return false;
			} else if (null != item.getAlias() && item.getAlias().toLowerCase().equals(orderByName)) {
				return false;
			}
		}
		return true;

	}

	/*
	 * 检查select columns field是不是可以转成group by field 只要是select columns是 sqlindentityExpr或者
	 * SQLPropertyExpr,都可以转成Group By语句
	 */
	private boolean isAllFieldsCanTransform(List<SQLSelectItem> selectItems) {
		// True for an empty list as well, since no item fails the check.
		for (SQLSelectItem item : selectItems) {
			if (!(item.getExpr() instanceof SQLIdentifierExpr) && !(item.getExpr() instanceof SQLPropertyExpr)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A null ORDER BY holds nothing; otherwise an item counts as present when its expression text
	 * or alias equals a sort expression, ignoring case.
	 */
	private boolean isOrderByExist(SQLOrderBy orderBy, SQLSelectItem item) {
		if (orderBy == null) {
			return false;
		}
		for (SQLSelectOrderByItem orderByItem : orderBy.getItems()) {
			String orderByName = orderByItem.getExpr().toString().toLowerCase();
			String selectName = item.getExpr().toString().toLowerCase();
			if (selectName.equals(orderByName)) {
				return true;
			} else if (null != item.getAlias() && item.getAlias().toLowerCase().equals(orderByName)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * 判断orderby的字段是不是和select的字段一一对应 (k,k) : (k, count(*) kalias) 是可以的
	 * (k,kalias) : (k, count(*) count) 是不可以的
	 * 
	 */
	private boolean isGroupByAndOrderByItemsSame(SelectFeature sf) {

		// Holds alias and order index (zero based)
		Map<String, Integer> aliasMap = new HashMap<String, Integer>(16);
		// Each select item's lowercased expression text and alias map to its zero-based position,
		// so a sort key and a group key can be matched by position even when one uses the alias.
		// Example: SELECT k AS ka ... GROUP BY k ORDER BY ka resolves both to position 0 and is
		// the same.
		Map<String, Integer> exprNameMap = new HashMap<String, Integer>(16);
		int k = 0;
		List<SQLSelectItem> selectItems = sf.getSelectItems();
		for (SQLSelectItem selectItem : selectItems) {
			String exprName = selectItem.getExpr().toString();
			exprNameMap.put(exprName.toLowerCase(), k);
			String alias = selectItem.getAlias();
			if (alias != null)
				aliasMap.put(alias.toLowerCase(), k);
			++k;
		}

		List<OrderByInfo.OrderByItem> orderByItems = sf.getOrderByInfo().getOrderByItems();
		List<GroupByInfo.GroupByItem> groupByItems = sf.getGroupByInfo().getGroupByItems();
		// An empty ORDER BY or a different item count means not the same; any descending item also
		// fails, and a key that cannot be resolved to a select position fails.
		if (orderByItems.size() > 0 && orderByItems.size() == groupByItems.size()) {
			for (int i = 0; i < orderByItems.size(); i++) {
				if (!orderByItems.get(i).isAsc()) {
					return false;
				}
				String orderByField = orderByItems.get(i).getField().toLowerCase();
				String groupByField = groupByItems.get(i).getField().toLowerCase();
				if (!orderByField.equalsIgnoreCase(groupByField)) {
					Integer orderIndex = aliasMap.get(orderByField);
					if (orderIndex == null)
						orderIndex = exprNameMap.get(orderByField);
					if (orderIndex == null)
						return false;
					Integer groupIndex = aliasMap.get(groupByField);
					if (groupIndex == null)
						groupIndex = exprNameMap.get(groupByField);
					if (groupIndex == null)
						return false;
					if (!groupIndex.equals(orderIndex)) {
						return false;
					}
				}
			}
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Statement-level sharding used for the top statement and for sub-statements; shardingSubStmt
	 * only changes the result when no shard remains (an empty array instead of one prototype-table
	 * statement) and the metric span.
	 */
	@Override
	public ShardingSQL[] sharding(StatementInfo stmtInfo, boolean shardingSubStmt) {
		ShardingSQL originalShardingSQL = stmtInfo.shardingSQL();
		StatementType stmtType = stmtInfo.getStatementType();

		// DDL uses only the first table; an unsharded table returns the statement unchanged, drop
		// table is refused under sharding, and other DDL types are unsupported.
		if (originalShardingSQL instanceof DDLShardingSQL) {
			TableInfo ti = stmtInfo.getTableInfos().get(0);
			String tableName = ti.getName();

			ShardingConfig tableConfig = scp.getConfig(tableName);
			if (tableConfig == null || !tableConfig.isEnabled()) {
				return new ShardingSQL[] { originalShardingSQL };
			}

			switch (stmtType) {
			case create_table:
			case alter_table:
			case create_index:
			case drop_index:
			case truncate:
				return originalShardingSQL.sharding(ti, tableConfig.getShardingStrategy());
			case drop_table:
				throw new IllegalArgumentException("Can not drop table directly under sharding: " + tableName);
			default:
				throw new UnsupportedOperationException("Unsupport sharding DDL statement type: " + stmtType);
			}
		}

		// IF EXISTS wrapping CREATE TABLE: only the first inner statement is checked; it is
		// sharded by the inner table's strategy when that table is enabled and found among the
		// table infos, and otherwise falls through to the general path.
		if (originalShardingSQL instanceof IfExistsShardingSQL) {
			KSQLIfExistsStatement ifStmt = (KSQLIfExistsStatement) stmtInfo.getSQLStatement();
			SQLStatement execStmt = ifStmt.getStatements().get(0);
			if (execStmt instanceof MySqlCreateTableStatement) {
				String tableName = ((MySqlCreateTableStatement) execStmt).getTableSource().toString().toLowerCase();
				ShardingConfig tableConfig = scp.getConfig(tableName);
				TableInfo ti = null;
				for (TableInfo oti : stmtInfo.getTableInfos()) {
					if (oti.getName().equalsIgnoreCase(tableName)) {
						ti = oti;
						break;
					}
				}
				if (tableConfig != null && tableConfig.isEnabled() && ti != null) {
					return originalShardingSQL.sharding(ti, tableConfig.getShardingStrategy());
				}
			}
		}

		List<ShardingSQL> shardings = new ArrayList<>();
		boolean withShardingTable = false;
		// A copy is sorted, so the statement's own table list keeps its order.
		List<TableInfo> tis = new ArrayList<>(stmtInfo.getTableInfos());
		
		// 对表进行排序，让主表始终在前
		ChildrenStrategy.sortTable(tis, scp);
		List<SQLExprTableSource> sameTableSourceList = new ArrayList<>(tis.size());
		Set<ShardingConfig> configs = new HashSet<>(16);
		// Built before the main loop so child-table lookups can find the config of any sharded
		// table, including ones later in the order.
		Map<String, ShardingConfig> tableConfigMap = new HashMap<>(16);
		for (TableInfo originalTI : tis) {
			ShardingConfig tableConfig = scp.getConfig(originalTI.getName());
			if (tableConfig != null && tableConfig.isEnabled()) {
				tableConfigMap.put(originalTI.getName(), tableConfig);
			}
		}
		
		for (TableInfo originalTI : tis) {
			ShardingConfig tableConfig = scp.getConfig(originalTI.getName());
			if (tableConfig != null && tableConfig.isEnabled()) {

				boolean sharded = false;
				for (SQLExprTableSource ts : sameTableSourceList) {
					if (ts == originalTI.getSQLTableSource()) {
						sharded = true;
						break;
					}
				}

				sameTableSourceList.add(originalTI.getSQLTableSource());
				// Added before shardingTable is called, so configs always holds the current
				// table's config by the time shardingTable checks it.
				configs.add(tableConfig);
				if (!withShardingTable) {
					withShardingTable = true;
				}

				// 分片策略初始化
				tableConfig.getShardingStrategy().ensureTableInited();

				MetricsCollector mc = MetricsCollector.getCurrent();
				// The first sharded table splits the original statement; each later table splits
				// every partial result that can still be sharded, and partials that cannot are
				// kept as they are.
				if (shardings.isEmpty()) {
					// 第一张分片表处理
					shardings.addAll(Arrays.asList(shardingTable(originalShardingSQL, originalTI,
							tableConfig, configs, tableConfigMap, mc)));
				} else {
					// 第N张分片表处理
					for (ShardingSQL shardingSQL : new ArrayList<>(shardings)) {
						if (shardingSQL.canSharding()) {
							// A split partial is removed and its pieces are appended at the end,
							// so the list order changes as tables are processed.
							shardings.remove(shardingSQL);
							// Earlier splits rewrote table names in this partial, so its table
							// infos are refreshed and the current table is matched by its position
							// in the statement, not by name.
							shardingSQL.getStatementInfo().refreshTableInfo(); // getStatementInfo()总当前语句中的表信息
							TableInfo shardingTable = null;
							for (TableInfo ti : shardingSQL.getStatementInfo().getTableInfos()) {
								if (ti.getPosIndex() == originalTI.getPosIndex()) {
									shardingTable = ti;
									break;
								}
							}
							ShardingSQL[] subShardings = shardingTable(shardingSQL, shardingTable, tableConfig,
									configs, tableConfigMap, mc);
							for (ShardingSQL subSharding : subShardings) {
								shardings.add(subSharding);
							}
						}
					}
				}
			}
		}

		// No enabled sharded table was present, so the statement is returned unchanged.
		if (!withShardingTable) {
			return new ShardingSQL[] { originalShardingSQL };
		}
		
		MetricsCollector mc = MetricsCollector.getCurrent();
		// All partials vanished: every configured table (enabled or not) is renamed to its
		// prototype table, an empty-sharding span is recorded and logged, and a single final
		// statement over the prototypes is returned unless this is a sub-statement.
		if(shardings.size() == 0) {
			List<String> prototypeTables = new ArrayList<>(16);
			for (TableInfo ti : tis) {
				ShardingConfig tableConfig = scp.getConfig(ti.getName());

				if (tableConfig == null) {
					continue;
				}

				String prototypeTable = TableName.of(ti.getName()).getPrototypeTable();
				ti.getSQLTableSource().setExpr(SQLUtil.wrapSQLTableName(prototypeTable));
				prototypeTables.add(prototypeTable);
			}
			
			if(mc.isActionMetricEnabled()) {
				ShardingEmptySpan sts = new ShardingEmptySpan(prototypeTables.toString());
				mc.actionMetric().stat(sts);
				if(log.isInfoEnabled()) {
					log.info(sts.toString());
				}
			}
			
			if (shardingSubStmt) {
				return new ShardingSQL[0];
			} else {
				return new ShardingSQL[] { new FinalShardingSQL(stmtInfo) };
			}
		}

		ShardingSQL[] ret = new ShardingSQL[shardings.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = shardings.get(i);
		}

		/*
		 * 处理删除索引pk值 需要判断本次删除是否是主表删除，只有在主表删除本次语句的物理表才产生索引删除语句
		 * 这里考虑是第一张表进行删除
		 */
		if (stmtInfo.isDelete()) {
			// Index-PK rows are deleted only when the first table after sorting is also the
			// statement's first table and it is a main table with index PK; the first table after
			// sorting is used for the index deletes.
			TableInfo shardingSourceTable = tis.get(0);
			ShardingConfig sc = scp.getConfig(shardingSourceTable.getName());

			if (shardingSourceTable == stmtInfo.getTableInfos().get(0) && null != sc && sc.isIndexPK()
					&& sc instanceof MainTableConfig) {
				// Index deletes come first, then the data deletes. Example: 3 shard deletes become
				// 6 statements, the 3 index deletes followed by the 3 original ones.
				List<ShardingSQL> all = new ArrayList<ShardingSQL>(ret.length * 2);
				for (ShardingSQL ss : ret) {
					ShardingSQL del = ((DeleteShardingSQL) ss).genDeleteShardingIndexPK(shardingSourceTable,
							sc.getShardingStrategy());
					all.add(del);
				}
				if (!all.isEmpty()) {
					for (ShardingSQL ss : ret) {
						all.add(ss);
					}
					ret = all.toArray(new ShardingSQL[all.size()]);

					//主动清理索引主键缓存
					IndexPKStore indexPKStore = ((AbstractShardingStrategy) sc.getShardingStrategy()).getIndexPKStore();
					// After a delete, the cached index keys for every table in the main table's
					// group are cleared.
					if (indexPKStore != null) {
						indexPKStore.clear(((MainTableConfig) sc).getGroupTables().toArray(
								new String[0]));
					}
				}
			}
		}
		// The span records the shard tables of each partial in shardings, not the index-delete
		// statements added to ret.
		if(mc.isActionMetricEnabled()) {
			List<List<String>> shardingGroupTables = new ArrayList<>(shardings.size());
			for(ShardingSQL ss : shardings) {
				shardingGroupTables.add(ss.getShardingTables());
			}
			ShardingTableSpan sts = new ShardingTableSpan(shardingGroupTables, shardingSubStmt);
			mc.actionMetric().stat(sts);
		}
		
		return ret;
	}

	/**
	 * Records metrics, then tries child-table routing, then same-config routing, and only when
	 * both return null splits by the table's own strategy.
	 */
	private ShardingSQL[] shardingTable(ShardingSQL shardingSQL, TableInfo shardingTable, ShardingConfig tableConfig,
			Set<ShardingConfig> configs, Map<String, ShardingConfig> tableConfigMap, MetricsCollector mc) {
		
		if(mc.isActionMetricEnabled()) {
			mc.actionMetric().getShardingTables().add(shardingTable.getName());
		}
		
		if(mc.isPerformanceMetricEnabled() && mc.performanceMetric().getBillNumber() == null) {
			// A child config's parent chain is walked to the main config, whose name becomes the
			// bill number; it is set only once per metric.
			if(!(tableConfig instanceof MainTableConfig)) {
				ShardingConfig parent = ((ChildrenTableConfig) tableConfig).getParent();
				while(parent instanceof ChildrenTableConfig) {
					parent = ((ChildrenTableConfig) parent).getParent();
				}
				mc.performanceMetric().setBillNumber(parent.getName());
			} else {
				mc.performanceMetric().setBillNumber(tableConfig.getName());
			}
		}

		// A null result means no related table in the statement was usable, so routing falls
		// through.
		if (tableConfig instanceof ChildrenTableConfig) {
			ShardingSQL[] childrenShardingSQLs = shardingChildrenTable(shardingSQL, shardingTable, tableConfig, configs,
					tableConfigMap);
			if (childrenShardingSQLs != null) {
				return childrenShardingSQLs;
			}
		}

		if (configs.contains(tableConfig)) {
			ShardingSQL[] sameLevelShardingSQLs = shardingSameConfigTable(shardingSQL, shardingTable, tableConfig,
					configs, tableConfigMap);
			if (sameLevelShardingSQLs != null) {
				return sameLevelShardingSQLs;
			}
		}

		return shardingSQL.sharding(shardingTable, tableConfig.getShardingStrategy());
	}

	/**
	 * 处理同层级表关联的分表策略
	 */
	private ShardingSQL[] shardingSameConfigTable(ShardingSQL shardingSQL, TableInfo shardingTable,
			ShardingConfig tableConfig, Set<ShardingConfig> configs, Map<String, ShardingConfig> tableConfigMap) {

		// Looks for a table in this partial that already carries a data or prototype table name
		// and whose original name equals the current table's name; the current table then reuses
		// that suffix, so two uses of one table land on the same shard.
		List<TableInfo> tables = shardingSQL.getStatementInfo().getTableInfos();
		for (TableInfo tableInfo : tables) {
			// 同表分表
			TableName tableName = TableName.of(tableInfo.getName());
			if (!tableName.isDataTable() && !tableName.isPrototypeTable()) {
				continue;
			}

			if (!tableName.getOriginalName().equals(shardingTable.getName())) {
				continue;
			}

			return new ShardingSQL[] { shardingWithTheSameTableInfo(shardingSQL, shardingTable, tableInfo) };
		}
		return null;
	}

	/**
	 * 处理子表关联的主表分表策略
	 */
	private ShardingSQL[] shardingChildrenTable(ShardingSQL shardingSQL, TableInfo shardingTable,
			ShardingConfig tableConfig, Set<ShardingConfig> configs, Map<String, ShardingConfig> tableConfigMap) {
		// Three attempts in order: follow a join partner that shares the same root config, then a
		// table joined to the parent config's table, then, when enabled, any already rewritten
		// table in the root's group.
		List<TableInfo> tables = shardingSQL.getStatementInfo().getTableInfos();

		// A pair counts when the current table is either side of a join; the other side is
		// followed only if it already has a data or prototype name and both resolve to the same
		// root config.
		for (TableInfo sameTI : tables) {
			boolean hasRef = false;
			TableInfo findTI = findJoinParentTableInfo(sameTI.getSQLTableSource(), tables);
			if (findTI == null) {
				continue;
			}

			if (sameTI == shardingTable) {
				sameTI = findTI;
				hasRef = true;
			} else if (findTI == shardingTable) {
				hasRef = true;
			}

			if (hasRef) {
				TableName sameTN = TableName.of(sameTI.getSQLTableSource().getTableName());
				String originalName = TableName.of(sameTI.getName()).getOriginalName();
				if ((sameTN.isDataTable() || sameTN.isPrototypeTable())
						&& hasSameMainShardingConfig(tableConfig, tableConfigMap.get(originalName))) {
					return new ShardingSQL[] { shardingWithTheSameTableInfo(shardingSQL, shardingTable, sameTI) };
				}
			}
		}

		/*
		 * 如果自表不能处理，尝试找父表,比如 create index B ON A , B表索引根据A表所有的sharding，A表根据父表进行sharding
		 */
		ShardingConfig parentConfig = ((ChildrenTableConfig) tableConfig).getParent();
		if (!configs.contains(parentConfig)) {
			if (parentConfig instanceof ChildrenTableConfig) {
				parentConfig = ((ChildrenTableConfig) parentConfig).getParent();
			}
		}
		if (configs.contains(parentConfig)) {

			TableInfo parentTI = null;
			// Takes the first join partner whose original name is the parent config's table.
			for (TableInfo ti : tables) {
				TableInfo findTI = findJoinParentTableInfo(ti.getSQLTableSource(), tables);
				if (findTI != null && TableName.of(findTI.getName()).getOriginalName().equals(parentConfig.getTable())) {
					parentTI = findTI;
					break;
				}
			}
			if (parentTI != null) {
				return new ShardingSQL[] { shardingWithTheSameTableInfo(shardingSQL, shardingTable, parentTI) };
			}

			/*
			 * 判断是否启用同数据库的表
			 */
			if (XDBConfig.get().isShardingSameGroupTable()) {
				ShardingConfig root = tableConfig;
				while (root instanceof ChildrenTableConfig) {
					root = ((ChildrenTableConfig) root).getParent();
				}

				Set<String> groupTables = ((MainTableConfig) root).getGroupTables();
				for (TableInfo sameTI : tables) {
					TableName sameTN = TableName.of(sameTI.getSQLTableSource().getTableName());
					if ((sameTN.isDataTable() || sameTN.isPrototypeTable())
							&& groupTables.contains(sameTN.getOriginalName())) {
						return new ShardingSQL[] {
								shardingWithTheSameTableInfo(shardingSQL, shardingTable, sameTI) };
					}
				}
			}
		}
		return null;
	}

	private ShardingSQL shardingWithTheSameTableInfo(ShardingSQL shardingSQL, TableInfo shardingTable,
			TableInfo sameTI) {
		// The current table copies the other table's routing: prototype stays prototype; otherwise
		// the same suffix is applied, and for select, update or delete a suffixed table that does
		// not exist falls back to the prototype table.
		TableName sameTN = TableName.of(sameTI.getName());
		TableName tn = TableName.of(shardingTable.getName());

		String curShardingTableName;
		if (sameTN.isPrototypeTable()) {
			curShardingTableName = tn.getPrototypeTable();
		} else {
			String suffix = sameTN.getSuffix();
			curShardingTableName = tn.getShardingTable(suffix);

			StatementType type = shardingSQL.getStatementInfo().getStatementType();
			if (type == StatementType.select || type == StatementType.update || type == StatementType.delete) {
				try {
					// A SQLException from the table-existence check is rethrown wrapped.
					if (!XDBConfig.getTableManager().existTable(curShardingTableName)) {
						curShardingTableName = tn.getPrototypeTable();
					}
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		}
		// The table source is renamed in place, column owners are resolved again against the
		// changed tree, and the SQL text is regenerated; the same ShardingSQL object is returned.
		shardingTable.getSQLTableSource().setExpr(SQLUtil.wrapSQLTableName(curShardingTableName));
		resolveSQLPropertyExprOwner(shardingSQL.getStatementInfo().getSQLStatement());
		shardingSQL.getSQLInfo().setSql(shardingSQL.getStatementInfo().getSQLStatement().toString());
		return shardingSQL;
	}

	/**
	 * Both configs are reduced to their root main configs, which match when they are the same
	 * object or share an entity number ignoring case.
	 */
	private boolean hasSameMainShardingConfig(ShardingConfig tableConfig1, ShardingConfig tableConfig2) {

		while (tableConfig1 instanceof ChildrenTableConfig) {
			tableConfig1 = ((ChildrenTableConfig) tableConfig1).getParent();
		}

		while (tableConfig2 instanceof ChildrenTableConfig) {
			tableConfig2 = ((ChildrenTableConfig) tableConfig2).getParent();
		}

		return tableConfig1 == tableConfig2 || tableConfig1.getEntitynumber().equalsIgnoreCase(tableConfig2.getEntitynumber());
	}
	
	/**
	 * 找到curTableSource所在的上一级表
	 * 
	 * @return 返回找到的上一级表。null: 表示没找到。
	 */
	private TableInfo findJoinParentTableInfo(SQLExprTableSource curTableSource, List<TableInfo> tables) {
		// A table directly under the statement has no partner.
		SQLObject parentSQLObject = curTableSource.getParent();
		if (parentSQLObject == null) {
			return null;
		}

		if (parentSQLObject instanceof SQLStatement) {
			// 如果父节点是当前语句,说明为单表语句,没有上级关联表
			return null;
		}

		SQLTableSource parentFrom = null;
		// When the table is the direct FROM of a query block, delete or update, that FROM is
		// examined; only a plain table already named as a data or prototype table returns the
		// table info with the same original name, and anything else returns null.
		if (parentSQLObject instanceof SQLSelectQueryBlock) {
			parentFrom = ((SQLSelectQueryBlock) parentSQLObject).getFrom();
		}
		if (parentSQLObject instanceof SQLDeleteStatement) {
			parentFrom = ((SQLDeleteStatement) parentSQLObject).getFrom();
		}
		if (parentSQLObject instanceof SQLUpdateStatement) {
			parentFrom = ((SQLUpdateStatement) parentSQLObject).getFrom();
		}

		if (parentFrom != null) {
			if (parentFrom instanceof SQLExprTableSource) {
				TableName tn = TableName.of(((SQLExprTableSource) parentFrom).getTableName());
				if (tn.isDataTable() || tn.isPrototypeTable()) {
					for (TableInfo ti : tables) {
						if (TableName.of(ti.getName()).getOriginalName().equals(tn.getOriginalName())) {
							return ti;
						}
					}
				}
			}

			return null;
		}

		// Otherwise the parent is treated as a join, whose other side is the partner; when that
		// side is itself a join, the partner is taken from the join condition.
		SQLJoinTableSource join = (SQLJoinTableSource) curTableSource.getParent();

		parentFrom = curTableSource == join.getLeft() ? join.getRight() : join.getLeft();
		if (!(parentFrom instanceof SQLExprTableSource) && parentFrom instanceof SQLJoinTableSource) {
			// 另一侧仍是join时，按关联条件查找对应的表
			parentFrom = findJoinTableSourceByCondition(join.getCondition(), curTableSource);
		}

		// The partner is matched to a table info by object identity of its table source.
		for (TableInfo ti : tables) {
			if (ti.getSQLTableSource() == parentFrom) {
				return ti;
			}
		}

		return null;
	}

	private SQLTableSource findJoinTableSourceByCondition(SQLExpr conditionExpr, SQLTableSource curTableSource) {
		// Only an equality between two qualified columns identifies a partner. Example: in "a.id =
		// b.pid AND x > 1", the partner of a is b. AND is searched left first, and any other
		// operator or expression (IN, BETWEEN, none) gives null.
		if (!(conditionExpr instanceof SQLBinaryOpExpr)) {
			return null;
		}
		SQLBinaryOpExpr condition = (SQLBinaryOpExpr) conditionExpr;
		if (SQLBinaryOperator.Equality == condition.getOperator()) {
			SQLExpr left = condition.getLeft();
			if (left instanceof SQLPropertyExpr) {
				SQLTableSource leftTableSource = ((SQLPropertyExpr) left).getResolvedTableSource();
				SQLExpr right = condition.getRight();
				if (right instanceof SQLPropertyExpr) {
					SQLTableSource rightTableSource = ((SQLPropertyExpr) right).getResolvedTableSource();
					// Sides are matched by identity against the table sources the columns were
					// resolved to; an equality that touches neither side of curTableSource gives
					// null.
					if (leftTableSource == curTableSource) {
						return rightTableSource;
					} else if (rightTableSource == curTableSource) {
						return leftTableSource;
					}
				}
			}
		} else if (SQLBinaryOperator.BooleanAnd == condition.getOperator()) {
			SQLTableSource ret = findJoinTableSourceByCondition(condition.getLeft(), curTableSource);
			if (ret == null) {
				ret = findJoinTableSourceByCondition(condition.getRight(), curTableSource);
			}
			return ret;
		}

		return null;
	}
	
	/**
	 * Called after each table rename in shardingWithTheSameTableInfo, before the SQL text is
	 * regenerated.
	 */
	private void resolveSQLPropertyExprOwner(SQLStatement stmt) {
		stmt.accept(new ResolvePropertyOwnerVisitor());
	}

	/**
	 * Returns the provider currently in use, whether the default or one given to setup.
	 */
	@Override
	public ShardingConfigProvider getShardingConfigProvider() {
		return scp;
	}

	/**
	 * Asks the factory each time, so the result follows a factory given to setup.
	 */
	ShardingSQLCache getShardingSQLCache() {
		return ssf.getShardingSQLCache();
	}
}
