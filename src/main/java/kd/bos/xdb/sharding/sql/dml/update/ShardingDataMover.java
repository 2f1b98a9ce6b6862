/*
 * Moves a main-table row, with its child-table rows, to another sharding table when an update
 * changes its sharding-field values, and reports the moves when the transaction ends. moveRow
 * compares old and new values and computes both sharding indexes through the table's sharding
 * strategy. When they differ it copies the row with insert-select, recurses through the child
 * tables by join field, then deletes the source rows, all on one database route. Each move is
 * recorded in dmList. The first move registers this object as a transaction listener and opens a
 * temp cache; onBeforeEnd closes the cache and, on commit, notifies the strategy and publishes
 * events.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.XDBErrorCode;
import kd.bos.xdb.Todo;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.cache.executor.temp.MoveShardingDataTempCache;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.eventbus.EventBus;
import kd.bos.xdb.eventbus.UpdateClusterCacheNotify;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingIndexRoute;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.transaction.TransactionListener;
import kd.bos.xdb.transaction.XDBTransactionHook;
import kd.bos.xdb.xpm.metrics.action.sharding.data.ShardingDataMoveSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 分表字段发生变化后，迁移数据
 *
 */
final class ShardingDataMover implements TransactionListener {
	private final MainTableConfig config;
	private final String[] fields;
	/**
	 * Number of sharding fields; oldValues and newValues passed to moveRow must hold at least this
	 * many entries, in the same order as fields.
	 */
	private final int N;
	private final ShardingContext ctx;
	/**
	 * Stays null until the first real move, so null also means this mover is not yet registered as
	 * a transaction listener.
	 */
	private MoveShardingDataTempCache tempCache;
	/** 存储数据迁移过程中产生的迁移记录 */
	private List<ShardingDataMoveMeta> dmList = new ArrayList<>();

	ShardingDataMover(MainTableConfig config) {
		this.config = config;
		fields = config.getShardingFields();
		N = fields.length;
		// Context captured once at construction and reused by moveRow and onShardingDataMoved.
		ctx = ShardingContext.get();
	}

	/**
	 * 移动一行主表数据以及相关子表数据。首次移动时注册事务监听器，事务结束时提交数据分布记录的修改。
	 * 
	 * @param pk
	 *            数据行主键值
	 * @param oldValues
	 *            旧值
	 * @param newValues
	 *            新值
	 * @return 是否发生了数据迁移
	 * @throws SQLException
	 */
	boolean moveRow(Object pk, Object[] oldValues, Object[] newValues) throws SQLException {
		{
			// Values are compared as strings, so Integer 5 and Long 5 both give "5" and count as
			// equal, and null matches null (both "null").
			boolean sameValues = true;
			for (int i = 0; i < N; i++) {
				if (!String.valueOf(oldValues[i]).equals(String.valueOf(newValues[i]))) {
					sameValues = false;
					break;
				}
			}
			if (sameValues) {
				return false;
			}
		}
		FilterType[] filterTypes = FilterTypeUtil.getEqFilterTypes(N);
		AbstractShardingStrategy ss = (AbstractShardingStrategy) config.getShardingStrategy();
		// Only the first index returned for the old values is used as the source table.
		long oldShardingIndex = ss.shardingIndex(filterTypes, oldValues)[0];
		long[] newShardingIndexies;
		// 计算新分片索引时临时跳过分表提示
		ShardingHintContext shCtx = ShardingHintContext.get();
		// True only when a hint context exists and is not already skipping; the flag is set back
		// to false after the new index is computed.
		boolean skipHint = shCtx != null && !shCtx.isSkipHint();
		if (skipHint) {
			shCtx.setSkipHint(true);
			newShardingIndexies = ss.shardingIndex(filterTypes, newValues);
			shCtx.setSkipHint(false);
		} else {
			newShardingIndexies = ss.shardingIndex(filterTypes, newValues);
		}
		// No move when the new values map to exactly one index equal to the old one; zero or
		// several indexes fall through to a move.
		if (newShardingIndexies.length == 1 && oldShardingIndex == newShardingIndexies[0]) {
			return false;
		}
		// Registration happens once per mover, so onBeforeEnd sees every move made in the
		// transaction.
		if (tempCache == null) {
			XDBTransactionHook.addTransactionListener(this);
			tempCache = CacheContext.get().createTempCache();
		}
		// 新值尚无对应的分片索引时，允许生成新的分表索引
		if (newShardingIndexies.length == 0) {
			// An empty result means no index exists yet for the new values; generation is switched
			// on just for this call and the previous flag is restored.
			boolean gen = ctx.__getGenShardingIndexWhenSharding();
			ctx.setGenShardingIndexWhenSharding(true);
			newShardingIndexies = ss.shardingIndex(filterTypes, newValues);
			ctx.setGenShardingIndexWhenSharding(gen);
		}
		long newShardingIndex = newShardingIndexies[0]; // 已确定最新的分片索引位置
		// After the move, the cached parent primary key for this row is cleared in the strategy's
		// index-PK store.
		doMoveRow(pk, newValues, oldShardingIndex, newShardingIndex);
		((AbstractShardingStrategy) config.getShardingStrategy())
				.getIndexPKStore().clearParentPk(config.getTable(), pk);
		return true;
	}

	private void doMoveRow(Object pk, Object[] newValues, long fromShardingIndex, long toShardingIndex)
			throws SQLException {
		// The record is added before any SQL runs, so it stays in dmList even if a later statement
		// throws.
		ShardingDataMoveMeta dm = new ShardingDataMoveMeta(pk, newValues, toShardingIndex);
		dmList.add(dm);
		moveMainTableRow(dm, config, new Object[] { pk }, fromShardingIndex, toShardingIndex);
	}

	private void moveMainTableRow(ShardingDataMoveMeta dm, ShardingConfig config, Object[] pks, long fromShardingIndex,
			long toShardingIndex) throws SQLException {
		ShardingIndexRoute mainIndexRoute = XDBConfig.getShardingConfigProvider()
				.getMainConfig(config.getTable()).getOptions().getIndexRoute();
		String fromRoute = mainIndexRoute.getRoute(fromShardingIndex);
		String toRoute = mainIndexRoute.getRoute(toShardingIndex);
		// Source and target must resolve to the same database, compared ignoring case; otherwise
		// LimitedSQLException is thrown before anything is written.
		if (!fromRoute.equalsIgnoreCase(toRoute)) {
			StringBuilder msg = new StringBuilder(1024);
			msg.append("Can not write more than one database: ").append("move table from ")
					.append(fromRoute).append(" to ").append(toRoute);
			throw new LimitedSQLException(XDBErrorCode.xdbMultiDBWrited, msg.toString());
		}
		TableName tn = TableName.of(config.getTable());
		String fromTable = tn.getShardingTable(fromShardingIndex);
		String toTable = tn.getShardingTable(toShardingIndex);
		String pkField = ((AbstractShardingStrategy) config.getShardingStrategy()).getPKField();
		// Builds one placeholder per key, e.g. three keys give " in (?,?,?)"; the same clause
		// serves both the insert-select and the delete.
		StringBuilder inSQL = new StringBuilder(pks.length * 2 + 6).append(" in (");
		for (int i = 0, n = pks.length; i < n; i++) {
			if (i > 0) {
				inSQL.append(',');
			}
			inSQL.append('?');
		}
		inSQL.append(')');
		TableManager tm = XDBConfig.getTableManager();
		// The target sharding table is created on demand.
		if (!tm.existTable(toTable)) {
			tm.createShardingTable(tn.getOriginalName(), toShardingIndex);
		}
		Todo.todo("test update pk index");
		// 1. copy rows
		StringBuilder sql = new StringBuilder(128 + inSQL.length()).append("insert ").append("into ").append(toTable)
				.append(" select * from ").append(fromTable).append(" where ").append(pkField).append(inSQL);
		// The copy uses select *, so source and target sharding tables must share the same column
		// order.
		executeSQL(toRoute, sql.toString(), pks);
		// 2. move children rows
		for (ShardingConfig childrenConfig : new ArrayList<>(config.getChildrenConfigMap().values())) {
			moveChildrenRow(toRoute, dm, childrenConfig, pks, fromShardingIndex, toShardingIndex);
		}
		// 3. delete rows
		sql.setLength(0);
		sql.append("delete from ").append(fromTable).append(" where ").append(pkField).append(inSQL);
		// Runs on toRoute, which equals fromRoute ignoring case after the check above.
		executeSQL(toRoute, sql.toString(), pks);
	}

	/**
	 * joinFieldValues are the parent's primary keys; a missing source child table means there is
	 * nothing to move, and that subtree is skipped.
	 */
	private void moveChildrenRow(String dbRoute, ShardingDataMoveMeta dm, ShardingConfig childrenConfig,
			Object[] joinFieldValues, long fromShardingIndex, long toShardingIndex) throws SQLException {
		TableName childrenTN = TableName.of(childrenConfig.getTable());
		String fromChildrenTable = childrenTN.getShardingTable(fromShardingIndex);
		String toChildrenTable = childrenTN.getShardingTable(toShardingIndex);
		String childrenPKField = ((ChildrenTableConfig) childrenConfig).getPKField();
		String childrenJoinField = ((ChildrenTableConfig) childrenConfig).getJoinField();
		TableManager tm = XDBConfig.getTableManager();
		if (!tm.existTable(fromChildrenTable)) {
			return;
		}
		if (!tm.existTable(toChildrenTable)) {
			tm.createShardingTable(childrenTN.getOriginalName(), toShardingIndex);
		}
		// 构造关联字段的 in (?, ?, ...) 条件
		StringBuilder inSQL = new StringBuilder(joinFieldValues.length * 2 + 6).append(" in (");
		for (int i = 0, n = joinFieldValues.length; i < n; i++) {
			if (i > 0) {
				inSQL.append(',');
			}
			inSQL.append('?');
		}
		inSQL.append(')');
		StringBuilder sql = new StringBuilder(128 + inSQL.length()).append("insert ").append("into ")
				.append(toChildrenTable).append(" select * from ").append(fromChildrenTable).append(" where ")
				.append(childrenJoinField).append(inSQL);
		executeSQL(dbRoute, sql.toString(), joinFieldValues);
		Object[] childrenPKS;
		// When the child's key is the join field itself, the parent values serve as child keys and
		// no query is needed.
		if (childrenPKField.equals(childrenJoinField)) {
			childrenPKS = joinFieldValues;
		} else {
			sql.setLength(0);
			sql.append("select ").append(childrenPKField).append(" from ").append(fromChildrenTable)
					.append(" where ").append(childrenJoinField).append(inSQL);
			// Child keys are read from the source table before its rows are deleted, so
			// grandchildren can still be found by them.
			childrenPKS = queryPKS(dbRoute, sql.toString(), joinFieldValues).toArray();
		}
		// Only non-empty key sets are recorded, and grandchildren are visited only when this level
		// had rows.
		if (childrenPKS.length > 0) {
			dm.getChildTablePKMap().put(childrenConfig.getTable(), childrenPKS);
			if (!childrenConfig.getChildrenConfigMap().isEmpty()) {
				for (ShardingConfig subConfig : new ArrayList<>(childrenConfig.getChildrenConfigMap().values())) {
					moveChildrenRow(dbRoute, dm, subConfig, childrenPKS, fromShardingIndex, toShardingIndex);
				}
			}
		}
		sql.setLength(0);
		sql.append("delete from ").append(fromChildrenTable).append(" where ").append(childrenJoinField)
				.append(inSQL);
		// Deletion comes last, after the copy and all descendant moves at this level.
		executeSQL(dbRoute, sql.toString(), joinFieldValues);
	}

	private void executeSQL(String dbRoute, String sql, Object[] params) throws SQLException {
		// Marked as no-sharding so the physical table names run as written, then converted to the
		// target dialect.
		sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
		try (XDBManageContext xm = XDB.get().withManageContext()) {
			// The route applies only within this manage context, which try-with-resources closes
			// after the statement.
			xm.setRoute(dbRoute);
			XDB.get().execute(sql, params);
		}
	}

	private List<Object> queryPKS(String dbRoute, String sql, Object[] params) throws SQLException {
		sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
		List<Object> ret = new ArrayList<>();
		try (XDBManageContext xm = XDB.get().withManageContext()) {
			xm.setRoute(dbRoute);
			try (ResultSet rs = XDB.get().query(sql, params)) {
				while (rs.next()) {
					// Only the first column, the child primary key, is collected.
					ret.add(rs.getObject(1));
				}
			}
		}
		return ret;
	}

	void onShardingDataMoved() {
		config.getShardingStrategy().onShardingDataMoved(dmList);
		// Collects the distinct target indexes from all recorded moves and stores them in the
		// sharding context.
		Set<Long> toIndexSet = new HashSet<>(dmList.size());
		for (ShardingDataMoveMeta dm : dmList) {
			toIndexSet.add(dm.getToShardingIndex());
		}
		ctx.setUpdateShardingFieldToNewTables(toIndexSet);
	}

	@Override
	public void onBeforeEnd(boolean rollbacked) {
		try {
			tempCache.setRollbacked(rollbacked);
			tempCache.close();
			if (!rollbacked) {
				// Strategy callbacks, version increment and events run only when at least one move
				// was recorded.
				if (dmList.size() > 0) {
					config.getShardingStrategy().onShardingDataMoveCommitted(dmList, false);
					{
						// 移动成功之后，递增索引主键存储的版本
						((AbstractShardingStrategy)this.config.getShardingStrategy()).getIndexPKStore().incVersion();
					}
					EventBus.publish(new ShardingDataMoveCommittedEvent(config.getTable(), dmList));
					// Cluster-wide cache notification is skipped for entity numbers configured as
					// ignored.
					if(!XDBConfig.get().isNotifyCacheNumberIgnore(config.getEntitynumber())){
						UpdateClusterCacheNotify.notify(new ShardingDataMoveCommittedEvent(config.getTable(), dmList));
					}
				}
				// Metrics are collected on every commit, even when dmList is empty.
				MetricsCollector mc = MetricsCollector.getCurrent();
				if (mc.isActionMetricEnabled()) {
					mc.actionMetric().stat(new ShardingDataMoveSpan(dmList));
				}
			}
		} finally {
			// Runs on rollback and on exceptions too, so the listener is always removed and the
			// move records cleared.
			XDBTransactionHook.removeTransactionListener(this);
			dmList.clear();
		}
	}
}
