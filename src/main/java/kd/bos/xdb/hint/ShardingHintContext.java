package kd.bos.xdb.hint;

import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.sdk.annotation.SdkPublic;

/**
 * Routes statements on hinted tables by the given conditions on the sharding fields instead of by
 * the statement's own WHERE. Set it on the thread:
 * <pre>
 * try (ShardingHintContext hint = ShardingHintContext.create("t_order", new HintCondition("forgid", "=", 100))) {
 *     hint.set();
 *     ...
 * }
 * </pre>
 * or carry it with one SQL as a head comment: {@code hint.genHintSQL(sql)}.
 */
@SdkPublic
public final class ShardingHintContext implements AutoCloseable {

    static final String COMMENT_PREFIX = "/*xdb:hint ";
    private static final String COMMENT_SUFFIX = "*/";

    private static final ThreadLocal<ShardingHintContext> th = ThreadLocals.create();

    /**
     * Lower-cased table names; empty means every table.
     */
    private final Set<String> tables;
    private final HintCondition[] conditions;
    private boolean batchShardingEnabled;
    private boolean prepareShardingIndex;
    private volatile boolean skipHint;

    private boolean bound;
    private ShardingHintContext previous;

    private ShardingHintContext(Set<String> tables, HintCondition[] conditions) {
        this.tables = tables;
        this.conditions = conditions;
    }

    public static ShardingHintContext create(String table, HintCondition... conditions) {
        return create(table == null ? new String[0] : new String[] {table}, conditions);
    }

    public static ShardingHintContext create(String[] tables, HintCondition... conditions) {
        Set<String> set = new LinkedHashSet<>();
        if (tables != null) {
            for (String t : tables) {
                if (t != null && !t.trim().isEmpty()) {
                    set.add(t.trim().toLowerCase());
                }
            }
        }
        return new ShardingHintContext(set, conditions == null ? new HintCondition[0] : conditions.clone());
    }

    /**
     * @return the hint set on the current thread, or null
     */
    public static ShardingHintContext get() {
        return th.get();
    }

    /**
     * Makes this hint the current one of the thread until close.
     */
    public void set() {
        if (!bound) {
            previous = th.get();
            th.set(this);
            bound = true;
        }
    }

    @Override
    public void close() {
        if (bound) {
            bound = false;
            if (previous != null) {
                th.set(previous);
            } else {
                th.remove();
            }
            previous = null;
        }
    }

    public boolean isHintForTable(String table) {
        return tables.isEmpty() || (table != null && tables.contains(table.toLowerCase()));
    }

    /**
     * A skipped hint is ignored by routing until it is switched back on.
     */
    public boolean isSkipHint() {
        return skipHint;
    }

    public void setSkipHint(boolean skipHint) {
        this.skipHint = skipHint;
    }

    /**
     * When on, the rows of a batch share the routing of its first row.
     */
    public boolean isBatchShardingEnabled() {
        return batchShardingEnabled;
    }

    /**
     * When on, sharding indexes not known yet are generated while routing.
     */
    public boolean isPrepareShardingIndex() {
        return prepareShardingIndex;
    }

    /**
     * The sharding indexes the hint gives for the table of config, or null when the hint does not
     * route it: another table, or a sharding field without a condition.
     */
    public long[] tryShardingIndex(ShardingConfig config) {
        if (!isHintForTable(config.getTable())) {
            return null;
        }
        String[] fields = config.getShardingFields();
        if (fields == null || fields.length == 0) {
            return null;
        }
        FilterType[] filterTypes = new FilterType[fields.length];
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            HintCondition hc = findCondition(fields[i]);
            if (hc == null) {
                return null;
            }
            filterTypes[i] = hc.getFilterType();
            values[i] = hc.getValue();
        }
        AbstractShardingStrategy ss = (AbstractShardingStrategy) config.getShardingStrategy();
        boolean oldSkip = skipHint;
        // The strategy must not read this hint again while it computes the indexes.
        skipHint = true;
        try {
            if (fields.length == 1) {
                FilterType ft = filterTypes[0];
                if (ft == FilterType.between_and || ft == FilterType.not_between_and) {
                    Object[] range = toArray(values[0]);
                    if (range.length != 2) {
                        throw new IllegalArgumentException("Hint condition between needs 2 values: " + findCondition(fields[0]));
                    }
                    return ss.shardingIndexBetweenAnd(range[0], range[1], ft == FilterType.not_between_and);
                }
                if (ft == FilterType.in_range) {
                    Set<Long> set = new LinkedHashSet<>();
                    FilterType[] eq = new FilterType[] {FilterType.eq};
                    for (Object v : toArray(values[0])) {
                        for (long index : ss.shardingIndex(eq, new Object[] {v})) {
                            set.add(index);
                        }
                    }
                    long[] ret = new long[set.size()];
                    int i = 0;
                    for (long index : set) {
                        ret[i++] = index;
                    }
                    return ret;
                }
            }
            return ss.shardingIndex(filterTypes, values);
        } finally {
            skipHint = oldSkip;
        }
    }

    private HintCondition findCondition(String field) {
        for (HintCondition hc : conditions) {
            if (hc.getField().equalsIgnoreCase(field)) {
                return hc;
            }
        }
        return null;
    }

    private static Object[] toArray(Object value) {
        if (value == null) {
            return new Object[] {null};
        }
        if (value.getClass().isArray()) {
            int n = Array.getLength(value);
            Object[] ret = new Object[n];
            for (int i = 0; i < n; i++) {
                ret[i] = Array.get(value, i);
            }
            return ret;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).toArray();
        }
        return new Object[] {value};
    }

    /**
     * Puts this hint in front of sql as a head comment, so it applies to that SQL alone.
     */
    public String genHintSQL(String sql) {
        return toComment() + sql;
    }

    String toComment() {
        StringBuilder sb = new StringBuilder(64).append(COMMENT_PREFIX);
        sb.append("tables=").append(encode(String.join(",", tables)));
        sb.append(";batch=").append(batchShardingEnabled ? '1' : '0');
        sb.append(";prepare=").append(prepareShardingIndex ? '1' : '0');
        for (HintCondition hc : conditions) {
            sb.append(";c=").append(encode(hc.toJson()));
        }
        return sb.append(COMMENT_SUFFIX).toString();
    }

    /**
     * Reads the body of a head comment written by toComment, that is the text between
     * COMMENT_PREFIX and the closing mark.
     */
    static ShardingHintContext parse(String body) {
        Set<String> tables = new LinkedHashSet<>();
        List<HintCondition> conditions = new ArrayList<>(2);
        boolean batch = false;
        boolean prepare = false;
        for (String item : body.trim().split(";")) {
            int p = item.indexOf('=');
            if (p < 0) {
                continue;
            }
            String key = item.substring(0, p).trim();
            String value = decode(item.substring(p + 1).trim());
            switch (key) {
            case "tables":
                for (String t : value.split(",")) {
                    if (!t.trim().isEmpty()) {
                        tables.add(t.trim().toLowerCase());
                    }
                }
                break;
            case "batch":
                batch = "1".equals(value);
                break;
            case "prepare":
                prepare = "1".equals(value);
                break;
            case "c":
                conditions.add(HintCondition.fromJson(value));
                break;
            default:
                break;
            }
        }
        ShardingHintContext ctx = new ShardingHintContext(tables, conditions.toArray(new HintCondition[0]));
        ctx.batchShardingEnabled = batch;
        ctx.prepareShardingIndex = prepare;
        return ctx;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "[ShardingHint tables=" + (tables.isEmpty() ? "*" : tables.toString()) + ", conditions="
                + Arrays.toString(conditions) + (batchShardingEnabled ? ", batch" : "")
                + (prepareShardingIndex ? ", prepareIndex" : "") + (skipHint ? ", skipped" : "") + ']';
    }
}
