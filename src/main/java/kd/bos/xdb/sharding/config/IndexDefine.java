package kd.bos.xdb.sharding.config;

/**
 * An index field of a main table. Its value is copied into the primary-key index table, so rows
 * can be routed by it.
 */
public class IndexDefine extends FieldDefine {

	public IndexDefine(String table, String field, FieldType type) {
		super(table, field, type);
	}
}
