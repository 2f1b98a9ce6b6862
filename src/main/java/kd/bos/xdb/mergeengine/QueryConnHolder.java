/*
 * Keeps a connection together with its route and connection holder so it can be returned later;
 * close hands it back through closeConnection on that route with rollback off.
 */
package kd.bos.xdb.mergeengine;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.xdb.ParallelConnectionHolder;

public class QueryConnHolder {
    private final ParallelConnectionHolder connectionHolder;
    private String dbRoute;
    private final Connection connection;

    public QueryConnHolder(Connection connection, ParallelConnectionHolder connectionHolder, String dbRoute) {
        this.connection = connection;
        this.connectionHolder = connectionHolder;
        this.dbRoute = dbRoute;
    }

    public void close() throws SQLException {
        connectionHolder.closeConnection(dbRoute, connection, false);
    }
}
