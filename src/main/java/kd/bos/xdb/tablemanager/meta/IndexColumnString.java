package kd.bos.xdb.tablemanager.meta;

/**
 * One column of an index with its sort direction.
 */
public class IndexColumnString {

    private String column;
    private boolean asc;

    public IndexColumnString(String column, boolean asc) {
        this.column = column;
        this.asc = asc;
    }

    public String getColumn() {
        return column;
    }

    public boolean isAsc() {
        return asc;
    }
}
