/*
 * Gives code outside the sharding layer its own transaction scope, kept apart from the sharding
 * module's transactions. The static factories take an implementation from XDBConfig's supplier and
 * start either a new transaction or a suspended one on it. They return it for use in
 * try-with-resources, where close ends that scope and markRollback flags it to be rolled back. SQL
 * runs through execute or query, which use the route in ExtContext when none is passed.
 */
package kd.bos.xdb;

import java.sql.ResultSet;
import java.util.function.Consumer;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.util.Closeable;
import kd.bos.xdb.util.ObjectRefer;

/**
 * sharding外部专用DB模块，用于隔离sharding模块的事务等logic
 */
public abstract class XDBExternal implements AutoCloseable {
	/**
	 * Per-thread chain of nested notSupportedAlways scopes. It is non-null exactly while at least
	 * one such scope is open on this thread.
	 */
	private static final ThreadLocal<ObjectRefer> thSkipTransaction = ThreadLocals.create();

	public static XDBExternal requiresNew(String tag) {
		XDBExternal xe = XDBConfig.getXDBExternalSupplier().get();
		xe.doRequiresNew(tag);
		return xe;
	}

	public static XDBExternal notSupported(String tag) {
		XDBExternal xe = XDBConfig.getXDBExternalSupplier().get();
		xe.doNotSupported(tag);
		return xe;
	}

	/**
	 * Pushes a new link whose ref points at the outer link, so scopes nest. For example, the outer
	 * call stores A with no parent and the inner call stores B with parent A; closing B restores
	 * A, and closing A clears the thread local. Scopes must be closed innermost first for this to
	 * unwind correctly.
	 */
	public static XDBExternal notSupportedAlways(String tag) {
		ObjectRefer ref = thSkipTransaction.get();
		if (ref == null) {
			ref = new ObjectRefer();
		} else {
			ObjectRefer cur = new ObjectRefer();
			cur.setRef(ref);
			ref = cur;
		}
		thSkipTransaction.set(ref);
		XDBExternal xe = notSupported(tag);
		ObjectRefer r = ref;
		xe.addCloseableListener(() -> {
			ObjectRefer parent = (ObjectRefer) r.getRef();
			if (parent == null) {
				thSkipTransaction.remove();
			} else {
				// 恢复外层的无事务设置
				thSkipTransaction.set(parent);
			}
		});
		return xe;
	}

	public static boolean isNotSupportedAlways() {
		return thSkipTransaction.get() != null;
	}

	protected abstract void doRequiresNew(String tag);

	protected abstract void doNotSupported(String tag);

	protected abstract void addCloseableListener(Closeable listener);

	/**
	 * 标记事务回滚
	 */
	public abstract void markRollback();

	/**
	 * 关闭连接，不是数据库连接的释放，而是标记指定的事务完成，外部用XDBExternal的连接时用于标识事务的提交或回滚
	 */
	public abstract void close();

	protected abstract boolean doExecute(String dbRoute, String sql, Object[] params);

	protected abstract void doQuery(String dbRoute, String sql, Object[] params, Consumer<ResultSet> rsConsumer);

	public abstract boolean isUseTheSameDatabase(String... dbRoutes);

	/**
	 * The overloads without a route read it from ExtContext at call time, so that context must
	 * already be set on the calling thread.
	 */
	public boolean execute(String sql) {
		return doExecute(ExtContext.get().getDBRoute(), sql, null);
	}

	public boolean execute(String sql, Object[] params) {
		return doExecute(ExtContext.get().getDBRoute(), sql, params);
	}

	public boolean execute(String dbRoute, String sql) {
		return doExecute(dbRoute, sql, null);
	}

	public boolean execute(String dbRoute, String sql, Object[] params) {
		return doExecute(dbRoute, sql, params);
	}

	/**
	 * 通过回调方式使用ResultSet，不直接返回ResultSet对象
	 */
	public void query(String sql, Object[] params, Consumer<ResultSet> rsConsumer) {
		doQuery(ExtContext.get().getDBRoute(), sql, params, rsConsumer);
	}

	/**
	 * 通过回调方式使用ResultSet，不直接返回ResultSet对象
	 */
	public void query(String dbRoute, String sql, Object[] params, Consumer<ResultSet> rsConsumer) {
		doQuery(dbRoute, sql, params, rsConsumer);
	}

}
