package kd.bos.xdb.example;

/**
 * The example's jobs: PostgreSQL in KSQL mode and array parameters.
 */
public final class PgJobs {

    private PgJobs() {
    }

    public static void run() throws Exception {
    }
}
