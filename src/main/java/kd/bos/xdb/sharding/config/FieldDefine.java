package kd.bos.xdb.sharding.config;

/**
 * A field of a table taking part in sharding, with its value type. Table and field names are
 * kept in lower case.
 */
public class FieldDefine {

	/**
	 * Value type of a field, used for the columns of the primary-key index table.
	 */
	public enum FieldType {
		STRING,
		DATE,
		INTEGER,
		LONG
	}

	private final String table;

	private final String field;

	private final FieldType type;

	public FieldDefine(String table, String field, FieldType type) {
		this.table = table.toLowerCase();
		this.field = field.toLowerCase();
		this.type = type;
	}

	public String getTable() {
		return table;
	}

	public String getField() {
		return field;
	}

	public FieldType getType() {
		return type;
	}
}
