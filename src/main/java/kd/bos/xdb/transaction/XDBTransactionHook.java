package kd.bos.xdb.transaction;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The transaction listeners of the current thread. The caller's transaction manager calls
 * beforeEnd just before it commits or rolls back.
 */
public final class XDBTransactionHook {

    private static final ThreadLocal<Set<TransactionListener>> th = new ThreadLocal<>();

    private XDBTransactionHook() {
    }

    public static void addTransactionListener(TransactionListener listener) {
        Set<TransactionListener> set = th.get();
        if (set == null) {
            set = new LinkedHashSet<>();
            th.set(set);
        }
        set.add(listener);
    }

    public static void removeTransactionListener(TransactionListener listener) {
        Set<TransactionListener> set = th.get();
        if (set != null) {
            set.remove(listener);
            if (set.isEmpty()) {
                th.remove();
            }
        }
    }

    /**
     * Tells every listener, in the order they were added, that the transaction ends. Listeners may
     * remove themselves meanwhile. All are told even if one fails; the first failure is rethrown.
     */
    public static void beforeEnd(boolean rollbacked) {
        Set<TransactionListener> set = th.get();
        if (set == null || set.isEmpty()) {
            return;
        }
        List<TransactionListener> listeners = new ArrayList<>(set);
        RuntimeException error = null;
        for (TransactionListener listener : listeners) {
            try {
                listener.onBeforeEnd(rollbacked);
            } catch (RuntimeException e) {
                if (error == null) {
                    error = e;
                } else {
                    error.addSuppressed(e);
                }
            }
        }
        if (error != null) {
            throw error;
        }
    }
}
