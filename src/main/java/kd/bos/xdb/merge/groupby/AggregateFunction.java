package kd.bos.xdb.merge.groupby;

/**
 * Folds the value of one more shard row into the running aggregate of a column.
 */
@FunctionalInterface
public interface AggregateFunction {

    /**
     * @param current the running value (the first row's value at the start)
     * @param next    the next row's value
     * @param cls     the column's Java class from its JDBC type, or null when unknown
     */
    Object agg(Object current, Object next, Class<?> cls);
}
