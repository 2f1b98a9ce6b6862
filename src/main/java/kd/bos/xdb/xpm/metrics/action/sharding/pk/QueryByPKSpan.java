package kd.bos.xdb.xpm.metrics.action.sharding.pk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;

/**
 * A lookup of the sharding index of primary keys in the index table: pk to index as found.
 */
public class QueryByPKSpan extends ActionSpan {
    private final String tableName;
    private final Map<Object, Long> pkIndexMap;

    public QueryByPKSpan(String tableName, Object pk, long index) {
        this.tableName = tableName;
        this.pkIndexMap = Collections.singletonMap(pk, index);
    }

    public QueryByPKSpan(String tableName, Map<Object, Long> pkIndexMap) {
        this.tableName = tableName;
        this.pkIndexMap = new LinkedHashMap<>(pkIndexMap);
    }

    @Override
    protected void appendAttributes(StringBuilder sb) {
        sb.append("table=").append(tableName).append(", pk->index=").append(format(pkIndexMap));
    }
}
