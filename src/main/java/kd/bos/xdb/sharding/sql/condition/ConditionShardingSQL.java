/*
 * Turns a parsed statement into per-sharding-table statements, driven by field conditions. A
 * subclass supplies the condition expressions; mapParamsGroup binds each condition found in them
 * to its parameter value in a ParamsGroup. From there, optimize merges IN conditions in place,
 * while sharding installs a tester on the group, asks the strategy for table groups, records
 * performance alarms and builds one statement per group. Each group's statement is built by
 * swapping the table name in the shared AST, printing it, restoring it and reparsing the text. The
 * paramsFromPos and expandedStmts fields carry state between calls.
 */
package kd.bos.xdb.sharding.sql.condition;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.ConditionVisitor;
import kd.bos.xdb.sharding.sql.visitor.ExplanSQLVariantVisitor;
import kd.bos.xdb.sharding.sql.visitor.ResolvePropertyOwnerVisitor;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.performance.MetricFlagEnum;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

/**
 * 基于条件表达式分表的SQL
 * <ul>
 * <li>优化语句
 * <li>分表语句
 * </ul>
 * 
 * @see #collectConditionExprs()
 * @see #mapParamsGroup(ConditionExprList)
 * @see #sharding(TableInfo, ShardingStrategy)
 */
public abstract class ConditionShardingSQL extends ShardingSQL {
    /**
     * 动态参数的起始位置
     */
    private int paramsFromPos;

    /**
     * Two-value holder returned by mapParamsGroup; this class reads its key and value fields
     * directly.
     */
    public static class Pair<K, V> {
        private K key;
        private V value;

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        /**
         * Package-private, so pairs are only built inside this package.
         */
        Pair(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * 已展开的SQL语句，防止重复
     */
    private List<SQLStatement> expandedStmts = new ArrayList<SQLStatement>();

    /**
     * @param stmtInfo
     *            SQL语句信息
     */
    public ConditionShardingSQL(StatementInfo stmtInfo) {
	super(stmtInfo);
    }

    /**
     * Merges IN conditions in the statement's own AST, and only when the conditions do not fold to
     * a constant. Each distinct field is tested once, and every parameter-key list longer than one
     * that any expression reports is handed to ConditionOptimize.
     */
    public void optimize() {
	// 收集字段条件表达式
	ConditionExprList ce = collectConditionExprs();
	Pair<ParamsGroup, List<ConditionInfo>> pair = mapParamsGroup(ce);
	List<ConditionInfo> allCI = pair.value;
	ParamsGroup pg = pair.key;
	List<TableInfo> tableInfos = this.stmtInfo.getTableInfos();
	// 条件不是恒定值时才处理
	if (pg.getAlwaysValue() == AlwaysValue.always_none) {
	    // Keyed by the list of effective parameter keys, so an equal list found by several
	    // expressions or tables is merged only once.
	    Map<List<ParamsGroup.ParameterKey>, SQLExpr> tobeMergeMap = new HashMap<List<ParamsGroup.ParameterKey>, SQLExpr>(8);
	    // 参数影响测试器
	    EffectiveParametersTester tester = (fields -> {
		for (TableInfo tableInfo : tableInfos) {
		    // 每个表达式，找到这些字段的有效条件
		    for (SQLExpr expr : ce.getExprList()) {
			EffectiveConditionTester cet = new EffectiveConditionTester(expr);
			List<ParamsGroup.ParameterKey> effectiveParameters = cet.testEffectiveParameters(pg, tableInfo,
			    fields);
			// 有多个影响测试需要合并
			if (effectiveParameters.size() > 1) {
			    tobeMergeMap.put(effectiveParameters, expr);
			}
		    }
		}
	    });
	    // 设置参数影响测试器
	    pg.setEffectiveParametersTester(tester);
	    // Field names are lowercased first, so "FID" and "fid" are tested only once.
	    Set<String> fieldSet = new HashSet<String>(8);
	    for (ConditionInfo ci : allCI) {
		String field = ci.getField().toLowerCase();
		// 字段没有处理过才处理
		if (fieldSet.add(field)) {
		    // 单个字段测试，填充tobeMergeMap
		    tester.testEffectiveParameters(field);
		}
	    }
	    // 优化将多个in条件进行合并
	    for (Map.Entry<List<ParamsGroup.ParameterKey>, SQLExpr> entries : tobeMergeMap.entrySet()) {
		List<ParamsGroup.ParameterKey> pks = entries.getKey();
		// 优化将多个in条件进行合并
		new ConditionOptimize(stmtInfo, pks, allCI).optimizeMergeIn();
	    }
	}
    }

    /**
     * Always true here.
     */
    public boolean isSupportOptimize() {
	return true;
    }

    /**
     * Recollects and remaps on every call with no caching, and may update paramsFromPos as a side
     * effect.
     */
    public Pair<ParamsGroup, List<ConditionInfo>> paramsGroup() {
	// 收集字段条件表达式
	ConditionExprList ce = collectConditionExprs();
	return mapParamsGroup(ce);
    }

    /**
     * Collects and maps the conditions, asks the strategy for table groups, raises XPM alarms when
     * they are enabled, lets appendGroups add names, then generates one statement per group.
     */
    @Override
    public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
	// 收集字段条件表达式
	ConditionExprList ce = collectConditionExprs();
	Pair<ParamsGroup, List<ConditionInfo>> pair = mapParamsGroup(ce);
	List<ConditionInfo> allCI = pair.value;
	ParamsGroup pg = pair.key;
	// 条件不是恒定值时才设置影响测试器
	if (pg.getAlwaysValue() == AlwaysValue.always_none) {
	    // 参数影响测试器
	    EffectiveParametersTester tester = (shardingFields -> {
		// Every flag is cleared first, so a key marked effective by an earlier call for other
		// fields does not stay set.
		for (ParamsGroup.ParameterKey key : pg.keys()) {
		    // 重置保证每一个都测试到
		    key.setShardingEffective(false);
		}
		// 每个表达式，找到这些字段的有效条件
		for (SQLExpr expr : ce.getExprList()) {
		    EffectiveConditionTester cet = new EffectiveConditionTester(expr);
		    List<ParamsGroup.ParameterKey> effectiveParameters = cet.testEffectiveParameters(pg, shardingSourceTable,
			shardingFields);
		    // A key is effective if any one expression finds it effective, an OR across all
		    // expressions.
		    for (ParamsGroup.ParameterKey pk : effectiveParameters) {
			// 只要有一个有效就标识为该字段有效
			pk.setShardingEffective(true);
		    }
		}
	    });
	    // 设置参数测试器
	    pg.setEffectiveParametersTester(tester);
	}
	// 得到子分表
	ShardingGroupTable[] groups = strategy.shardingGroups(pg, this.isFullShardingValueRequired());
	// 计算XPM度量报警
	MetricsCollector mc = MetricsCollector.getCurrent();
	// Alarms are only computed and logged when performance metrics are enabled.
	if (mc.isPerformanceMetricEnabled()) {
	    PerformanceMetric pm = mc.performanceMetric();
	    // 没有分表条件统计，如果没有命中索引也要报警
	    if (!pm.isFullShardingCondition() && !pm.isUseHint() && !pm.isUsePK() && !pm.isUseIndex()) {
		ShardingConfig config = strategy.getConfig();
		String tag = pm.isPartShardingCondition() ? "WithoutFullShardingCondition" : "WithoutShardingCondition";
		pm.logCallStack(tag + ' ' + config.getName() + '@' + strategy.getClass().getSimpleName() + ": "
		    + config.getTable() + Arrays.asList(config.getShardingFields()) + "\n\tSQL:\n\t"
		    + this.stmtInfo.toString().replaceAll("\n", "\n\t"));
		// 事后修正标志
		pm.setMetricFlag(pm.isPartShardingCondition() ? MetricFlagEnum.withoutFullShardingCondition
		    : MetricFlagEnum.withoutShardingCondition);
	    }
	    // 分表数太多
	    if (groups.length > XpmConfig.getAlarmShardingTableCount()) {
		// Gathers each group's table suffix for the log; tn ends as the last group's name, and its
		// original name labels the whole list.
		List<String> shardingTables = new ArrayList<String>(groups.length);
		TableName tn = null;
		for (ShardingGroupTable group : groups) {
		    tn = TableName.of(group.getShardingTable());
		    shardingTables.add(tn.getSuffix());
		}
		pm.logCallStack("TooManyShardingTables(" + groups.length + '>' + XpmConfig.getAlarmShardingTableCount()
		    + "): " + (tn == null ? "" : tn.getOriginalName()) + '$' + shardingTables + "\n\tSQL:\n\t"
		    + this.stmtInfo.toString().replaceAll("\n", "\n\t"));
		// 事后修正标志
		pm.setMetricFlag(MetricFlagEnum.tooManyShardingTables);
	    }
	}
	// 追加一些特殊的表名
	groups = appendGroups(groups);
	// Delegates to the overload, which generates each group's statement in array order.
	return sharding(shardingSourceTable, allCI, groups);
    }

    /**
     * 分片子表语句
     * 
     * @param shardingSourceTable
     *            分片TableInfo
     * @param allCI
     *            :待处理字段列表明细
     * @param groups
     *            :分表组
     * @return 分表语句
     * @see #genSQL(ShardingGroupTable, List, TableInfo)
     */
    public ShardingSQL[] sharding(TableInfo shardingSourceTable, List<ConditionInfo> allCI,
	ShardingGroupTable[] groups) {
	// 生成的sharding语句列表
	List<ShardingSQL> ret = new ArrayList<ShardingSQL>(16);
	// 生成各分表语句
	for (ShardingGroupTable group : groups) {
	    // Each group's SQL is generated against the same shared statement, which genSQL restores
	    // before the next group.
	    SQLInfo shardedSQLInfo = genSQL(group, allCI, shardingSourceTable);
	    ShardingSQL shardingSQL = genShardingSQL(shardedSQLInfo, group.getShardingTable());
	    ret.add(shardingSQL);
	}
	return ret.toArray(new ShardingSQL[ret.size()]);
    }

    /**
     * 追加一些表名，默认原样返回
     * 
     * @param groups
     *            分表名组
     * @return 新的分表名组
     */
    protected ShardingGroupTable[] appendGroups(ShardingGroupTable[] groups) {
	// Hook for subclasses; the base class adds nothing.
	return groups;
    }

    /**
     * 生成分表语句
     * 
     * @param shardedSQLInfo
     *            sql语句信息
     * @param shardingTable
     *            分表名
     * @return 分表语句
     */
    protected final ConditionShardingSQL genShardingSQL(SQLInfo shardedSQLInfo, String shardingTable) {
	// The generated text is parsed again, so each sharded statement owns its own AST, separate
	// from this one.
	StatementInfo shardedStmt = SQLParser.parse(shardedSQLInfo);
	// 复制Hint上下文
	shardedStmt.getSQLInfo().setShardingHintContext(shardedSQLInfo.getShardingHintContext());
	// 生成新的语句
	try {
	    // Needs every concrete subclass to declare a public constructor taking a StatementInfo; a
	    // missing one ends in the wrapped exception below.
	    ConditionShardingSQL shardingSQL = getClass().getConstructor(StatementInfo.class)
		.newInstance(shardedStmt);
	    // 复制已有分表信息
	    shardingSQL.addShardingTables(this.getShardingTables());
	    // 最终的分表名
	    shardingSQL.addShardingTable(shardingTable);
	    return shardingSQL;
	} catch (Exception e) {
	    // Any failure while building the new instance, reflective or not, is rethrown with the
	    // cause's message.
	    throw ExceptionUtil.wrap(BosRes.get("bos-xdb", "ConditionShardingSQL_0", "生成分片语句错误:{0}。", e.getMessage()), e);
	}
    }

    /**
     * 变量组
     * 
     * @param ce
     *            :字段条件列表
     * @return 返回变量组和条件
     */
    protected Pair<ParamsGroup, List<ConditionInfo>> mapParamsGroup(ConditionExprList ce) {
	// The group records the statement type and the SQLInfo, whose params array supplies the
	// condition values.
	ParamsGroup group = new ParamsGroup(this.stmtInfo.getStatementType(), this.stmtInfo.getSQLInfo());
	List<ConditionInfo> allCI = new ArrayList<ConditionInfo>();
	// invalidIndex keeps only the last expression's value, while posIndex is chained so numbering
	// continues across expressions.
	int invalidIndex = 0;
	int posIndex = 0;
	for (SQLExpr exp : ce.getExprList()) {
	    // 每个字段收集
	    ConditionVisitor cv = new ConditionVisitor();
	    // Seeding the visitor with the running posIndex makes the second expression's placeholders
	    // follow the first's instead of restarting at zero.
	    cv.setPosIndex(posIndex);
	    exp.accept(cv);
	    List<ConditionInfo> cis = cv.getConditionInfos();
	    allCI.addAll(cis);
	    invalidIndex = cv.getInvalidIndex();
	    posIndex = cv.getPosIndex();
	}
	// With no conditions, nothing is added and paramsFromPos is not touched, but the constant
	// value is still computed.
	if (!allCI.isEmpty()) {
	    // 所有变量
	    Object[] params = this.getSQLInfo().getParams();
	    // 参数多于条件时，条件参数从首个条件占位符的位置开始
	    if (params.length > invalidIndex + allCI.size()) {
		// If there are more parameters than conditions need, condition values start where the
		// first condition's placeholder stands in the statement (the parser numbers them in text
		// order) less its posIndex, so placeholders before the WHERE (select items, SET) and after
		// it (HAVING) are skipped. This is a field, so its value carries over into later calls.
		// Params must be non-null whenever conditions are found.
		paramsFromPos = allCI.get(0).getVarIndex() - allCI.get(0).getPosIndex();
	    }
	    // 按字段名、起始位置、参数值、参数位置添加参数
	    for (ConditionInfo ci : allCI) {
		// Example: with 5 params, invalidIndex 0 and 2 conditions, 5 > 2; if the first condition
		// has varIndex 3 and posIndex 0, paramsFromPos is 3 and the values are params[3] and
		// params[4]. When params are not in excess, paramsFromPos keeps its previous value,
		// starting at 0.
		String field = ci.getField();
		// 过滤方式
		FilterType filterType = ci.getFilterType();
		// 字段来源
		SQLObject owner = ci.getOwner();
		// 添加参数
		group.add(field, paramsFromPos, params[paramsFromPos + ci.getPosIndex()],
		    paramsFromPos + ci.getPosIndex(), filterType, ci.getSQLExpr(), owner);
	    }
	}
	// 计算条件的恒定值
	group.setAlwaysValue(AlwaysValue.of(ce, group.asVarRefValueProvider()));
	// The constant value is computed over all expressions using the group's variable values, so a
	// condition that always holds or never holds is known before any sharding.
	return new Pair<ParamsGroup, List<ConditionInfo>>(group, allCI);
    }

    /**
     * 分表用SQL
     * 
     * @param group
     *            分表组
     * @param allCI
     *            字段条件列表
     * @param shardingTable
     *            分表目标表
     * @return 分表SQL
     */
    protected SQLInfo genSQL(ShardingGroupTable group, List<ConditionInfo> allCI, TableInfo shardingTable) {
	// Works on the shared statement in place; the finally block restores the table expression,
	// undoes the subclass replacement and re-resolves owners, so the next group starts from the
	// original AST even after an exception.
	SQLInfo sqlInfo = this.stmtInfo.getSQLInfo();
	SQLStatement stmt = this.stmtInfo.getSQLStatement();
	Object[] params = sqlInfo.getParams();
	ShardingUnreplace unreplace = null;
	// 保存原始表名表达式，生成后还原
	SQLExpr originTableExpr = shardingTable.getSQLTableSource().getExpr();
	try {
	    // The table name is swapped before owners are re-resolved, so column references bind to
	    // the sharding table when the statement is printed.
	    shardingTable.getSQLTableSource().setExpr(SQLUtil.wrapSQLTableName(group.getShardingTable()));
	    // 重解析所有对象
	    resolveSQLPropertyExprOwner(stmt);
	    unreplace = replaceWhenGenSQL(stmt, shardingTable.getSQLTableSource());
	    // 按分表名取数据库路由
	    String dbRoute = XDBConfig.getShardingConfigProvider()
		.getMainConfig(TableName.of(group.getShardingTable()).getOriginalName()).getOptions()
		.getIndexRoute().getRoute(group.getShardingTable());
	    // The params array itself is passed on, not copied, so every group's statement shares the
	    // same values. The route comes from the index route in the main sharding config, looked up
	    // by the table's original name.
	    SQLInfo ret = new SQLInfo(dbRoute, stmt.toString(), params, true);
	    ret.setShardingHintContext(group.getShardingHintContext());
	    return ret;
	} finally {
	    // 还原替换
	    if (unreplace != null) {
		unreplace.unreplace();
	    }
	    shardingTable.getSQLTableSource().setExpr(originTableExpr);
	    // Run again after the restore, so owners point back at the original table source.
	    resolveSQLPropertyExprOwner(stmt);
	}
    }

    /**
     * 展开变量
     * 
     * @param stmt
     *            SQL语句
     * @param params
     *            生成语句实际参数值
     */
    protected void expandSQLVariant(SQLStatement stmt, Object[] params) {
	// Expands each statement at most once, so repeated calls do not add the variant expressions a
	// second time.
	if (!expandedStmts.contains(stmt)) {
	    expandedStmts.add(stmt);
	    // 添加字段变化表达式，例如 a in (1,2) => a in (t.a,1,2)
	    new ExplanSQLVariantVisitor(params).expand(stmt);
	}
    }

    /**
     * 生成分表语句前替换语句内容，默认不替换
     * 
     * @param stmt
     *            SQL语句
     * @param shardingTableExpr
     *            分表的表来源
     * @return 用于还原替换的对象，不需要还原时为null
     */
    protected ShardingUnreplace replaceWhenGenSQL(SQLStatement stmt, SQLExprTableSource shardingTableExpr) {
	// Null means genSQL has nothing to undo.
	return null;
    }

    /**
     * 解析表达式对象，例如字段属于哪个TableInfo
     * 
     * @param stmt
     *            SQL语句
     */
    protected void resolveSQLPropertyExprOwner(SQLStatement stmt) {
	// A fresh visitor on each call, since the owners must be resolved again after every table
	// swap.
	stmt.accept(new ResolvePropertyOwnerVisitor());
    }

    /**
     * Expands variants in the original statement itself, then copies the route and sharding flag
     * from the original SQLInfo.
     */
    public SQLInfo genNoShardingSQL() {
	SQLInfo sqlInfo = this.stmtInfo.getSQLInfo();
	SQLStatement stmt = this.stmtInfo.getSQLStatement();
	Object[] params = sqlInfo.getParams();
	// 添加字段变化表达式，例如 a in (1,2) => a in (t.a,1,2)
	expandSQLVariant(stmt, params);
	String sql = stmt.toString();
	return new SQLInfo(sqlInfo.getDbRoute(), sql, params, sqlInfo.isShardingSQL());
    }

    /**
     * 是否要求完整的分表条件值
     * 
     * @return true要求完整的分表条件值
     */
    protected abstract boolean isFullShardingValueRequired();

    /**
     * 收集字段条件表达式
     * 
     * @return 收集字段条件表达式
     */
    protected abstract ConditionExprList collectConditionExprs();
}
