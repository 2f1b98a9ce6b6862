package kd.bos.xdb.engine;

/**
 * Marks that the rows of one batch are being sharded one after another on the current thread.
 * Contexts nest like ShardingContext.
 */
public final class BatchShardingContext implements AutoCloseable {

	private static final ThreadLocal<BatchShardingContext> current = new ThreadLocal<>();

	private final BatchShardingContext parent;

	private boolean closed;

	private BatchShardingContext(BatchShardingContext parent) {
		this.parent = parent;
	}

	public static BatchShardingContext create() {
		BatchShardingContext ctx = new BatchShardingContext(current.get());
		current.set(ctx);
		return ctx;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		ShardingContext.pop(current, this, parent);
	}
}
