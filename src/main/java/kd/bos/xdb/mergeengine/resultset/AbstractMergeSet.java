package kd.bos.xdb.mergeengine.resultset;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;

/**
 * A merge set that knows the query's select feature and maps column names to their 1-based index.
 */
public abstract class AbstractMergeSet extends MergeSet {

    protected SelectFeature sf;

    /**
     * Lower-case column label to its 1-based index; the first column of a repeated label wins.
     */
    protected Map<String, Integer> colMetaNameIndexMap = new HashMap<>(16);

    /**
     * Lower-case select expression text, and alias, to the 1-based index of its column.
     */
    protected Map<String, Integer> colExprNameIndexMap = new HashMap<>(16);

    /**
     * Fills both maps from the result set's columns and the select items. Select items are counted
     * up to the first * (after it the positions are unknown).
     */
    protected void flushMetaNameIndex(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        fillNameIndexMaps(md, sf == null ? null : sf.getSelectItems(), colMetaNameIndexMap, colExprNameIndexMap);
    }

    public static void fillNameIndexMaps(ResultSetMetaData md, List<SQLSelectItem> selectItems,
            Map<String, Integer> metaNameIndexMap, Map<String, Integer> exprNameIndexMap) throws SQLException {
        int n = md.getColumnCount();
        for (int i = 1; i <= n; i++) {
            String label = md.getColumnLabel(i);
            if (label != null) {
                metaNameIndexMap.putIfAbsent(label.toLowerCase(), i);
            }
        }
        if (selectItems == null) {
            return;
        }
        for (int i = 0; i < selectItems.size() && i < n; i++) {
            SQLSelectItem item = selectItems.get(i);
            SQLExpr expr = item.getExpr();
            if (expr instanceof SQLAllColumnExpr
                    || expr instanceof SQLPropertyExpr && "*".equals(((SQLPropertyExpr) expr).getName())) {
                break;
            }
            exprNameIndexMap.putIfAbsent(expr.toString().toLowerCase(), i + 1);
            exprNameIndexMap.putIfAbsent(OrderByInfo.unquote(expr.toString().toLowerCase()), i + 1);
            if (item.getAlias() != null) {
                exprNameIndexMap.putIfAbsent(OrderByInfo.unquote(item.getAlias().toLowerCase()), i + 1);
            }
        }
    }
}
