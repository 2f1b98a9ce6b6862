/*
 * A single shared instance obtains JDBC connections from a ParallelConnectionHolder and returns
 * them for sharing. Each require method asks the holder for a connection for a main route and a
 * current route, then registers it under the current route with an AutoCloseSet or ErrorClose when
 * one is given. Two variants switch a ParallelTag to serial execution when the holder returns its
 * main connection. The holder comes from ConnectionProvider or from an ExecutionContext, and each
 * release method uses the same source and route choice as its require counterpart. The class also
 * keeps one Semaphore per tenant, account and route to limit global parallelism.
 */
package kd.bos.xdb.jdbc.connection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import kd.bos.xdb.AutoCloseSet;
import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.ParallelTag;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.eventbus.RequestContextInfo;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.mergeengine.ErrorClose;
import kd.bos.xdb.mergeengine.ExecutionContext;

public class XDBConnection {
	static final XDBConnection connection = new XDBConnection();

	public static XDBConnection get() {
		return connection;
	}

	/**
	 * Keys are tenantId#accountId#route with the route lower-cased, for example "t1#a2#r1". The
	 * permit count is read from XDBConfig only when the semaphore is first created, so later
	 * config changes do not resize an existing one.
	 */
	private static final ConcurrentHashMap<String, Semaphore> globalParallelSizeMap = new ConcurrentHashMap<>(64);

	public static Semaphore getGlobalParallelSizeSemaphore() {
		// Uses the route of the current ExtContext, so it must run inside a context that has a DB
		// route.
		String dbRoute = ExtContext.get().getDBRoute().toLowerCase();

		return getGlobalParallelSizeSemaphore(dbRoute);
	}

	public static Semaphore getGlobalParallelSizeSemaphore(String dbRoute) {
		RequestContextInfo rc = RequestContextInfo.get();
		// computeIfAbsent creates the semaphore atomically, so concurrent callers with the same
		// key get the same instance.
		return globalParallelSizeMap.computeIfAbsent(
				rc.getTenantId() + '#' + rc.getAccountId() + '#' + dbRoute.toLowerCase(),
				key -> new Semaphore(XDBConfig.get().getGlobalParallelSize()));
	}

	/**
	 * Both routes come from the caller, the SQL passed to the holder is null, and no ParallelTag
	 * is involved.
	 */
	public Connection requireConnection(AutoCloseSet autoCloseSet, boolean isForManager, String mainRoute,
			String curRoute) throws SQLException {
		ParallelConnectionHolder connectionHolder = ConnectionProvider.get().getConnectionHolder();
		Connection con = connectionHolder.requireConnection(isForManager, false, true, mainRoute, curRoute, null);
		if (autoCloseSet != null) {
			autoCloseSet.add(curRoute, con);
		}
		return con;
	}

	/**
	 * The context route is the main route; curRoute is the route queried (a manage context's route,
	 * or the context route). When the holder returns its main connection, the tag is switched to
	 * serial execution.
	 */
	public Connection requireConnection(ParallelTag tag, boolean isForManager, AutoCloseSet autoCloseSet,
			boolean writtenInTX, String querySQL, String curRoute) throws SQLException {
		ParallelConnectionHolder connectionHolder = ConnectionProvider.get().getConnectionHolder();
		Connection con = connectionHolder.requireConnection(isForManager, true, writtenInTX,
				ExtContext.get().getDBRoute(), curRoute, querySQL);
		if (autoCloseSet != null) {
			autoCloseSet.add(curRoute, con);
		}
		if (tag != null && connectionHolder.isMainConnection(con)) {
			tag.tagSerialExcution();
		}

		return con;
	}

	/**
	 * Ignores null, and releases through ConnectionProvider's holder under the context route.
	 */
	public void releaseConnectionForQuery(Connection con) {
		if (con != null) {
			ConnectionProvider.get().getConnectionHolder().releaseForSharing(ExtContext.get().getDBRoute(), con);
		}
	}

	public Connection requireConnection(ExecutionContext executionContext, AutoCloseSet autoCloseSet)
			throws SQLException {
		ParallelConnectionHolder connectionHolder = executionContext.getConnectionHolder();
		// A manager route takes priority over the context route. The release method below makes
		// the same choice, so the connection is released under the route it was registered with.
		String curRoute = executionContext.getForManagerRoute() != null
				? executionContext.getForManagerRoute()
				: ExtContext.get().getDBRoute();
		Connection con = connectionHolder.requireConnection(executionContext.isForManager(), true,
				executionContext.isWrittenInTX(), ExtContext.get().getDBRoute(), curRoute,
				executionContext.getOriginalSQL());
		if (autoCloseSet != null) {
			autoCloseSet.add(curRoute, con);
		}
		return con;
	}

	public void releaseConnectionForQuery(Connection con, ExecutionContext executionContext) {
		if (con != null) {
			String curRoute = executionContext.getForManagerRoute() != null
					? executionContext.getForManagerRoute()
					: ExtContext.get().getDBRoute();
			executionContext.getConnectionHolder().releaseForSharing(curRoute, con);
		}
	}

	/**
	 * Registers the connection with an ErrorClose instead of an AutoCloseSet; both routes come
	 * from the caller.
	 */
	public Connection requireConnection(ParallelTag tag, ExecutionContext executionContext, ErrorClose errorClose,
			String mainRoute, String curRoute) throws SQLException {
		ParallelConnectionHolder connectionHolder = executionContext.getConnectionHolder();
		Connection con = connectionHolder.requireConnection(executionContext.isForManager(), true,
				executionContext.isWrittenInTX(), mainRoute, curRoute, executionContext.getOriginalSQL());
		if (errorClose != null) {
			errorClose.add(curRoute, con);
		}
		if (tag != null && connectionHolder.isMainConnection(con)) {
			tag.tagSerialExcution();
		}
		return con;
	}

	/**
	 * The caller supplies both the route and the holder, which should be the ones used to obtain
	 * the connection.
	 */
	public void releaseConnectionForQuery(String dbRoute, Connection con,
			ParallelConnectionHolder connectionHolder) {
		if (con != null) {
			connectionHolder.releaseForSharing(dbRoute, con);
		}
	}

}
