/* Stand-in for the platform's kd.bos.mq.broadcast.BroadcastService (not served by any registry): only the member this project loads by name. */
package kd.bos.mq.broadcast;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broadcasts a call to every node of the cluster. Here the cluster is this JVM alone: the named
 * static method is called in-process, on a broadcast thread of its own as a message consumer
 * would, so the sender's thread state is left alone.
 */
public final class BroadcastService {

    private static final Logger log = LoggerFactory.getLogger(BroadcastService.class);

    private static final ExecutorService consumer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "broadcast-consumer");
        t.setDaemon(true);
        return t;
    });

    private BroadcastService() {
    }

    /**
     * Calls the public static method methodName of className with args on every node.
     */
    public static void broadcastMessage(String className, String methodName, Object[] args) {
        Object[] callArgs = args == null ? new Object[0] : args;
        Method target = findMethod(className, methodName, callArgs.length);
        consumer.execute(() -> {
            try {
                target.invoke(null, callArgs);
            } catch (Exception e) {
                log.error("broadcast " + className + '.' + methodName + " error: " + e.getMessage(), e);
            }
        });
    }

    private static Method findMethod(String className, String methodName, int argCount) {
        try {
            Class<?> cls = Class.forName(className);
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == argCount && Modifier.isStatic(m.getModifiers())) {
                    return m;
                }
            }
            throw new IllegalArgumentException("No static method " + methodName + " with " + argCount + " arguments in " + className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Broadcast target class not found: " + className, e);
        }
    }
}
