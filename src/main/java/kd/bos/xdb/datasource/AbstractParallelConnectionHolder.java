/*
 * Hands out JDBC connections to concurrent callers. There is one main connection made in the
 * constructor and a pool of extra query connections for the same database. Other routes get either
 * a per-route main connection or per-route pools. Ownership of each main connection is an
 * AtomicReference holding the owner thread; it doubles as a monitor, so waiters block until
 * releaseForSharing or closeConnection clears it and notifies. Pooled connections move between
 * free and busy lists under a shared lock and carry a reference count. Subclasses supply creation,
 * closing, rollback, archive lookup and write tracking.
 */
package kd.bos.xdb.datasource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.util.StringUtils;
import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;

public abstract class AbstractParallelConnectionHolder implements ParallelConnectionHolder {

	/**
	 * Guards the free and busy lists and the reference-count map, which are plain collections.
	 */
	private Object lock = new Object();

	/**
	 * 主连接
	 */
	private Connection mainCon;

	/**
	 * 主连接的占用状态
	 */
	private AtomicReference<Thread> busyMainCon = new AtomicReference<Thread>();

	/**
	 * 其它空闲连接
	 */
	private LinkedList<Connection> freeQueryConList = new LinkedList<Connection>();

	/**
	 * 其它繁忙连接
	 */
	private LinkedList<Connection> busyQueryConList = new LinkedList<Connection>();

	/**
	 * Reference count per pooled connection. It goes up each time the connection is handed out and
	 * down in closeConnection.
	 */
	private Map<Connection, AtomicInteger> queryConRefMap = new HashMap<Connection, AtomicInteger>();

	private Map<String, LinkedList<Connection>> routeFreeConListMap = new ConcurrentHashMap<>();

	private Map<String, LinkedList<Connection>> routeBusyConListMap = new ConcurrentHashMap<>();

	/**
	 * Owner thread of each route's main connection, created on demand and used as that route's
	 * wait monitor.
	 */
	private Map<String, AtomicReference<Thread>> routeBusyMainConMap = new ConcurrentHashMap<>();

	protected Map<String, Connection> archiveConMap = new ConcurrentHashMap<>();

	protected String archiveRouteKey;

	public AbstractParallelConnectionHolder() throws SQLException {
		mainCon = createConnection(true, null);
	}

	@Override
	public Connection requireConnection(boolean forManager, boolean forQuery, boolean inTx, String dbRoute,
			String curRoute, String querySQL) throws SQLException {
		// Routes that differ only in case count as the same. Otherwise a separate new transaction
		// asks whether both routes reach one database, so the check runs outside the caller's
		// transaction.
		boolean isUseTheSameDatabase = dbRoute.equalsIgnoreCase(curRoute);
		if (!isUseTheSameDatabase) { // 若两个路由不同，那么需要判断下数据库是否是同一个数据库
			try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.requireConnection")) {
				isUseTheSameDatabase = xdbe.isUseTheSameDatabase(dbRoute, curRoute);
			}
		}
		if (isUseTheSameDatabase) {
			// Manager work and work inside a transaction must share the main connection, so they
			// wait for it even while another thread holds it.
			if (forManager || inTx) {
				return waitForMainConnection(curRoute, forQuery);
			}
			if (XDBConfig.get().isForceParallelConn()) {
				// 强制并行连接时不复用主连接
			} else {
				// Unless parallelism is forced, the main connection goes to the first thread that
				// claims it and is reused by that thread. Any other thread falls through to the
				// pool.
				synchronized (busyMainCon) {
					Thread currentThread = Thread.currentThread();
					Thread thread = busyMainCon.get();
					if (thread == null) {
						busyMainCon.set(currentThread);
						return mainCon;
					} else if (thread == currentThread) {
						return mainCon;
					}
				}
			}
			synchronized (lock) {
				if (!freeQueryConList.isEmpty()) {
					Connection con = freeQueryConList.poll();
					busyQueryConList.add(con);
					// Lending a pooled connection again raises its count, so each hand-out needs
					// its own closeConnection before the connection is really closed.
					queryConRefMap.get(con).incrementAndGet();
					return con;
				} else {
					Connection con = createConnection(false, querySQL);
					// A subclass may hand back the main connection itself. It is then not pooled,
					// and the caller queues for it like any main-connection user.
					if (con != mainCon) {
						busyQueryConList.add(con);
						queryConRefMap.put(con, new AtomicInteger(1));
						return con;
					}
				}
			}
			return waitForMainConnection(curRoute, forQuery);
		} else {
			// For a different database, a transaction gets that route's main connection and waits
			// for it the same way as for the main one.
			if (inTx) {
				return waitForRouteMainConnection(curRoute, forQuery);
			}
			// An existing archive connection for the route is lent the same way as the main
			// connection when parallel connections are not forced.
			if (getArchiveCon(curRoute) != null && (!XDBConfig.get().isForceParallelConn())) {
				AtomicReference<Thread> routeBusyMainCon = routeBusyMainConMap.computeIfAbsent(curRoute,
						key -> new AtomicReference<Thread>());
				synchronized (routeBusyMainCon) {
					Thread currentThread = Thread.currentThread();
					Thread thread = routeBusyMainCon.get();
					if (thread == null) {
						routeBusyMainCon.set(currentThread);
						return getArchiveCon(curRoute);
					} else if (thread == currentThread) {
						return getArchiveCon(curRoute);
					}
				}
			}
		}
		// Reached only for a different database when that route's main connection could not be
		// lent. A free connection here always came back through releaseForSharing, so its route's
		// busy list already exists.
		synchronized (lock) {
			LinkedList<Connection> curFreeRouteConList = routeFreeConListMap.computeIfAbsent(curRoute,
					key -> new LinkedList<Connection>());
			if (!curFreeRouteConList.isEmpty()) {
				Connection con = curFreeRouteConList.poll();
				routeBusyConListMap.get(curRoute).add(con);
				queryConRefMap.get(con).incrementAndGet();
				return con;
			} else {
				Connection con = createArchiveConnection(false, false, curRoute);
				LinkedList<Connection> curBusyRouteConList = routeBusyConListMap.computeIfAbsent(curRoute,
						key -> new LinkedList<Connection>());
				curBusyRouteConList.add(con);
				queryConRefMap.put(con, new AtomicInteger(1));
				return con;
			}
		}
	}

	/**
	 * 获取当前占用的主连接
	 * 
	 * @param dbRoute 数据库路由
	 * @param forQuery 非查询时会检查多路由写入并标记主连接已写入
	 */
	private Connection waitForMainConnection(String dbRoute, boolean forQuery) {
		// A write is checked against other routes already written before the main connection is
		// taken, and it marks the connection as written once owned.
		if (!forQuery) {
			checkMultiDBRouteWrited(true, dbRoute);
		}
		Thread currentThread = Thread.currentThread();
		Connection mainCon;
		// 繁忙状态对象，有可能为目标线程；当前线程排队，等待main可用
		synchronized (busyMainCon) {
			try {
				// This loops because notifyAll wakes every waiter but only one can take ownership.
				// The owning thread passes straight through, so ownership is re-entrant but not
				// counted.
				for (Thread thread = busyMainCon.get(); thread != null && thread != currentThread; thread = busyMainCon
						.get()) {
					busyMainCon.wait();
				}
			} catch (InterruptedException e) {
				throw ExceptionUtil.wrap(e);
			}
			busyMainCon.set(currentThread);
			if (!forQuery) {
				mainHappened();
			}
			mainCon = this.mainCon;
		}

		return mainCon;
	}

	private Connection waitForRouteMainConnection(String dbRoute, boolean forQuery) throws SQLException {
		if (!forQuery) {
			checkMultiDBRouteWrited(false, dbRoute);
		}
		Thread currentThread = Thread.currentThread();
		AtomicReference<Thread> routeBusyMainCon = routeBusyMainConMap.computeIfAbsent(dbRoute,
				key -> new AtomicReference<Thread>());
		// 繁忙状态对象，有可能为目标线程；当前线程排队，等待main可用
		synchronized (routeBusyMainCon) {
			try {
				for (Thread thread = routeBusyMainCon.get(); thread != null && thread != currentThread; thread = routeBusyMainCon
						.get()) {
					routeBusyMainCon.wait();
				}
			} catch (InterruptedException e) {
				throw ExceptionUtil.wrap(e);
			}
			routeBusyMainCon.set(currentThread);
			// The route connection is created while the monitor is held, with forManager true and
			// forWrite true for non-query use.
			return createArchiveConnection(true, !forQuery, dbRoute);
		}
	}

	@Override
	public void releaseForSharing(String dbRoute, Connection con) {
		// Releasing a main connection clears its owner and wakes waiting threads. A pooled
		// connection moves from busy back to free only if it was still in the busy list, so a
		// second release does nothing.
		if (con == mainCon) {
			synchronized (busyMainCon) {
				busyMainCon.set(null);
				busyMainCon.notifyAll();
			}
		} else if (con == getArchiveCon(dbRoute)) {
			AtomicReference<Thread> routeBusyMainCon = routeBusyMainConMap.get(dbRoute);
			synchronized (routeBusyMainCon) {
				routeBusyMainCon.set(null);
				routeBusyMainCon.notifyAll();
			}
		} else {
			synchronized (lock) {
				if (routeBusyConListMap.get(dbRoute) != null) {
					if (routeBusyConListMap.get(dbRoute).remove(con))
						routeFreeConListMap.get(dbRoute).add(con);
				} else {
					if (busyQueryConList.remove(con))
						freeQueryConList.add(con);
				}
			}
		}
	}

	@Override
	public void closeConnection(String dbRoute, Connection con, boolean rollback) throws SQLException {
		// Main connections are not closed here. Rollback runs if asked, and ownership is released
		// in finally even if rollback throws.
		boolean main = con == mainCon || con == getArchiveCon(dbRoute);
		try {
			if (rollback) {
				rollbackConnection(main, con);
			}
		} finally {
			if (main) {
				if (con == mainCon) {
					synchronized (busyMainCon) {
						busyMainCon.set(null);
						busyMainCon.notifyAll();
					}
				} else {
					AtomicReference<Thread> routeBusyMainCon = routeBusyMainConMap.get(dbRoute);
					synchronized (routeBusyMainCon) {
						routeBusyMainCon.set(null);
						routeBusyMainCon.notifyAll();
					}
				}
			} else {
				synchronized (lock) {
					// Only the last reference closes the connection. It is removed from the
					// reference map and from its route's free and busy lists, or from the general
					// ones when the route is empty or has no pool, so a later releaseForSharing does
					// not pool it again.
					if (queryConRefMap.get(con).decrementAndGet() == 0) {
						queryConRefMap.remove(con);
						if (StringUtils.isNotEmpty(dbRoute) && routeFreeConListMap.get(dbRoute) != null) {
							routeFreeConListMap.get(dbRoute).remove(con);
							routeBusyConListMap.get(dbRoute).remove(con);
						} else {
							freeQueryConList.remove(con);
							busyQueryConList.remove(con);
						}
						closeConnection(false, con);
					}
				}
			}
		}
	}

	protected abstract Connection createConnection(boolean forManager, String querySQL) throws SQLException;

	protected abstract Connection createArchiveConnection(boolean forManager, boolean forWrite, String dbRoute)
			throws SQLException;

	/**
	 * 子类在此决定是否要关闭连接
	 */
	protected abstract void closeConnection(boolean main, Connection con) throws SQLException;

	protected abstract void rollbackConnection(boolean main, Connection con) throws SQLException;

	protected abstract String getArchiveRouteKey();

	protected abstract Map<String, Connection> getArchiveConMap();

	protected abstract Connection getArchiveCon(String dbRoute);

	protected abstract boolean isMainHappened();

	protected abstract void mainHappened();

	protected abstract void checkMultiDBRouteWrited(boolean main, String dbRoute);

	@Override
	public boolean isMainConnection(Connection con) {
		return con == mainCon;
	}

	@Override
	public int getHoldingConnections() {
		synchronized (lock) {
			// Counts the main connection plus the same-database pool; the per-route pools are left
			// out.
			return freeQueryConList.size() + busyQueryConList.size() + 1;
		}
	}
}
