/*
 * Hands out one TableManager per database type of the current connection; each one is built on
 * first request and kept in a concurrent map for reuse. MySQL, TDSQL and TiDB get a versioned
 * MySQL manager. Other types are served through KSQL only when that is enabled.
 */
package kd.bos.xdb.tablemanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.tablemanager.ksql.KSQLTableManager;
import kd.bos.xdb.tablemanager.mysql.MySQLTableManager;

public class DefaultTableManagerFactory implements TableManagerFactory {
	private Map<DBType, TableManager> tmMap = new ConcurrentHashMap<>();

	@Override
	public TableManager getTableManager() {
		return tmMap.computeIfAbsent(ConnectionProvider.get().getConnectionHolder().getDBType(), type -> {
			switch (type) {
			case mysql:
			case tdsql:
			case tidb:
				return new VersionedTableManager(new MySQLTableManager());
			// If the exception is thrown, computeIfAbsent stores nothing, so the next call for
			// that type tries again.
			default:
				if (XDBConfig.get().isUseKSQL()) {
					return new VersionedTableManager(new KSQLTableManager());
				} else {
					throw new UnsupportedOperationException(BosRes.get("bos-xdb", "DefaultTableManagerFactory_0", "不支持数据库类型:{0} ", type));
				}
			}
		});
	}
}
