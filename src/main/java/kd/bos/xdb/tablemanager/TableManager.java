package kd.bos.xdb.tablemanager;

import java.sql.SQLException;

import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.tablemanager.tableversion.TableVersionUpdator;

/**
 * Creates sharding-related tables and answers whether they exist. Implementations are obtained per
 * database type from DefaultTableManagerFactory. existTable may answer from a cache, so after
 * creating or dropping tables callers keep it in step through add2Cahce, removeCahce and
 * clearCahce, or through the configured ChangeTableCacheNotifier. Overloads without a dbRoute act
 * on the default route, and overloads with one act on that route. Derived table names follow the
 * suffixes in TableName: "$_" for the prototype, "$map", "$rt", "$pk", "$pktp", "$ori", and "$m"
 * for moving tables. A sharding index of -1 stands for the prototype table rather than a numbered
 * shard.
 */
public interface TableManager {
	/**
	 * 验证指定表是否已经存在（可能被缓存）。
	 *
	 * @param tableName 指定表名
	 */
	boolean existTable(String tableName) throws SQLException;

	/**
	 * 验证指定表是否已经存在（可能被缓存）。
	 *
	 * @param dbRoute   数据库路由
	 * @param tableName 指定表名
	 */
	boolean existTable(String dbRoute, String tableName) throws SQLException;

	/**
	 * 创建交叉表。
	 */
	void createCrossTable(String originalRoute, String originalTable, String targetRoute, String targetTable) throws SQLException;

	/**
	 * 得到指定表的所有分表。
	 *
	 * @param tableName 指定表名
	 */
	String[] getShardingTable(String tableName) throws SQLException;

	/**
	 * 得到指定表的所有分表。
	 *
	 * @param dbRoute   数据库路由
	 * @param tableName 指定表名
	 */
	String[] getShardingTable(String dbRoute, String tableName) throws SQLException;

	/**
	 * 得到指定表的所有移动表。
	 *
	 * @param tableName 指定表名
	 */
	String[] getMovingTable(String tableName) throws SQLException;

	/**
	 * 根据原型表名和分表位置创建分表，返回分表名。
	 *
	 * @param prototypeTableName 原型表名
	 * @param shardingIndex      分表位置
	 */
	String createShardingTable(String prototypeTableName, long shardingIndex) throws SQLException;

	/**
	 * 根据原型表名、数据库路由以及分表位置创建分表，返回分表名。
	 *
	 * @param dbRoute            数据库路由
	 * @param prototypeTableName 原型表名
	 * @param shardingIndex      分表位置
	 */
	String createShardingTable(String dbRoute, String prototypeTableName, long shardingIndex) throws SQLException;

	/**
	 * 根据逻辑表名创建Map表，返回Map表名，如逻辑表名为sh_dispatchbill，返回sh_dispatchbill$map。
	 *
	 * @param tableName 逻辑表名
	 */
	String createMapTable(String tableName) throws SQLException;

	/**
	 * 根据逻辑表名创建原型表，返回原型表名，如逻辑表名为sh_dispatchbill，返回sh_dispatchbill$_。
	 *
	 * @param tableName 逻辑表名
	 */
	String createPrototypeTable(String tableName) throws SQLException;

	/**
	 * 根据逻辑表名创建路由表，返回路由表名，如逻辑表名为sh_dispatchbill，返回sh_dispatchbill$rt。
	 *
	 * @param tableName 逻辑表名
	 */
	String createRTTable(String tableName) throws SQLException;

	/**
	 * 创建逻辑表的主键表。
	 *
	 * @param dbRoute         数据库路由
	 * @param tableName       逻辑表名
	 * @param pkTypeEnum      主键类型
	 * @param splitTableRange 分表数据总量范围
	 * @param indexes         索引定义
	 */
	String createPKTable(String dbRoute, String tableName, PkTypeEnum pkTypeEnum, DataRowsRange splitTableRange, IndexDefine[] indexes) throws SQLException;

	/**
	 * 创建逻辑表的临时主键表。
	 *
	 * @param dbRoute         数据库路由
	 * @param tableName       逻辑表名
	 * @param pkTypeEnum      主键类型
	 * @param splitTableRange 分表数据总量范围
	 * @param indexes         索引定义
	 */
	String createPKTempTable(String dbRoute, String tableName, PkTypeEnum pkTypeEnum, DataRowsRange splitTableRange, IndexDefine[] indexes) throws SQLException;

	/**
	 * 创建移动表。
	 *
	 * @param prototypeTableName 原型表名
	 * @param movingIndex        迁移序号
	 * @param pkTypeEnum         主键类型
	 */
	String createMovingTable(String prototypeTableName, long movingIndex, PkTypeEnum pkTypeEnum) throws SQLException;

	/**
	 * 创建原始快照表。
	 */
	String createOriginalTable(String prototypeTableName, boolean isOriSnap) throws SQLException;

	/**
	 * 设置表缓存变化的通知器。
	 */
	void setChangeTableCacheNotifier(ChangeTableCacheNotifier notifier);

	/**
	 * 设置分表时的表变化处理。
	 */
	void setTableVersionUpdator(TableVersionUpdator tableVersionUpdator);

	/**
	 * 取得分表时的表变化处理器。
	 */
	TableVersionUpdator getTableVersionUpdator();

	/**
	 * 把指定表名添加到缓存。
	 */
	void add2Cahce(String tableName);

	/**
	 * 把指定表名从缓存中移除。
	 */
	void removeCahce(String tableName);

	/**
	 * 清理指定表名的缓存
	 */
	void clearCahce(String tableName);
}
