/*
 * Binds a database route to the current thread: create installs the context, get reads it from any
 * code on that thread, and close unbinds it.
 */
package kd.bos.xdb.tablemanager;

import kd.bos.util.ThreadLocals;

public class ShardArchiveRouteContext implements AutoCloseable {
	private static ThreadLocal<ShardArchiveRouteContext> threadLocal = ThreadLocals.create();
	private final String dbRoute;

	private ShardArchiveRouteContext(String dbRoute) {
		this.dbRoute = dbRoute;
		// A second create on the same thread replaces the first, and closing either one removes
		// whatever is bound.
		threadLocal.set(this);
	}

	public static ShardArchiveRouteContext create(String dbRoute) {
		return new ShardArchiveRouteContext(dbRoute);
	}

	public static ShardArchiveRouteContext get() {
		return threadLocal.get();
	}

	public String getDbRoute() {
		return dbRoute;
	}

	@Override
	public void close() {
		if (threadLocal.get() != null) {
			threadLocal.remove();
		}
	}
}
