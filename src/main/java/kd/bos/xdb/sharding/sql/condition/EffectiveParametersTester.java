package kd.bos.xdb.sharding.sql.condition;

/**
 * Finds, for the given fields, the parameters that can pick sharding tables and marks or collects
 * them (see ConditionShardingSQL).
 */
@FunctionalInterface
public interface EffectiveParametersTester {
    void testEffectiveParameters(String... fields);
}
