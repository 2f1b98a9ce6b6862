package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.ast.statement.SQLUnionQueryTableSource;

import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.condition.ConditionShardingSQL;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * A data statement (SELECT, INSERT, UPDATE, DELETE, ...) routed by the values its conditions
 * give the sharding fields.
 */
public abstract class DMLShardingSQL extends ConditionShardingSQL {

    public DMLShardingSQL(StatementInfo stmtInfo) {
        super(stmtInfo);
    }

    /**
     * Adds, in statement order, the conditions that restrict the rows read from a table source:
     * the ON conditions of inner joins and the WHERE of every query in a FROM sub-query.
     * Conditions of outer joins are left out, because they do not remove rows of the preserved
     * side.
     */
    protected static void collectTableSourceConditions(SQLTableSource from, ConditionExprList ce) {
        if (from == null) {
            return;
        }
        if (from instanceof SQLJoinTableSource) {
            SQLJoinTableSource join = (SQLJoinTableSource) from;
            collectTableSourceConditions(join.getLeft(), ce);
            collectTableSourceConditions(join.getRight(), ce);
            SQLExpr condition = join.getCondition();
            if (condition != null && isInnerJoin(join.getJoinType())) {
                ce.add(condition);
            }
        } else if (from instanceof SQLSubqueryTableSource) {
            SQLSelect select = ((SQLSubqueryTableSource) from).getSelect();
            if (select != null) {
                collectQueryConditions(select.getQuery(), ce);
            }
        } else if (from instanceof SQLUnionQueryTableSource) {
            collectQueryConditions(((SQLUnionQueryTableSource) from).getUnion(), ce);
        }
    }

    /**
     * Adds the conditions of a query in statement order: for a query block its FROM conditions
     * and then its WHERE, for a UNION those of every branch. Sub-queries inside a WHERE are part
     * of that WHERE and are not added again.
     */
    protected static void collectQueryConditions(SQLSelectQuery query, ConditionExprList ce) {
        if (query instanceof SQLSelectQueryBlock) {
            SQLSelectQueryBlock block = (SQLSelectQueryBlock) query;
            collectTableSourceConditions(block.getFrom(), ce);
            if (block.getWhere() != null) {
                ce.add(block.getWhere());
            }
        } else if (query instanceof SQLUnionQuery) {
            for (SQLSelectQuery q : ((SQLUnionQuery) query).getRelations()) {
                collectQueryConditions(q, ce);
            }
        }
    }

    private static boolean isInnerJoin(SQLJoinTableSource.JoinType joinType) {
        if (joinType == null) {
            return false;
        }
        switch (joinType) {
        case COMMA:
        case JOIN:
        case INNER_JOIN:
        case CROSS_JOIN:
        case STRAIGHT_JOIN:
            return true;
        default:
            return false;
        }
    }
}
