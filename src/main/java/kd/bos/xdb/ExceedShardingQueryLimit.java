/*
 * Keeps a per-thread stack of scopes that can lift the limits on sharded-table queries. create()
 * pushes a new scope whose flag starts false, and get() returns the innermost scope or null.
 * close() pops back to the enclosing scope, so the class fits try-with-resources.
 */
package kd.bos.xdb;

import kd.bos.util.ThreadLocals;
import kd.sdk.annotation.SdkPublic;

/**
 * 功能描述：在一定范围内忽略分表场景查询语句的限制条件
 */
@SdkPublic
public class ExceedShardingQueryLimit implements AutoCloseable {

    private static final ThreadLocal<ExceedShardingQueryLimit> th = ThreadLocals.create();
    private final ExceedShardingQueryLimit parent;
    private boolean skipExceedLimit;

    private ExceedShardingQueryLimit() {
        this.parent = th.get();
        this.skipExceedLimit = false;
        th.set(this);
    }

    public static ExceedShardingQueryLimit create() {
        return new ExceedShardingQueryLimit();
    }

    public static ExceedShardingQueryLimit get() {
        return th.get();
    }


    public boolean isSkipExceedLimit() {
        return skipExceedLimit;
    }

    public void setSkipExceedLimit(boolean skipExceedLimit) {
        this.skipExceedLimit = skipExceedLimit;
    }

    @Override
    public void close() {
        // The outermost scope removes the thread-local instead of setting it to null.
        if (parent == null) {
            th.remove();
        } else {
            th.set(parent);
        }
    }
}
