/*
 * Broadcasts a committed sharding data move to the cluster and applies it on the receiving side.
 * notify stamps the caller's request context onto the event and invokes a broadcast method found
 * by reflection, naming this class and its updateCache method. updateCache restores that context,
 * finds the main table's sharding config and hands the move metadata to its strategy.
 */
package kd.bos.xdb.eventbus;

import java.lang.reflect.Method;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveCommittedEvent;

public class UpdateClusterCacheNotify implements XDBLogable {

    private static Class<?> broadcastClass;
    private static Method broadcastMessage;
    private static Log logger = LogFactory.getLog(UpdateClusterCacheNotify.class);

    static {
        try {
            broadcastClass = Class.forName("kd.bos.mq.broadcast.BroadcastService");

            Method[] methods = broadcastClass.getDeclaredMethods();
            // Takes the first declared method named broadcastMessage; if none exists, the field
            // stays null and notify does nothing.
            for (Method m : methods) {
                if (m.getName().equals("broadcastMessage")) {
                    broadcastMessage = m;
                    break;
                }
            }
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }


    public static void updateCache(ShardingDataMoveCommittedEvent event) {
        try {
            // The request context is set up only for the config lookup and the strategy call, and
            // it is closed afterwards.
            try (AutoCloseable ac = event.getRequestContextInfo().setupThreadRequestContext()) {
                ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(event.getMainTable());
                if (config != null) {
                    config.getShardingStrategy().onShardingDataMoveCommitted(event.getShardingDataMoveMetaList(), true);
                }
            }
        } catch (Exception e) {
            // Errors are logged rather than rethrown, and thread locals are released either way.
            log.error("updateCache event " + event.getClass().getName() + " error: " + e.getMessage(), e);
        } finally {
            ThreadLocals.release();
        }
    }

    public static void notify(ShardingDataMoveCommittedEvent event) {
        if (broadcastMessage != null) {
            try {
                event.setRequestContextInfo(RequestContextInfo.get());
                broadcastMessage.invoke(broadcastClass, UpdateClusterCacheNotify.class.getName(), "updateCache", new Object[]{event});
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.mqException, "broadcast message error");
            }
        }
    }

}
