/*
 * Describes a query's GROUP BY columns for merging results. Each item keeps its expression and
 * lower-cased text. flushGroupByItemIndex later resolves each item's position in the result set
 * from name-to-index maps. Items and select items are exposed only through unmodifiable lists.
 */
package kd.bos.xdb.merge.feature;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;

public class GroupByInfo {
	public static class GroupByItem {
		/**
		 * 字段名，除了引用字段为实际字段名，表达式返回的是整个表达式的字符串表达形式
		 */
		private String field;
		private SQLExpr expr;
		/**
		 * 分组列在resultSet中的index
		 */
		private int index;

		/**
		 * Only identifiers, property references such as T.FID and method calls are accepted, and
		 * each is stored lower-cased, for example "t.fid". Any other expression throws a localized
		 * UnsupportedOperationException.
		 */
		public GroupByItem(SQLExpr expr) {
			if (expr instanceof SQLIdentifierExpr) {
				this.field = expr.toString().toLowerCase();
			} else if (expr instanceof SQLPropertyExpr) {
				this.field = expr.toString().toLowerCase();
			} else if (expr instanceof SQLMethodInvokeExpr) {
				this.field = expr.toString().toLowerCase();
			} else {
				throw new UnsupportedOperationException(
						BosRes.get("bos-xdb", "GroupByInfo_0", "group by不支持表达式:{0}。", expr));
			}
			this.expr = expr;
		}

		public String getField() {
			return field;
		}

		public SQLExpr getExpr() {
			return expr;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public String toString() {
			return expr.toString();
		}
	}

	private List<GroupByItem> items = new ArrayList<>();
	private List<SQLSelectItem> selectItems;

	/**
	 * Without a GROUP BY clause the item list stays empty.
	 */
	public GroupByInfo(List<SQLSelectItem> selectItems) {
		this(null, selectItems);
	}

	public GroupByInfo(SQLSelectGroupByClause sggc, List<SQLSelectItem> selectItems) {
		if (sggc != null) {
			for (SQLExpr expr : sggc.getItems()) {
				items.add(new GroupByItem(expr));
			}
		}
		this.items = Collections.unmodifiableList(this.items);
		// Wraps the given list rather than copying it, so select items added to it later are still
		// seen here. A null list throws NullPointerException.
		this.selectItems = Collections.unmodifiableList(selectItems);
	}

	/**
	 * Looks each field up first among plain column names, then among expression names. If neither
	 * map has it, the index is left as it was, 0 by default. Items can be updated even though the
	 * list is unmodifiable, because the items themselves are mutable.
	 */
	public void flushGroupByItemIndex(Map<String, Integer> colIndexMap, Map<String, Integer> colExprNameIndexMap) {
		for (GroupByItem item : this.items) {
			String field = item.getField();
			Integer index = colIndexMap.get(field.toLowerCase());
			if (index == null) {
				index = colExprNameIndexMap.get(field.toLowerCase());
			}

			if (index != null) {
				item.setIndex(index);
			}
		}
		this.items = Collections.unmodifiableList(this.items);
	}

	public List<GroupByItem> getGroupByItems() {
		return this.items;
	}

	public List<SQLSelectItem> getSelectItems() {
		return selectItems;
	}
}
