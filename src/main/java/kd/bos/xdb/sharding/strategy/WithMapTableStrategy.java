package kd.bos.xdb.sharding.strategy;

import java.sql.SQLException;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;

/**
 * A strategy that keeps a map table (value to sharding index) next to the sharded table. The map
 * table is created with the prototype table.
 */
public interface WithMapTableStrategy {

	default void ensureCreateMapTable(AbstractShardingStrategy strategy) throws SQLException {
		String table = strategy.getConfig().getTable();
		TableManager tm = XDBConfig.getTableManager();
		if (!tm.existTable(TableName.of(table).getMapTable())) {
			tm.createMapTable(table);
		}
	}
}
