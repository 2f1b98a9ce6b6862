package kd.bos.xdb.example;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import kd.bos.xdb.datasource.AbstractParallelConnectionHolder;
import kd.bos.xdb.datasource.DBType;

/**
 * The caller's connection holder for one unit of work on a main route, over plain JDBC: the main
 * connection and the extra query connections open on the main route, the connections of other
 * routes (archive routes) on theirs. Connections are in auto-commit mode.
 */
public class JdbcConnectionHolder extends AbstractParallelConnectionHolder {

    /**
     * The main route of the holder being built; the base constructor opens the main connection
     * before this class's fields are set.
     */
    private static final ThreadLocal<String> building = new ThreadLocal<>();

    private static final ThreadLocal<Connection> opened = new ThreadLocal<>();

    private final String route;
    private final Connection main;
    private volatile boolean mainHappened;

    public static JdbcConnectionHolder create(String route) throws SQLException {
        building.set(route);
        try {
            return new JdbcConnectionHolder(route);
        } finally {
            building.remove();
            opened.remove();
        }
    }

    private JdbcConnectionHolder(String route) throws SQLException {
        super();
        this.route = route;
        this.main = opened.get();
    }

    private String route() {
        return route != null ? route : building.get();
    }

    @Override
    protected Connection createConnection(boolean forManager, String querySQL) throws SQLException {
        Connection con = JdbcRoutes.open(route());
        if (route == null) {
            opened.set(con);
        }
        return con;
    }

    @Override
    protected Connection createArchiveConnection(boolean forManager, boolean forWrite, String dbRoute)
            throws SQLException {
        if (forManager || forWrite) {
            Connection con = archiveConMap.get(dbRoute);
            if (con == null) {
                con = JdbcRoutes.open(dbRoute);
                archiveConMap.put(dbRoute, con);
            }
            return con;
        }
        return JdbcRoutes.open(dbRoute);
    }

    @Override
    protected void closeConnection(boolean main, Connection con) throws SQLException {
        if (!main) {
            con.close();
        }
    }

    @Override
    protected void rollbackConnection(boolean main, Connection con) throws SQLException {
        if (!con.isClosed() && !con.getAutoCommit()) {
            con.rollback();
        }
    }

    @Override
    protected String getArchiveRouteKey() {
        return archiveRouteKey;
    }

    @Override
    protected Map<String, Connection> getArchiveConMap() {
        return archiveConMap;
    }

    @Override
    protected Connection getArchiveCon(String dbRoute) {
        return archiveConMap.get(dbRoute);
    }

    @Override
    protected boolean isMainHappened() {
        return mainHappened;
    }

    @Override
    protected void mainHappened() {
        mainHappened = true;
    }

    @Override
    protected void checkMultiDBRouteWrited(boolean main, String dbRoute) {
    }

    @Override
    public DBType getDBType() {
        return JdbcRoutes.dbType(route);
    }

    /**
     * Closes the main connection and the archive connections: the end of the unit of work.
     */
    public void closeAll() throws SQLException {
        for (Connection con : archiveConMap.values()) {
            con.close();
        }
        archiveConMap.clear();
        main.close();
    }
}
