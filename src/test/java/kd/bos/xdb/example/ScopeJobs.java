package kd.bos.xdb.example;

/**
 * The example's jobs: timeouts, the manage context, parallel threads, XDB contexts, hints, the archive route and XDBExternal scopes.
 */
public final class ScopeJobs {

    private ScopeJobs() {
    }

    public static void run() throws Exception {
    }
}
