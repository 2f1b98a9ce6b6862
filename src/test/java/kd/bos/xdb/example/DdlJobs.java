package kd.bos.xdb.example;

/**
 * The example's jobs: DDL on the sharded tables, extractSQLs, isSharding, existTable and getExistShardingTables.
 */
public final class DdlJobs {

    private DdlJobs() {
    }

    public static void run() throws Exception {
    }
}
