package kd.bos.xdb.eventbus;

import java.io.Serializable;

import kd.bos.util.ThreadLocals;

/**
 * The tenant and account a request runs for. It travels with cluster events so a receiver can
 * run under the sender's request context, and it keys the per-database parallel limits.
 * Without a bound context the values come from the system properties xdb.tenantId and
 * xdb.accountId.
 */
public final class RequestContextInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<RequestContextInfo> th = ThreadLocals.create();

    private final String tenantId;
    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    /**
     * @return the context bound to the current thread, else the process default
     */
    public static RequestContextInfo get() {
        RequestContextInfo rc = th.get();
        if (rc == null) {
            rc = new RequestContextInfo(System.getProperty("xdb.tenantId", "default"),
                    System.getProperty("xdb.accountId", "default"));
        }
        return rc;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Binds this context on the current thread; closing the result puts the previous one back.
     */
    public AutoCloseable setupThreadRequestContext() {
        RequestContextInfo previous = th.get();
        th.set(this);
        return () -> {
            if (previous != null) {
                th.set(previous);
            } else {
                th.remove();
            }
        };
    }
}
