package kd.bos.xdb.sharding.config;

import kd.bos.xdb.sharding.strategy.children.ChildrenStrategy;

/**
 * Config of a child table. Its rows follow the shard of their parent row: the join field holds
 * the parent's primary key and is the only sharding field. A group table is a child that shares
 * the main table's primary key; its index fields are kept in the main table's PK index table.
 */
public class ChildrenTableConfig extends ShardingConfig {

	private final ShardingConfig parent;

	private final String pkField;

	private final String joinField;

	private final boolean groupTableConfig;

	public ChildrenTableConfig(ShardingConfig parent, String table, String pkField, String joinField,
			boolean groupTableConfig) {
		super(parent.getName(), parent.getEntitynumber(), table, new String[] { joinField }, new ChildrenStrategy(),
				parent.getOptions());
		this.parent = parent;
		this.pkField = pkField.toLowerCase();
		this.joinField = joinField.toLowerCase();
		this.groupTableConfig = groupTableConfig;
		parent.getChildrenConfigMap().put(getTable(), this);
		if (groupTableConfig && parent instanceof MainTableConfig) {
			((MainTableConfig) parent).addGroupTable(getTable());
		}
		initStrategy();
	}

	public ShardingConfig getParent() {
		return parent;
	}

	public String getPKField() {
		return pkField;
	}

	public String getJoinField() {
		return joinField;
	}

	public boolean isGroupTableConfig() {
		return groupTableConfig;
	}
}
