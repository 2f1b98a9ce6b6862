/*
 * Holds a primary key's constraint name, an alias name and its ordered columns with their sort
 * direction; queryPkInfo fills it and createPkIndexSql turns it into DDL.
 */
package kd.bos.xdb.tablemanager.meta;

import java.util.ArrayList;
import java.util.List;

public class PkInfo {

    protected String indexName;
    protected String aliasName;
    protected List<IndexColumnString> columnNameList;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    /**
     * Returns null until the first column is added, since the list is created lazily; a list
     * passed to setColumnNameList is stored as given.
     */
    public List<IndexColumnString> getColumnNameList() {
        return columnNameList;
    }

    public void addColumn(String column, boolean asc) {
        IndexColumnString columnString = new IndexColumnString(column, asc);
        addIndexColumn(columnString);
    }

    public void addIndexColumn(IndexColumnString columnString) {
        // The first add creates the list, so both add methods work on a fresh object.
        if (columnNameList == null) {
            columnNameList = new ArrayList<>(50);
        }
        columnNameList.add(columnString);
    }

    public void setColumnNameList(List<IndexColumnString> columnNameList) {
        this.columnNameList = columnNameList;
    }

}
