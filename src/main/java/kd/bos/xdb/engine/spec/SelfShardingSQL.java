package kd.bos.xdb.engine.spec;

/**
 * A sharding SQL that can take over the routing of its own statement. The engine calls
 * {@link #sharding} only when {@link #isSelfSharding()} answers true.
 */
public interface SelfShardingSQL extends SelfSharding {

    boolean isSelfSharding();
}
