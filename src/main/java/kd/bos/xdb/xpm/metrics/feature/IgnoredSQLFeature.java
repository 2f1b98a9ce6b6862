/*
 * Overrides all fourteen setters of SQLFeature with empty bodies, so its fields keep their
 * defaults: sql, statementType and selectFeature stay null and every boolean stays false. The
 * getters are inherited unchanged and read those defaults.
 */
package kd.bos.xdb.xpm.metrics.feature;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.sql.StatementType;

/**
 * The one feature shared by every collector built while XDB is disabled. It is shared across
 * threads, so it records nothing: every setter is a no-op and every flag reads false.
 */
public final class IgnoredSQLFeature extends SQLFeature {

    public static final IgnoredSQLFeature INSTANCE = new IgnoredSQLFeature();

    private IgnoredSQLFeature() {
        // Id 0, parent id -1, a null trace id and level 0; these are final in SQLFeature and so
        // are fixed for the shared instance.
        super(0, -1, null, 0);
    }

    /**
     * Any setter added to SQLFeature must also be overridden here, or the shared instance would
     * start holding state across threads.
     */
    @Override
    public void setSql(String sql) {
    }

    @Override
    public void setSharding(boolean sharding) {
    }

    @Override
    public void setStatementType(StatementType statementType) {
    }

    @Override
    public void setSelectFeature(SelectFeature selectFeature) {
    }

    @Override
    public void setManagerSQL(boolean managerSQL) {
    }

    @Override
    public void setDialect(boolean dialect) {
    }

    @Override
    public void setWithNoShardingHint(boolean withNoShardingHint) {
    }

    @Override
    public void setWithActionMetricHint(boolean withActionMetricHint) {
    }

    @Override
    public void setWithPerformanceMetricHint(boolean withPerformanceMetricHint) {
    }

    @Override
    public void setWithUpdateIndexField(boolean withUpdateIndexField) {
    }

    @Override
    public void setDoUpdateIndexField(boolean doUpdateIndexField) {
    }

    @Override
    public void setWithUpdateShardingField(boolean withUpdateShardingField) {
    }

    @Override
    public void setDoUpdateShardingField(boolean doUpdateShardingField) {
    }

    @Override
    public void setDoUpdateShardingFieldMoveData(boolean doUpdateShardingFieldMoveData) {
    }

    /**
     * Overridden so the shared instance prints a fixed name instead of SQLFeature's dump of its
     * fields.
     */
    @Override
    public String toString() {
        return "IgnoredSQLFeature";
    }
}
