package kd.bos.xdb.tablemanager;

/**
 * Type of the primary key kept in a pk table or a moving table; the value is the column type
 * written into the create-table statement.
 */
public enum PkTypeEnum {
    pk_long("bigint");

    private final String value;

    PkTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
