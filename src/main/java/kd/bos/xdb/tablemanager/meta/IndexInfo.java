package kd.bos.xdb.tablemanager.meta;

/**
 * An index of a table: its name and columns (as in PkInfo), whether it is unique or the primary
 * key, its type where the dictionary gives one (e.g. FULLTEXT), and, where the database can
 * return it, the statement that creates it.
 */
public class IndexInfo extends PkInfo {

    private boolean unique;
    private boolean primary;
    private String indexType;
    private String createIndexSql;

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public String getIndexType() {
        return indexType;
    }

    public void setIndexType(String indexType) {
        this.indexType = indexType;
    }

    public String getCreateIndexSql() {
        return createIndexSql;
    }

    public void setCreateIndexSql(String createIndexSql) {
        this.createIndexSql = createIndexSql;
    }
}
