/* Stand-in for the platform's kd.bos.config.client.util.ConfigUtils (not served by any registry): only the members this project calls. */
package kd.bos.config.client.util;

/**
 * Where the configuration centre is and what kind it is.
 */
public final class ConfigUtils {

    private ConfigUtils() {
    }

    /**
     * The kind of configuration centre, from the system property "configUrlType" (for example
     * "zookeeper"); when unset, the scheme of "configUrl" when it has one ("zookeeper://..."),
     * otherwise "" (no configuration centre).
     */
    public static String getConfigUrlType() {
        String type = System.getProperty("configUrlType");
        if (type != null) {
            return type.trim();
        }
        String url = System.getProperty("configUrl");
        if (url != null) {
            int i = url.indexOf("://");
            if (i > 0) {
                return url.substring(0, i);
            }
        }
        return "";
    }

    /**
     * The configuration-centre path under which a cluster's common properties live.
     */
    public static String getCommonPropertyPath(String clusterName) {
        return "/" + clusterName + "/common/properties";
    }
}
