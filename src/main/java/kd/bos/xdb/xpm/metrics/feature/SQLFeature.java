/*
 * Holds a statement's identity in final fields set once at construction, and the facts about it in
 * mutable fields the engine fills in through setters while handling it. None of the setters is
 * synchronized. toString always renders the identity and the sharding flag, but every other fact
 * only when it is set, giving a compact line for the log. IgnoredSQLFeature subclasses this class
 * and empties each setter, so any new setter needs a matching override there.
 */
package kd.bos.xdb.xpm.metrics.feature;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.xpm.metrics.Metrics;

/**
 * What one collected statement is: its place in the collector tree (id, parent id, level, trace
 * id), its SQL and the facts the engine finds while handling it.
 */
public class SQLFeature implements Metrics {
    /**
     * Printed as SQLFeature#id/parentId, e.g. SQLFeature#5/2 for statement 5 under parent 2.
     */
    private final int id;
    private final int parentId;
    private final String traceId;
    private final int level;

    /**
     * The facts start as null or false until set. statementType, selectFeature, managerSQL,
     * withActionMetricHint, withPerformanceMetricHint, doUpdateShardingField and
     * doUpdateShardingFieldMoveData have setters but no getters here, so they reach the outside
     * only through toString.
     */
    private String sql;
    private boolean sharding;
    private StatementType statementType;
    private SelectFeature selectFeature;
    private boolean managerSQL;
    private boolean dialect;
    private boolean withNoShardingHint;
    private boolean withActionMetricHint;
    private boolean withPerformanceMetricHint;
    private boolean withUpdateIndexField;
    private boolean doUpdateIndexField;
    private boolean withUpdateShardingField;
    private boolean doUpdateShardingField;
    private boolean doUpdateShardingFieldMoveData;

    public SQLFeature(int id, int parentId, String traceId, int level) {
        this.id = id;
        this.parentId = parentId;
        this.traceId = traceId;
        this.level = level;
    }

    public int getId() {
        return id;
    }

    /**
     * -1 for a root collector.
     */
    public int getParentId() {
        return parentId;
    }

    public String getTraceId() {
        return traceId;
    }

    public int getLevel() {
        return level;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public boolean isSharding() {
        return sharding;
    }

    public void setSharding(boolean sharding) {
        this.sharding = sharding;
    }

    public void setStatementType(StatementType statementType) {
        this.statementType = statementType;
    }

    public void setSelectFeature(SelectFeature selectFeature) {
        this.selectFeature = selectFeature;
    }

    public void setManagerSQL(boolean managerSQL) {
        this.managerSQL = managerSQL;
    }

    public boolean isDialect() {
        return dialect;
    }

    public void setDialect(boolean dialect) {
        this.dialect = dialect;
    }

    public boolean isWithNoShardingHint() {
        return withNoShardingHint;
    }

    public void setWithNoShardingHint(boolean withNoShardingHint) {
        this.withNoShardingHint = withNoShardingHint;
    }

    public void setWithActionMetricHint(boolean withActionMetricHint) {
        this.withActionMetricHint = withActionMetricHint;
    }

    public void setWithPerformanceMetricHint(boolean withPerformanceMetricHint) {
        this.withPerformanceMetricHint = withPerformanceMetricHint;
    }

    public boolean isWithUpdateIndexField() {
        return withUpdateIndexField;
    }

    public void setWithUpdateIndexField(boolean withUpdateIndexField) {
        this.withUpdateIndexField = withUpdateIndexField;
    }

    public boolean isDoUpdateIndexField() {
        return doUpdateIndexField;
    }

    public void setDoUpdateIndexField(boolean doUpdateIndexField) {
        this.doUpdateIndexField = doUpdateIndexField;
    }

    public boolean isWithUpdateShardingField() {
        return withUpdateShardingField;
    }

    public void setWithUpdateShardingField(boolean withUpdateShardingField) {
        this.withUpdateShardingField = withUpdateShardingField;
    }

    public void setDoUpdateShardingField(boolean doUpdateShardingField) {
        this.doUpdateShardingField = doUpdateShardingField;
    }

    public void setDoUpdateShardingFieldMoveData(boolean doUpdateShardingFieldMoveData) {
        this.doUpdateShardingFieldMoveData = doUpdateShardingFieldMoveData;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256);
        // sharding is always printed, even when false, unlike the other booleans.
        sb.append("SQLFeature#").append(id).append('/').append(parentId)
                .append("{traceId=").append(traceId)
                .append(", level=").append(level)
                .append(", sharding=").append(sharding);
        // Each optional fact is appended only when set, and a true flag prints as its bare name;
        // e.g. a root statement with only dialect set gives SQLFeature#5/-1{traceId=abc, level=0,
        // sharding=true, dialect, sql=select ...}.
        if (statementType != null) {
            sb.append(", statementType=").append(statementType);
        }
        if (managerSQL) {
            sb.append(", managerSQL");
        }
        if (dialect) {
            sb.append(", dialect");
        }
        if (withNoShardingHint) {
            sb.append(", withNoShardingHint");
        }
        if (withActionMetricHint) {
            sb.append(", withActionMetricHint");
        }
        if (withPerformanceMetricHint) {
            sb.append(", withPerformanceMetricHint");
        }
        if (withUpdateIndexField) {
            sb.append(", withUpdateIndexField");
        }
        if (doUpdateIndexField) {
            sb.append(", doUpdateIndexField");
        }
        if (withUpdateShardingField) {
            sb.append(", withUpdateShardingField");
        }
        if (doUpdateShardingField) {
            sb.append(", doUpdateShardingField");
        }
        if (doUpdateShardingFieldMoveData) {
            sb.append(", doUpdateShardingFieldMoveData");
        }
        // selectFeature follows the flags and is printed through its own toString.
        if (selectFeature != null) {
            sb.append(", selectFeature=").append(selectFeature);
        }
        // sql is always printed last and shows null when never set; it is not shortened, so the
        // whole statement reaches the log.
        sb.append(", sql=").append(sql).append('}');
        return sb.toString();
    }
}
