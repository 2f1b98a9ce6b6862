/*
 * Parses a physical table name into its original name, alias and the suffix after the last $, and
 * derives related names such as the prototype, map, PK and moving tables. Instances are cached
 * under the sharding-config context key plus the lower-cased, unwrapped name, so the same name
 * under another context gets a separate instance. Original and alias names are translated through
 * AliasManager when an instance is built.
 */
package kd.bos.xdb.tablemanager;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;

/**
 * 数据库表名。
 */
public final class TableName {
	public static final String table_sharding_delim = "$";

	private static final String table_prototype_suffix = "$_";
	private static final String table_originalsnap_suffix = "$ori";
	private static final String table_map_suffix = "$map";
	private static final String table_pk_suffix = "$pk";
	private static final String table_pk_temp_suffix = "$pktp";
	private static final String table_rt_suffix = "$rt";
	private static final String table_moving_delim = "m";

	public static final String table_moving_suffix = "$" + table_moving_delim;

	private static final Map<String, TableName> cache = new ConcurrentHashMap<>();

	public static TableName of(String tableName) {
		tableName = SQLUtil.unWrapSQLTableName(tableName).toLowerCase();
		// The context key prefix keeps names from different sharding contexts apart; the
		// constructor strips it back off.
		String key = getContextKey() + '#' + tableName;
		return cache.computeIfAbsent(key, name -> new TableName(name));
	}

	public static void clear(String tableName) {
		tableName = SQLUtil.unWrapSQLTableName(tableName).toLowerCase();
		String key1 = getContextKey() + '#' + tableName;
		// key2 also catches the $-suffixed variants: for table t_a under context c, it removes
		// c#t_a as well as c#t_a$12 and c#t_a$pk.
		String key2 = key1 + table_sharding_delim;
		for (String t : new ArrayList<>(cache.keySet())) {
			if (t.equals(key1) || t.startsWith(key2)) {
				cache.remove(t);
			}
		}
	}

	private static String getContextKey() {
		return ShardingEngineFactory.get().getShardingConfigProvider().getContextKey();
	}

	private final String name;
	private final String contextKey;
	private String originalName;
	private String aliasName;
	private String suffix;

	private TableName(String name) {
		this.contextKey = getContextKey();
		// The cache key is context key plus '#' plus name, so skipping contextKey.length()+1
		// characters recovers the bare name. This holds only while the context key is unchanged
		// between of and this constructor.
		this.name = name.substring(contextKey.length() + 1);
		init();
	}

	private void init() {
		// The name is split at the last $: t_a$12 gives alias t_a and suffix 12, and t_a$m3 gives
		// suffix m3. The part before the $ is treated as an alias and mapped back to the original
		// name.
		int p = name.lastIndexOf(table_sharding_delim);
		if (p != -1) {//带后缀的表
			originalName = aliasName = name.substring(0, p);
			suffix = name.substring(p + 1);
			originalName = AliasManager.get().getTableOriginalName(aliasName);
		} else {
			// Without a $, the name itself is the original name, and its alias is looked up.
			originalName = name;
			aliasName = AliasManager.get().getTableAliasName(originalName);
		}
	}

	public String getName() {
		return name;
	}

	public String getOriginalName() {
		return originalName;
	}

	public String getAliasName() {
		return aliasName;
	}

	public String getSuffix() {
		ensureIsShardingTable();
		return suffix;
	}

	public boolean isSuffixEmpty() {
		return suffix == null || suffix.length() == 0;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * 返回原型表名，原型表名为原表名后添加$_。<br>
	 */
	public String getPrototypeTable() {
		// Companion tables are derived from the original name, while sharding and moving tables
		// with a suffix use the alias name.
		return originalName + table_prototype_suffix;
	}

	public String getOriginalsnapTable() {
		return originalName + table_originalsnap_suffix;
	}

	/**
	 * 根据逻辑表名返回Map表名，如逻辑表名为sh_dispatchbill，返回sh_dispatchbill$map。
	 */
	public String getMapTable() {
		return originalName + table_map_suffix;
	}

	public String getPKTable() {
		return originalName + table_pk_suffix;
	}

	public String getPKTempTable() {
		return originalName + table_pk_temp_suffix;
	}

	public String getRTTable() {
		return originalName + table_rt_suffix;
	}

	/**
	 * 假设原表名为sh_dispatchbill，返回sh_dispatchbill$m
	 */
	public String getMovingTable() {
		return originalName + table_moving_suffix;
	}

	public String getMovingTable(long shardingIndex) {
		// An index of -1 selects the bare $m table with no number appended.
		if (shardingIndex == -1) {
			return getMovingTable();
		}
		return getMovingTable(String.valueOf(shardingIndex));
	}

	public String getMovingTable(String shardingSuffix) {
		return aliasName + table_moving_suffix + shardingSuffix;
	}

	/**
	 * 根据表别名和分表位置返回分表名，假如别名为sh_dispatchbill，分表位置为12，则返回sh_dispatchbill$12；分表位置为-1时返回原型表名。
	 */
	public String getShardingTable(long shardingIndex) {
		if (shardingIndex == -1) {
			return getPrototypeTable();
		}
		return getShardingTable(String.valueOf(shardingIndex));
	}

	public String getShardingTable(String shardingSuffix) {
		return aliasName + table_sharding_delim + shardingSuffix;
	}

	public long getShardingIndex() {
		ensureIsShardingTable();
		// Long.parseLong throws NumberFormatException for non-numeric suffixes such as m3 or pk.
		return Long.parseLong(suffix);
	}

	public long getMovingIndex() {
		ensureIsShardingTable();
		// A suffix of m3 gives 3; a suffix with no m, such as 12, gives -1.
		int p = suffix.lastIndexOf(table_moving_delim);
		if (p != -1) {
			return Long.parseLong(suffix.substring(p + 1));
		}
		return -1;
	}

	private void ensureIsShardingTable() {
		if (suffix == null || suffix.length() == 0) {
			throw new IllegalArgumentException(BosRes.get("bos-xdb", "TableName_0", "{0}不是分表名。", name));
		}
	}

	public boolean isOriginalTable() {
		// True only for names without a $, because a suffixed name always differs from its prefix.
		return name.equals(originalName);
	}

	public boolean isPrototypeTable() {
		return name.endsWith(table_prototype_suffix);
	}

	public boolean isOriginalSnapTable() {
		return name.endsWith(table_originalsnap_suffix);
	}

	public boolean isDataTable() {
		if (suffix == null || suffix.length() == 0) {
			return false;
		}
		// Only all-digit suffixes count as data tables: 12 does, while m3 and pk do not.
		return suffix.matches("\\d+");
	}

	public boolean isMovingTable() {
		if (suffix == null || suffix.length() == 0) {
			return false;
		}
		// Matches suffixes such as m3; the bare $m table has suffix m and is not counted.
		return suffix.matches("^" + table_moving_delim + "\\d+");
	}

	public boolean isMapTable() {
		return name.endsWith(table_map_suffix);
	}

	public boolean isPKTable() {
		return name.endsWith(table_pk_suffix);
	}

	public boolean isPKTempTable() {
		return name.endsWith(table_pk_temp_suffix);
	}

	/**
	 * With shouldDataTable, only numbered shards qualify. Otherwise only the prototype, map and PK
	 * companions qualify, since names ending $pktp, $rt or $m do not end with those suffixes.
	 */
	public boolean isShardingTable(boolean shouldDataTable) {
		if (shouldDataTable) {
			return isDataTable();
		}
		return isPrototypeTable() || isMapTable() || isPKTable();
	}
}
