package kd.bos.xdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.sharding.sql.SQLInfo;

/**
 * 数据库操作对接
 *
 */
public interface XDB {

    /**
     * Every call returns the same shared XDBExecutor.instance. Per-thread settings such as
     * timeout(int) therefore depend on the calling thread, not on which reference is used.
     */
    static XDB get() {
        return XDBExecutor.instance;
    }

    /**
     * 创建XDBContext
     *
     * @return XDBContext
     */
    static XDBContext createContext() {
        // A static helper that delegates to XDBContext.create, so callers can get a context
        // without referring to that class directly.
        return XDBContext.create();
    }

    /**
     * 判断sql是否分库分表
     *
     * @param sql SQL语句
     * @return 如果sql包含分库分表逻辑，返回true，否则返回false
     */
    boolean isSharding(String sql);

    /**
     * 查询
     *
     * @param sql    查询sql
     * @param params 参数列表
     * @return ResultSet
     * @throws SQLException 异常
     */
    ResultSet query(String sql, Object... params) throws SQLException;

    /**
     * 抽取SQL语句
     *
     * @param sql    待执行SQL
     * @param params 参数列表
     * @return SQLInfo列表
     * @throws SQLException 异常
     */
    List<SQLInfo> extractSQLs(String sql, Object... params) throws SQLException;

    /**
     * 更新语句
     *
     * @param sql    SQL语句
     *               <i>如：update t set m = ? where m = ?</i>
     * @param params 参数列表
     *               <i>如：{"m", 1}</i>
     * @return 更新的记录行数
     * @throws SQLException 异常
     */
    int update(String sql, Object... params) throws SQLException;

    /**
     * 执行SQL语句
     *
     * @param sql    SQL语句
     *               <i>如：create table t(...)</i>
     * @param params 参数列表
     * @return 执行结果
     * @throws SQLException SQL错误
     */
    boolean execute(String sql, Object... params) throws SQLException;

    /**
     * 批量执行语句
     *
     * @param sql             SQL语句
     *                        <i>如：insert into t4 (m, n) values (?, ?)</i>
     * @param paramsCltction  参数列表集合，每项是一组参数
     * @return 每个sql执行的正确数，或返回 Statement.SUCCESS_NO_INFO, 或返回 Statement.EXECUTE_FAILED
     * @throws SQLException 异常
     */
    int[] executeBatch(String sql, List<Object[]> paramsCltction) throws SQLException;

    /**
     * 批量执行SQL语句
     *
     * @param sql SQL语句
     * @return 每个sql执行的正确数，或返回 Statement.SUCCESS_NO_INFO, 或返回 Statement.EXECUTE_FAILED
     * @throws SQLException 异常
     */
    int[] executeBatch(String sql) throws SQLException;

    /**
     * 判断表在数据库中是否存在
     *
     * @param tableName 表名
     * @return 如果表在数据库中存在返回true, 否则返回false
     */
    boolean existTable(String tableName) throws SQLException;

    /**
     * 获取实际存在的分表名列表
     *
     * @param tableName 表名
     * @return 实际存在的分表名列表
     * @throws SQLException 异常
     */
    String[] getExistShardingTables(String tableName) throws SQLException;

    /**
     * 动态设置线程的SQL执行超时时间 <br/>
     * <code>
     * try (QueryTimeout timeout = XDB.get().timeout(60 * 5)) {
     * //5分钟超时
     * }
     * </code>
     *
     * @param seconds 秒
     * @return QueryTimeout
     */
    QueryTimeout timeout(int seconds);

    /**
     * 数据库管理对象初始化上下文
     *
     * @return XDBManageContext
     * @throws SQLException 异常
     */
    XDBManageContext withManageContext() throws SQLException;

    /**
     * 判断是否在并发线程
     *
     * @return 在并发线程时返回true，否则false
     */
    boolean atParallelThread();
}
