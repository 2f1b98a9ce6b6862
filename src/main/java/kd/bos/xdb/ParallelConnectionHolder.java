/*
 * Defines how connections for parallel sharded work are handed out, returned for sharing, or
 * closed with commit or rollback, and how the database type and the number of held connections are
 * reported.
 */
package kd.bos.xdb;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.xdb.datasource.DBType;

public interface ParallelConnectionHolder {
    Connection requireConnection(boolean forManager, boolean forQuery, boolean inTx, String dbRoute, String curRoute, String querySQL) throws SQLException;

    void releaseForSharing(String curDBRoute, Connection con);

    void closeConnection(String curDBRoute, Connection con, boolean rollback) throws SQLException;

    boolean isMainConnection(Connection con);

    DBType getDBType();

    int getHoldingConnections();
}
