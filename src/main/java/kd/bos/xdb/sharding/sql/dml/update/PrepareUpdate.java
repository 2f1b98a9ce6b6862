/*
 * Before an UPDATE on a sharded table runs, this class keeps the sharding data in step with it. It
 * rewrites the managed index columns in the primary-key table, and it moves rows whose sharding
 * field values change. The constructor resolves the table's sharding config, rejects joined
 * updates that touch another enabled sharded table outside the same group, and decides which of
 * the two steps apply. prepare() runs the index step and then the field step. Each step counts the
 * placeholders used by the SET items to find where the WHERE parameters start, and rebuilds a
 * SELECT with the statement's WHERE. It then reads the affected rows and acts on them, sharing one
 * parse cache of SET columns.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;

import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bundle.BosRes;
import kd.bos.exception.XDBErrorCode;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.PropertyInfo;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.dml.UpdateShardingSQL;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.ConditionVisitor;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.metrics.action.sharding.index.UpdateIndexSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.performance.MetricFlagEnum;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

/**
 * <p>
 *  更新语句, update语句是否会对多表, 已经禁止了多表更新
 */
public final class PrepareUpdate {
    /** 更新参数 */
    private Object[] updatePatameters;
    /** 分片语句 */
    private StatementInfo stmtInfo;
    /** 原sql更新语句 */
    private SQLUpdateStatement stmt;
    /** 表分片配置 */
    private ShardingConfig config;
    /** 主表配置 */
    private MainTableConfig mainConfig;
    /** 属性对象的缓存 */
    private Map<SQLExpr, PropertyInfo> updateItemPropertyMap;
    /** 是否尝试准备更新分片管理索引 */
    private boolean tryPrepareUpdateShardingIndex = false;
    /** 是否尝试准备更新分片字段 */
    private boolean tryPrepareUpdateShardingField = false;
    
    public PrepareUpdate(UpdateShardingSQL uss) {
        this.updatePatameters = uss.getSQLInfo().getParams();
        this.stmtInfo = uss.getStatementInfo();
        this.stmt = (SQLUpdateStatement) stmtInfo.getSQLStatement();
        String updateTable = stmt.getTableName().toString();
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(updateTable);
        
        // isAllGroupSame stays true only when the statement has more than one table and every
        // table is an enabled sharded table whose chain of parents ends at the same main table as
        // the updated table; a single-table statement sets it false.
        boolean isAllGroupSame = true;
        if (config == null || !config.isEnabled() || stmtInfo.getTableInfos().size() <= 1) {
            isAllGroupSame = false;
        } else {
            // getMainConfig follows parent links, so a group child table and its main table
            // resolve to the same main table name and count as one group.
            String mainTable = getMainConfig(config).getTable();
            for (TableInfo tableInfo : stmtInfo.getTableInfos()) {
                String table = tableInfo.toString();
                ShardingConfig tableConfig = XDBConfig.getShardingConfigProvider().getConfig(table);
                if (tableConfig == null || !tableConfig.isEnabled()) {
                    isAllGroupSame = false;
                    break;
                }
                String tableMainTable = getMainConfig(tableConfig).getTable();
                if (!mainTable.equals(tableMainTable)) {
                    isAllGroupSame = false;
                    break;
                }
            }
        }
        // When tables are joined outside one common group, any other table with an enabled
        // sharding config aborts the statement. Joined tables that are not sharded, or whose
        // config is disabled, are let through, and the updated table itself is skipped.
        if (!isAllGroupSame && stmtInfo.getTableInfos().size() > 1) {
            for (TableInfo tableInfo : stmtInfo.getTableInfos()) {
                String table = tableInfo.toString();
                if (updateTable.equals(table)) {
                    continue;
                }
                ShardingConfig tableConfig = XDBConfig.getShardingConfigProvider().getConfig(table);
                if (tableConfig != null && tableConfig.isEnabled()) {
                    throw new LimitedSQLException(XDBErrorCode.xdbShardingCommon
                            , BosRes.get("bos-xdb", "UpdateShardingFields_2", "分片表不支持关联表更新:{0} ", table));
                }
            }
        }
        
        // A main table config turns on both steps and creates the cache used by parsePropertyInfo.
        if (config instanceof MainTableConfig) {
            this.config = this.mainConfig = (MainTableConfig) config;
            updateItemPropertyMap = new HashMap<>();
            this.tryPrepareUpdateShardingIndex = true;
            this.tryPrepareUpdateShardingField = true;
        } else {
            // A child table can only update the managed index, and only when it is a group table
            // whose direct parent is a main table. tryPrepareUpdateShardingField stays false for
            // any child.
            ChildrenTableConfig childrenConfig = (ChildrenTableConfig) config;
            // 分组表才能准备更新管理索引
            if (childrenConfig.isGroupTableConfig() && childrenConfig.getParent() instanceof MainTableConfig) {
                this.mainConfig = (MainTableConfig) childrenConfig.getParent();
                this.config = childrenConfig;
                updateItemPropertyMap = new HashMap<>();
                this.tryPrepareUpdateShardingIndex = true;
                // 关联分片数据不可以更新分片字段
            } else {
                // With all three set to null, both flags stay false, so prepare() does nothing and
                // parsePropertyInfo is never reached.
                this.mainConfig = null;
                this.config = null;
                updateItemPropertyMap = null;
            }
        }
    }
    
    /**
     * <p>
     *  准备更新
     */
    public void prepare() {
        // The two steps run in this order, and each reads the rows matching the statement's own
        // WHERE independently.
        if(tryPrepareUpdateShardingIndex) {
            prepareUpdateShardingIndex();
        }
        if(tryPrepareUpdateShardingField) {
            prepareUpdateShardingField();
        }
    }
    
    /**
     * <p>
     *  准备分片索引更新
     */
    private void prepareUpdateShardingIndex() {
        // With no index names configured on the main table, there is nothing to keep in step.
        Set<String> indexSet = mainConfig.getOptions().getIndexNameSet();
        if(indexSet.isEmpty()) {
            return;
        }
        
        // The main strategy's primary-key field is selected from the updated table. Its values are
        // later matched against FPK in the primary-key table.
        String pkField = ((AbstractShardingStrategy)mainConfig.getShardingStrategy()).getPKField();
        
        // The counter ends up holding the number of placeholders in all SET items. SET
        // placeholders precede WHERE placeholders in an UPDATE, so this is the index of the first
        // WHERE parameter: for SET a=?, b=? WHERE id=? it ends at 2, and the WHERE reads
        // params[2].
        AtomicInteger parameterCounter = new AtomicInteger();
        // Passing true allows index fields to be set from expressions, which are copied into the
        // index update as written.
        Map<String, UpdateItemValue> updateIndexFieldValueMap = getUpdateFieldValueMap(indexSet
                , parameterCounter, true);
        // No SET item writes an index field, so the index table is left untouched.
        if(updateIndexFieldValueMap.isEmpty()) {
            return;
        }
        
        MetricsCollector collector = MetricsCollector.getCurrent();
        collector.sqlFeature().setWithUpdateIndexField(true);
        
        int parameterFrom = parameterCounter.get();
        // 首先查询更新的数据, 然后把对应索引进行更新
        StringBuilder sql = new StringBuilder(256);
        // For a group child, config.getTable() is the child table, so the primary keys are read
        // from the table being updated.
        sql.append("SELECT ").append(pkField).append(" FROM ")
           .append(config.getTable());
        
        Object[] queryParameters = buildWhereAndQueryParameter(sql, parameterFrom);
        String pkTable = TableName.of(mainConfig.getTable()).getPKTable();
        StringBuilder updateSQL = new StringBuilder(256);
        // The SET clause and its parameters are built once here and prefixed to every batch below.
        // Each index column gets the same value expression as in the original statement.
        updateSQL.append("UPDATE ").append(pkTable).append(" SET ");
        List<Object> updateParams = new ArrayList<>(updateIndexFieldValueMap.size() + 8);
        int k = 0;
        for(Entry<String, UpdateItemValue> entry : updateIndexFieldValueMap.entrySet()) {
            if(k > 0) {
                updateSQL.append(',');
            }
            UpdateItemValue uv = entry.getValue();
            updateSQL.append(entry.getKey()).append('=').append(uv.getExpr());
            // SINGLE adds one bound value and MULTI adds each element of an array. Other value
            // types add no parameter, because their expression holds no placeholder.
            switch (uv.getValueType()) {
            case SINGLE:
                updateParams.add(uv.getParam());
                break;
            case MULTI:
                for(Object p : (Object[])uv.getParam()) {
                    updateParams.add(p);
                }
                break;
            default:
                break;
            }
            k++;
        }
        List<Object> pkParams = new ArrayList<>(8);
        Set<String> routes = new HashSet<>();
        // The query runs in its own context, so the sharding listener below only sees the routes
        // of this SELECT.
        try (XDBContext ctx = XDB.createContext()) {
            // 收集查询涉及的数据库路由
            ctx.addShardingListener((srs) -> {
                ShardingResult sr = srs[0];
                SQLInfo[] sis = sr.getSQLInfos();
                for (SQLInfo si : sis) {
                    if (StringUtils.isNotEmpty(si.getDbRoute())) {
                        routes.add(si.getDbRoute());
                    } else {
                        routes.add(ExtContext.get().getDBRoute());
                    }
                }
            });
            // 查询业务键
            try(XDBManageContext xm = XDB.get().withManageContext();
                ResultSet rs = XDB.get().query(sql.toString(), queryParameters);){
                while(rs.next()){
                    pkParams.add(rs.getObject(1));
                }
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
        }
        // The index rows can only be updated on a single database. If the matched rows come from
        // two or more routes, a LimitedSQLException is thrown before anything is written.
        if(routes.size() > 1) {
            StringBuilder msg = new StringBuilder(1024);
            msg.append("Can not write more than one database: ")
               .append(String.join(",", routes));
            throw new LimitedSQLException(XDBErrorCode.xdbMultiDBWrited, msg.toString());
        }
        // If the SELECT matched no rows, no index update is issued.
        if(pkParams.size() > 0) {
            try(XDBManageContext xm = XDB.get().withManageContext();){
                // The manage context is pinned to the single route collected by the listener, so
                // the unsharded update below goes to that database.
                xm.setRoute(routes.iterator().next());
                updateSQL.append(" WHERE FPK IN (");
                List<Object> doUpdateParams = new ArrayList<>(8);
                StringBuilder doUpdateSQL = new StringBuilder();
                // The primary keys are split into chunks sized by the configured update-index
                // batch size. For each chunk the SQL and parameter list are rebuilt from the
                // shared prefix, so the parameters always run in placeholder order: SET values
                // first, then the FPK list, then the comparison values.
                for(Object[] segpks : ArrayUtil.split(pkParams.toArray(), XDBConfig.get().getUpdateIndexBatchSize())) {
                    doUpdateParams.clear();
                    doUpdateSQL.setLength(0);
                    doUpdateSQL.append(updateSQL);
                    doUpdateParams.addAll(updateParams);
                    for(int m = segpks.length, i = 0; i < m; ++i) {
                        if(i > 0) {
                            doUpdateSQL.append(',');
                        }
                        doUpdateSQL.append('?');
                        doUpdateParams.add(segpks[i]);
                    }
                    // The AND clause limits the update to index rows whose value actually differs
                    // from the new one, so unchanged rows are not rewritten.
                    doUpdateSQL.append(") AND (");
                    int i = 0;
                    for(Entry<String, UpdateItemValue> entry : updateIndexFieldValueMap.entrySet()) {
                        if(i > 0) {
                            doUpdateSQL.append(" OR ");
                        }
                        UpdateItemValue uv = entry.getValue();
                        doUpdateSQL.append(entry.getKey()).append("!=").append(uv.getExpr());
                        switch (uv.getValueType()) {
                        case SINGLE:
                            doUpdateParams.add(uv.getParam());
                            // In SQL, col != ? is not true when col is NULL. For a value that is
                            // only a placeholder, NULL columns are therefore matched explicitly so
                            // they still get the new value.
                            if(uv.isOnlyVarRef()) {
                                doUpdateSQL.append(" OR ").append(entry.getKey()).append(" IS NULL");
                            }
                            break;
                        case MULTI:
                            for(Object p : (Object[])uv.getParam()) {
                                doUpdateParams.add(p);
                            }
                            break;
                        default:
                            break;
                        }
                        ++i;
                    }
                    doUpdateSQL.append(')');
                    if(collector.isActionMetricEnabled()) {
                        // When action metrics are on, each batch is recorded with its final SQL
                        // and parameters.
                        collector.actionMetric().stat(new UpdateIndexSpan(pkTable, doUpdateSQL.toString(), doUpdateParams));
                    }
                    collector.sqlFeature().setDoUpdateIndexField(true);
                    // The SQL is wrapped as no-sharding so it runs as written against the pinned
                    // route, instead of being routed again.
                    XDB.get().update(NoShardingHint.genNoShardingSQL(doUpdateSQL.toString()), doUpdateParams.toArray());
                }
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
        }
    }
    
    /**
     * <p>
     *  准备更新分片字段
     */
    private void prepareUpdateShardingField() {
        // Here config is always a MainTableConfig, because only the main-table branch of the
        // constructor enables this step.
        String[] fields = this.config.getShardingFields();
        Set<String> fieldSet = new HashSet<>(Arrays.asList(fields));
        // 效验是否有更新了分片字段
        List<SQLUpdateSetItem> items = stmt.getItems();
        Set<SQLUpdateSetItem> updateShardingFieldSet = new HashSet<>();
        // This first pass only detects whether any SET column is a sharding field. The values are
        // resolved later by getUpdateFieldValueMap.
        for(SQLUpdateSetItem updateItem : items) {
            PropertyInfo pi = parsePropertyInfo(updateItem.getColumn());
            if(fieldSet.contains(pi.getField())) {
                updateShardingFieldSet.add(updateItem);
            }
        }
        if(updateShardingFieldSet.isEmpty()) {
            return;
        }
        MetricsCollector collector = MetricsCollector.getCurrent();
        collector.sqlFeature().setWithUpdateShardingField(true);
        // With performance metrics on, the update is flagged. If the alarm setting is also on, the
        // sorted field names and the tab-indented SQL are logged with the call stack.
        if(collector.isPerformanceMetricEnabled()) {
            PerformanceMetric perfMetric = collector.performanceMetric();
            perfMetric.setUpdateShardingField(true);
            if(XpmConfig.isAlarmupdateShardingField()) {
                Set<String> udpateFields = new TreeSet<>();
                for(SQLUpdateSetItem updateItem : updateShardingFieldSet) {
                    udpateFields.add(parsePropertyInfo(updateItem.getColumn()).getField());
                }
                perfMetric.logCallStack("Update sharding field: " + udpateFields + "\n\tSQL:\n\t" + stmtInfo.toString().replaceAll("\n", "\n\t"));
                perfMetric.setMetricFlag(MetricFlagEnum.updateSharingField);
            }
        }
        
        String pkField = ((AbstractShardingStrategy)config.getShardingStrategy()).getPKField();
        
        AtomicInteger parameterCounter = new AtomicInteger();
        // Passing false makes a sharding field set through a binary expression, such as f = f + 1,
        // throw, because the new value must come straight from a parameter.
        Map<String, UpdateItemValue> updateShardingFieldValueMap = getUpdateFieldValueMap(fieldSet
                , parameterCounter, false);
        // The counter covers every SET item, not only sharding fields, so the WHERE parameters
        // start at the right index.
        int parameterFrom = parameterCounter.get();
        // 首先查询更新的数据, 然后按新的分片值迁移数据
        StringBuilder sql = new StringBuilder(256);
        // The sharding fields are selected in config order, and the primary key is appended unless
        // it is one of them. With fields [forg, fid] and pk fid, the SELECT is "forg,fid" and the
        // pk index is 1. With fields [forg] and pk fid, the SELECT is "forg,fid" and the index is
        // 1, which equals fields.length.
        sql.append("SELECT ");
        int k = 0;
        for(String field : fields) {
            if(k > 0) {
                sql.append(',');
            }
            sql.append(field);
            ++k;
        }
        boolean shardingFieldWithPK = fieldSet.contains(pkField);
        int shardingFieldIndex = -1;
        if(shardingFieldWithPK) {
            for(int i = 0; i < fields.length; ++i) {
                if(pkField.equals(fields[i])) {
                    shardingFieldIndex = i;
                    break;
                }
            }
        } else {
            sql.append(',').append(pkField);
            shardingFieldIndex = fields.length;
        }
        sql.append(" FROM ").append(stmt.getTableName());
        Object[] queryParameters = buildWhereAndQueryParameter(sql, parameterFrom);
        // The cast holds because this step only runs for main table configs.
        ShardingDataMover mover = new ShardingDataMover((MainTableConfig) config);
        int N = fields.length;
        try(XDBManageContext xm = XDB.get().withManageContext();
                ResultSet rs = XDB.get().query(sql.toString(), queryParameters);){
            // Both arrays are reused for every row and overwritten in place before each moveRow
            // call.
            Object[] oldValues = new Object[N];
            Object[] newValues = new Object[N];
            boolean hasMoveData = false;
            boolean doUpdate = false;
            while(rs.next()){
                if(!doUpdate) {
                    collector.sqlFeature().setDoUpdateShardingField(true);
                    doUpdate = true;
                }
                for(int i = 0; i < N; ++i) {
                    oldValues[i] = rs.getObject(i+1);
                    // A field named in SET takes that item's parameter as its new value. Every
                    // other sharding field keeps the value read from the row.
                    if(updateShardingFieldValueMap.containsKey(fields[i])){
                        newValues[i] = updateShardingFieldValueMap.get(fields[i]).getParam();
                    } else {
                        newValues[i] = oldValues[i];
                    }
                }
                // When the primary key is a sharding field, its new value is passed. Otherwise the
                // row's own key, from the extra column N+1, is passed.
                Object pk = shardingFieldWithPK ? newValues[shardingFieldIndex] : rs.getObject(N+1);
                // moveRow reports whether the row was moved. Only the first move sets the feature
                // flag.
                if(mover.moveRow(pk, oldValues, newValues) && !hasMoveData) {
                    collector.sqlFeature().setDoUpdateShardingFieldMoveData(true);
                    hasMoveData = true;
                }
            }
            // onShardingDataMoved runs once after all rows are processed, and only if at least one
            // row moved.
            if(hasMoveData) {
                mover.onShardingDataMoved();
            }
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }
    
    /**
     * PropertyInfo is cached per SET column expression, so both steps parse each column once. The
     * map exists whenever either step flag is set.
     */
    private PropertyInfo parsePropertyInfo(SQLExpr updateItemExpr){
        return updateItemPropertyMap.computeIfAbsent(updateItemExpr
                , k->PropertyInfo.of(k, true));
    }
    
    
    /**
     * <p>
     *  将更新字段及其对应的值解析出来, 如:{@code updateReceiver=?}
     * @param parameterFrom    累加各更新项引用的参数个数, 结果为where条件参数的开始位置
     */
    private Map<String, UpdateItemValue> getUpdateFieldValueMap (Set<String> fieldSet
            , AtomicInteger parameterFrom, boolean allowExpress) {
        // The map is keyed by field name, so a field that appears in SET twice keeps the value of
        // its last item.
        Map<String, UpdateItemValue> updateValueMap = new HashMap<>(2);
        UpdateItemRefVisitor visitor = new UpdateItemRefVisitor(updatePatameters);
        for(SQLUpdateSetItem updateItem : stmt.getItems()) {
            PropertyInfo pi = parsePropertyInfo(updateItem.getColumn());
            UpdateItemValue uv = visitor.visitUpdateItemValue(updateItem.getValue());
            int varRefCount = uv.getVarRefCount();
            // Placeholders are counted for every SET item, including items whose field is not in
            // fieldSet, because all of them precede the WHERE parameters.
            if(varRefCount > 0) {
                parameterFrom.set(parameterFrom.get() + varRefCount);
            }
            if(fieldSet.contains(pi.getField())) {
                // Only binary operator values are rejected when expressions are not allowed; any
                // other value form is accepted.
                if(!allowExpress && (
                        updateItem.getValue() instanceof SQLBinaryOpExpr
                ) ) {
                    throw new LimitedSQLException(XDBErrorCode.xdbShardingCommon
                            , BosRes.get("bos-xdb"
                                    , "UpdateShardingFields_1"
                                    , "更新分片属性不支持表达式{0}:{1}。 "
                                    , updateItem.getColumn(), updateItem));
                } else {
                    updateValueMap.put(pi.getField(), uv);
                }
            }
        }
        return updateValueMap;
    }
    
    /**
     * <p>
     *  追加where条件, 并从parameterFrom位置开始拷贝参数作为查询参数
     * @param sql 缓冲对象
     * @param parameterFrom 位置参数
     */
    private Object[] buildWhereAndQueryParameter(StringBuilder sql, int parameterFrom) {
        // Without a WHERE, the SELECT gets no condition and null is returned as its parameters.
        if(stmt.getWhere() == null) {
            return null;
        }
        // The WHERE is cloned so that the IN/LIKE expansion below does not change the statement
        // that will actually run.
        SQLExpr where = stmt.getWhere().clone();
        ConditionVisitor cv = new ConditionVisitor();
        where.accept(cv);
        // 获取查询参数
        List<Object> queryParameters = new ArrayList<>(updatePatameters.length - parameterFrom);
        for(int i =parameterFrom; i < updatePatameters.length; ++i) {
            queryParameters.add(updatePatameters[i]);
        }
        // Each IN or LIKE condition is rewritten by SQLUtil.expandInOrLike according to its bound
        // value. That value is found at parameterFrom plus the condition's own position index.
        for(ConditionInfo condition : cv.getConditionInfos()) {
            SQLExpr conditionExp = condition.getSQLExpr();
            SQLUtil.expandInOrLike(conditionExp, updatePatameters[parameterFrom + condition.getPosIndex()]);
        }
        StringBuilder wsql = new StringBuilder(64);
        SQLASTOutputVisitor visitor = new SQLASTOutputVisitor(wsql);
        where.accept(visitor);
        sql.append(" WHERE ").append(wsql.toString());
        List<Object> ret = new ArrayList<>(queryParameters.size());
        // Array parameters are flattened element by element, so {a, [1,2,3]} becomes the query
        // parameters a, 1, 2, 3.
        for(Object param : queryParameters) {
            if(param != null && param.getClass().isArray()) {
                int n = Array.getLength(param);
                for(int i = 0; i < n; ++i) {
                    ret.add(Array.get(param, i));
                }
            } else {
                ret.add(param);
            }
        }
        return ret.toArray();
    }
    
    /**
     * Recurses through parent configs until it reaches the main table config at the root of the
     * group.
     */
    private MainTableConfig getMainConfig(ShardingConfig config) {
        if (config instanceof MainTableConfig) {
            return (MainTableConfig) config;
        } else {
            return getMainConfig(((ChildrenTableConfig) config).getParent());
        }
    }

}
