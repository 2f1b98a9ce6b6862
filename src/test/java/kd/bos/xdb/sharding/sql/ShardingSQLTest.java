package kd.bos.xdb.sharding.sql;

import static kd.bos.xdb.example.XDBExample.ts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.xdb.XDB;
import kd.bos.xdb.example.DdlJobs;
import kd.bos.xdb.example.ExampleSetup;
import kd.bos.xdb.example.XDBExample;
import kd.bos.xdb.exception.UnsupportedStatementException;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.transaction.XDBTransactionHook;

/**
 * The engine's routing of statements over the example's t_order (sharded by month of fdate, rows
 * in 2026-01..03, PK index on fid) and t_order_line (following its order).
 */
class ShardingSQLTest {

    private static final Set<String> ALL = Set.of("t_order$202601", "t_order$202602", "t_order$202603");
    private static final Object JAN = ts("2026-01-05"), FEB = ts("2026-02-03"), MAR = ts("2026-03-14");

    @BeforeAll
    static void fixture() throws Exception {
        ExampleSetup.call(() -> {
            XDBExample.createTables();
            XDBExample.insertRows();
            return null;
        });
    }

    /** Each routed statement as "sql params". */
    private static List<String> route(String sql, Object... params) throws Exception {
        return ExampleSetup.call(() -> XDB.get().extractSQLs(sql, params)).stream()
                .map(si -> si.getSql().replace("/*dialect*/", "").replaceAll("\\s+", " ") + " "
                        + Arrays.toString(si.getParams()))
                .collect(Collectors.toList());
    }

    /** The t_order tables the statements reach. */
    private static Set<String> shards(String sql, Object... params) throws Exception {
        Set<String> ret = new TreeSet<>();
        for (String s : route(sql, params)) {
            Matcher m = Pattern.compile("`(t_order\\$[^`]*)`").matcher(s);
            m.find();
            ret.add(m.group(1));
        }
        return ret;
    }

    /**
     * AND narrows to the shard of its sharding condition, OR of one field reaches the shards of
     * each side (merged into one IN list), OR with another field or not mergeable into one IN list
     * and NOT reach every shard, IN lists (also given as one array parameter) reach their values'
     * shards, and a constant condition reaches no shard (the prototype table) or every shard.
     */
    @Test
    void conditionsPickTheirShards() throws Exception {
        String q = "select fid from t_order where ";
        assertEquals(Set.of("t_order$202601"), shards(q + "fdate = ? and fcustomer = ?", JAN, "bob"));
        assertEquals(List.of("SELECT fid FROM `t_order$202601` WHERE fdate IN (?, ?) [" + JAN + ", " + MAR + "]",
                "SELECT fid FROM `t_order$202603` WHERE fdate IN (?, ?) [" + JAN + ", " + MAR + "]"),
                route(q + "fdate = ? or fdate = ?", JAN, MAR));
        // by primary key, through the PK index
        assertEquals(Set.of("t_order$202601", "t_order$202603"), shards(q + "fid = ? or fid = ?", 1L, 4L));
        assertEquals(ALL, shards(q + "fdate = ? or fcustomer = ?", JAN, "bob"));
        // an OR of one field that is no single IN list cannot narrow (January's rows were lost)
        assertEquals(ALL, shards(q + "fdate = ? or fdate between ? and ?", JAN, FEB, MAR));
        assertEquals(ALL, shards(q + "fdate = ? or fdate = ? and fcustomer = ?", JAN, MAR, "bob"));
        assertEquals(ALL, shards(q + "not (fdate = ?)", JAN));
        assertEquals(List.of("SELECT fid FROM `t_order$202601` WHERE fdate IN (?, ?) [" + JAN + ", " + MAR + "]",
                "SELECT fid FROM `t_order$202603` WHERE fdate IN (?, ?) [" + JAN + ", " + MAR + "]"),
                route(q + "fdate in (?)", (Object) new Object[] { JAN, MAR }));
        assertEquals(Set.of("t_order$202601", "t_order$202603"),
                shards(q + "fdate in ('2026-01-05 10:00:00', ?)", MAR));
        assertEquals(Set.of("t_order$_"), shards(q + "1 = 0"));
        assertEquals(Set.of("t_order$_"), shards(q + "fdate = ? and fdate = ?", JAN, MAR));
        // OR chains ANDed with another condition of the field merge each into an IN list (were the
        // prototype only); a shard one condition misses goes to the prototype, as for "f = ? and f = ?"
        Set<String> jan = Set.of("t_order$202601", "t_order$_");
        assertEquals(jan, shards(q + "fdate = ? and (fdate = ? or fdate = ?)", JAN, JAN, MAR));
        assertEquals(jan, shards(q + "(fdate = ? or fdate = ?) and (fdate = ? or fdate = ?)", JAN, FEB, MAR, JAN));
        assertEquals(ALL, shards(q + "1 = 1"));
    }

    /**
     * Literals become parameters in their place, a collection parameter becomes one per value,
     * and the condition values are found whatever placeholders come before the WHERE (select
     * items, SET, non-condition placeholders) or after it (HAVING).
     */
    @Test
    void parametersStayInStepAroundTheWhere() throws Exception {
        assertEquals(List.of("SELECT fid, ? FROM `t_order$202602` WHERE fdate = ? AND fcustomer = ? "
                + "[x, 2026-02-03 10:00:00, alice]"),
                route("select fid, ? from t_order where fdate = '2026-02-03 10:00:00' and fcustomer = ?", "x",
                        "alice"));
        assertEquals(List.of("SELECT fid FROM `t_order$202602` WHERE fcustomer IN (?, ?) AND fdate = ? [a, b, " + FEB
                + "]"), route("select fid from t_order where fcustomer in (?) and fdate = ?", List.of("a", "b"), FEB));
        assertEquals(Set.of("t_order$202602"), shards(
                "update t_order set fcustomer = ? where famount > ? + 1 and fdate = ?", "x", 5, FEB));
        assertEquals(Set.of("t_order$202602"),
                shards("select fid from t_order where fdate = ? group by fid having fid > ?", FEB, 0));
        assertEquals(List.of(List.of(3L)), ExampleSetup.call(() -> XDBExample
                .rows("select fid from t_order where fdate = ? group by fid having fid > ?", FEB, 0)));
    }

    /**
     * A placeholder bound to a value of another count keeps a shape the statement can run: an
     * empty value leaves an IN list one placeholder (bound to null, as an empty list), a BETWEEN
     * bound keeps its placeholder; an update of the sharding field moves every row of its IN list.
     */
    @Test
    void expandedPlaceholdersKeepTheirConditions() throws Exception {
        SQLExpr in = SQLUtils.toSQLExpr("fid in (?)", DbType.mysql);
        assertNull(SQLUtil.expandInOrLike(in, new Object[0]));
        assertEquals("fid IN (?)", in.toString());
        Object[] range = { JAN, MAR };
        assertSame(range, SQLUtil.expandInOrLike(SQLUtils.toSQLExpr("fdate between ? and ?", DbType.mysql), range));
        try {
            ExampleSetup.call(() -> {
                XDB.get().update("update t_order set fdate = ? where fid in (?, ?)", MAR, 1L, 3L);
                XDBTransactionHook.beforeEnd(false);
                return null;
            });
            assertEquals(List.of(1, 0, 3), List.of(DdlJobs.count("t_order$202601"), DdlJobs.count("t_order$202602"),
                    DdlJobs.count("t_order$202603")));
        } finally {
            fixture();
        }
    }

    /**
     * Tables of one group joined or in a sub-query take the shard of the routed table; an outer
     * join's ON condition does not narrow; a sharded table inside EXISTS of a plain query is
     * routed by its own WHERE.
     */
    @Test
    void joinsAndSubQueriesOfOneGroupShareTheShard() throws Exception {
        assertEquals(List.of("SELECT o.fid, l.fqty FROM `t_order$202602` o JOIN `t_order_line$202602` l "
                + "ON o.fid = l.fid WHERE o.fdate = ? [" + FEB + "]"),
                route("select o.fid, l.fqty from t_order o join t_order_line l on o.fid = l.fid where o.fdate = ?",
                        FEB));
        assertEquals(List.of("SELECT fid FROM `t_order$202602` WHERE fid IN ( SELECT fid FROM `t_order_line$202602` "
                + "WHERE fqty > ? ) AND fdate = ? [1, " + FEB + "]"), route(
                        "select fid from t_order where fid in (select fid from t_order_line where fqty > ?) "
                                + "and fdate = ?", 1, FEB));
        assertEquals(ALL, shards("select o.fid from t_order o left join t_order_line l on o.fid = l.fid "
                + "and o.fdate = ?", FEB));
        assertEquals(List.of("SELECT 1 FROM dual WHERE EXISTS ( SELECT 1 FROM `t_order$202602` WHERE fdate = ? ) ["
                + FEB + "]"), route("select 1 from dual where exists (select 1 from t_order where fdate = ?)", FEB));
    }

    /** Each UNION branch is routed by its own conditions, with its own run of the parameters. */
    @Test
    void unionBranchesRouteOnTheirOwn() throws Exception {
        assertEquals(List.of("SELECT fid FROM `t_order$202601` WHERE fdate = ? [" + JAN + "]",
                "SELECT fid FROM `t_order$202603` WHERE fdate = ? [" + MAR + "]"),
                route("select fid from t_order where fdate = ? union all select fid from t_order where fdate = ? "
                        + "order by fid", JAN, MAR));
        List<String> r = route("select fid from t_order where fdate = ? union select fid from t_order "
                + "where fcustomer = ?", JAN, "bob");
        assertEquals("SELECT fid FROM `t_order$202601` WHERE fdate = ? [" + JAN + "]", r.get(0));
        assertEquals(4, r.size(), r.toString());
    }

    /**
     * Statements the engine cannot route are refused (with unsupported statements ignored, the
     * retry without sharding is refused too instead of retrying itself).
     */
    @Test
    void unsupportedStatementsAreRefused() {
        for (String sql : new String[] { "select fid from t_order where fdate = ?; select 1",
                "select fid from t_order where fdate = ? intersect select fid from t_order where fdate = ?",
                "(select fid from t_order where fdate = ? union select fid from t_order where fdate = ?) "
                        + "union all select fid from t_order where fdate = ?" }) {
            assertThrows(UnsupportedStatementException.class, () -> route(sql, JAN, FEB, MAR), sql);
        }
    }
}
