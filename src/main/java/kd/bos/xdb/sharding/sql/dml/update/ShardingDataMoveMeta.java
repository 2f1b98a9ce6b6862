/*
 * Describes one main-table row that moves to another sharding table because its sharding fields
 * changed: its primary key, the new sharding values, the sharding index it moves to, and the keys
 * of child-table rows that move with it. It is Serializable, so a list of these can travel inside
 * ShardingDataMoveCommittedEvent.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One main-table row moved to another sharding table because its sharding fields changed.
 */
public class ShardingDataMoveMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 主表主键值 */
    private final Object pkValue;
    /** 分片字段的新值，顺序同配置的分片字段 */
    private final Object[] newValues;
    /** 迁移到的分片索引 */
    private final long toShardingIndex;
    /** 随主表行迁移的子表主键: 子表名 -> 主键值 */
    private final Map<String, Object[]> childTablePKMap = new HashMap<>(4);

    public ShardingDataMoveMeta(Object pkValue, Object[] newValues, long toShardingIndex) {
        this.pkValue = pkValue;
        // The mover reuses its value array for every row, so a copy is kept.
        this.newValues = newValues == null ? null : newValues.clone();
        this.toShardingIndex = toShardingIndex;
    }

    public Object getPKValue() {
        return pkValue;
    }

    public Object[] getNewValues() {
        return newValues;
    }

    public long getToShardingIndex() {
        return toShardingIndex;
    }

    /**
     * The live map is returned, so callers add child keys after construction, for example
     * map.put("t_child", new Object[] {10, 11}).
     */
    public Map<String, Object[]> getChildTablePKMap() {
        return childTablePKMap;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(64);
        s.append("pk=").append(pkValue).append(", newValues=").append(Arrays.toString(newValues))
                .append(", toShardingIndex=").append(toShardingIndex);
        // The children part appears only when some child keys were recorded, giving e.g. "pk=1,
        // newValues=[a], toShardingIndex=2, children={t_child=[10, 11]}".
        if (!childTablePKMap.isEmpty()) {
            s.append(", children={");
            boolean first = true;
            for (Map.Entry<String, Object[]> e : childTablePKMap.entrySet()) {
                if (!first) {
                    s.append(", ");
                }
                s.append(e.getKey()).append('=').append(Arrays.toString(e.getValue()));
                first = false;
            }
            s.append('}');
        }
        return s.toString();
    }
}
