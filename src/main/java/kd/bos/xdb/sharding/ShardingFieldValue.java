package kd.bos.xdb.sharding;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.ParamsGroup.ParameterKey;

/**
 * The values of one condition key that a sharding group carries. The value list is a private
 * copy, so values can be added to it.
 */
public final class ShardingFieldValue {

	private final ParameterKey key;

	private final List<Object> values;

	public ShardingFieldValue(ParameterKey key, List<Object> values) {
		this.key = key;
		this.values = values == null ? new ArrayList<>(1) : new ArrayList<>(values);
	}

	/**
	 * All values the parameter group holds for the key.
	 */
	public ShardingFieldValue(ParameterKey key, ParamsGroup pg) {
		this(key, pg.get(key));
	}

	public String getField() {
		return key.field;
	}

	public List<Object> getValues() {
		return values;
	}
}
