/*
 * Keeps the entries of the StoreBase API (plain values, counters, maps and lists) as rows of one
 * database table, and runs each operation as its own statements inside a new XDBExternal. The
 * constructor first makes sure the table exists, at most once per process, and purges rows that
 * have expired. Values are serialized, then stored as Base64 text. Reads skip rows whose expiry
 * has passed, while writes overwrite such rows in place. A map is a set of rows that share FKEY,
 * one per field. A list is a single row, read and rewritten whole on every change.
 */
package kd.bos.xdb.eventbus.db;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.eventbus.StoreBase;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.LockCreateTableCall;

/**
 * The event store of a cluster channel in the database, used while Redis is out of service. All
 * entries live in one table, created on first use:
 * <pre>
 * t_xdb_eventstore(FKEY varchar(255), FFIELD varchar(255), FVALUE &lt;text&gt;, FNUM bigint, FEXPIRE bigint,
 *                  primary key (FKEY, FFIELD))
 * </pre>
 * FKEY is the prefixed key; FFIELD is a map field, or a single blank for a plain value or a list.
 * FVALUE holds the Base64 text of a serialized value (a list is stored as one serialized list),
 * FNUM a counter, FEXPIRE the time in milliseconds after which the row counts as gone (0: never).
 */
public class ClusterDBStore extends StoreBase {

    public static final String TABLE = "t_xdb_eventstore";

    /**
     * The field of plain values, counters and lists (one blank: an empty string is null on some
     * databases).
     */
    private static final String NO_FIELD = " ";

    /**
     * Set once ensureTable has run in this process, so later constructions skip both the existence
     * check and the purge; it is volatile because it is read outside the lock.
     */
    private static volatile boolean tableEnsured;

    /**
     * Expiry in seconds of entries written without one.
     */
    private final int timeout;

    /**
     * The constructor needs a reachable database connection, because ensureTable may create the
     * table and delete expired rows before the store is used.
     */
    public ClusterDBStore(String keyPrefix, int timeout) {
        super(keyPrefix);
        this.timeout = timeout;
        ensureTable();
    }

    /**
     * Every statement passes through here: the no-sharding hint is added, then the text is turned
     * into the current database's dialect.
     */
    private static String sql(String sql) {
        return KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
    }

    /**
     * Creates the table when it does not exist, under the per-name lock as the table managers do,
     * and drops expired rows.
     */
    private static void ensureTable() {
        // A fast path without the lock; the same flag is checked again under the lock, so two
        // threads that both see false still create and purge only once.
        if (tableEnsured) {
            return;
        }
        LockCreateTableCall.lockAndCall(TABLE, () -> {
            if (tableEnsured) {
                return;
            }
            // The create statement and the purge each run in their own new XDBExternal, which
            // keeps them apart from any transaction the caller holds.
            if (!XDBConfig.getTableManager().existTable(TABLE)) {
                String create = "create table " + TABLE + " (FKEY varchar(255) not null, FFIELD varchar(255) not null, FVALUE "
                        + textType() + ", FNUM bigint, FEXPIRE bigint, primary key (FKEY, FFIELD))";
                try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.createEventStoreTable")) {
                    xdbe.execute(sql(create));
                }
                XDBConfig.getTableManager().add2Cahce(TABLE);
            }
            try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.eventStorePurge")) {
                // Only rows with a positive FEXPIRE that is already in the past are deleted; rows
                // with FEXPIRE 0 never expire and are kept.
                xdbe.execute(sql("delete from " + TABLE + " where FEXPIRE > 0 and FEXPIRE < ?"), new Object[]{System.currentTimeMillis()});
            }
            tableEnsured = true;
        });
    }

    private static String textType() {
        // Picks a large-text column type for FVALUE from the connection's database type; mysql,
        // for example, gives longtext, and any type not listed gives text.
        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
        switch (dbType) {
            case mysql:
            case tdsql:
            case tidb:
                return "longtext";
            case oracle:
            case dm:
            case yasdb:
            case oceanbase_oracle:
            case hana:
            case derby:
                return "clob";
            case sqlserver:
                return "nvarchar(max)";
            default:
                return "text";
        }
    }

    /**
     * The prefixed key as a string, because the FKEY and FFIELD columns hold text rather than
     * bytes.
     */
    private String storedKey(String key) {
        return new String(encodeKey(key), StandardCharsets.UTF_8);
    }

    private String toText(Object value) {
        byte[] bytes = encode(value);
        return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
    }

    private Object fromText(String text) {
        return text == null ? null : decode(Base64.getDecoder().decode(text));
    }

    /**
     * Turns an expiry in seconds into an absolute time in milliseconds; multiplying by 1000L keeps
     * the arithmetic in long, so 3600 becomes now plus 3,600,000.
     */
    private long expireAt(int seconds) {
        return System.currentTimeMillis() + seconds * 1000L;
    }

    /**
     * Opens a fresh XDBExternal for a single read and passes every result row to rowsReader; an
     * SQLException is rethrown unchecked through ExceptionUtil.wrap.
     */
    private void query(String sql, Object[] params, Consumer<ResultSet> rowsReader) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.eventStoreQuery")) {
            xdbe.query(sql(sql), params, rs -> {
                try {
                    while (rs.next()) {
                        rowsReader.accept(rs);
                    }
                } catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
    }

    private void execute(String sql, Object... params) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.eventStoreExecute")) {
            xdbe.execute(sql(sql), params);
        }
    }

    private static String getString(ResultSet rs, int column) {
        try {
            return rs.getString(column);
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    private static long getLong(ResultSet rs, int column) {
        try {
            return rs.getLong(column);
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * {FVALUE, FNUM} of a live row, or null.
     */
    private Object[] readRow(String key, String field) {
        // The primary key on (FKEY, FFIELD) allows at most one row, so the reference ends up
        // holding either that row or null.
        AtomicReference<Object[]> row = new AtomicReference<>();
        // A row whose expiry has passed reads as missing even though it is still in the table.
        query("select FVALUE, FNUM from " + TABLE + " where FKEY = ? and FFIELD = ? and (FEXPIRE = 0 or FEXPIRE > ?)",
                new Object[]{key, field, System.currentTimeMillis()},
                rs -> row.set(new Object[]{getString(rs, 1), getLong(rs, 2)}));
        return row.get();
    }

    private boolean rowExists(String key, String field) {
        AtomicReference<Boolean> exists = new AtomicReference<>(false);
        // Unlike readRow, expired rows are counted here, so write updates an expired row rather
        // than inserting a duplicate key.
        query("select 1 from " + TABLE + " where FKEY = ? and FFIELD = ?", new Object[]{key, field}, rs -> exists.set(true));
        return exists.get();
    }

    /**
     * Writes a row whole, replacing a row of the same key and field.
     */
    private void write(String key, String field, String value, long num, long expireAt) {
        if (rowExists(key, field)) {
            execute("update " + TABLE + " set FVALUE = ?, FNUM = ?, FEXPIRE = ? where FKEY = ? and FFIELD = ?",
                    value, num, expireAt, key, field);
            return;
        }
        // Another node may insert the same key and field between the check and this insert; the
        // primary key then rejects the insert, and the row is updated instead.
        try {
            execute("insert into " + TABLE + " (FKEY, FFIELD, FVALUE, FNUM, FEXPIRE) values (?, ?, ?, ?, ?)",
                    key, field, value, num, expireAt);
        } catch (RuntimeException e) {
            // Inserted meanwhile by another writer.
            if (!rowExists(key, field)) {
                // If the row is still missing, the insert failed for some other reason, so that
                // error is passed on.
                throw e;
            }
            execute("update " + TABLE + " set FVALUE = ?, FNUM = ?, FEXPIRE = ? where FKEY = ? and FFIELD = ?",
                    value, num, expireAt, key, field);
        }
    }

    /**
     * Adds inc to the counter of key and field (a missing or expired one counts as 0) and returns
     * the new value.
     */
    private long increase(String key, String field, long inc, long expireAt) {
        // A missing or expired counter is first reset to FNUM 0 with a null value, so the update
        // below always starts from a live row.
        if (readRow(key, field) == null) {
            write(key, field, null, 0, expireAt);
        }
        AtomicLong ret = new AtomicLong();
        try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.eventStoreInc")) {
            // The add and the read-back share one XDBExternal; for a missing counter with inc 5,
            // the row is written with 0, updated to 5, and 5 is returned.
            xdbe.execute(sql("update " + TABLE + " set FNUM = FNUM + ?, FEXPIRE = ? where FKEY = ? and FFIELD = ?"),
                    new Object[]{inc, expireAt, key, field});
            xdbe.query(sql("select FNUM from " + TABLE + " where FKEY = ? and FFIELD = ?"), new Object[]{key, field}, rs -> {
                try {
                    if (rs.next()) {
                        // If the row is gone by the time of the select, ret keeps its initial 0.
                        ret.set(rs.getLong(1));
                    }
                } catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
        return ret.get();
    }

    private void touch(String key) {
        // Pushes back the expiry of every row under the key, which is all fields of a map, so a
        // map stays live as a whole whenever one of its fields is written.
        execute("update " + TABLE + " set FEXPIRE = ? where FKEY = ?", expireAt(timeout), key);
    }

    @SuppressWarnings("unchecked")
    private List<Object> readList(String key) {
        // A missing or expired row, or one without a value, gives a new empty list; otherwise a
        // mutable copy is returned that the caller may change before writeList.
        Object[] row = readRow(storedKey(key), NO_FIELD);
        if (row == null || row[0] == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>((List<Object>) fromText((String) row[0]));
    }

    private void writeList(String key, List<Object> list) {
        // The list is copied into an ArrayList so that the stored form always deserializes to that
        // type, and the expiry is renewed on every write.
        write(storedKey(key), NO_FIELD, toText(new ArrayList<>(list)), 0, expireAt(timeout));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String key) {
        Object[] row = readRow(storedKey(key), NO_FIELD);
        // A counter row written by setInc has a null FVALUE, so get on it returns null.
        return row == null ? null : (T) fromText((String) row[0]);
    }

    @Override
    public <T> void set(String key, T value) {
        set(key, value, timeout);
    }

    @Override
    public <T> void set(String key, T value, int expire) {
        write(storedKey(key), NO_FIELD, toText(value), 0, expireAt(expire));
    }

    @Override
    public void setInc(String key, long value) {
        write(storedKey(key), NO_FIELD, null, value, expireAt(timeout));
    }

    @Override
    public long inc(String key, long inc) {
        return inc(key, inc, timeout);
    }

    @Override
    public long inc(String key, long inc, int timeout) {
        return increase(storedKey(key), NO_FIELD, inc, expireAt(timeout));
    }

    @Override
    public long getInc(String key) {
        Object[] row = readRow(storedKey(key), NO_FIELD);
        // FNUM is read with getLong, so a row holding a plain value, whose FNUM is 0, reads as 0,
        // the same as a missing counter.
        return row == null ? 0 : (Long) row[1];
    }

    @Override
    public void remove(String key) {
        execute("delete from " + TABLE + " where FKEY = ?", storedKey(key));
    }

    @Override
    public <T> void mapSet(String type, String field, T value) {
        String key = storedKey(type);
        // Field names are stored with the prefix, like keys; mapGetAll and mapGetAllInc strip it
        // again with decodeKey.
        write(key, storedKey(field), toText(value), 0, expireAt(timeout));
        touch(key);
    }

    @Override
    public <T> void mapMSet(String type, Map<String, T> valueMap) {
        String key = storedKey(type);
        for (Map.Entry<String, T> e : valueMap.entrySet()) {
            // Each field is a separate write; touch then renews every field's expiry at once.
            write(key, storedKey(e.getKey()), toText(e.getValue()), 0, expireAt(timeout));
        }
        touch(key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T mapGet(String type, String field) {
        Object[] row = readRow(storedKey(type), storedKey(field));
        return row == null ? null : (T) fromText((String) row[0]);
    }

    @Override
    public <T> Map<String, T> mapMGet(String type, String... fields) {
        // Each field is read with its own query; a missing or expired field maps to null, and a
        // repeated field name overwrites its earlier entry.
        Map<String, T> ret = new HashMap<>(fields.length);
        for (String field : fields) {
            ret.put(field, mapGet(type, field));
        }
        return ret;
    }

    @Override
    public long mapInc(String type, String field, long v) {
        String key = storedKey(type);
        long ret = increase(key, storedKey(field), v, expireAt(timeout));
        touch(key);
        return ret;
    }

    @Override
    public long mapGetInc(String type, String field) {
        Object[] row = readRow(storedKey(type), storedKey(field));
        return row == null ? 0L : (Long) row[1];
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> Map<String, T> mapGetAll(String type) {
        Map<String, T> ret = new LinkedHashMap<>();
        // The blank field is excluded, so a plain value or list row under the same key is not
        // returned as a map field.
        query("select FFIELD, FVALUE from " + TABLE + " where FKEY = ? and FFIELD <> ? and (FEXPIRE = 0 or FEXPIRE > ?)",
                new Object[]{storedKey(type), NO_FIELD, System.currentTimeMillis()},
                rs -> ret.put(decodeKey(getString(rs, 1).getBytes(StandardCharsets.UTF_8)), (T) fromText(getString(rs, 2))));
        return ret;
    }

    @Override
    public Map<String, Long> mapGetAllInc(String type) {
        Map<String, Long> ret = new LinkedHashMap<>();
        query("select FFIELD, FNUM from " + TABLE + " where FKEY = ? and FFIELD <> ? and (FEXPIRE = 0 or FEXPIRE > ?)",
                new Object[]{storedKey(type), NO_FIELD, System.currentTimeMillis()},
                rs -> ret.put(decodeKey(getString(rs, 1).getBytes(StandardCharsets.UTF_8)), getLong(rs, 2)));
        return ret;
    }

    @Override
    public int mapSize(String type) {
        AtomicLong n = new AtomicLong();
        query("select count(1) from " + TABLE + " where FKEY = ? and FFIELD <> ? and (FEXPIRE = 0 or FEXPIRE > ?)",
                new Object[]{storedKey(type), NO_FIELD, System.currentTimeMillis()}, rs -> n.set(getLong(rs, 1)));
        // The count is cast to int, which is what the StoreBase signature requires.
        return (int) n.get();
    }

    @Override
    public void mapRemove(String type, String field) {
        execute("delete from " + TABLE + " where FKEY = ? and FFIELD = ?", storedKey(type), storedKey(field));
    }

    @Override
    public <T> void listAddLast(String key, T value) {
        List<Object> list = readList(key);
        // Appending is a read-modify-write of the whole list, so the list row's expiry is renewed
        // as well.
        list.add(value);
        writeList(key, list);
    }

    @Override
    public <T> void listAddFirst(String key, T value) {
        List<Object> list = readList(key);
        list.add(0, value);
        writeList(key, list);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> List<T> listGetAll(String key) {
        return (List<T>) readList(key);
    }

    /**
     * The elements from fromIndex up to, not including, toIndex; fromIndex must lie in the list
     * and toIndex be at most its size.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> List<T> listGetRange(String key, int fromIndex, int toIndex) {
        List<Object> list = readList(key);
        int length = list.size();
        // The range is checked against the size read just now; with three elements, 1 to 3 returns
        // two of them, while 3 to 3 or any range on an empty list throws.
        if (fromIndex < 0 || fromIndex > toIndex || fromIndex >= length || toIndex > length) {
            throw new KDException(BosErrorCode.paramError,
                    String.format("DBStore listGetRange invalid range from index %s to index %s", fromIndex, toIndex));
        }
        return new ArrayList<>((List<T>) list.subList(fromIndex, toIndex));
    }

    @Override
    public int listSize(String key) {
        return readList(key).size();
    }

    @Override
    public <T> void listRemove(String key, T value) {
        List<Object> list = readList(key);
        // Only the first element equal to value is removed, and the row is rewritten only if
        // something was actually removed.
        if (list.remove(value)) {
            writeList(key, list);
        }
    }

    @Override
    public <T> boolean listContains(String key, T value) {
        return readList(key).contains(value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T listGetFirst(String key) {
        List<Object> list = readList(key);
        // An empty or missing list gives null rather than an exception.
        return list.isEmpty() ? null : (T) list.get(0);
    }
}
