package kd.bos.xdb.sharding.config;

/**
 * Expected row count of a sharded table, in millions. It decides how many hash partitions the
 * primary-key index table gets (0 means unpartitioned).
 */
public enum DataRowsRange {
	less10(0),
	less50(8);

	private final int partitions;

	DataRowsRange(int partitions) {
		this.partitions = partitions;
	}

	public int getPartitions() {
		return partitions;
	}
}
