/*
 * Binds Java values to PreparedStatement placeholders by choosing a ParameterSetter subclass for
 * each value's class; each subclass overrides doSet with one JDBC setter call or a small
 * conversion. getSetter finds the setter through fixed type checks first, then through a
 * class-keyed cache that it fills by walking superclasses. fill binds one parameter list and can
 * expand arrays and iterables into one placeholder per element for IN lists. BatchSetter does the
 * same row by row and remembers each placeholder's setter from the first row. Without expansion,
 * an array or iterable goes to ArraySetter, which binds it as a single database-specific array,
 * table-valued parameter or comma-joined string, chosen by getDBType.
 */
package kd.bos.xdb;

import com.microsoft.sqlserver.jdbc.SQLServerDataTable;
import com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement;

import dm.jdbc.driver.DmdbArray;
import dm.jdbc.driver.DmdbConnection;
import dm.jdbc.driver.DmdbPreparedStatement;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.sharding.KSQLTimePatternFormatter;
import kd.bos.xdb.util.InParamComparator;
import kd.bos.xdb.util.Pair;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * sql语句占位符的参数设置
 */
public abstract class ParameterSetter {

    /**
     * Binds o at the 1-based index i. sqlType is a java.sql.Types hint that only ArraySetter
     * reads, and Types.OTHER means no hint was given; StringSetter passes it on to the date
     * setter.
     */
    protected abstract void doSet(PreparedStatement stmt, Object o, int i, int sqlType) throws SQLException;

    /**
     * 设置单个参数（常规操作）
     *
     * @param stmt {@link PreparedStatement}
     * @param o    参数
     * @param i    参数索引
     * @throws SQLException
     */
    public static void set(PreparedStatement stmt, Object o, int i) throws SQLException {
        // A null value resolves through Object.class to ObjectSetter, so it is bound with
        // setObject(i, null).
        getSetter(o == null ? Object.class : o.getClass()).doSet(stmt, o, i, Types.OTHER);
    }

    /**
     * Works like the three-argument form but forwards sqlType, which lets ArraySetter choose its
     * table type from the hint instead of from the element class.
     */
    public static void set(PreparedStatement stmt, Object o, int i, int sqlType) throws SQLException {
        getSetter(o == null ? Object.class : o.getClass()).doSet(stmt, o, i, sqlType);
    }

    /**
     * 批量设置参数
     *
     * @param expand         是否展开参数（对IN形式的参数有效）
     * @param ps             PreparedStatement
     * @param paramsCltction 每项都是一组参数
     * @throws SQLException
     */
    public static void fillBatch(boolean expand, PreparedStatement ps, List<Object[]> paramsCltction) throws SQLException {
        // Each call creates a new BatchSetter, so setters are cached only across the rows of this
        // one list, and every row ends with addBatch.
        new BatchSetter(expand, ps).fill(paramsCltction);
    }

    /**
     * 设置参数
     *
     * @param expand 是否展开参数（对IN形式的参数有效）
     * @param ps     PreparedStatement
     * @param params 参数列表
     * @throws SQLException
     */
    public static void fill(boolean expand, PreparedStatement ps, Object... params) throws SQLException {
        // A null or empty params binds nothing and leaves the statement unchanged.
        if (params == null || params.length <= 0) return;
        // i is the next 1-based placeholder index; in expand mode it can move forward by more than
        // one for a single parameter.
        int i = 1;
        // sql in 类型的扩展模式
        if (expand) {
            for (Object obj : params) {
                if (obj == null) {
                    ps.setObject(i++, null);
                } else {
                    // setExpand returns the index after the last placeholder it bound. Example:
                    // params ("a", new Integer[]{1, 2, 3}, null) bind "a" at 1, the three elements
                    // at 2, 3 and 4, and null at 5.
                    i = setExpand(ps, obj, i, null).getKey();
                }
            }
        } else {
            for (Object obj : params) {
                // Without expansion each parameter takes exactly one placeholder, and an array or
                // iterable other than byte[] and Byte[] is bound whole by ArraySetter.
                if (obj == null)
                    ps.setObject(i++, null);
                else
                    set(ps, obj, i++);
            }
        }
    }

    /**
     * sql in 类型的参数设置 <br/>
     * in 参数可以为单值、集合、数组
     *
     * @param ps     PreparedStatement
     * @param obj    参数，数组或集合会展开设置
     * @param i      最新参数索引
     * @param setter 参数设置器
     * @return 最新下标和参数设置器
     * @throws SQLException SQL异常
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Pair<Integer, ParameterSetter> setExpand(PreparedStatement ps, Object obj, int i, ParameterSetter setter) throws SQLException {
        Class<?> cls = obj.getClass();
        // byte[] is excluded here, so binary data is bound as one value and is not split into one
        // placeholder per byte.
        if (cls.isArray() && cls != byte[].class) {
            int n = Array.getLength(obj);
            for (int j = 0; j < n; j++) {
                Object value = Array.get(obj, j);
                // Null elements are bound directly and play no part in choosing the setter.
                if (value == null) {
                    ps.setObject(i++, null);
                    continue;
                }
                // The setter comes from the caller or from the first non-null element and is then
                // reused for every later element, so all elements must suit that one setter.
                if (setter == null) {
                    setter = getSetter(value.getClass());
                }
                setter.doSet(ps, value, i++, Types.OTHER);
            }
        } else if (Iterable.class.isAssignableFrom(cls)) {
            // An Iterable is walked the same way as an array, in its own iteration order.
            Iterator iter = ((Iterable) obj).iterator();
            while (iter.hasNext()) {
                Object value = iter.next();
                if (value == null) {
                    ps.setObject(i++, null);
                    continue;
                }
                if (setter == null) {
                    setter = getSetter(value.getClass());
                }
                setter.doSet(ps, value, i++, Types.OTHER);
            }
        } else {
            // A scalar takes exactly one placeholder, using the passed setter when there is one.
            if (setter == null) {
                setter = getSetter(cls);
            }
            setter.doSet(ps, obj, i++, Types.OTHER);
        }
        // The pair holds the next free index and the setter used. The setter stays null when every
        // element was null, and for an empty container the index comes back unchanged.
        return new Pair<Integer, ParameterSetter>(i, setter);
    }

    /**
     * Maps classes to setters. The static block seeds it and getSetter adds to it at run time from
     * whatever thread is binding, hence a ConcurrentHashMap.
     */
    private static final Map<Class<?>, ParameterSetter> setterCache = new ConcurrentHashMap<Class<?>, ParameterSetter>();
    /**
     * The setter instances hold no state, so one shared instance of each kind serves every call.
     */
    private static final SelfSetParameterSetter selfSetter = new SelfSetParameterSetter();
    private static final ObjectSetter objectSetter = new ObjectSetter();
    private static final BytesSetter bytesSetter = new BytesSetter();
    private static final ArraySetter arraySetter = new ArraySetter();
    private static final StringSetter stringSetter = new StringSetter();
    private static final BigDecimalSetter bigDecimalSetter = new BigDecimalSetter();
    private static final DateSetter dateSetter = new DateSetter();
    private static final TimestampSetter timestampSetter = new TimestampSetter();
    private static final BooleanSetter booleanSetter = new BooleanSetter();

    static {
        // Byte, Double, Float, Short and BigInteger (and the matching primitives) reach their
        // setters only through this map, because getSetter's direct checks do not cover them.
        ByteSetter byteSetter = new ByteSetter();
        setterCache.put(Byte.class, byteSetter);
        setterCache.put(byte.class, byteSetter);
        setterCache.put(Date.class, dateSetter);
        setterCache.put(java.sql.Date.class, dateSetter);
        setterCache.put(Timestamp.class, timestampSetter);
        setterCache.put(Boolean.class, booleanSetter);
        setterCache.put(boolean.class, booleanSetter);
        DoubleSetter doubleSetter = new DoubleSetter();
        setterCache.put(Double.class, doubleSetter);
        setterCache.put(double.class, doubleSetter);
        FloatSetter floatSetter = new FloatSetter();
        setterCache.put(Float.class, floatSetter);
        setterCache.put(float.class, floatSetter);
        ShortSetter shortSetter = new ShortSetter();
        setterCache.put(Short.class, shortSetter);
        setterCache.put(short.class, shortSetter);
        setterCache.put(Object.class, objectSetter);
        setterCache.put(Integer.class, objectSetter);
        setterCache.put(int.class, objectSetter);
        setterCache.put(Long.class, objectSetter);
        setterCache.put(long.class, objectSetter);
        setterCache.put(char.class, stringSetter);
        setterCache.put(Character.class, stringSetter);
        setterCache.put(String.class, stringSetter);
        setterCache.put(Enum.class, stringSetter);
        setterCache.put(BigDecimal.class, bigDecimalSetter);
        setterCache.put(BigInteger.class, new BigIntegerSetter());
    }

    private static ParameterSetter getSetter(Class<?> cls) {
        // Resolution order matters: Timestamp is matched before the general Date check, and any
        // Enum subclass maps to StringSetter. Then come SelfSetParameter, byte arrays, and other
        // arrays and iterables; only classes left after that reach the cache.
        if (cls == Long.class || cls == Integer.class || cls == long.class || cls == int.class || cls == Object.class) return objectSetter;
        else if (cls == String.class || cls == Character.class || cls == char.class || Enum.class.isAssignableFrom(cls)) return stringSetter;
        else if (cls == BigDecimal.class) return bigDecimalSetter;
        else if (cls == Boolean.class || cls == boolean.class) return booleanSetter;
        else if (cls == Timestamp.class) return timestampSetter;
        else if (java.util.Date.class.isAssignableFrom(cls)) return dateSetter;//其实涵盖上面timestamp了
        else if (SelfSetParameter.class.isAssignableFrom(cls)) return selfSetter;
        else if (cls == byte[].class || cls == Byte[].class) return bytesSetter;
        else if (cls.isArray() || Iterable.class.isAssignableFrom(cls)) return arraySetter;
        // 其余类型按父类查找已缓存的设置器，找不到则按Object处理
        ParameterSetter ps = setterCache.get(cls);
        // On a miss the superclass chain is walked, and the first cached ancestor's setter is
        // stored for this class too, so the walk happens once per class. Example: a class that
        // directly extends Object finds Object's entry and is cached as ObjectSetter.
        if (ps == null) {
            Class<?> pcls = cls.getSuperclass();
            while (pcls != null) {
                ps = setterCache.get(pcls);
                if (ps != null) {
                    setterCache.put(pcls, ps);
                    setterCache.put(cls, ps);
                    break;
                }
                pcls = pcls.getSuperclass();
            }
            // A class whose chain holds no cached entry falls back to ObjectSetter, which is
            // cached so the next lookup is a direct hit.
            if (ps == null) {
                setterCache.put(cls, ps = objectSetter);
            }
        }
        return ps;
    }

    /**
     * 用户自设置参数器
     *
     */
    static class SelfSetParameterSetter extends ParameterSetter {

        /**
         * Hands the statement and index to the value itself, so the SelfSetParameter
         * implementation decides how it is bound; sqlType is ignored.
         */
        @Override
        protected void doSet(PreparedStatement stmt, Object o, int i, int sqlType) throws SQLException {
            ((SelfSetParameter) o).setValue(stmt, i);
        }
    }

    /**
     * 布尔参数设置器
     *
     */
    static class BooleanSetter extends ParameterSetter {

        /**
         * Booleans are bound as the strings "1" and "0" through setString, not with setBoolean,
         * and any value that is not a Boolean is bound as "0".
         */
        @Override
        protected void doSet(PreparedStatement stmt, Object o, int i, int sqlType) throws SQLException {
            String s;
            if (o instanceof Boolean) {
                s = ((Boolean) o) ? "1" : "0";
            } else s = "0";
            stmt.setString(i, s);
        }
    }

    /**
     * Short参数设置器
     *
     */
    static class ShortSetter extends ParameterSetter {
        /**
         * Unboxes the value, so o must be a Short; getSetter reaches this setter for Short and
         * short through the cache.
         */
        @Override
        protected void doSet(PreparedStatement stmt, Object o, int i, int sqlType) throws SQLException {
            stmt.setShort(i, (Short) o);
        }
    }

    /**
     * Int参数设置器
     *
     */
    static class IntSetter extends ParameterSetter {
        @Override
        protected void doSet(PreparedStatement stmt, Object o, int i, int sqlType) throws SQLException {
            stmt.setInt(i, (Integer) o);
        }
    }

    /**
     * String参数设置器
     *
     */
    static class StringSetter extends ParameterSetter {
        @Override
        protected void doSet(PreparedStatement stmt, Object o, int i, int sqlType) throws SQLException {
            // String.valueOf turns Character and Enum values, which getSetter also routes here,
            // into their string form.
            String s = o == null ? null : String.valueOf(o);
            // 按配置以空格代替空字符串
            if (o != null && s.length() == 0 && XDBConfig.get().isSpaceAsEmptyString()) {
                s = " ";
            }
            // With the KSQL time pattern option on, a non-empty string that
            // KSQLTimePatternFormatter recognises is converted to a date and bound as a Timestamp
            // through DateSetter; every other string goes through setString.
            if (XDBConfig.isParamWithKSQLTimePattern()) {
                if (o != null && s.length() > 0) {
                    KSQLTimePatternFormatter ksqlTimePatternFormatter = new KSQLTimePatternFormatter(s);
                    if (ksqlTimePatternFormatter.isKSQLTimePattern()) {
                        o = ksqlTimePatternFormatter.getKSQLTimePatternToDate();
                        // 符合KSQL时间格式的字符串按日期设置
                        dateSetter.doSet(stmt, o, i, sqlType);
                    } else {
                        stmt.setString(i, s);
                    }
                } else {
                    stmt.setString(i, s);
                }
            } else {
                stmt.setString(i, s);
            }
        }
    }

    /**
     * BigInteger参数设置器
     *
     */
    static class BigIntegerSetter extends ParameterSetter {
        @Override
        protected void doSet(PreparedStatement stmt, Object o, int i, int sqlType) throws SQLException {
            // longValue keeps only the low 64 bits, so a BigInteger outside the long range is
            // bound as a wrapped value.
            stmt.setLong(i, ((BigInteger) o).longValue());
        }
    }

    /**
     * BigDecimal参数设置器
     *
     */
    static class BigDecimalSetter extends ParameterSetter {
        @Override
        protected void doSet(PreparedStatement stmt, Object o, int i, int sqlType) throws SQLException {
            stmt.setBigDecimal(i, (BigDecimal) o);
        }
    }

    /**
     * Double参数设置器
     *
     */
    static class DoubleSetter extends ParameterSetter {
        @Override
        protected void doSet(PreparedStatement stmt, Object o, int i, int sqlType) throws SQLException {
            stmt.setDouble(i, (Double) o);
        }
    }

    /**
     * Float参数设置器
     *
     */
    static class FloatSetter extends ParameterSetter {
        @Override
        protected void doSet(PreparedStatement stmt, Object o, int i, int sqlType) throws SQLException {
            stmt.setFloat(i, (Float) o);
        }
    }

    /**
     * Date参数设置器
     *
     */
    static class DateSetter extends ParameterSetter {
        @Override
        protected void doSet(PreparedStatement stmt, Object o, int i, int sqlType) throws SQLException {
            // Any java.util.Date, including java.sql.Date, is rebuilt as a Timestamp from its
            // millisecond value, so the time of day is kept.
            stmt.setTimestamp(i, new Timestamp(((java.util.Date) o).getTime()));
        }
    }

    /**
     * Timestamp参数设置器
     *
     */
    static class TimestampSetter extends ParameterSetter {
        @Override
        protected void doSet(PreparedStatement stmt, Object o, int i, int sqlType) throws SQLException {
            stmt.setTimestamp(i, (Timestamp) o);
        }
    }

    /**
     * Byte参数设置器
     *
     */
    static class ByteSetter extends ParameterSetter {
        @Override
        protected void doSet(PreparedStatement stmt, Object o, int i, int sqlType) throws SQLException {
            stmt.setByte(i, (Byte) o);
        }
    }

    /**
     * byte[]参数设置器
     *
     */
    static class BytesSetter extends ParameterSetter {
        @Override
        protected void doSet(PreparedStatement stmt, Object o, int i, int sqlType) throws SQLException {
            // A boxed Byte[] is copied element by element into a primitive byte[], because
            // setBytes accepts only byte[].
            if (o.getClass() == Byte[].class) {
                int len = ((Byte[]) o).length;
                byte[] bytes = new byte[len];
                for (int j = 0; j < len; j++)
                    bytes[j] = ((Byte[]) o)[j];
                stmt.setBytes(i, bytes);
            } else
                stmt.setBytes(i, (byte[]) o);
        }
    }

    /**
     * Object参数设置器
     *
     */
    static class ObjectSetter extends ParameterSetter {
        @Override
        protected void doSet(PreparedStatement stmt, Object o, int i, int sqlType) throws SQLException {
            // Leaves the SQL type mapping of Integer, Long, null and any unmatched class to the
            // JDBC driver.
            stmt.setObject(i, o);
        }
    }

    /**
     * 数组参数设置器
     *
     */
    static class ArraySetter extends ParameterSetter {
        /**
         * First turns o into an Object[] and then binds it as a single parameter, in a form that
         * depends on the database behind the statement's connection.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void doSet(PreparedStatement stmt, Object o, int i, int sqlType) throws SQLException {
            if (o == null) {
                stmt.setObject(i, null);
                return;
            }
            Class<?> type = null;
            Object[] params = null;
            if (o.getClass().isArray()) {
                type = o.getClass().getComponentType();
                // An Object[] is used as is. Any other array, including String[] and primitive
                // arrays, is copied through reflection, which boxes primitive elements, and its
                // component type is kept for type inference.
                if (type == Object.class) {
                    params = (Object[]) o;
                } else {
                    int c = Array.getLength(o);
                    params = new Object[c];
                    for (int j = 0; j < c; j++) {
                        params[j] = Array.get(o, j);
                    }
                }
            } else if (o instanceof Iterable) {
                // For a Collection or a plain Iterable, type stays null, so the table type is
                // later inferred from the first non-null element.
                if (o instanceof Collection) {
                    params = ((Collection) o).toArray();
                } else {
                    int c = 0;
                    List<Object> list = new LinkedList<Object>();
                    Iterator iter = ((Iterable) o).iterator();
                    while (iter.hasNext()) {
                        list.add(iter.next());
                        c++;
                    }
                    params = new Object[c];
                    list.toArray(params);
                }
            } else {
                // A scalar becomes a one-element array.
                params = new Object[]{o};
            }
            Connection con = stmt.getConnection();
            DBType dbType = getDBType(con);
            // MySQL gets no array binding: the values are joined with commas into one string, so
            // {1, 2, 3} becomes "1,2,3".
            if (dbType == DBType.mysql) {
                // mysql以逗号拼接成字符串：'值1,值2,值3'
                StringBuilder sb = new StringBuilder(params.length * 19);
                for (Object p : params) {
                    sb.append(p).append(',');
                }
                // Drops the trailing comma. The length check keeps an empty input from setting a
                // negative length, so it is bound as the empty string.
                if (sb.length() > 0)
                    sb.setLength(sb.length() - 1);
                stmt.setObject(i, sb.toString());
            } else {
                String typeName = null;
                // An explicit sqlType hint picks the table type: integer types give UDT_INTTABLE,
                // VARCHAR gives UDT_VARCHARTABLE and NVARCHAR gives UDT_NVARCHARTABLE. Any other
                // hint falls through to inference.
                if (sqlType != Types.OTHER) {
                    if (sqlType == Types.BIGINT || sqlType == Types.INTEGER || sqlType == Types.SMALLINT || sqlType == Types.TINYINT) {
                        typeName = "UDT_INTTABLE";
                    } else if (sqlType == Types.VARCHAR) {
                        typeName = "UDT_VARCHARTABLE";
                    } else if (sqlType == Types.NVARCHAR) {
                        typeName = "UDT_NVARCHARTABLE";
                    }
                }
                // Without a usable hint, an Object or unknown element type is replaced by the
                // class of the first non-null element. Numeric types (any Number, int or long)
                // choose UDT_INTTABLE, and everything else, including an all-null input, gets
                // UDT_NVARCHARTABLE. Example: new Long[]{5L, 7L} gives UDT_INTTABLE, and a List of
                // Strings gives UDT_NVARCHARTABLE.
                if (typeName == null) {
                    if (type == null || type == Object.class) {
                        for (Object v : params) {
                            if (v != null) {
                                type = v.getClass();
                                break;
                            }
                        }
                    }
                    typeName = "UDT_NVARCHARTABLE";
                    if (type != null && (Number.class.isAssignableFrom(type)
                            || type == int.class
                            || type == long.class)) {
                        typeName = "UDT_INTTABLE";
                    }
                }
                InParamComparator.trySort(params);
                // Oracle and DM build a driver array from a descriptor looked up by typeName, so a
                // collection type with that name has to exist in the database.
                if (dbType == DBType.oracle) {
                    OracleConnection ocon = con.unwrap(OracleConnection.class);
                    ArrayDescriptor des = ArrayDescriptor.createDescriptor(typeName, ocon);
                    stmt.unwrap(OraclePreparedStatement.class).setARRAY(i, new ARRAY(des, ocon, params));
                } else if (dbType == DBType.dm) {
                    DmdbConnection ocon = con.unwrap(DmdbConnection.class);
                    dm.jdbc.desc.ArrayDescriptor des = new dm.jdbc.desc.ArrayDescriptor(typeName, ocon);
                    stmt.unwrap(DmdbPreparedStatement.class).setArray(i, new DmdbArray(des, ocon, params));
                } else if (dbType == DBType.postgresql) {
                    // PostgreSQL binds the original o with Types.ARRAY and leaves the conversion
                    // to the driver.
                    stmt.setObject(i, o, Types.ARRAY);
                } else if (dbType == DBType.sqlserver) {
                    // SQL Server receives a table-valued parameter named typeName with one column,
                    // fid, and one row per value. The column type is the sqlType hint when given,
                    // otherwise BIGINT for UDT_INTTABLE and NVARCHAR for anything else.
                    SQLServerDataTable dataTable = new SQLServerDataTable();
                    // 设置 TVP 名称
                    dataTable.setTvpName(typeName);
                    // 添加列定义
                    dataTable.addColumnMetadata("fid", sqlType != Types.OTHER ? sqlType
                            : "UDT_INTTABLE".equals(typeName) ? Types.BIGINT : Types.NVARCHAR);
                    for (Object val : params) {
                        dataTable.addRow(new Object[]{val});
                    }
                    // 在PreparedStatement中设置参数
                    stmt.unwrap(SQLServerPreparedStatement.class).setObject(i, dataTable);
                } else {
                    // Other databases use the standard createArrayOf, with typeName as the SQL
                    // type name.
                    java.sql.Array array = stmt.getConnection().createArrayOf(typeName, params);
                    stmt.setArray(i, array);
                }
            }
        }
    }

    /**
     * 获取JDBC数据库类型
     *
     * @param con JDBC连接对象
     * @return DBType
     * @throws SQLException 异常
     */
    public static DBType getDBType(Connection con) throws SQLException {
        // Matches substrings of the lower-cased product name, so the order of the tests matters:
        // oceanbase_oracle is tested before oracle and gs100 before gs, because each of the first
        // names contains the second. A name that matches none of them raises an exception.
        String dbType = con.getMetaData().getDatabaseProductName().toLowerCase();
        if (dbType.indexOf("postgresql") != -1)
            return DBType.postgresql;
        if (dbType.indexOf("mysql") != -1 || dbType.indexOf("mariadb") != -1)
            return DBType.mysql;
        if (dbType.indexOf("oceanbase_oracle") != -1)
            return DBType.oceanbase_oracle;
        if (dbType.indexOf("oracle") != -1)
            return DBType.oracle;
        if (dbType.indexOf("sqlserver") != -1 || dbType.indexOf("microsoft") != -1)
            return DBType.sqlserver;
        if (dbType.indexOf("dm") != -1)
            return DBType.dm;
        if (dbType.indexOf("gs100") != -1 || dbType.indexOf("zenith") != -1)
            return DBType.gs100;
        if (dbType.indexOf("gs") != -1)
            return DBType.gs;
        if (dbType.indexOf("hdb") != -1 || dbType.indexOf("hana") != -1)
            return DBType.hana;
        if (dbType.indexOf("clickhouse") != -1)
            return DBType.clickhouse;
        throw ExceptionUtil.wrap(BosRes.get("bos-xdb", "ParameterSetter_0", "不支持数据库类型:{0}。", new Object[]{dbType}));
    }

    /**
     * 批量设置参数
     *
     */
    public static final class BatchSetter {
        private final boolean expand;
        private final PreparedStatement ps;
        /**
         * Holds one setter per placeholder position; it is built on the first row and reused for
         * the rest. N is the placeholder count fixed by that first row, and row counts the rows
         * for error messages.
         */
        private ParameterSetter[] setterCache;
        private int N = -1;
        private int row = 0;

        public BatchSetter(boolean expand, PreparedStatement ps) {
            this.expand = expand;
            this.ps = ps;
        }

        /**
         * Binds one row and adds it to the batch. It can be called repeatedly and mixed with the
         * list form, and all calls share the same cache.
         */
        public void fill(Object[] params) throws SQLException {
            if (expand)
                setExpand(params);
            else
                set(params);
        }

        public void fill(List<Object[]> paramsList) throws SQLException {
            if (expand) {
                for (Object[] params : paramsList) {
                    setExpand(params);
                }
            } else {
                for (Object[] params : paramsList) {
                    set(params);
                }
            }
        }

        private void set(Object[] params) throws SQLException {
            row++;
            // The first row fixes N, and every later row must have the same length, otherwise
            // SQLException is thrown before any of that row's values are bound.
            if (setterCache == null) {
                N = params.length;
                setterCache = new ParameterSetter[N];
            } else if (N != params.length) {
                throw new SQLException("Parameter incorrect @row" + row + ", expert length=" + N + " actual=" + params.length + ": " + Arrays.deepToString(params));
            }
            for (int i = 0; i < N; i++) {
                Object value = params[i];
                if (value == null) {
                    // Null is bound as Types.NULL. A column whose first
                    // value is null gets its setter from the first later non-null value.
                    ps.setNull(i + 1, Types.NULL);
                    continue;
                }
                ParameterSetter setter = setterCache[i];
                if (setter == null) {
                    // The setter comes from the first non-null value in each column and is reused,
                    // so later values in that column must suit it.
                    setter = setterCache[i] = getSetter(value.getClass());
                }
                setter.doSet(ps, value, i + 1, Types.OTHER);
            }
            // addBatch runs only after every placeholder in the row is bound.
            ps.addBatch();
        }

        private void setExpand(Object[] params) throws SQLException {
            row++;
            if (setterCache == null) {
                // On the first row the setter found for each parameter is stored at its 0-based
                // starting position, and positions filled by the rest of an expanded array stay
                // null. Example: ("x", List.of(1, 2)) binds indexes 1 to 3 and gives N = 3 with
                // setters [StringSetter, ObjectSetter, null].
                Map<Integer, ParameterSetter> setterMap = new HashMap<Integer, ParameterSetter>(params.length);
                // 首次，设置参数，并缓存参数索引对应的解析器
                int i = 1;
                for (Object value : params) {
                    if (value == null) {
                        ps.setNull(i++, Types.NULL);
                    } else {
                        Pair<Integer, ParameterSetter> setPair = ParameterSetter.setExpand(ps, value, i, null);
                        setterMap.put(i - 1, setPair.getValue());
                        i = setPair.getKey();
                    }
                }
                // N is the number of placeholders bound, the next free index minus one.
                N = i - 1;
                setterCache = new ParameterSetter[N];
                for (i = 0; i < N; i++) {
                    setterCache[i] = setterMap.get(i);
                }
            } else {
                // 第二次起，直接使用缓存的参数解析器，提升速度
                int i = 1;
                for (Object value : params) {
                    if (value == null) {
                        ps.setNull(i++, Types.NULL);
                    } else {
                        // Later rows look up the setter by each parameter's starting position,
                        // which lines up with the first row only while earlier parameters expand
                        // to the same counts.
                        ParameterSetter setter = setterCache[i - 1];
                        Pair<Integer, ParameterSetter> setPair = ParameterSetter.setExpand(ps, value, i, setter);
                        // A position that was null in every earlier row takes the setter found
                        // now.
                        if (setter == null)
                            setterCache[i - 1] = setPair.getValue();
                        i = setPair.getKey();
                    }
                }
                // A row that expands to a different placeholder count than the first row is
                // rejected after its values are bound but before addBatch.
                if (N != i - 1)
                    throw new SQLException("Parameter incorrect @row" + row + ", expert length=" + N + " actual=" + (i - 1) + ": " + Arrays.deepToString(params));
            }
            ps.addBatch();
        }
    }

}
