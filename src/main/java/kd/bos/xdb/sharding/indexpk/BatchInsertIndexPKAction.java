/*
 * Collects rows for a batched insert into a primary-key index table and runs them as one batch on
 * one database route. One instance lives in the current cache under the class's simple name with
 * an empty region key. getOrCreate fetches or creates it, and callers set the SQL and route once
 * and then add parameter rows. commitAction executes the rows and then resets the SQL and rows, so
 * hasSetSQL turns false and the same object can start a new batch. commitActionIfPresent runs any
 * pending batch and then removes the instance from the cache.
 */
package kd.bos.xdb.sharding.indexpk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheAction;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.xpm.metrics.action.sharding.pk.BatchInsertIndexPKActionSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public final class BatchInsertIndexPKAction implements CacheAction {

    /**
     * The route and SQL of the batch's rows; a row of another SQL or route starts a new batch.
     */
    private String dbRoute;

    private String sql;

    private List<Object[]> paramsList = new ArrayList<>();

    public boolean hasSetSQL() {
        return sql != null;
    }

    public String getSQL() {
        return sql;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public void setSQL(String sql) {
        this.sql = sql;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public void addBatch(Object[] params) {
        this.paramsList.add(params);
    }

    @Override
    public void commitAction() {
        executeBatch();
    }

    /**
     * Records a metric span first when action metrics are enabled, then runs every queued row
     * under a manage context routed to dbRoute. The finally block clears the SQL and the rows even
     * when execution throws, so a failed batch's rows are not kept for a later run.
     */
    private void executeBatch() {
        MetricsCollector mc = MetricsCollector.getCurrent();
        if (mc.isActionMetricEnabled()) {
            mc.actionMetric().stat(new BatchInsertIndexPKActionSpan(this.sql, this.paramsList));
        }
        try (XDBManageContext xm = XDB.get().withManageContext()) {
            xm.setRoute(this.dbRoute);
            // 批量插入索引表
            XDB.get().executeBatch(sql, this.paramsList);
        } catch (SQLException ex) {
            throw ExceptionUtil.wrap(ex);
        } finally {
            this.sql = null;
            this.paramsList.clear();
        }
    }

    public static BatchInsertIndexPKAction getOrCreate() {
        return (BatchInsertIndexPKAction) CacheContext.get().getCurrentCache().setIfAbsent("",
                BatchInsertIndexPKAction.class.getSimpleName(), (k) -> new BatchInsertIndexPKAction());
    }

    public static void commitActionIfPresent() {
        Cache cc = CacheContext.get().getCurrentCache();
        BatchInsertIndexPKAction action = (BatchInsertIndexPKAction) cc.get("",
                BatchInsertIndexPKAction.class.getSimpleName());
        if (action != null) {
            try {
                action.commitAction();
            } finally {
                // Removal sits in finally, so even after a failed commit the next getOrCreate
                // builds a fresh instance.
                cc.remove("", BatchInsertIndexPKAction.class.getSimpleName());
            }
        }
    }
}
