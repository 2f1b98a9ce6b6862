package kd.bos.xdb.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.xdb.datasource.DBType;

/**
 * The caller's database routes: each route name is a JDBC database on the local MariaDB, or on the
 * local PostgreSQL for routes that start with "pg". Host, port, user and password come from system
 * properties, with the machine's defaults.
 */
public final class JdbcRoutes {

    private JdbcRoutes() {
    }

    public static String url(String route) {
        if (isPG(route)) {
            return "jdbc:postgresql://" + System.getProperty("xdb.example.pg.host", "127.0.0.1") + ":"
                    + System.getProperty("xdb.example.pg.port", "5432") + "/" + database(route);
        }
        return "jdbc:mariadb://" + System.getProperty("xdb.example.host", "127.0.0.1") + ":"
                + System.getProperty("xdb.example.port", "3306") + "/" + database(route);
    }

    /**
     * Route "archive" is the database test_archive; every other route is the database test (or the
     * database named by xdb.example.database, and its _archive).
     */
    public static String database(String route) {
        return "archive".equalsIgnoreCase(route) ? database("main") + "_archive"
                : System.getProperty("xdb.example.database", "test");
    }

    public static boolean isPG(String route) {
        return route.toLowerCase().startsWith("pg");
    }

    public static DBType dbType(String route) {
        return isPG(route) ? DBType.postgresql : DBType.mysql;
    }

    /**
     * A connection to the MariaDB server without a database, to create the databases.
     */
    public static Connection openServer() throws SQLException {
        return DriverManager.getConnection(url("main").substring(0, url("main").lastIndexOf('/') + 1),
                System.getProperty("xdb.example.user", "root"), System.getProperty("xdb.example.password", ""));
    }

    public static Connection open(String route) throws SQLException {
        if (isPG(route)) {
            return DriverManager.getConnection(url(route), System.getProperty("xdb.example.pg.user", "postgres"),
                    System.getProperty("xdb.example.pg.password", ""));
        }
        return DriverManager.getConnection(url(route), System.getProperty("xdb.example.user", "root"),
                System.getProperty("xdb.example.password", ""));
    }
}
