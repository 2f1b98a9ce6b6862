/*
 * Process-wide holder of the single TemptableService; the first non-null registration wins and
 * later ones only log a warning.
 */
package kd.bos.xdb.temptable.manager;

import java.util.concurrent.atomic.AtomicReference;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class TemptableManager {

    private static final Log log = LogFactory.getLog(TemptableManager.class);
    private static final AtomicReference<TemptableService> registerServiceReference = new AtomicReference<>();

    public static void register(TemptableService service) {
        if (service == null) {
            return;
        }
        if (registerServiceReference.compareAndSet(null, service)) {
            log.info("Register Temptable service success, service class = [" + service.getClass().getName() + ']');
        } else {
            log.warn("Register Temptable service fail, service has been registered");
        }
    }

    /**
     * Skipped once a service exists, so the lookup runs only until something registers.
     */
    private static void loadServiceImpl() {
        if (registerServiceReference.get() != null) {
            return;
        }
        try {
            // Class.forName initializes the named class, so registration can only come from its
            // static initialization; any failure is ignored, leaving get to return null when
            // nothing registered.
            Class.forName("kd.bos.db.pktemptable.manager.impl.StandardTemptableManager");
        } catch (Throwable ignore) {
        }
    }

    public static TemptableService get() {
        loadServiceImpl();
        return registerServiceReference.get();
    }
    
}
