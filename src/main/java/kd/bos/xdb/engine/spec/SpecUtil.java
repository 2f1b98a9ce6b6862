package kd.bos.xdb.engine.spec;

import com.alibaba.druid.sql.ast.SQLOrderBy;
import com.alibaba.druid.sql.ast.SQLSetQuantifier;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUnionOperator;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.engine.StatementShardingEngine;
import kd.bos.xdb.engine.UnionType;
import kd.bos.xdb.exception.UnsupportedStatementException;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.MergeFeatureVisitor;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.condition.ConditionShardingSQL;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * Statement forms that the engine's generic table-by-table routing cannot handle and that are
 * routed as a whole instead.
 * <p>
 * The one such form is a SELECT whose top query is a UNION: every branch is routed on its own,
 * and the branch results are chained into one {@link ShardingResult} that the union merge reads
 * branch by branch.
 */
public final class SpecUtil {

    private SpecUtil() {
    }

    /**
     * @param stmtInfo the statement, after parameter extraction
     * @param scp      the sharding configs
     * @param sf       the select feature of a SELECT, null for any other statement
     * @return the special routing of the statement, or empty when the generic routing applies
     */
    public static Optional<SelfSharding> specSharding(StatementInfo stmtInfo, ShardingConfigProvider scp,
            SelectFeature sf) {
        if (stmtInfo.getStatementType() == StatementType.select && sf != null
                && ((SQLSelectStatement) stmtInfo.getSQLStatement()).getSelect()
                        .getQuery() instanceof SQLUnionQuery) {
            return Optional.of(new UnionSharding(stmtInfo, sf));
        }
        return Optional.empty();
    }

    /**
     * Routes each branch of a top-level UNION by itself.
     */
    private static final class UnionSharding implements SelfSharding {
        private final StatementInfo stmtInfo;
        private final SelectFeature rootFeature;

        UnionSharding(StatementInfo stmtInfo, SelectFeature rootFeature) {
            this.stmtInfo = stmtInfo;
            this.rootFeature = rootFeature;
        }

        @Override
        public ShardingResult sharding(StatementShardingEngine engine, ShardingContext ctx) {
            SQLSelectStatement parentStmt = (SQLSelectStatement) stmtInfo.getSQLStatement();
            SQLUnionQuery union = (SQLUnionQuery) parentStmt.getSelect().getQuery();

            List<SQLSelectQuery> branches = new ArrayList<>();
            List<UnionType> types = new ArrayList<>();
            flatten(union, union.getOperator(), branches, types);

            boolean allUnionAll = true;
            for (UnionType type : types) {
                if (type != UnionType.union_all) {
                    allUnionAll = false;
                    break;
                }
            }
            // The merge removes duplicates from all branches or from none. A distinct UNION
            // nested under an outer UNION ALL would need both, so it is not routed.
            if (!allUnionAll && union.getOperator() == SQLUnionOperator.UNION_ALL) {
                throw new UnsupportedStatementException(BosRes.get("bos-xdb", "SpecUtil_2",
                        "分片不支持UNION ALL中嵌套UNION:{0}", stmtInfo));
            }
            rootFeature.setAllUnionAll(allUnionAll);

            // Placeholders are numbered in text order, so each branch takes the next run of
            // parameters. Parameters of the union's own ORDER BY or LIMIT come last and belong
            // to no branch.
            Object[] params = stmtInfo.getSQLInfo().getParams();
            int paramFrom = 0;
            List<Object[]> branchParams = new ArrayList<>(branches.size());
            for (SQLSelectQuery branch : branches) {
                int n = countParameters(branch);
                Object[] ps = params == null ? null : Arrays.copyOfRange(params, paramFrom, paramFrom + n);
                paramFrom += n;
                branchParams.add(ps);
            }

            // Built from the last branch up, so every link points at the branch after it.
            ShardingResult next = null;
            for (int i = branches.size() - 1; i >= 0; i--) {
                SQLSelectQuery branch = branches.get(i);
                SQLSelectStatement branchStmt = new SQLSelectStatement(new SQLSelect(branch.clone()),
                        parentStmt.getDbType());
                StatementInfo branchInfo = SQLParser.parse(true, branchStmt.toString(), branchParams.get(i));
                branchInfo.getSQLInfo().setDbRoute(stmtInfo.getSQLInfo().getDbRoute());
                branchInfo.getSQLInfo().setShardingHintContext(stmtInfo.getSQLInfo().getShardingHintContext());

                SQLSelectStatement parsed = (SQLSelectStatement) branchInfo.getSQLStatement();
                SelectFeature bsf = new MergeFeatureVisitor(parsed.getSelect()).getSelectFeature();
                prepareBranchMerge(parsed, bsf);
                branchInfo.getSQLInfo().setSql(parsed.toString());

                ShardingSQL shardingSQL = branchInfo.shardingSQL();
                if (shardingSQL instanceof ConditionShardingSQL
                        && ((ConditionShardingSQL) shardingSQL).isSupportOptimize()) {
                    ((ConditionShardingSQL) shardingSQL).optimize();
                }

                ShardingSQL[] sss = engine.sharding(branchInfo, false);
                SQLInfo[] sis = new SQLInfo[sss.length];
                for (int j = 0; j < sis.length; j++) {
                    sis[j] = FinalShardingSQL.finallyShardingSQL(sss[j]);
                }
                next = ShardingResult.shardingResultWithUnion(sis, branchInfo, types.get(i), next, parentStmt, bsf);
            }
            // next is now the first branch, the root of the chain.
            next.setUnionRootSelectFeature(rootFeature);
            return next;
        }

        /**
         * Collects the branches in text order. Each branch gets the operator that joins it to the
         * branch before it; the first branch gets the operator of its own union.
         */
        private void flatten(SQLUnionQuery union, SQLUnionOperator joinOperator, List<SQLSelectQuery> branches,
                List<UnionType> types) {
            SQLUnionOperator op = union.getOperator();
            if (op != SQLUnionOperator.UNION && op != SQLUnionOperator.UNION_ALL
                    && op != SQLUnionOperator.DISTINCT) {
                throw new UnsupportedStatementException(BosRes.get("bos-xdb", "SpecUtil_0",
                        "分片不支持集合运算:{0}", op));
            }
            boolean first = true;
            for (SQLSelectQuery q : union.getRelations()) {
                SQLUnionOperator qop = first ? joinOperator : op;
                if (q instanceof SQLUnionQuery) {
                    SQLUnionQuery sub = (SQLUnionQuery) q;
                    // A bracketed union with its own ORDER BY or LIMIT cannot be merged as a flat
                    // list of branches.
                    if (sub.getOrderBy() != null || sub.getLimit() != null) {
                        throw new UnsupportedStatementException(BosRes.get("bos-xdb", "SpecUtil_1",
                                "分片不支持带排序或分页的嵌套UNION:{0}", sub));
                    }
                    flatten(sub, qop, branches, types);
                } else {
                    branches.add(q);
                    types.add(UnionType.of(qop));
                }
                first = false;
            }
        }

        private int countParameters(SQLSelectQuery branch) {
            int[] count = new int[1];
            branch.accept(new SQLASTVisitorAdapter() {
                @Override
                public boolean visit(SQLVariantRefExpr x) {
                    if ("?".equals(x.getName())) {
                        count[0]++;
                    }
                    return true;
                }
            });
            return count[0];
        }

        /**
         * Gives a branch the order its shards must come back in to be merged: GROUP BY keys for a
         * grouped branch, all select columns for a DISTINCT branch.
         */
        private void prepareBranchMerge(SQLSelectStatement stmt, SelectFeature bsf) {
            SQLSelectQuery query = stmt.getSelect().getQuery();
            if (!(query instanceof SQLSelectQueryBlock)) {
                return;
            }
            SQLSelectQueryBlock block = (SQLSelectQueryBlock) query;
            if (bsf.hasGroupBy()) {
                if (bsf.hasOrderBy()) {
                    bsf.setOriginalOrderByInfo(new OrderByInfo(block.getOrderBy().getItems(), bsf.getSelectItems()));
                } else {
                    bsf.setGroupbyAndOrderbySame();
                }
                SQLOrderBy orderBy = new SQLOrderBy();
                for (GroupByInfo.GroupByItem item : bsf.getGroupByInfo().getGroupByItems()) {
                    orderBy.addItem(item.getExpr().clone());
                }
                block.setOrderBy(orderBy);
                bsf.setOrderByInfo(new OrderByInfo(orderBy.getItems(), bsf.getSelectItems()));
            } else if (block.getDistionOption() == SQLSetQuantifier.DISTINCT && !bsf.hasAggregate()) {
                bsf.setDistinct();
                SQLOrderBy orderBy = block.getOrderBy() != null ? block.getOrderBy() : new SQLOrderBy();
                List<String> ordered = new ArrayList<>();
                for (SQLSelectOrderByItem item : orderBy.getItems()) {
                    ordered.add(item.getExpr().toString().toLowerCase());
                }
                for (SQLSelectItem item : block.getSelectList()) {
                    String name = item.getExpr().toString().toLowerCase();
                    String alias = item.getAlias() == null ? null : item.getAlias().toLowerCase();
                    if (!ordered.contains(name) && (alias == null || !ordered.contains(alias))) {
                        orderBy.addItem(item.getExpr().clone());
                        ordered.add(name);
                    }
                }
                block.setOrderBy(orderBy);
                bsf.setOrderByInfo(new OrderByInfo(orderBy.getItems(), bsf.getSelectItems()));
            }
        }
    }
}
