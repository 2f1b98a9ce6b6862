package kd.bos.xdb.example;

/**
 * The example's jobs: temp-table facades and the end-point service.
 */
public final class TemptableJobs {

    private TemptableJobs() {
    }

    public static void run() throws Exception {
    }
}
