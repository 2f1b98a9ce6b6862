/*
 * Helpers for quoting table names, rendering SQL with its values for logs, and rewriting the AST
 * when one placeholder is bound to many values. Quoting depends on the dialect of the current
 * connection, while log rendering always uses MySQL. Array and iterable parameters get the same
 * treatment in both value paths: the log path flattens them into separate values, and the
 * expansion path adds one indexed placeholder per element by replacing or refilling the expression
 * in the statement tree. The owner lookup walks up from an expression to its enclosing query block
 * and returns the plain tables it reads.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUnionQueryTableSource;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.util.DevTag;

public class SQLUtil {
	/**
	 * Backticks are added only for mysql, tdsql and tidb, e.g. t_a becomes `t_a`. A name that
	 * already starts with a backtick falls through to default and is returned unchanged, as are
	 * names in other dialects.
	 */
	public static String wrapSQLTableName(String tableName) {
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		switch (dbType) {
		case mysql:
		case tdsql:
		case tidb:
			if (tableName.charAt(0) != '`') {
				return "`" + tableName + '`';
			}
		default:
			break;
		}
		return tableName;
	}

	public static String unWrapSQLTableName(String tableName) {
		// 去掉首尾成对的单引号、双引号或反引号
		char ch = tableName.charAt(0);
		switch (ch) {
		case '\'':
		case '"':
		case '`':
			break;
		default:
			return tableName;
		}
		// Quotes are stripped only when the last character matches the first: 'a' gives a, while
		// `a throws.
		if (tableName.charAt(tableName.length() - 1) == ch) {
			return tableName.substring(1, tableName.length() - 1);
		}
		throw new IllegalArgumentException(BosRes.get("bos-xdb", "SQLUtil_0", "表名不规范:{0}", new Object[]{tableName}));
	}

	/**
	 * 将参数代入SQL中生成字符串，只用于展示(如输出log)
	 */
	public static String toSQLString(String sql, Object[] params) {
		// With no parameters the text is returned without being parsed.
		if (params == null || params.length == 0) {
			return sql;
		}
		List<Object> parameters = new ArrayList<>(params.length + 2);
		// An array or iterable contributes each element as its own value, matching placeholders
		// expanded for IN lists. For example, params {1, [2, 3]} become 1, 2, 3. A null stays a
		// single value.
		for (Object obj : params) {
			if (obj == null) {
				parameters.add(null);
			} else if (obj.getClass().isArray()) {
				int n = Array.getLength(obj);
				for (int j=0; j<n; j++) {
					parameters.add(Array.get(obj, j));
				}
			} else if (obj instanceof Iterable) {
				Iterator<?> iter = ((Iterable<?>)obj).iterator();
				while (iter.hasNext()) {
					parameters.add(iter.next());
				}
			} else {
				parameters.add(obj);
			}
		}
		// Parsed and printed as MySQL whatever the connection dialect, since the result is only
		// for display.
		String dbType = "mysql";
    	List<SQLStatement> statementList = SQLUtils.parseStatements(sql, dbType);
    	return SQLUtils.toSQLString(statementList,
    			DbType.valueOf(dbType), parameters);
	}

    /**
     * 返回expr所在查询块from中的表
     */
    public static List<SQLExprTableSource> prepareOwnerList(SQLObject expr) {
        List<SQLExprTableSource> prepareOwnerList = new ArrayList<>();

        // 查找到select的查询块
        SQLObject selectQuery = expr.getParent();
        // Climbs parents to the first SQLSelectQuery, so an expression inside a subquery maps to
        // its innermost block.
        while(! (selectQuery instanceof SQLSelectQuery)) {
            selectQuery = selectQuery.getParent();
        }
        // A union query is not a block, so it yields an empty list.
        if (selectQuery instanceof SQLSelectQueryBlock) {
            SQLSelectQueryBlock sqb = (SQLSelectQueryBlock)selectQuery;
            SQLTableSource from = sqb.getFrom();
            if (from instanceof SQLExprTableSource) {
                prepareOwnerList.add((SQLExprTableSource)from);
            } else if (from instanceof SQLJoinTableSource) {
                SQLJoinTableSource js = (SQLJoinTableSource)from;
                SQLTableSource jsLeft = js.getLeft();
                SQLTableSource jsRight = js.getRight();
                if (jsLeft instanceof SQLExprTableSource) {
                    prepareOwnerList.add((SQLExprTableSource)jsLeft);
                } else {
					throw new UnsupportedOperationException(BosRes.get("bos-xdb", "SQLUtil_1", "不支持的查询块:{0}", new Object[]{jsLeft.getClass()}));
                }
                if (jsRight instanceof SQLExprTableSource) {
                    prepareOwnerList.add((SQLExprTableSource)jsRight);
                } else {
					throw new UnsupportedOperationException(BosRes.get("bos-xdb", "SQLUtil_1", "不支持的查询块:{0}", new Object[]{jsRight.getClass()}));
                }
            } else if (from instanceof SQLUnionQueryTableSource) {
                // 预留
            } else {
				// Any other from, such as a subquery source, is rejected.
				throw new UnsupportedOperationException(BosRes.get("bos-xdb", "SQLUtil_1", "不支持的查询块:{0}", new Object[]{from.getClass()}));
			}
        }
        return prepareOwnerList;
    }

    /**
     * 当参数为数组或列表时, 需要扩展SQL中参数个数, 以便能在SQL中正确执行
     */
	public static Object expandInOrLike(SQLExpr exp, Object param) {
		DevTag.expandArrayParameters();

		// An empty list binds null and a one-element list binds its element, each with one
		// placeholder. Arrays and other collections keep the whole value and count their elements
		// (an empty one binds null with one placeholder, as an empty list, so an IN list stays
		// valid SQL); anything else counts as one.
		Object value = param;
		int parameterCount = 1;
		if (param != null) {
			boolean processed = false;
			if (param instanceof List) {
				List<Object> vs = (List<Object>)param;
				if (vs.isEmpty()) {
					value = null;
					processed = true;
				} else if (vs.size() == 1) {
					value = vs.get(0);
					processed = true;
				}
			}
			if (! processed) {
				// For example, int[]{5, 6, 7} gives a count of 3 and keeps the array as the value.
				if (param.getClass().isArray()) {
					parameterCount = Array.getLength(param);
				} else if (param instanceof Collection) {
					parameterCount = ((Collection<?>)param).size();
				} else if (param instanceof Iterable) {
					int j = 0;
					Iterator<?> iter = ((Iterable<?>)param).iterator();
					while (iter.hasNext()) {
						iter.next();
						j += 1;
					}
					parameterCount = j;
				}
				value = parameterCount == 0 ? null : param;
				parameterCount = Math.max(parameterCount, 1);
			}
		}
		// A LIKE with several values becomes an OR chain. For example, name LIKE ? with ["a%",
		// "b%", "c%"] becomes (name LIKE ? OR name LIKE ?) OR name LIKE ?. The left side is cloned
		// for each branch and the placeholders are indexed 0 to n-1.
		if (parameterCount > 1 && exp instanceof SQLBinaryOpExpr && ((SQLBinaryOpExpr)exp).getOperator() == SQLBinaryOperator.Like) {
			SQLBinaryOpExpr likeExpr = null;
			for (int j=0; j<parameterCount; j++) {
				SQLVariantRefExpr ref = new SQLVariantRefExpr("?");
				ref.setIndex(j);
				SQLBinaryOpExpr be = new SQLBinaryOpExpr(((SQLBinaryOpExpr)exp).getLeft().clone(), SQLBinaryOperator.Like, ref);
				if (likeExpr == null) {
					likeExpr = be;
				} else {
					likeExpr = new SQLBinaryOpExpr(likeExpr, SQLBinaryOperator.BooleanOr, be);
				}
			}
			// The parent must implement SQLReplaceable or the cast fails. replace swaps the node
			// inside the statement, so the caller's tree is rewritten.
			SQLReplaceable parent = (SQLReplaceable)exp.getParent();
			parent.replace(exp, likeExpr);
			exp = likeExpr;
		} else if (parameterCount > 1 && exp instanceof SQLBinaryOpExpr) {
			SQLInListExpr inExpr = new SQLInListExpr(((SQLBinaryOpExpr)exp).getLeft());
			List<SQLExpr> inList = inExpr.getTargetList();
			for (int j=0; j<parameterCount; j++) {
				SQLVariantRefExpr ref = new SQLVariantRefExpr("?");
				ref.setParent(exp);
				ref.setIndex(j);
				inList.add(ref);
			}
			SQLReplaceable parent = (SQLReplaceable)exp.getParent();
			parent.replace(exp, inExpr);
			exp = inExpr;
		} else if (exp instanceof SQLInListExpr) {
			SQLInListExpr inExpr = (SQLInListExpr)exp;
			List<SQLExpr> inList = inExpr.getTargetList();
			// The IN list is rebuilt only when it has fewer placeholders than values (one placeholder
			// bound to several). Each placeholder of a longer list is passed here with its own value,
			// so a list is never shrunk to one placeholder's value count.
			if (inList.size() < parameterCount) {
				inList.clear();
				for (int j=0; j<parameterCount; j++) {
					SQLVariantRefExpr ref = new SQLVariantRefExpr("?");
					ref.setParent(exp);
					ref.setIndex(j);
					inList.add(ref);
				}
			}
		}
		// 仅支持以下表达式
		if (!(exp instanceof SQLBinaryOpExpr
				|| exp instanceof SQLInListExpr
				|| exp instanceof SQLBetweenExpr
				|| ((exp instanceof SQLMethodInvokeExpr)
					&& ("UDT_VARCHAR(?)".equals(exp.toString().toUpperCase())
						|| "UDT_INTTABLE(?)".equals(exp.toString().toUpperCase())
						|| "UDT_VARCHARTABLE(?)".equals(exp.toString().toUpperCase()))))) {
			throw new UnsupportedOperationException(BosRes.get("bos-xdb",
					"ConditionShardingSQL_1","在这增加对SQL ?的修改:{0} 。", new Object[]{exp.getClass()}));
		}
		// Returns the value to bind: null, the single list element, or the original multi-value
		// parameter whose elements line up with placeholders 0 to count-1.
		return value;
	}
}
