package kd.bos.xdb.sharding.strategy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.util.LRUCacheMap;

/**
 * Caches the sharding index of equality values: the values of all sharding fields, in field
 * order, to the single index they route to. Only full equality lookups that reach exactly one
 * index are cached. The size follows XDBConfig's cacheShardingFieldValueSize.
 */
final class ShardingFieldsCache {

	private final ShardingStrategy strategy;

	private volatile String name;

	private final Map<List<Object>, Long> cache = Collections
			.synchronizedMap(new LRUCacheMap<>(XDBConfig.get().getCacheShardingFieldValueSize()));

	ShardingFieldsCache(ShardingStrategy strategy) {
		this.strategy = strategy;
	}

	String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	void clear() {
		cache.clear();
	}

	/**
	 * Maps the values straight to the index, e.g. after rows moved to a new index.
	 */
	void set(Object[] values, long index) {
		if (values == null) {
			return;
		}
		cache.put(toKey(values), index);
	}

	long[] get(FilterType[] filterTypes, Object[] values, int shardingFieldCount, Supplier<long[]> loader) {
		if (values.length != shardingFieldCount || filterTypes.length != shardingFieldCount
				|| !FilterTypeUtil.isAllEq(filterTypes)) {
			return loader.get();
		}
		for (Object v : values) {
			if (v == null) {
				return loader.get();
			}
		}
		List<Object> key = toKey(values);
		Long index = cache.get(key);
		if (index != null) {
			return new long[] { index };
		}
		long[] indexies = loader.get();
		if (indexies != null && indexies.length == 1) {
			cache.put(key, indexies[0]);
		}
		return indexies;
	}

	/**
	 * Integral numbers are keyed as Long, so 1 as Integer and 1 as Long share an entry.
	 */
	private static List<Object> toKey(Object[] values) {
		List<Object> key = new ArrayList<>(values.length);
		for (Object v : values) {
			key.add(normalize(v));
		}
		return key;
	}

	static Object normalize(Object v) {
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
			return ((Number) v).longValue();
		}
		if (v instanceof BigInteger && ((BigInteger) v).bitLength() < 64) {
			return ((BigInteger) v).longValue();
		}
		if (v instanceof BigDecimal) {
			BigDecimal d = (BigDecimal) v;
			if (d.signum() == 0 || d.stripTrailingZeros().scale() <= 0) {
				try {
					return d.longValueExact();
				} catch (ArithmeticException e) {
					return d;
				}
			}
		}
		return v;
	}
}
