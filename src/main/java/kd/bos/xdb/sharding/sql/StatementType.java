package kd.bos.xdb.sharding.sql;

/**
 * Kind of a parsed statement, as classified by StatementInfo.
 */
public enum StatementType {
    select(false),
    insert(false),
    update(false),
    delete(false),
    create_table(true),
    alter_table(true),
    drop_table(true),
    create_index(true),
    drop_index(true),
    comment(true),
    if_exists(false),
    exec(false),
    truncate(false);

    private final boolean ddl;

    StatementType(boolean ddl) {
        this.ddl = ddl;
    }

    /**
     * @return true for statements that change table or index structure (comments included)
     */
    public boolean isDDL() {
        return ddl;
    }
}
