/*
 * Turns SQL text into a single Druid statement and wraps it, together with its text and
 * parameters, in a StatementInfo. Parsing runs in stages. Stage 1 picks the dialect and parses.
 * Stage 2 moves literal constants into the parameter array and reparses when the text changes.
 * Stage 3 rewrites delete aliases and resolves references against a fresh schema repository. The
 * two parse entry points run stage 1 and then stage 3. Each Druid parse here bumps the current
 * action's parse counter when action metrics are enabled.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.repository.SchemaRepository;
import com.alibaba.druid.sql.repository.SchemaResolveVisitor;

import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.UnsupportedStatementException;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.util.Ternary;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class SQLParser {
	/**
	 * Passed to Druid as keepComments, so SQL comments are dropped from every parsed statement,
	 * including the reparses in parameter extraction.
	 */
	private static final boolean KEEP_COMMENTS = false;

	public static StatementInfo parse(boolean isShardingSQL, String sql, Object... params) {
		StatementInfo stmtInfo = parse1_stmtInfo(isShardingSQL, sql, params);
		return parse3_resolveObject(stmtInfo.getSQLStatement(), stmtInfo.getSQLInfo());
	}
	/**
	 * Reparses the text of an already sharded SQLInfo and carries its db route into the new
	 * StatementInfo.
	 */
	public static StatementInfo parse(SQLInfo shardedSQLInfo) {
		StatementInfo stmtInfo = parse1_stmtInfo(shardedSQLInfo.getDbRoute(),
				shardedSQLInfo.isShardingSQL(), shardedSQLInfo.getSql(), shardedSQLInfo.getParams());
		return parse3_resolveObject(stmtInfo.getSQLStatement(), stmtInfo.getSQLInfo());
	}
	public static SQLStatement parse1_stmt(String sql) {
		String dbType;
		// With KSQL enabled, the text is always parsed as MySQL; otherwise the dialect comes from
		// the current connection holder, so a connection context must exist.
		if (XDBConfig.get().isUseKSQL()) {
			dbType = DBType.mysql.getId();
		} else {
			dbType = ConnectionProvider.get().getConnectionHolder().getDBType().getId();
		}
		List<SQLStatement> stmts = SQLUtils.parseStatements(sql, DbType.valueOf(dbType), KEEP_COMMENTS);
		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isActionMetricEnabled()) {
			mc.actionMetric().incParseSQLTimes();
		}
		// Text that yields zero statements or more than one is rejected, since sharding works on
		// exactly one statement.
		if (stmts.size() != 1) {
			throw new UnsupportedStatementException(BosRes.get("bos-xdb",
					"SQLParser_1", "分片仅支持执行单条语句:{0}", new Object[]{sql}));
		}
		return stmts.get(0);
	}

	/**
	 * Pairs the raw text and parameters with the parsed statement; no constants are extracted
	 * here.
	 */
	public static StatementInfo parse1_stmtInfo(boolean isShardingSQL, String sql, Object... params) {
		return new StatementInfo(new SQLInfo(sql, params, isShardingSQL), parse1_stmt(sql));
	}
	public static StatementInfo parse1_stmtInfo(String dbRoute, boolean isShardingSQL, String sql, Object... params) {
		return new StatementInfo(new SQLInfo(dbRoute, sql, params, isShardingSQL), parse1_stmt(sql));
	}
	/**
	 * 提取并合并参数: 将stmt的sql常量参数移动到params中，返回新的语句、SQLInfo以及参数是否发生变化
	 */
	public static Ternary<SQLStatement, SQLInfo, Boolean> parse2_extractParameter(
			ExtractParameterPosition ep, SQLStatement stmt, String sql, Object... params) {
		// True if either the extract pass or the merge pass rewrote the text and parameters.
		boolean parameterChanged = false;
		SQLExtractParameterVisitor extractor = new SQLExtractParameterVisitor(params, ep);
		stmt.accept(extractor);
		MetricsCollector mc = MetricsCollector.getCurrent();
		boolean actionMetricEnabled = mc.isActionMetricEnabled();
		if (actionMetricEnabled) {
			mc.actionMetric().incParseSQLExtractParameterTimes();
			mc.actionMetric().incParseSQLExtractNewParameterCount(extractor.getExtractNewParameterCount());
		}
		SQLInfo sqlInfo = extractor.getSQLInfo();
		// sql和stmt已不对应，需要重新解析stmt
		if (extractor.isExtractNewParameter()) {
			parameterChanged = true;
			stmt = SQLUtils.parseStatements(sqlInfo.getSql(), stmt.getDbType(), SQLParser.KEEP_COMMENTS).get(0);
			params = sqlInfo.getParams();
			if (actionMetricEnabled) {
				mc.actionMetric().incParseSQLTimes();
			}
		}

		// The merge pass sees the parameters produced by extraction, not the caller's, whenever
		// extraction changed them.
		SQLMergeParameterVisitor merger = new SQLMergeParameterVisitor(params);
		stmt.accept(merger);
		if (actionMetricEnabled) {
			mc.actionMetric().incParseSQLExtractParameterTimes();
			mc.actionMetric().incParseSQLExtractNewParameterCount(merger.getExtractNewParameterCount());
		}
		// The returned SQLInfo is always the merger's, so it reflects both passes.
		sqlInfo = merger.getSQLInfo();
		if (merger.isExtractNewParameter()) {
			parameterChanged = true;
			stmt = SQLUtils.parseStatements(sqlInfo.getSql(), stmt.getDbType(), SQLParser.KEEP_COMMENTS).get(0);
			params = sqlInfo.getParams();
			if (actionMetricEnabled) {
				mc.actionMetric().incParseSQLTimes();
			}
		}
		return new Ternary<SQLStatement, SQLInfo, Boolean>(stmt, sqlInfo, parameterChanged);
	}
	public static StatementInfo parse3_resolveObject(SQLStatement stmt, SQLInfo sqlInfo) {
		// Alias replacement runs before resolution, so the repository sees the real table as the
		// delete target.
		if (stmt instanceof SQLDeleteStatement) {
			replaceDeleteAliasAsFromTable( (SQLDeleteStatement)stmt);
		}
		// A new repository per call shares no schema state between statements; resolve binds
		// identifiers inside stmt in place.
		SchemaRepository repository = new SchemaRepository(stmt.getDbType());
		repository.resolve(stmt, new SchemaResolveVisitor.Option[0]);
		return new StatementInfo(sqlInfo, stmt);
	}

	/**
	 * 将delete语句中的别名表替换为from中对应的实际表
	 */
	private static void replaceDeleteAliasAsFromTable(SQLDeleteStatement stmt) {
		if (stmt.getFrom() == null) {
			// 不存在from的情况下，不存在别名，所以不需要处理
			return;
		}
		// delete后的表作为别名在from中查找
		SQLTableSource deleteAliasTable = stmt.getTableSource();
		// The alias is the target's printed form: for "DELETE t FROM orders t" the text "t" is
		// looked up in from and finds "orders t".
		String deleteAlias = deleteAliasTable.toString();
		SQLTableSource realDeleteTable = stmt.getFrom().findTableSource(deleteAlias);
		if (realDeleteTable == null) {
			throw new IllegalArgumentException(BosRes.get("bos-xdb", "SQLParser_2",
					"delete语句语法错误，from中未找到删除的表{0}:{1}", new Object[]{deleteAliasTable, stmt}));
		}
		// The delete target becomes the from clause's own table node, so both places refer to one
		// object.
		stmt.setTableSource(realDeleteTable);
	}
}
