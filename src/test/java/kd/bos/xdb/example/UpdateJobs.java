package kd.bos.xdb.example;

/**
 * The example's jobs: inserts, updates and deletes routed to their shards, a sharding-field update moving its row, and executeBatch.
 */
public final class UpdateJobs {

    private UpdateJobs() {
    }

    public static void run() throws Exception {
    }
}
