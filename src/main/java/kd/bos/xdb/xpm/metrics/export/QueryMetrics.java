package kd.bos.xdb.xpm.metrics.export;

import kd.bos.xdb.xpm.metrics.Metrics;
import kd.bos.xdb.xpm.metrics.feature.SQLFeature;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

/**
 * The exported form of one statement: its feature together with its performance metric (null when
 * performance metrics were off).
 */
public class QueryMetrics implements Metrics {
    private final SQLFeature sqlFeature;
    private final PerformanceMetric performanceMetric;

    public QueryMetrics(SQLFeature sqlFeature, PerformanceMetric performanceMetric) {
        this.sqlFeature = sqlFeature;
        this.performanceMetric = performanceMetric;
    }

    public SQLFeature getSqlFeature() {
        return sqlFeature;
    }

    public PerformanceMetric getPerformanceMetric() {
        return performanceMetric;
    }

    @Override
    public String toString() {
        return "QueryMetrics{" + sqlFeature + (performanceMetric == null ? "" : ", " + performanceMetric) + '}';
    }
}
