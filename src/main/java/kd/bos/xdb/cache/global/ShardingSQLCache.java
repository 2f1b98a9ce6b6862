/*
 * Keeps an LRU cache of parsed SQL trees, sized by XDBConfig and keyed by route and SQL text, with
 * synchronized access so threads can share it. SQL found not to need sharding is stored under a
 * shared placeholder statement. This lets a lookup tell "parsed, not sharding" apart from a miss.
 */
package kd.bos.xdb.cache.global;

import com.alibaba.druid.sql.ast.SQLStatement;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.util.LRUCacheMap;

/**
 * 缓存 key：dbRoute#{sql} 下的所有已经解析过的sql
 * <p>
 * value: {@code  SQLStatement }实现，sql解析树
 */
public final class ShardingSQLCache {

	/**
	 * 空的SQLStatement
	 */
	private static final SQLStatement EMPTY_STMT = (SQLStatement) Proxy.newProxyInstance(
			SQLStatement.class.getClassLoader(), new Class[] {SQLStatement.class}, (proxy, method, args) -> {
				throw new UnsupportedOperationException("Can't invoke an empty SQLStatement");
			});

	/**
	 * Read once at class load. SQL longer than this is never stored, and get returns null for it,
	 * just as for a miss.
	 */
	private static int cache_sql_max_length = XDBConfig.get().getCacheSqlMaxLength();

	private Map<String, SQLStatement> cache;

	public ShardingSQLCache() {
		cache = Collections.synchronizedMap(new LRUCacheMap<>(XDBConfig.get().getCacheSqlSize()));
	}

	/**
	 * 
	 * @param rt 数据库路由
	 * @param sql SQL语句
	 */
	public void addNonSharding(String rt, String sql) {
		if (sql.length() <= cache_sql_max_length) {
			addSharding(rt, sql, EMPTY_STMT);
		}
	}

	public void addSharding(String rt, String sql, SQLStatement stmt) {
		if (sql.length() <= cache_sql_max_length) {
			String key = rt + '#' + sql;
			cache.put(key, stmt);
		}
	}

	public SQLStatement get(String rt, String sql) {
		if (sql.length() <= cache_sql_max_length) {
			String key = rt + '#' + sql;
			return cache.get(key);
		}
		return null;
	}

	public boolean isNonSharding(SQLStatement stmt) {
		return stmt == EMPTY_STMT;
	}

	public void clear() {
		cache.clear();
	}
}
