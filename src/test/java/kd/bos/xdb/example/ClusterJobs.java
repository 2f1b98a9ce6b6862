package kd.bos.xdb.example;

/**
 * The example's jobs: the event bus and metrics export.
 */
public final class ClusterJobs {

    private ClusterJobs() {
    }

    public static void run() throws Exception {
    }
}
