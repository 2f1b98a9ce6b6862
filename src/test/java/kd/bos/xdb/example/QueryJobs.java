package kd.bos.xdb.example;

/**
 * The example's jobs: queries merged over several shards.
 */
public final class QueryJobs {

    private QueryJobs() {
    }

    public static void run() throws Exception {
    }
}
