package kd.bos.xdb.sharding;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.hint.ShardingHintContext;

/**
 * One sharding table a statement is routed to, with the condition values that belong to it and
 * the sharding hint context it was routed under, if any.
 */
public final class ShardingGroupTable {

	private String shardingTable;

	private final List<ShardingFieldValue> fieldValues = new ArrayList<>();

	private ShardingHintContext shardingHintContext;

	public ShardingGroupTable(String shardingTable) {
		this.shardingTable = shardingTable;
	}

	public String getShardingTable() {
		return shardingTable;
	}

	/**
	 * Points the group at the prototype table instead of its sharding table.
	 */
	public void setShardingTableAsPrototypeTable(String prototypeTable) {
		this.shardingTable = prototypeTable;
	}

	public void addShardingFieldValue(ShardingFieldValue fieldValue) {
		fieldValues.add(fieldValue);
	}

	public List<ShardingFieldValue> getFieldValues() {
		return fieldValues;
	}

	public ShardingHintContext getShardingHintContext() {
		return shardingHintContext;
	}

	public void setShardingHintContext(ShardingHintContext shardingHintContext) {
		this.shardingHintContext = shardingHintContext;
	}

	/**
	 * Attaches the current sharding hint context when there is one and it targets the table.
	 */
	public void setIfExistsShardingHintContext(String originalTableName) {
		ShardingHintContext ctx = ShardingHintContext.get();
		if (ctx != null && ctx.isHintForTable(originalTableName)) {
			this.shardingHintContext = ctx;
		}
	}
}
