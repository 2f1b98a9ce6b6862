package kd.bos.xdb.sharding.sql.condition;

/**
 * Undoes a change made to a statement while one sharding SQL was generated.
 */
@FunctionalInterface
public interface ShardingUnreplace {
    void unreplace();
}
