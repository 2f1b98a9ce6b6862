package kd.bos.xdb.context;

import kd.bos.xdb.engine.ShardingResult;

/**
 * A scope on the current thread in which listeners hear about every sharded statement. Contexts
 * nest; close restores the enclosing one.
 */
public interface XDBContext extends AutoCloseable {

    /**
     * Opens a context bound to the current thread.
     */
    static XDBContext create() {
        return XDBContextImpl.create();
    }

    void addShardingListener(ShardingListener listener);

    @Override
    void close();

    /**
     * Called with the sharding results of each sharded statement: one result, or one per params row
     * of a batch.
     */
    @FunctionalInterface
    interface ShardingListener {
        void onSharding(ShardingResult[] srs);
    }
}
