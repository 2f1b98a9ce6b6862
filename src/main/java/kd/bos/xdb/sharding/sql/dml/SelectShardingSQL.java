package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;

import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * SELECT语句分表对象
 * <p>
 * A sharded table is routed by the conditions of every query of the statement that read it:
 * the WHERE of the main query (with its EXISTS and IN sub-queries), the WHERE of sub-queries in
 * FROM, the ON conditions of inner joins and the WHERE of each UNION branch. Each condition is
 * tested against the table it belongs to, so a condition on a joined table does not route
 * another one. Joined tables of one sharding group take the suffix of the table routed first
 * (see the engine); a top-level UNION is routed branch by branch by the engine's special
 * routing.
 */
public class SelectShardingSQL extends DMLShardingSQL {

    public SelectShardingSQL(StatementInfo stmtInfo) {
        super(stmtInfo);
    }

    @Override
    protected ConditionExprList collectConditionExprs() {
        ConditionExprList ce = new ConditionExprList();
        SQLSelect select = ((SQLSelectStatement) stmtInfo.getSQLStatement()).getSelect();
        if (select != null) {
            collectQueryConditions(select.getQuery(), ce);
        }
        return ce;
    }

    /**
     * A query may read any subset of the sharding tables, so missing sharding values widen the
     * routing instead of failing it.
     */
    @Override
    protected boolean isFullShardingValueRequired() {
        return false;
    }
}
