/*
 * Builds JDBC URLs wrapped in the ksql driver prefix from a database type, host, port and database
 * name. genURL makes the base URL for the type, then merges query parameters from the
 * db.url.append system property and, for MySQL, a set of defaults. The merge never replaces a key
 * that is already present, so earlier sources win over later ones.
 */
package kd.bos.xdb.datasource;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.exception.ExceptionUtil;

@Deprecated
class DataSourceURLs {
	private static final String PROPERTY_MYSQL_MARIADB = "datasource.mariadb";

	/**
	 * mysql是否使用mariadb驱动
	 */
	private static boolean isUseMariaDbDriver() {
		// Reads the datasource.mariadb system property on every call, so it can change at run
		// time. Any value other than "true" (case ignored) picks the MySQL Connector/J driver.
		return Boolean.parseBoolean(System.getProperty(PROPERTY_MYSQL_MARIADB, "false"));
	}
	
	public static String genURL(DBType dbType, String ip, int port, String db) {
		String appendURL = System.getProperty("db.url.append", "");
		String url = genURL0(dbType, ip, port, db);
		url = appendURL(url, appendURL);
		if (dbType == DBType.mysql) { // 附加其它默认URL
			url = appendURL(url, getDefaultMySqlAppendURL());
		}
		return url;
	}

	/**
	 * gs100 URLs carry only host and port, with no database name. SQL Server passes the name as
	 * DatabaseName rather than as a path.
	 */
	private static String genURL0(DBType dbType, String ip, int port, String db) {
		switch (dbType) {
		case oracle:
			return "jdbc:ksql:oracle.jdbc.driver.OracleDriver:dbtype=oracle10:jdbc:oracle:thin:@" + ip + ":" + (port)
					+ "/" + db;
		case mysql:
			String url;
			if (isUseMariaDbDriver()) {
				url = "jdbc:ksql:org.mariadb.jdbc.Driver:dbtype=mysql:jdbc:mariadb://" + ip + ":" + (port) + "/" + db;
			} else {
				url = "jdbc:ksql:com.mysql.cj.jdbc.Driver:dbtype=mysql:jdbc:mysql://" + ip + ":" + (port) + "/" + db;
			}
			return url;
		case postgresql:
			return "jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:jdbc:postgresql://" + ip + ":" + (port) + "/"
					+ db;
		case gs:
			return "jdbc:ksql:org.postgresql.Driver:dbtype=gs:jdbc:postgresql://" + ip + ":" + (port) + "/" + db;
		case gs100:
			return "jdbc:ksql:com.huawei.gauss.jdbc.ZenithDriver:dbtype=gs100:jdbc:zenith:@" + ip + ":" + port;
		case gaussdb:
			return "jdbc:ksql:com.huawei.opengauss.jdbc.Driver:dbtype=gaussdb:jdbc:opengauss://" + ip + ":" + (port)
					+ "/" + db;
		case dm:
			return "jdbc:ksql:dm.jdbc.driver.DmDriver:dbtype=dm:jdbc:dm://" + ip + ":" + (port) + "/" + db;
		case sqlserver:
			return "jdbc:ksql:com.microsoft.sqlserver.jdbc.SQLServerDriver:dbtype=sqlserver:jdbc:sqlserver://" + ip
					+ ":" + (port) + ";DatabaseName=" + db;
		case kingbase:
			return "jdbc:ksql:com.kingbase8.Driver:dbtype=kingbase:jdbc:kingbase8://" + ip + ":" + (port) + "/" + db;
		// Types with no case here, such as hana or tidb, raise a wrapped error with a localized
		// message.
		default:
			throw ExceptionUtil.wrap(
					BosRes.get("bos-xdb", "DataSourceURLs_0", "不支持的数据库类型{0}:ip={1}, port={2}, db={3}。",
							new Object[] {dbType, ip, port, db}));
		}

	}

	private static String appendURL(String url, String appendURL) {
		int p = url.indexOf('?');
		Map<String, String> existsMap;
		if (p != -1) {
			existsMap = toMap(url.substring(p + 1));
		} else {
			existsMap = new HashMap<String, String>();
		}
		StringBuilder sb = new StringBuilder(url);
		char link = p == -1 ? '?' : '&';
		Map<String, String> appendMap = toMap(appendURL);
		for (Map.Entry<String, String> entry : appendMap.entrySet()) {
			String key = entry.getKey();
			if (!existsMap.containsKey(key)) { // 不允许更新已经存在的
				sb.append(link).append(key).append('=').append(entry.getValue());
				link = '&';
			}
		}
		return sb.toString();
	}

	private static Map<String, String> toMap(String appendURL) {
		// One leading & or ? is dropped. Pairs without = or with an empty value are ignored, and a
		// repeated key keeps its last value.
		if (appendURL.startsWith("&") || appendURL.startsWith("?")) {
			appendURL = appendURL.substring(1);
		}
		Map<String, String> map = new TreeMap<>();
		String[] ps = appendURL.split("&");
		for (String s : ps) {
			int eq = s.indexOf('=');
			if (eq != -1) {
				if (eq != s.length() - 1) { // =后不能为空
					map.put(s.substring(0, eq), s.substring(eq + 1));
				}
			}
		}
		return map;
	}

	/**
	 * 获取mysql默认添加的URL参数
	 */
	private static String getDefaultMySqlAppendURL() {
		// The server time zone can be overridden with the mysql.serverTimezone system property.
		String serverTimezone = System.getProperty("mysql.serverTimezone", "Asia/Shanghai");
		String common = "serverTimezone=" + serverTimezone
				+ "&zeroDateTimeBehavior=round&useUnicode=true&characterEncoding=UTF-8&rewriteBatchedStatements=true";
		String fetch = "&allowLoadLocalInfile=true&allowMultiQueries=true&defaultFetchSize=1000&useCursorFetch=true&useServerPrepStmts=true&cachePrepStmts=true&prepStmtCacheSize=1024&prepStmtCacheSqlLimit=4096";
		String batch = "&useServerPrepStmts=false&useCompression=true";

		return common + fetch;
	}
}
