/*
 * Rewrites a single-row, fully parameterized INSERT so that it targets exactly one physical
 * sharding table. mapParamsGroups binds each positional parameter to its column in one
 * ParamsGroup; sharding flags the strategy's sharding fields, asks the strategy for target groups
 * and, if the answer is not exactly one table, retries once with the hint's candidate tables
 * pinned. genSQL then rebuilds the INSERT against the chosen table. For group child tables whose
 * parent is a main table with index fields, an UPDATE of the main table's PK index table follows
 * each insert. insertFields is filled by mapParamsGroups and read by genSQL, so sharding must run
 * before genSQL.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.exception.XdbException;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.ShardingFieldValue;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;

/**
 * Insert语句分表对象
 */
public class InsertShardingSQL extends DMLShardingSQL {
	
	/**
	 * Lower-cased column names in statement order; they fix both the column list and the parameter
	 * order of the generated INSERT.
	 */
	private String[] insertFields;

	public InsertShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}
	
	@Override
	public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
		//将sql参数映射为参数分组
		List<ParamsGroup> pgs = mapParamsGroups();
		//设置分表字段有效性
		Set<String> shardingFieldSet = new HashSet<>(Arrays.asList(strategy.getConfig().getShardingFields()));
		// Only keys whose field is a configured sharding field are flagged, so the other columns
		// are still inserted but are not used for routing.
		for(ParamsGroup pg : pgs) {
			for(ParamsGroup.ParameterKey key : pg.keys()) {
				if(shardingFieldSet.contains(key.field)) {
					key.setShardingEffective(true);
				}
			}
		}
		//生成插入sql
		List<ShardingSQL> ret = new ArrayList<>();
		for (ParamsGroup pg : pgs) {
			ShardingGroupTable[] groups = strategy.shardingGroups(pg, true);
			// An insert must land in exactly one table; no candidate fails at once, while several
			// candidates lead to the hint-based retry below.
			if(groups.length != 1) {
				//分表不明确
				String msg = "Insert sharding failed: ";
				if(groups.length == 0) {
					throw new XdbException(msg + " found none sharding table index.");
				}
				Set<String> hintShardingTableSet = new HashSet<>();
				ShardingHintContext sc = groups[0].getShardingHintContext();
				// Candidate sharding indexes come from the first group's hint context, evaluated
				// against the strategy's config.
				long[] shardingIndex = groups[0].getShardingHintContext().tryShardingIndex(strategy.getConfig());
				boolean skipHint = sc.isSkipHint();
				ShardingContext shardingContext = ShardingContext.get();
				// Sharding is rerun with the hint skipped and the candidate tables pinned on the
				// ShardingContext; finally restores the old skip flag and unpins the tables even
				// when shardingGroups throws.
				try {
					sc.setSkipHint(true);
					TableName tn = TableName.of(strategy.getConfig().getTable());
					String[] hintShardingTables = new String[shardingIndex.length];
					for(int i = 0;i < shardingIndex.length;i ++) {
						// Each candidate index is turned into its physical table name through
						// TableName.
						hintShardingTables[i] = tn.getShardingTable(shardingIndex[i]);
					}
					hintShardingTableSet.addAll(Arrays.asList(hintShardingTables));
					shardingContext.setHintShardingTables(strategy, hintShardingTables);
					groups = strategy.shardingGroups(pg, true);
				}finally {
					sc.setSkipHint(skipHint);
					shardingContext.setHintShardingTables(strategy, null);
				}
				if(groups.length != 1) {
					if(groups.length == 0) {
						throw new XdbException(msg + " found none sharding table index.");
					}
					throw new XdbException(msg + " found more than one sharding table " + hintShardingTableSet + (sc == null ? "" : ", in sharding hint=" + sc) + '.');
				}
				// The retried result must be one of the hinted tables, otherwise the row's values
				// route somewhere the hint did not allow.
				if(!hintShardingTableSet.contains(groups[0].getShardingTable())) {
					throw new XdbException(msg + ", sharding data has been changed while re-sharding:" + hintShardingTableSet + "->" + groups[0].getShardingTable() + (sc == null ? "" : ", in sharding hint=" + sc) + '.');
				}
			}
			
			for(ShardingGroupTable group : groups) {
				SQLInfo sqlInfo = genSQL(group, null, shardingSourceTable);
				ret.add(new FinalShardingSQL(sqlInfo, group.getShardingTable()));
				//分组明细表插入时，同步更新主表PK索引表中的索引字段
				if(strategy.getConfig() instanceof ChildrenTableConfig) {
					// Only for a group child table config whose parent is a MainTableConfig.
					ChildrenTableConfig cc = (ChildrenTableConfig)strategy.getConfig();
					if(cc.isGroupTableConfig() && cc.getParent() instanceof MainTableConfig) {
						MainTableConfig mc = (MainTableConfig)cc.getParent();
						Set<String> indexNameSet = mc.getOptions().getIndexNameSet();
						if(!indexNameSet.isEmpty()) {
							String pkField = ((AbstractShardingStrategy)mc.getShardingStrategy()).getPKField();
							ShardingFieldValue pkFV = null;
							List<ShardingFieldValue> indexFV = new ArrayList<>();
							// Gathers the values of fields named as main-table indexes and the
							// first value of the parent's PK field; without a PK value or any
							// index value no UPDATE is produced.
							for(ShardingFieldValue fv : group.getFieldValues()) {
								if(indexNameSet.contains(fv.getField())) {
									indexFV.add(fv);
								}
								if(pkFV == null && pkField.equals(fv.getField())) {
									pkFV = fv;
								}
							}
							if(!indexFV.isEmpty() && pkFV != null) {
								//生成主表PK索引表更新语句
								TableName tn = TableName.of(mc.getTable());
								// One slot per index field plus a trailing slot for the PK; two
								// index fields f1 and f2 yield "SET f1=?,f2=? WHERE FPK=?" with
								// params [v1, v2, pk].
								Object[] ps = new Object[indexFV.size() + 1];
								StringBuilder updateIndexSQL = new StringBuilder(64);
								updateIndexSQL.append("/*dialect*/UPDATE ").append(tn.getPKTable()).append(" SET ");
								int n = indexFV.size();
								for(int i = 0;i < n;i ++) {
									if(i > 0) {
										updateIndexSQL.append(',');
									}
									updateIndexSQL.append(indexFV.get(i).getField()).append('=').append('?');
									// Only the first value of each field is used, matching the
									// single row being inserted.
									ps[i] = indexFV.get(i).getValues().get(0);
								}
								updateIndexSQL.append(" WHERE FPK=?");
								ps[ps.length - 1] = pkFV.getValues().get(0);
								SQLInfo si = new SQLInfo(updateIndexSQL.toString(), ps, true);
								// The UPDATE is added directly after the INSERT of the same group,
								// so it runs after that insert in the returned order.
								ret.add(new FinalShardingSQL(si, tn.getPKTable()));
							}
						}
					}
				}
			}
		}
		return ret.toArray(new ShardingSQL[ret.size()]);
	}

	/**
	 * Requires an explicit column list and exactly one parameter per column; a statement with no
	 * parameters or a different count, such as a multi-row VALUES list, is rejected.
	 */
	private List<ParamsGroup> mapParamsGroups() {
		SQLInsertStatement stmt = (SQLInsertStatement) getStatementInfo().getSQLStatement();
		List<SQLExpr> columns = stmt.getColumns();
		Object[] params = stmtInfo.getSQLInfo().getParams();
		if(columns.size() == 0) {
			//Insert语句中须指定列:{0} 。
			throw new IllegalArgumentException(BosRes.get("bos-xdb", "InsertShardingSQL_0", "Insert语句中须指定列:{0} 。", new Object[] {getSQLInfo().getSql()}));
		}
		insertFields = new String[columns.size()];
		int i = 0;
		for (SQLExpr column : columns) {
			// Lower-cased column text becomes the field key used for routing and for the value
			// lookup in genSQL.
			insertFields[i++] = column.toString().toLowerCase();
		}
		if (params.length == 0 || params.length != insertFields.length) {
			//Insert参数不正确:{0}
			throw new IllegalArgumentException(BosRes.get("bos-xdb", "InsertShardingSQL_1", "Insert参数不正确:{0} ", new Object[] {stmtInfo.getSQLInfo().getSql() + ", " + Arrays.asList(params)}));
		} else {
			List<ParamsGroup> maps = new ArrayList<ParamsGroup>(1);
			ParamsGroup group = new ParamsGroup(insertFields.length, StatementType.insert, stmtInfo.getSQLInfo());
			for (int j = 0; j < insertFields.length; j++) {
				// Every column becomes an equality key at position j with its parameter, tied to
				// the first table source of the statement.
				group.add(insertFields[j], 0, params[j], j, FilterType.eq, columns.get(j), stmtInfo.getTableInfos().get(0).getSQLTableSource());
			}
			maps.add(group);
			return maps;
		}
	}

	@Override
	protected SQLInfo genSQL(ShardingGroupTable group, List<ConditionInfo> allCI, TableInfo shardingSourceTable) {
		String shardingTable = group.getShardingTable();
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ").append(shardingTable).append('(');
		for (String field : insertFields) {
			sql.append(field).append(',');
		}
		sql.setCharAt(sql.length() - 1, ')');
		sql.append(" VALUES(");
		for (int i = 0; i < insertFields.length; i++) {
			sql.append("?,");
		}
		sql.setCharAt(sql.length() - 1, ')');
		
		Object[] params = new Object[insertFields.length];
		Map<String, Object> valueMap = new HashMap<String, Object>(insertFields.length);
		// Parameters are taken from the group's field values, not the original array; a column
		// with no value in the group gets null.
		for (ShardingFieldValue key : group.getFieldValues()) {
			valueMap.put(key.getField(), key.getValues().get(0));
		}
		int i = 0;
		for(String field : insertFields) {
			params[i ++] = valueMap.get(field);
		}
		
		
		// The database route is found through the main config of the physical table's original
		// name and its index route for that table.
		String dbRoute = XDBConfig.getShardingConfigProvider().getMainConfig(TableName.of(group.getShardingTable()).getOriginalName()).getOptions().getIndexRoute().getRoute(group.getShardingTable());
		SQLInfo ret = new SQLInfo(dbRoute, sql.toString(), params, true);

		ret.setShardingHintContext(group.getShardingHintContext());

		return ret;
	}

	@Override
	protected boolean isFullShardingValueRequired() {
		return true;
	}
	
	@Override
	protected ConditionExprList collectConditionExprs() {
		//Insert不支持
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean isSupportOptimize() {
		//Insert 不支持
		return false;
	}
}
