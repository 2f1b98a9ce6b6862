package kd.bos.xdb.sharding.indexpk;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * The cluster-wide version of one store's primary-key index, kept in the distributed cache. A
 * node that finds the version changed drops its local primary-key caches.
 */
final class IndexPKVersion {

	private static volatile DistributeSessionlessCache cache;

	private final String key;

	IndexPKVersion(String name) {
		this.key = "XDB-IndexPK-Version#" + name;
	}

	private static DistributeSessionlessCache cache() {
		if (cache == null) {
			synchronized (IndexPKVersion.class) {
				if (cache == null) {
					DistributeCacheHAPolicy policy = new DistributeCacheHAPolicy();
					policy.setTenantable(false);
					policy.setDbBackup(true);
					cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("XDB-IndexPK-Version",
							policy);
				}
			}
		}
		return cache;
	}

	/**
	 * 0 until the version is first increased.
	 */
	long getLastVersion() {
		Object v = cache().get(key);
		if (v == null) {
			return 0;
		}
		return Long.parseLong(v.toString().trim());
	}

	long incVersion() {
		return cache().incrBy(key, 1);
	}
}
