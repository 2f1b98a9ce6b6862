/*
 * Holds the outcome of sharding one statement: the SQL for each shard with its route, the parsed
 * statement info, the merged select analysis and, for unions, a link to the next result in the
 * chain. Three factories cover the unsharded, sharded and union cases, and the union fields stay
 * null outside the union case. The shareShardingResult methods reuse an analysed statement with
 * new bind parameters, either keeping its SQL texts or regenerating one SQL per given sharding
 * index. The chain, the parent statement and the select features are carried over by reference.
 */
package kd.bos.xdb.engine;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.ResolvePropertyOwnerVisitor;
import kd.bos.xdb.tablemanager.TableName;

/**
 * sharding结果
 */
public class ShardingResult {
    /**
     * One SQL text, paired with its database route, for each target shard.
     */
    private SQLInfo[] si;
    private StatementInfo stmtInfo;
    // 作为union的根节点（从上向下）
    private SelectFeature unionRootSelectFeature;
    // 最终的分析结果
    private final SelectFeature selectFeature;
    // 原始sql
    private final SQLSelectStatement parentStmt;

    private final UnionType unionType;
    // union链，新关系(从下向上)
    private final ShardingResult unionNext;

    /**
     * Has no statement info or select feature, so the index-based shareShardingResult cannot be
     * used on this result.
     */
    public static ShardingResult noShardingResult(SQLInfo[] si)
    {
        return new ShardingResult(si, null, null);
    }

    public static ShardingResult shardingResult(SQLInfo[] si, StatementInfo stmtInfo, SelectFeature selectFeature)
    {
        return new ShardingResult(si, stmtInfo, selectFeature);
    }

    public static ShardingResult shardingResultWithUnion(SQLInfo[] si, StatementInfo stmtInfo, UnionType unionType, ShardingResult unionNext, SQLSelectStatement parentStmt, SelectFeature selectFeature)
    {
        return new ShardingResult(si, stmtInfo, unionType, unionNext, parentStmt, selectFeature);
    }

    private ShardingResult(SQLInfo[] si, StatementInfo stmtInfo, SelectFeature selectFeature)
    {
        this(si, stmtInfo, null, null, null, selectFeature);
    }

    private ShardingResult(SQLInfo[] si, StatementInfo stmtInfo, UnionType type, ShardingResult next, SQLSelectStatement parentStmt, SelectFeature selectFeature)
    {
        this.si = si;
        this.stmtInfo = stmtInfo;
        this.unionType = type;
        this.unionNext = next;
        this.parentStmt = parentStmt;
        this.selectFeature = selectFeature;
    }

    /**
     * 用sql分析结果，构建一个新的ShardingResult，参照该模式
     * @return 新的ShardingResult
     */
    ShardingResult shareShardingResult(Object[] params)
    {
        // 传入新的绑定参数，复用已分析的sql
        SQLInfo[] si = new SQLInfo[this.si.length];
        for (int i = 0; i < si.length; i++) {
            // The route and SQL text are reused as they are, and only the parameters change.
            si[i] = new SQLInfo(this.si[i].getDbRoute(), this.si[i].getSql(), params, true);
        }
        return new ShardingResult(si, stmtInfo, unionType, unionNext, parentStmt, selectFeature);
    }

    /**
     * Requires stmtInfo to be set and its first table to be the sharding table. For each index the
     * first table's name is replaced by its sharding table name, the visitor re-resolves column
     * owners, and the rendered SQL is paired with the route that the main table's index route
     * gives for that index. For example, indexs {0, 3} yields two SQL texts, each with its own
     * route.
     */
    ShardingResult shareShardingResult(Object[] params, Long[] indexs)
    {
        int N = indexs.length;
        SQLInfo[] si = new SQLInfo[indexs.length];

        SQLStatement stmt = stmtInfo.getSQLStatement();
        TableInfo shardingTable = stmtInfo.getTableInfos().get(0);
        SQLExpr originTableExpr = shardingTable.getSQLTableSource().getExpr();

        try {
            for (int i = 0; i < N; i++) {
                shardingTable.getSQLTableSource().setExpr(
                        SQLUtil.wrapSQLTableName(TableName.of(shardingTable.getName()).getShardingTable(indexs[i]))
                );
                // Re-resolve property owners so that column references bind to the swapped table
                // before the statement is rendered.
                stmt.accept(new ResolvePropertyOwnerVisitor());

                String dbRoute = XDBConfig.getShardingConfigProvider().getMainConfig(TableName.of(shardingTable.getName()).getOriginalName()).getOptions().getIndexRoute().getRoute(indexs[i]);
                si[i] = new SQLInfo(dbRoute, stmt.toString(), params, true);
            }

            return new ShardingResult(si, stmtInfo, unionType, unionNext, parentStmt, selectFeature);
        }
        finally {
            // The statement tree is shared with this result and with later callers, so the
            // original table and its owner bindings are restored even when rendering fails.
            shardingTable.getSQLTableSource().setExpr(originTableExpr);
            stmt.accept(new ResolvePropertyOwnerVisitor());
        }
    }

    public SQLInfo[] getSQLInfos()
    {
        return this.si;
    }

    public StatementInfo getStatementInfo()
    {
        return this.stmtInfo;
    }

    public boolean withUnion()
    {
        return this.unionNext != null;
    }

    public UnionType getUnionType()
    {
        return this.unionType;
    }

    public ShardingResult getUnionShardingResult()
    {
        return this.unionNext;
    }

    public SQLSelectStatement getParentStmt()
    {
        return this.parentStmt;
    }

    public SelectFeature getSelectFeature()
    {
        return this.selectFeature;
    }

    public SelectFeature getUnionRootSelectFeature()
    {
        return this.unionRootSelectFeature;
    }

    public void setUnionRootSelectFeature(SelectFeature unionRootSelectFeature)
    {
        this.unionRootSelectFeature = unionRootSelectFeature;
    }
}
