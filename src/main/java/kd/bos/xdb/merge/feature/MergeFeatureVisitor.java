/*
 * Walks a parsed SELECT with a Druid visitor and records in a SelectFeature what merging shard
 * results needs: distinct, union, limit and offset, ORDER BY, GROUP BY, aggregates and select
 * items. The statement constructor registers the feature with the metrics collector and sets the
 * distinct and union flags before traversal starts. The SQLSelect constructor disables TOP
 * rewriting before it visits. When rewriting is on, offset paging is changed in the tree itself.
 */
package kd.bos.xdb.merge.feature;

import com.alibaba.druid.sql.ast.KSQLTop;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLLimit;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLOrderBy;
import com.alibaba.druid.sql.ast.SQLSetQuantifier;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.expr.SQLGroupingSetExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class MergeFeatureVisitor extends MySqlASTVisitorAdapter {
	private SelectFeature sf = new SelectFeature();
	/**
	 * UNION语句中只收集第一个查询块的SELECT项
	 */
	private SQLSelectQueryBlock unionFirstQueryBlock;
	/**
	 * 带offset的分页是否改写为offset 0、行数offset+length
	 */
	private boolean resetTop = true;

	/**
	 * 为叶节点初始化特征解析器，不改写TOP值
	 * 
	 * @param sqlSelect
	 */
	public MergeFeatureVisitor(SQLSelect sqlSelect) {
		// resetTop is cleared before accept so that no limit in this tree is rewritten.
		this.resetTop = false;
		sqlSelect.accept(this);
	}

	public MergeFeatureVisitor(SQLSelectStatement stmt) {
		// The feature is registered before traversal, so the collector holds the same object that
		// the visits fill in.
		MetricsCollector.getCurrent().sqlFeature().setSelectFeature(sf);
		SQLSelectQuery query = stmt.getSelect().getQuery();
		if (query instanceof SQLSelectQueryBlock) {
			// Only the top-level block's DISTINCT is checked. For a union, the first block is
			// remembered so select items can be filtered by it.
			int distionOption = ((SQLSelectQueryBlock) query).getDistionOption();
			if (distionOption == SQLSetQuantifier.DISTINCT) {
				sf.setDistinct();
			}
		} else if (query instanceof SQLUnionQuery) {
			sf.setUnion();
			unionFirstQueryBlock = ((SQLUnionQuery) query).getFirstQueryBlock();
		}

		stmt.accept(this);
	}

	public SelectFeature getSelectFeature() {
		return sf;
	}

	@Override
	public boolean visit(SQLLimit x) {
		parseTopAndResetOffset(x.getRowCount(), x.getOffset());
		return super.visit(x);
	}

	/**
	 * Handles the TOP form the same way as LIMIT and continues into child nodes.
	 */
	public boolean visit(KSQLTop x) {
		parseTopAndResetOffset(x.getRowCount(), x.getOffset());
		return true;
	}

	/**
	 * Both values must be integer literals, since they are parsed from text and cast to
	 * SQLIntegerExpr. For example, LIMIT 20, 10 records offset 20 and length 10. With resetTop it
	 * is rewritten to offset 0 and row count 30, computed from the values just stored. Without an
	 * offset, the offset is 0 and the length is the row count.
	 */
	private void parseTopAndResetOffset(SQLExpr rowCount, SQLExpr offset) {
		if (offset == null) {
			sf.setOffset(0);
			sf.setLength(Integer.parseInt(rowCount.toString()));
		} else {
			sf.setOffset(Integer.parseInt(offset.toString()));
			sf.setLength(Integer.parseInt(rowCount.toString()));
			if (resetTop) {
				((SQLIntegerExpr) offset).setNumber(0);
				((SQLIntegerExpr) rowCount).setNumber(sf.getOffset() + sf.getLength());
			}
		}
	}

	@Override
	public boolean visit(SQLOrderBy x) {
		List<SQLSelectOrderByItem> items = x.getItems();
		// Built from the select items collected up to this point.
		sf.setOrderByInfo(new OrderByInfo(items, sf.getSelectItems()));
		return super.visit(x);
	}

	@Override
	public boolean visit(SQLSelectGroupByClause x) {
		sf.setGroupByInfo(new GroupByInfo(x, sf.getSelectItems()));
		return super.visit(x);
	}

	@Override
	public boolean visit(SQLGroupingSetExpr x) {
		throw new UnsupportedOperationException(
				BosRes.get("bos-xdb", "MergeFeatureVisitor_0", "请增加对表达式的处理:{0}。", x));
	}

	@Override
	public boolean visit(SQLAggregateExpr x) {
		// An aggregate must be a select item on its own, so SUM(a)+1 throws, and AVG is rejected
		// outright. The aggregate flag is set once and left set.
		if (!(x.getParent() instanceof SQLSelectItem)) {
			throw new UnsupportedOperationException(
					BosRes.get("bos-xdb", "MergeFeatureVisitor_1", "聚合列不支持表达式:{0}。", x.getParent()));
		}

		String funName = x.getMethodName().toUpperCase();
		if ("AVG".equals(funName)) {
			throw new UnsupportedOperationException(
					BosRes.get("bos-xdb", "MergeFeatureVisitor_2", "分片不支持聚合函数:{0}。", x));
		}

		if (!sf.hasAggregate()) {
			sf.setHasAggregate();
		}

		return super.visit(x);
	}

	@Override
	public boolean visit(SQLSelectItem x) {
		// For a union, an item is kept only if walking up its parents reaches the first query
		// block. For example, in SELECT a FROM t1 UNION SELECT b FROM t2 only a is kept. Items
		// from other branches are skipped, but their children are still visited.
		if (sf.isUnion()) {
			SQLObject parent = x.getParent();
			while (parent != this.unionFirstQueryBlock) {
				parent = parent.getParent();
				if (parent == null) {
					return true;
				}
			}
		}

		sf.getSelectItems().add(x);
		return super.visit(x);
	}
}
