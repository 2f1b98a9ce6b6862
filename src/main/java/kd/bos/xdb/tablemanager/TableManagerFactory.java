package kd.bos.xdb.tablemanager;

/**
 * Supplies the table manager for the current connection's database type (see
 * DefaultTableManagerFactory); XDBConfig.setup may replace it.
 */
public interface TableManagerFactory {

    TableManager getTableManager();
}
