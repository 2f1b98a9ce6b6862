package kd.bos.xdb.sharding.sql;

import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * Carries one SQL text with its parameter values, the database route and the sharding hint
 * context. A flag marks whether the text has already been sharded.
 */
public final class SQLInfo {
    /** 数据库路由键 */
    private String dbRoute;
    /** sql语句 */
    private String sql;
    /** 动态参数 */
    private Object[] params;
    /** 是否处理过分表，如果true，则解析使用XDB分表 */
    private boolean shardingSQL;
    /** 分表Hint上下文 */
    private ShardingHintContext shardingHintContext;

    public SQLInfo() {

    }

    /**
     * @param dbRoute DB路由
     * @param sql sql语句
     * @param params 动态参数
     * @param shardingSQL 是否处理过分表，如果true，则解析使用XDB分表
     */
    public SQLInfo(String dbRoute, String sql, Object[] params, boolean shardingSQL) {
	this.dbRoute = dbRoute;
	this.sql = sql;
	this.params = params;
	this.shardingSQL = shardingSQL;
    }

    /**
     * @param sql sql语句
     * @param params 动态参数
     * @param shardingSQL 是否处理过分表，如果true，则解析使用XDB分表
     */
    public SQLInfo(String sql, Object[] params, boolean shardingSQL) {
	// The route is read from the current ExtContext once, at construction. Later changes to that
	// context do not reach this instance.
	this.dbRoute = ExtContext.get().getDBRoute();
	this.sql = sql;
	this.params = params;
	this.shardingSQL = shardingSQL;
    }

    /**
     * @return the dbRoute
     */
    public String getDbRoute() {
        return dbRoute;
    }

    /**
     * @param dbRoute the dbRoute to set
     */
    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    /**
     * @return the sql
     */
    public String getSql() {
        return sql;
    }

    /**
     * @param sql the sql to set
     */
    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * @return the params
     */
    public Object[] getParams() {
        // This is the stored array itself. Changes made through it show up in every holder of this
        // SQLInfo.
        return params;
    }

    /**
     * @param params the params to set
     */
    public void setParams(Object[] params) {
        this.params = params;
    }

    /**
     * @return the shardingSQL
     */
    public boolean isShardingSQL() {
        return shardingSQL;
    }

    /**
     * @param shardingSQL the shardingSQL to set
     */
    public void setShardingSQL(boolean shardingSQL) {
        this.shardingSQL = shardingSQL;
    }

    /**
     * @return the shardingHintContext
     */
    public ShardingHintContext getShardingHintContext() {
        return shardingHintContext;
    }

    /**
     * @param shardingHintContext the shardingHintContext to set
     */
    public void setShardingHintContext(ShardingHintContext shardingHintContext) {
        this.shardingHintContext = shardingHintContext;
    }

    /**
     * Gives only the SQL text; route and parameters are left out. After the no-arg constructor
     * this is null.
     */
    @Override
    public String toString() {
	return sql;
    }
}
