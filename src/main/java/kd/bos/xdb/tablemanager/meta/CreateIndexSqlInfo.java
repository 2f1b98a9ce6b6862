package kd.bos.xdb.tablemanager.meta;

/**
 * A create-index statement built for a target table, with the index name it was built from.
 */
public class CreateIndexSqlInfo {

    private String indexName;
    private String createIndexSql;

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getCreateIndexSql() {
        return createIndexSql;
    }

    public void setCreateIndexSql(String createIndexSql) {
        this.createIndexSql = createIndexSql;
    }
}
