package kd.bos.xdb.sharding.strategy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.tablemanager.TableName;

/**
 * The existing sharding tables of a table and their sharding indexes, as the table manager knows
 * them. Shared by the strategies that route range conditions over the existing shards.
 */
public final class ShardingTableIndexes {

	private ShardingTableIndexes() {
	}

	public static String[] existShardingTables(String table) {
		try {
			String[] tables = XDBConfig.getTableManager().getShardingTable(table);
			return tables == null ? new String[0] : tables;
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * The sharding indexes of the existing data tables, ascending.
	 */
	public static long[] existShardingIndexes(String table) {
		String[] tables = existShardingTables(table);
		List<Long> list = new ArrayList<>(tables.length);
		for (String t : tables) {
			TableName tn = TableName.of(t);
			if (tn.isDataTable()) {
				list.add(tn.getShardingIndex());
			}
		}
		long[] ret = new long[list.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = list.get(i);
		}
		Arrays.sort(ret);
		return ret;
	}

	/**
	 * The existing indexes from (and including) the given one, or up to (and including) it.
	 */
	public static long[] existShardingIndexes(String table, long bound, boolean upward) {
		long[] all = existShardingIndexes(table);
		List<Long> list = new ArrayList<>(all.length);
		for (long index : all) {
			if (upward ? index >= bound : index <= bound) {
				list.add(index);
			}
		}
		long[] ret = new long[list.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = list.get(i);
		}
		return ret;
	}
}
