package kd.bos.xdb.mergeengine;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.xdb.merge.resultset.MergeSet;

/**
 * Runs a query's shard SQLs and merges their rows into one result.
 */
public interface MergeEngine {

    /**
     * The merged rows as the ResultSet handed to the caller.
     */
    ResultSet merge(ExecutionContext executionContext) throws SQLException;

    /**
     * The merged rows as a merge set (also used for each part of a UNION).
     */
    MergeSet doMerge(ExecutionContext executionContext) throws SQLException;
}
