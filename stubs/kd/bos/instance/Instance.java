/* Stand-in for the platform's kd.bos.instance.Instance (not served by any registry): only the members this project calls. */
package kd.bos.instance;

/**
 * This process's place in the cluster.
 */
public final class Instance {

    private Instance() {
    }

    /**
     * The cluster name, from the system property "clusterName" (default "default").
     */
    public static String getClusterName() {
        return System.getProperty("clusterName", "default");
    }
}
