package kd.bos.xdb.sharding.sql;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.xdb.sharding.sql.condition.AlwaysValue;
import kd.bos.xdb.sharding.sql.condition.EffectiveParametersTester;

/**
 * The parameter values of one statement grouped by condition: one {@link ParameterKey} per field
 * condition (e.g. {@code t.a IN (?, ?)} gives one key with two values), in the order they were
 * added.
 */
public class ParamsGroup {
    /**
     * One field condition. Keys are told apart by field, filter type, condition expression and
     * owner, so the same field compared twice gives two keys.
     */
    public static final class ParameterKey {
        /** Field name, lower case. */
        public final String field;
        private final FilterType filterType;
        private final SQLExpr expr;
        private final SQLObject owner;
        private boolean shardingEffective;

        ParameterKey(String field, FilterType filterType, SQLExpr expr, SQLObject owner) {
            this.field = field;
            this.filterType = filterType;
            this.expr = expr;
            this.owner = owner;
        }

        public FilterType getFilterType() {
            return filterType;
        }

        /**
         * @return the condition expression (for an insert, the column)
         */
        public SQLExpr getSQLExpr() {
            return expr;
        }

        /**
         * @return the table source the field belongs to, null if unknown
         */
        public SQLObject getOwner() {
            return owner;
        }

        public boolean isShardingEffective() {
            return shardingEffective;
        }

        public void setShardingEffective(boolean shardingEffective) {
            this.shardingEffective = shardingEffective;
        }

        @Override
        public int hashCode() {
            return field.hashCode() * 31 + filterType.hashCode() * 7 + System.identityHashCode(expr);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ParameterKey)) {
                return false;
            }
            ParameterKey o = (ParameterKey) obj;
            return field.equals(o.field) && filterType == o.filterType && expr == o.expr && owner == o.owner;
        }

        @Override
        public String toString() {
            return field + ' ' + filterType.getCP();
        }
    }

    private final StatementType statementType;
    private final SQLInfo sqlInfo;
    private final Map<ParameterKey, List<Object>> map;
    private AlwaysValue alwaysValue = AlwaysValue.always_none;
    private EffectiveParametersTester effectiveParametersTester;

    public ParamsGroup(StatementType statementType, SQLInfo sqlInfo) {
        this(16, statementType, sqlInfo);
    }

    public ParamsGroup(int initialCapacity, StatementType statementType, SQLInfo sqlInfo) {
        this.statementType = statementType;
        this.sqlInfo = sqlInfo;
        this.map = new LinkedHashMap<>(Math.max(initialCapacity, 4));
    }

    /**
     * Adds one value of a field condition.
     *
     * @param field         field name
     * @param paramsFromPos start of the condition parameters within the statement's parameters
     * @param value         the value
     * @param paramIndex    position of the value within the statement's parameters
     * @param filterType    how the field is compared
     * @param expr          the condition expression, which groups the values of one condition
     * @param owner         the table source of the field
     */
    public void add(String field, int paramsFromPos, Object value, int paramIndex, FilterType filterType,
            SQLExpr expr, SQLObject owner) {
        ParameterKey key = new ParameterKey(field.toLowerCase(), filterType, expr, owner);
        List<Object> values = map.get(key);
        if (values == null) {
            values = new ArrayList<>(2);
            map.put(key, values);
        }
        values.add(value);
    }

    /**
     * @return all keys, in the order they were added
     */
    public Set<ParameterKey> keys() {
        return Collections.unmodifiableSet(map.keySet());
    }

    /**
     * @return the keys of the field (compared in lower case), empty if none
     */
    public Set<ParameterKey> keys(String field) {
        String f = field.toLowerCase();
        Set<ParameterKey> ret = new LinkedHashSet<>(4);
        for (ParameterKey key : map.keySet()) {
            if (key.field.equals(f)) {
                ret.add(key);
            }
        }
        return ret;
    }

    /**
     * @return the values of the key, null if the key is not in this group
     */
    public List<Object> get(ParameterKey key) {
        return map.get(key);
    }

    /**
     * Marks which keys can pick sharding tables for the given sharding fields: through the effective
     * parameters tester when one is set (it knows the condition structure), otherwise every key of
     * one of the fields.
     */
    public void reTestShardingEffectiveKeys(String[] shardingFields) {
        if (effectiveParametersTester != null) {
            effectiveParametersTester.testEffectiveParameters(shardingFields);
        } else {
            Set<String> fs = new LinkedHashSet<>(shardingFields.length * 2);
            for (String f : shardingFields) {
                fs.add(f.toLowerCase());
            }
            for (ParameterKey key : map.keySet()) {
                key.setShardingEffective(fs.contains(key.field));
            }
        }
    }

    /**
     * @return the keys currently marked as sharding effective, in the order they were added
     */
    public Set<ParameterKey> shardingEffectiveKeys() {
        Set<ParameterKey> ret = new LinkedHashSet<>(8);
        for (ParameterKey key : map.keySet()) {
            if (key.isShardingEffective()) {
                ret.add(key);
            }
        }
        return ret;
    }

    public void setEffectiveParametersTester(EffectiveParametersTester effectiveParametersTester) {
        this.effectiveParametersTester = effectiveParametersTester;
    }

    public AlwaysValue getAlwaysValue() {
        return alwaysValue;
    }

    public void setAlwaysValue(AlwaysValue alwaysValue) {
        this.alwaysValue = alwaysValue;
    }

    public StatementType getStatementType() {
        return statementType;
    }

    /**
     * @return the values of the statement's placeholders, looked up by their index in the statement
     */
    public AlwaysValue.VarRefValueProvider asVarRefValueProvider() {
        return ref -> {
            Object[] params = sqlInfo == null ? null : sqlInfo.getParams();
            int index = ref.getIndex();
            if (params == null || index < 0 || index >= params.length) {
                return AlwaysValue.VarRefValueProvider.UNKNOWN;
            }
            return params[index];
        };
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append('{');
        int i = 0;
        for (Map.Entry<ParameterKey, List<Object>> e : map.entrySet()) {
            if (i++ > 0) {
                sb.append(", ");
            }
            sb.append(e.getKey()).append(' ').append(e.getValue());
        }
        sb.append('}');
        return sb.toString();
    }
}
