/* Stand-in for the platform's kd.bos.zk.ZKFactory (not served by any registry): only the members this project calls, handing on to Curator. */
package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * Started Curator clients, one per connect string. A null or empty url means the system
 * property zk.url (default 127.0.0.1:2181).
 */
public final class ZKFactory {

    public static final String ZK_URL_PROPERTY = "zk.url";

    private static final Map<String, CuratorFramework> clients = new ConcurrentHashMap<>();

    private ZKFactory() {
    }

    public static CuratorFramework getZKClient(String url) {
        String connect = url == null || url.trim().isEmpty() ? System.getProperty(ZK_URL_PROPERTY, "127.0.0.1:2181") : url.trim();
        return clients.computeIfAbsent(connect, c -> {
            CuratorFramework client = CuratorFrameworkFactory.newClient(c, new ExponentialBackoffRetry(1000, 3));
            client.start();
            return client;
        });
    }
}
