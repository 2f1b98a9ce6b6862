package kd.bos.xdb.tablemanager;

/**
 * Told when a table manager has created a table, with the table's version after the creation, so
 * that other table caches can be kept in step.
 */
public interface ChangeTableCacheNotifier {

    void notifyCreated(String tableName, long currentVersion);
}
