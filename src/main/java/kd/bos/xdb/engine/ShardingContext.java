package kd.bos.xdb.engine;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

/**
 * State of one statement being sharded on the current thread. Contexts nest: create() makes a new
 * context whose parent is the current one, and close() makes the parent current again.
 */
public final class ShardingContext implements AutoCloseable {

	private static final ThreadLocal<ShardingContext> current = new ThreadLocal<>();

	private final ShardingContext parent;

	private boolean closed;

	private StatementType statementType;

	private boolean genShardingIndexWhenSharding;

	private Set<Long> updateShardingFieldToNewTables = Collections.emptySet();

	/**
	 * Sharding tables forced per strategy, e.g. while an insert is routed again within its hint
	 * tables.
	 */
	private final Map<ShardingStrategy, String[]> hintShardingTables = new IdentityHashMap<>(2);

	private ShardingContext(ShardingContext parent) {
		this.parent = parent;
	}

	public static ShardingContext create() {
		ShardingContext ctx = new ShardingContext(current.get());
		current.set(ctx);
		return ctx;
	}

	/**
	 * Makes parent current again if ctx is the current context of its kind.
	 */
	static <T> void pop(ThreadLocal<T> current, T ctx, T parent) {
		if (current.get() == ctx) {
			if (parent == null) {
				current.remove();
			} else {
				current.set(parent);
			}
		}
	}

	/**
	 * The current context. Outside any created context a fresh detached one is returned, so
	 * callers never get null; what is set on it is not seen by later calls.
	 */
	public static ShardingContext get() {
		ShardingContext ctx = current.get();
		return ctx == null ? new ShardingContext(null) : ctx;
	}

	public ShardingContext getParent() {
		return parent;
	}

	public StatementType getStatementType() {
		return statementType;
	}

	public void setStatementType(StatementType statementType) {
		this.statementType = statementType;
	}

	/**
	 * Whether a strategy may create a sharding index for a value that has none yet.
	 */
	public void setGenShardingIndexWhenSharding(boolean gen) {
		this.genShardingIndexWhenSharding = gen;
	}

	/**
	 * This context's own flag, without looking at the parents.
	 */
	public boolean __getGenShardingIndexWhenSharding() {
		return genShardingIndexWhenSharding;
	}

	/**
	 * True when this context or one of its parents allows creating sharding indexes.
	 */
	public boolean isGenShardingIndexWhenSharding() {
		for (ShardingContext ctx = this; ctx != null; ctx = ctx.parent) {
			if (ctx.genShardingIndexWhenSharding) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The sharding indexes rows were moved to by an update of a sharding field.
	 */
	public void setUpdateShardingFieldToNewTables(Set<Long> toIndexSet) {
		this.updateShardingFieldToNewTables = toIndexSet == null ? Collections.emptySet() : toIndexSet;
	}

	public String[] getHintShardingTables(ShardingStrategy strategy) {
		return hintShardingTables.get(strategy);
	}

	/**
	 * A null tables argument removes the strategy's entry.
	 */
	public void setHintShardingTables(ShardingStrategy strategy, String[] tables) {
		if (tables == null) {
			hintShardingTables.remove(strategy);
		} else {
			hintShardingTables.put(strategy, tables);
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		pop(current, this, parent);
	}
}
