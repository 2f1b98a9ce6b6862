/*
 * Adapts DELETE statements to the DMLShardingSQL flow. The WHERE clause is the only routing
 * condition, and full sharding values are not required. When the statement has a FROM clause, the
 * delete target is temporarily replaced by its alias while the SQL is rendered, and a restore
 * callback undoes it. genDeleteShardingIndexPK builds a companion delete on the PK table whose
 * subquery reuses the FROM and WHERE part of the unsharded SQL.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;

import java.util.List;

import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.condition.ShardingUnreplace;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;

/**
 * DELETE语句
 */
public class DeleteShardingSQL extends DMLShardingSQL {

	public DeleteShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}

	@Override
	protected ConditionExprList collectConditionExprs() {
		// A DELETE without WHERE returns an empty list, so nothing narrows the routing.
		ConditionExprList ce = new ConditionExprList();
		
		SQLDeleteStatement stmt = (SQLDeleteStatement)getStatementInfo().getSQLStatement();
		SQLExpr where = stmt.getWhere();
		if(where != null) {
			ce.add(where);
		}
		
		return ce;
	}

	@Override
	protected boolean isFullShardingValueRequired() {
		// Returns false, so the strategy gets no demand that every sharding field be pinned.
		return false;
	}
	
	@Override 
	protected ShardingUnreplace replaceWhenGenSQL(SQLStatement stmt, SQLExprTableSource shardingTableExpr) {
		SQLDeleteStatement delStmt = (SQLDeleteStatement)stmt;
		// With a FROM clause, a target that has an alias is rendered by its alias identifier;
		// without an alias the source is left as it is, but a restore callback is still returned.
		if(delStmt.getFrom() != null) {
			//有FROM子句时，目标表改用别名，生成后再还原
			SQLTableSource oldExpr = delStmt.getTableSource();
			if( oldExpr.getAlias() != null ) {
				delStmt.setTableSource(new SQLIdentifierExpr(oldExpr.getAlias()));
			}
			
			// The caller must run this after rendering; it puts back the original table source
			// object.
			return () -> {
				delStmt.setTableSource(oldExpr);
			};
		}

		// null tells the caller there is nothing to restore.
		return null;
	}
	
	public ShardingSQL genDeleteShardingIndexPK(TableInfo shardingSourceTable, ShardingStrategy strategy) {
		TableName tn = TableName.of(strategy.getConfig().getTable());

		String pkTable = tn.getPKTable();
		// The cast requires an AbstractShardingStrategy; any other strategy throws
		// ClassCastException.
		String pkField = ((AbstractShardingStrategy)strategy).getPKField();
				
		SQLInfo sqlInfo = genNoShardingSQL();
		
		String sql = sqlInfo.getSql();

		//生成类似 DELETE FROM XXXX_PK WHERE FPK in (SELECT xxx FROM XXX);
		int pos = sql.toLowerCase().indexOf(" from ");
		sql = "DELETE FROM " + pkTable + " WHERE FPK IN (SELECT " + pkField + sql.substring(pos) + ")";
		
		// The original parameters are reused because the subquery keeps the original placeholders
		// in their original order.
		SQLInfo si = new SQLInfo(sqlInfo.getDbRoute(), sql, this.getSQLInfo().getParams(), true);
		
		return new DeleteIndexPKFinalShardingSQL(si, getShardingTables());
	}

	
	
	/**
	 * Adds no behaviour; it only gives the PK delete statement its own runtime type.
	 */
	private static final class DeleteIndexPKFinalShardingSQL extends FinalShardingSQL {
		public DeleteIndexPKFinalShardingSQL(SQLInfo sqlInfo, List<String> shardingTables) {
			super(sqlInfo, shardingTables);
		}

	}
}
