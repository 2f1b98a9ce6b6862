/*
 * Keeps, per table, a bounded in-memory map from primary key to sharding index. Every method
 * lower-cases the table name and normalises the key before touching the map, so callers may pass
 * any case and any integral type. Lookups and sets create a table's map on first use, while
 * clearing never creates one.
 */
package kd.bos.xdb.sharding.indexpk;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.util.LRUCacheMap;
import kd.bos.xdb.xpm.metrics.action.ActionMetric;

/**
 * In-memory primary-key cache of one store: per table (lower case) a least-recently-used map of
 * primary key to sharding index, holding at most XDBConfig's cachePKSize entries. Integral keys
 * are kept as Long, so 1 as Integer and 1 as Long find the same entry.
 */
final class IndexPKLocalCache implements IndexPKCache {

	private final String name;

	private final Map<String, Map<Object, Long>> tableCaches = new ConcurrentHashMap<>();

	IndexPKLocalCache(String name) {
		this.name = name;
	}

	private Map<Object, Long> cacheOf(String tableName) {
		// The size limit is read from XDBConfig when a table's map is first created, so a later
		// change to cachePKSize does not resize maps that already exist.
		return tableCaches.computeIfAbsent(tableName.toLowerCase(),
				k -> Collections.synchronizedMap(new LRUCacheMap<>(XDBConfig.get().getCachePKSize())));
	}

	@Override
	public void initCache(String tableName) {
		cacheOf(tableName);
	}

	@Override
	public void clear(String... tableNames) {
		for (String tableName : tableNames) {
			Map<Object, Long> cache = tableCaches.get(tableName.toLowerCase());
			if (cache != null) {
				cache.clear();
			}
		}
	}

	@Override
	public void clearParentPk(String tableName, Object pk) {
		Map<Object, Long> cache = tableCaches.get(tableName.toLowerCase());
		if (cache != null && pk != null) {
			cache.remove(normalize(pk));
		}
	}

	@Override
	public void set(String tableName, long index, Object pk) {
		if (pk == null) {
			return;
		}
		cacheOf(tableName).put(normalize(pk), index);
	}

	@Override
	public Map<Object, Long> get(ActionMetric am, String tableName, Object... pks) {
		Map<Object, Long> cache = cacheOf(tableName);
		// The result is keyed by each pk as passed, not by its normalised form, so Integer 7 and
		// Long 7 in one call are two result keys that share one cached value.
		Map<Object, Long> ret = new HashMap<>(pks.length);
		for (Object pk : pks) {
			ret.put(pk, pk == null ? null : cache.get(normalize(pk)));
		}
		return ret;
	}

	private static Object normalize(Object pk) {
		// Integer 7, Short 7 and Long 7 all become 7L. A BigInteger under 64 bits fits a long.
		if (pk instanceof Integer || pk instanceof Long || pk instanceof Short || pk instanceof Byte) {
			return ((Number) pk).longValue();
		}
		if (pk instanceof BigInteger && ((BigInteger) pk).bitLength() < 64) {
			return ((BigInteger) pk).longValue();
		}
		if (pk instanceof BigDecimal) {
			try {
				// A BigDecimal of 7.00 becomes 7L. A value like 7.5, or one beyond the long range,
				// throws and is kept as it is. It then matches only a BigDecimal that is equal by
				// BigDecimal.equals, which compares scale too.
				return ((BigDecimal) pk).longValueExact();
			} catch (ArithmeticException e) {
				return pk;
			}
		}
		return pk;
	}
}
