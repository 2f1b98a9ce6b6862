/*
 * Checks that the filler from ParameterFillerFactory and ParameterSetter bind parameters alike.
 * Each case runs both ways against a recording PreparedStatement proxy, asserts the two logs are
 * equal, and then checks that log against the expected binds. The recorder's connection reports
 * MariaDB, so the unexpanded array cases show that product's joining. The KSQL time-pattern test
 * changes global configuration and restores it in a finally block.
 */
package kd.bos.xdb.parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBConstant;
import kd.bos.xdb.datasource.DBType;

/**
 * The fillers and the setter they stand beside must bind alike; each case runs through both.
 */
class ParameterFillerTest {

    /** A statement of a MariaDB connection that records each bind as "method(index,value)". */
    private static PreparedStatement recorder(List<String> log) {
        // Every metadata call answers "MariaDB", whichever method is called, so any product name
        // read through the connection is that string.
        DatabaseMetaData md = (DatabaseMetaData) Proxy.newProxyInstance(ParameterFillerTest.class.getClassLoader(),
                new Class<?>[] { DatabaseMetaData.class }, (p, m, a) -> "MariaDB");
        Connection con = (Connection) Proxy.newProxyInstance(ParameterFillerTest.class.getClassLoader(),
                new Class<?>[] { Connection.class }, (p, m, a) -> md);
        return (PreparedStatement) Proxy.newProxyInstance(ParameterFillerTest.class.getClassLoader(),
                new Class<?>[] { PreparedStatement.class }, (p, m, a) -> {
                    // getConnection is the only statement call that is not logged, so a filler can
                    // look up the database product without adding to the log.
                    if (m.getName().equals("getConnection")) {
                        return con;
                    }
                    // v is empty for calls with no argument or one argument, and otherwise is ","
                    // plus the second argument; byte arrays print by content, so setBytes logs
                    // read like [1, 2].
                    String v = a == null ? "" : a.length == 1 ? "" : "," + (a[1] instanceof byte[] ? Arrays.toString((byte[]) a[1]) : a[1]);
                    // Calls without arguments, such as addBatch, are logged by name alone; the
                    // others are logged like "setString(2,a)".
                    log.add(m.getName() + (a == null ? "" : "(" + a[0] + v + ")"));
                    return null;
                });
    }

    interface Fill {
        void fill(PreparedStatement ps) throws SQLException;
    }

    /** The binds of the filler way and of the setter way, checked equal. */
    private static List<String> both(Fill filler, Fill setter) throws SQLException {
        List<String> a = new ArrayList<>();
        List<String> b = new ArrayList<>();
        filler.fill(recorder(a));
        setter.fill(recorder(b));
        // The setter's log is the expected side, and the caller then checks the same list against
        // its own expectation.
        assertEquals(b, a);
        return a;
    }

    private static List<String> fill(boolean expand, Object... params) throws SQLException {
        return both(ps -> ParameterFillerFactory.get(DBType.mysql).fill(expand, ps, params),
                ps -> ParameterSetter.fill(expand, ps, params));
    }

    /**
     * B has a body, so it is an anonymous subclass of Kind; the sixth value checks that such a
     * constant still binds by its name.
     */
    enum Kind { A, B { } }

    @Test
    void valuesAreConvertedByTheirClass() throws SQLException {
        // Both date classes are built from the same milliseconds, and both are expected as the
        // same timestamp with the time of day kept.
        long t = Timestamp.valueOf("2026-01-02 03:04:05").getTime();
        // Booleans bind as the strings "1" and "0", a char binds as a string, and null goes
        // through setObject. A Byte[] binds as bytes, a Long goes through setObject, and a
        // BigInteger above Long.MAX_VALUE goes through setLong with -1, the low 64 bits that
        // BigInteger.longValue keeps.
        assertEquals(List.of("setString(1,1)", "setString(2,0)", "setTimestamp(3,2026-01-02 03:04:05.0)",
                "setTimestamp(4,2026-01-02 03:04:05.0)", "setObject(5,null)", "setString(6,B)", "setString(7,x)",
                "setLong(8,-1)", "setBytes(9,[1, 2])", "setObject(10,7)", "setString(11,)"),
                fill(false, true, Boolean.FALSE, new java.sql.Date(t), new java.util.Date(t), null, Kind.B, 'x',
                        new BigInteger("18446744073709551615"), new Byte[] { 1, 2 }, 7L, ""));
    }

    @Test
    void stringsInTheKSQLTimePatternAreBoundAsTimesOnlyWhenSwitchedOn() throws SQLException {
        Object[] params = { "{ts'2026-01-02 03:04:05.5'}", "{d'2026-01-02'}", "{ts '2026-01-02'}", "{d'2026-13-01'}", "ts'x'" };
        assertEquals(List.of("setString(1,{ts'2026-01-02 03:04:05.5'})", "setString(2,{d'2026-01-02'})",
                "setString(3,{ts '2026-01-02'})", "setString(4,{d'2026-13-01'})", "setString(5,ts'x')"), fill(false, params));
        // Both switches are global, so the finally block turns them off again whatever the
        // assertions do.
        ConfigurationUtil.setProperty(XDBConstant.XDB_PARAM_WITH_KSQL_TIME_PATTERN, "true");
        XDBConfig.get().setSpaceAsEmptyString(true);
        try {
            assertTrue(XDBConfig.isParamWithKSQLTimePattern());
            // With the switch on, the three well-formed patterns bind as timestamps, and a
            // date-only one binds at midnight. Month 13 and the unbraced text stay strings. With
            // setSpaceAsEmptyString on, an empty string binds as a single space.
            assertEquals(List.of("setTimestamp(1,2026-01-02 03:04:05.5)", "setTimestamp(2,2026-01-02 00:00:00.0)",
                    "setTimestamp(3,2026-01-02 00:00:00.0)", "setString(4,{d'2026-13-01'})", "setString(5,ts'x')",
                    "setString(6, )"), fill(false, params[0], params[1], params[2], params[3], params[4], ""));
        } finally {
            ConfigurationUtil.setProperty(XDBConstant.XDB_PARAM_WITH_KSQL_TIME_PATTERN, "false");
            XDBConfig.get().setSpaceAsEmptyString(false);
        }
    }

    @Test
    void arraysAreJoinedOnMariaDBOrSpreadOverPlaceholdersWhenExpanded() throws SQLException {
        // Unexpanded, an int array and a list are each joined with commas into one setObject; a
        // null element prints as null and an empty list as empty text. A byte array keeps
        // setBytes.
        assertEquals(List.of("setObject(1,1,2,3)", "setObject(2,a,null)", "setObject(3,)", "setBytes(4,[5])"),
                fill(false, new int[] { 1, 2, 3 }, Arrays.asList("a", null), List.of(), new byte[] { 5 }));
        // Expanded, placeholders are counted over the spread values: the three-element list takes
        // 2 to 4 and the empty list takes none, so the byte array lands on 5. The Boolean array
        // then spreads over 6 and 7 as "1" and "0".
        assertEquals(List.of("setLong(1,9)", "setObject(2,1)", "setObject(3,null)", "setObject(4,3)", "setBytes(5,[5])",
                "setString(6,1)", "setString(7,0)", "setString(8,z)"),
                fill(true, BigInteger.valueOf(9), Arrays.asList(1L, null, 3L), List.of(), new byte[] { 5 },
                        new Boolean[] { true, false }, "z"));
    }

    /** A product name that holds a shorter one's name still gets its own type. */
    @Test
    void productNameHoldingAnotherNameGetsItsOwnType() throws SQLException {
        for (DBType type : new DBType[] { DBType.gs100, DBType.oceanbase_oracle }) {
            // Every metadata call returns the upper-cased constant name, e.g. "OCEANBASE_ORACLE",
            // and getDBType must map it back to that same constant.
            DatabaseMetaData md = (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { DatabaseMetaData.class }, (p, m, a) -> type.name().toUpperCase());
            assertEquals(type, ParameterSetter.getDBType((Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { Connection.class }, (p, m, a) -> md)));
        }
    }

    @Test
    void batchKeepsEachColumnsFillerAndRejectsARowOfAnotherWidth() throws SQLException {
        List<Object[]> rows = List.of(new Object[] { null, "a" }, new Object[] { true, "b" }, new Object[] { false, null });
        // A null binds through setNull with type 0, the value of java.sql.Types.NULL. A column's
        // later values still bind by their own class, so true after a null becomes setString(1,1).
        assertEquals(List.of("setNull(1,0)", "setString(2,a)", "addBatch", "setString(1,1)", "setString(2,b)", "addBatch",
                "setString(1,0)", "setNull(2,0)", "addBatch"),
                both(ps -> ParameterFillerFactory.getBatchSetter(DBType.mysql, false, ps).fill(rows),
                        ps -> new ParameterSetter.BatchSetter(false, ps).fill(rows)));

        List<Object[]> expanded = List.of(new Object[] { 1, List.of("x", "y") }, new Object[] { null, new String[] { "z", "w" } });
        // Each row's list or array in the second column spreads over placeholders 2 and 3.
        assertEquals(List.of("setObject(1,1)", "setString(2,x)", "setString(3,y)", "addBatch", "setNull(1,0)",
                "setString(2,z)", "setString(3,w)", "addBatch"),
                both(ps -> ParameterFillerFactory.getBatchSetter(DBType.mysql, true, ps).fill(expanded),
                        ps -> new ParameterSetter.BatchSetter(true, ps).fill(expanded)));

        for (boolean expand : new boolean[] { false, true }) {
            List<Object[]> bad = List.of(new Object[] { 1, List.of(2) }, new Object[] { 1, List.of(2, 3) });
            // Unexpanded, the second row has one value against the first row's two. Expanded, its
            // list spreads to three placeholders against two.
            List<Object[]> rowsBad = expand ? bad : List.of(new Object[] { 1, 2 }, new Object[] { 1 });
            SQLException a = assertThrows(SQLException.class,
                    () -> ParameterFillerFactory.getBatchSetter(DBType.mysql, expand, recorder(new ArrayList<>())).fill(rowsBad));
            SQLException b = assertThrows(SQLException.class,
                    () -> new ParameterSetter.BatchSetter(expand, recorder(new ArrayList<>())).fill(rowsBad));
            // Both ways must raise the same message, which names the row counted from 1 along with
            // the expected and actual widths.
            assertEquals(b.getMessage(), a.getMessage());
            assertTrue(a.getMessage().startsWith("Parameter incorrect @row2, expert length=" + 2 + " actual="
                    + (expand ? 3 : 1)), a.getMessage());
        }
    }
}
