package kd.bos.xdb.parameter;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.parameter.batch.AbstractBatchFiller;
import kd.bos.xdb.parameter.common.ArrayFiller;
import kd.bos.xdb.sharding.KSQLTimePatternFormatter;

/**
 * The parameter fillers of one database type. A filler is chosen by the class of each value and
 * binds it the way ParameterSetter does; array and collection values bound to one placeholder go
 * through ArrayFiller, which turns them into the database's array or table type.
 */
public final class ParameterFillerFactory {

    private static final Map<DBType, ParameterFillerFactory> factories = new ConcurrentHashMap<>();

    public static ParameterFillerFactory get(DBType dbType) {
        return factories.computeIfAbsent(dbType, ParameterFillerFactory::new);
    }

    /**
     * @param expand true to spread array and collection values over one placeholder per element
     *               (IN lists)
     */
    public static AbstractBatchFiller getBatchSetter(DBType dbType, boolean expand, PreparedStatement ps) {
        ParameterFillerFactory factory = get(dbType);
        return expand ? new ExpandBatchFiller(factory, ps) : new PlainBatchFiller(factory, ps);
    }

    private final ParameterFiller objectFiller = filler(PreparedStatement::setObject);
    private final ParameterFiller stringFiller = new StringFiller();
    private final ParameterFiller bigDecimalFiller = filler((stmt, index, value) -> stmt.setBigDecimal(index, (BigDecimal) value));
    /**
     * Booleans are bound as the strings "1" and "0".
     */
    private final ParameterFiller booleanFiller = filler((stmt, index, value) -> stmt.setString(index,
            Boolean.TRUE.equals(value) ? "1" : "0"));
    private final ParameterFiller timestampFiller = filler((stmt, index, value) -> stmt.setTimestamp(index, (Timestamp) value));
    /**
     * Every java.util.Date is bound as a Timestamp, keeping the time of day.
     */
    private final ParameterFiller dateFiller = filler((stmt, index, value) -> stmt.setTimestamp(index,
            new Timestamp(((java.util.Date) value).getTime())));
    private final ParameterFiller selfSetFiller = filler((stmt, index, value) -> ((SelfSetParameter) value).setValue(stmt, index));
    private final ParameterFiller bytesFiller = new BytesFiller();
    private final ParameterFiller arrayFiller = new ArrayFiller();
    /**
     * Fillers by class, for the classes not matched by the checks in getFiller. Only ever added to.
     */
    private final Map<Class<?>, ParameterFiller> fillerCache = new ConcurrentHashMap<>();

    private ParameterFillerFactory(DBType dbType) {
        ParameterFiller byteFiller = filler((stmt, index, value) -> stmt.setByte(index, (Byte) value));
        fillerCache.put(Byte.class, byteFiller);
        fillerCache.put(byte.class, byteFiller);
        ParameterFiller shortFiller = filler((stmt, index, value) -> stmt.setShort(index, (Short) value));
        fillerCache.put(Short.class, shortFiller);
        fillerCache.put(short.class, shortFiller);
        ParameterFiller doubleFiller = filler((stmt, index, value) -> stmt.setDouble(index, (Double) value));
        fillerCache.put(Double.class, doubleFiller);
        fillerCache.put(double.class, doubleFiller);
        ParameterFiller floatFiller = filler((stmt, index, value) -> stmt.setFloat(index, (Float) value));
        fillerCache.put(Float.class, floatFiller);
        fillerCache.put(float.class, floatFiller);
        // Bound as a long, like ParameterSetter: only values in the long range keep their value.
        fillerCache.put(BigInteger.class,
                filler((stmt, index, value) -> stmt.setLong(index, ((BigInteger) value).longValue())));
    }

    /**
     * One call on the statement that binds a value.
     */
    private interface Setter {
        void set(PreparedStatement stmt, int index, Object value) throws SQLException;
    }

    /**
     * A filler that binds every value with the setter, whatever the SQL type.
     */
    private static ParameterFiller filler(Setter setter) {
        return new ParameterFiller() {
            @Override
            public void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException {
                setter.set(stmt, index, value);
            }
        };
    }

    /**
     * Binds params from placeholder 1 on. A null or empty params binds nothing.
     *
     * @param expand true to spread array and collection values over one placeholder per element
     */
    public void fill(boolean expand, PreparedStatement ps, Object... params) throws SQLException {
        if (params == null || params.length == 0) {
            return;
        }
        int i = 1;
        for (Object value : params) {
            if (value == null) {
                ps.setObject(i++, null);
            } else if (expand) {
                i = fillExpand(ps, value, i, null).next;
            } else {
                getFiller(value.getClass()).doFill(ps, value, i++, Types.OTHER);
            }
        }
    }

    public ParameterFiller getFiller(Class<?> cls) {
        // Timestamp before Date, since it is a Date; byte[] and Byte[] before the other arrays.
        if (cls == Long.class || cls == Integer.class || cls == long.class || cls == int.class || cls == Object.class) {
            return objectFiller;
        } else if (cls == String.class || cls == Character.class || cls == char.class || Enum.class.isAssignableFrom(cls)) {
            return stringFiller;
        } else if (cls == BigDecimal.class) {
            return bigDecimalFiller;
        } else if (cls == Boolean.class || cls == boolean.class) {
            return booleanFiller;
        } else if (cls == Timestamp.class) {
            return timestampFiller;
        } else if (java.util.Date.class.isAssignableFrom(cls)) {
            return dateFiller;
        } else if (SelfSetParameter.class.isAssignableFrom(cls)) {
            return selfSetFiller;
        } else if (cls == byte[].class || cls == Byte[].class) {
            return bytesFiller;
        } else if (cls.isArray() || Iterable.class.isAssignableFrom(cls)) {
            return arrayFiller;
        }
        ParameterFiller filler = fillerCache.get(cls);
        if (filler == null) {
            // The superclass chain decides; a class with no known ancestor is bound by setObject.
            for (Class<?> p = cls.getSuperclass(); p != null && filler == null; p = p.getSuperclass()) {
                filler = fillerCache.get(p);
            }
            if (filler == null) {
                filler = objectFiller;
            }
            fillerCache.put(cls, filler);
        }
        return filler;
    }

    /**
     * The next free placeholder and the filler used for the value's elements.
     */
    static final class Filled {
        final int next;
        final ParameterFiller filler;

        Filled(int next, ParameterFiller filler) {
            this.next = next;
            this.filler = filler;
        }
    }

    /**
     * Binds value from placeholder i: an array (but byte[]) or an Iterable takes one placeholder per
     * element, anything else one. The filler of the first non-null element serves the others.
     */
    Filled fillExpand(PreparedStatement ps, Object value, int i, ParameterFiller filler) throws SQLException {
        Class<?> cls = value.getClass();
        if (cls.isArray() && cls != byte[].class) {
            int n = Array.getLength(value);
            for (int j = 0; j < n; j++) {
                filler = fillOne(ps, Array.get(value, j), i++, filler);
            }
        } else if (Iterable.class.isAssignableFrom(cls)) {
            for (Object v : (Iterable<?>) value) {
                filler = fillOne(ps, v, i++, filler);
            }
        } else {
            filler = fillOne(ps, value, i++, filler);
        }
        return new Filled(i, filler);
    }

    /**
     * Binds v (null as SQL null) at placeholder i with filler, or with the filler of v's class when
     * filler is null; returns the filler used.
     */
    private ParameterFiller fillOne(PreparedStatement ps, Object v, int i, ParameterFiller filler) throws SQLException {
        if (v == null) {
            ps.setObject(i, null);
            return filler;
        }
        if (filler == null) {
            filler = getFiller(v.getClass());
        }
        filler.doFill(ps, v, i, Types.OTHER);
        return filler;
    }

    /**
     * One placeholder per value; every row must have as many values as the first.
     */
    private static final class PlainBatchFiller extends AbstractBatchFiller {
        private final ParameterFillerFactory factory;
        private ParameterFiller[] fillers;

        PlainBatchFiller(ParameterFillerFactory factory, PreparedStatement ps) {
            super(ps);
            this.factory = factory;
        }

        @Override
        public void fill(Object[] params) throws SQLException {
            row++;
            if (fillers == null) {
                fillers = new ParameterFiller[params.length];
            } else if (fillers.length != params.length) {
                throw new SQLException("Parameter incorrect @row" + row + ", expert length=" + fillers.length
                        + " actual=" + params.length + ": " + Arrays.deepToString(params));
            }
            for (int i = 0; i < params.length; i++) {
                Object value = params[i];
                if (value == null) {
                    ps.setNull(i + 1, Types.NULL);
                    continue;
                }
                ParameterFiller filler = fillers[i];
                if (filler == null) {
                    filler = fillers[i] = factory.getFiller(value.getClass());
                }
                filler.doFill(ps, value, i + 1, Types.OTHER);
            }
            ps.addBatch();
        }
    }

    /**
     * Spreads array and collection values; every row must bind as many placeholders as the first.
     */
    private static final class ExpandBatchFiller extends AbstractBatchFiller {
        private final ParameterFillerFactory factory;
        /**
         * Fillers by the 0-based first placeholder of each value.
         */
        private ParameterFiller[] fillers;
        private int n = -1;

        ExpandBatchFiller(ParameterFillerFactory factory, PreparedStatement ps) {
            super(ps);
            this.factory = factory;
        }

        @Override
        public void fill(Object[] params) throws SQLException {
            row++;
            boolean first = fillers == null;
            Map<Integer, ParameterFiller> firstFillers = first ? new HashMap<>() : null;
            int i = 1;
            for (Object value : params) {
                if (value == null) {
                    ps.setNull(i++, Types.NULL);
                    continue;
                }
                ParameterFiller cached = first || i - 1 >= fillers.length ? null : fillers[i - 1];
                Filled filled = factory.fillExpand(ps, value, i, cached);
                if (first) {
                    firstFillers.put(i - 1, filled.filler);
                } else if (cached == null && i - 1 < fillers.length) {
                    fillers[i - 1] = filled.filler;
                }
                i = filled.next;
            }
            if (first) {
                n = i - 1;
                fillers = new ParameterFiller[n];
                for (Map.Entry<Integer, ParameterFiller> e : firstFillers.entrySet()) {
                    if (e.getKey() < n) {
                        fillers[e.getKey()] = e.getValue();
                    }
                }
            } else if (n != i - 1) {
                throw new SQLException("Parameter incorrect @row" + row + ", expert length=" + n + " actual="
                        + (i - 1) + ": " + Arrays.deepToString(params));
            }
            ps.addBatch();
        }
    }

    private final class StringFiller extends ParameterFiller {
        @Override
        public void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException {
            String s = value == null ? null : String.valueOf(value);
            if (s != null && s.isEmpty() && XDBConfig.get().isSpaceAsEmptyString()) {
                s = " ";
            }
            // In this mode a string in the KSQL time pattern is bound as a timestamp.
            if (s != null && !s.isEmpty() && XDBConfig.isParamWithKSQLTimePattern()) {
                KSQLTimePatternFormatter formatter = new KSQLTimePatternFormatter(s);
                if (formatter.isKSQLTimePattern()) {
                    dateFiller.doFill(stmt, formatter.getKSQLTimePatternToDate(), index, sqlType);
                    return;
                }
            }
            stmt.setString(index, s);
        }
    }

    private static final class BytesFiller extends ParameterFiller {
        @Override
        public void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException {
            if (value instanceof Byte[]) {
                Byte[] boxed = (Byte[]) value;
                byte[] bytes = new byte[boxed.length];
                for (int j = 0; j < boxed.length; j++) {
                    bytes[j] = boxed[j];
                }
                stmt.setBytes(index, bytes);
            } else {
                stmt.setBytes(index, (byte[]) value);
            }
        }
    }
}
