/*
 * Converts a column value to the Java class a caller asks for, with the static convert as the only
 * entry point. It returns null and already-matching values unchanged, and sends everything else to
 * doConvert, which dispatches on the target type. Numeric and boolean targets go through
 * toBigDecimal, then toNumber narrows the result. Most date and time targets go through
 * toLocalDateTime. A runtime failure or an unsupported source/target pair becomes an SQLException;
 * no state is kept between calls.
 */
package kd.bos.xdb.merge.resultset;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;

/**
 * Converts a merged column value to the Java type a getter asks for, the way a JDBC driver does for
 * the common types.
 */
public final class ObjectConverter {

    private ObjectConverter() {
    }

    /**
     * Null stays null; a value already of the type, or Object.class, is returned as it is.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) throws SQLException {
        if (value == null) {
            return null;
        }
        // A null type is treated like Object.class, so the value is returned without any type
        // check.
        if (type == null || type == Object.class || type.isInstance(value)) {
            return (T) value;
        }
        Object ret;
        // Parse failures from the branches below, such as NumberFormatException or the Boolean
        // branch's IllegalArgumentException, are wrapped so the message shows the offending value.
        try {
            ret = doConvert(value, type);
        } catch (RuntimeException e) {
            throw new SQLException("Cannot convert " + value.getClass().getName() + " value '" + value + "' to "
                    + type.getName(), e);
        }
        // A null here means no branch handled the pair, for example an Integer asked for as
        // byte[].
        if (ret == null) {
            throw new SQLException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
        }
        return (T) ret;
    }

    private static Object doConvert(Object value, Class<?> type) throws SQLException {
        // The whole Clob is read into a String first (JDBC positions start at 1), so later
        // branches treat it as text; the length cast to int caps it at Integer.MAX_VALUE
        // characters.
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            value = clob.getSubString(1, (int) clob.length());
            if (type.isInstance(value)) {
                return value;
            }
        }
        if (type == String.class) {
            if (value instanceof byte[]) {
                return new String((byte[]) value, StandardCharsets.UTF_8);
            }
            // toPlainString avoids exponent notation: a BigDecimal of 1E+3 becomes "1000", not
            // "1E+3".
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).toPlainString();
            }
            return value.toString();
        }
        if (type == byte[].class) {
            if (value instanceof Blob) {
                Blob blob = (Blob) value;
                return blob.getBytes(1, (int) blob.length());
            }
            if (value instanceof String) {
                return ((String) value).getBytes(StandardCharsets.UTF_8);
            }
            return null;
        }
        // Every primitive except boolean lands here; char and Number itself are not matched in
        // toNumber, so they end as null and then an SQLException.
        if (Number.class.isAssignableFrom(type) || type.isPrimitive() && type != boolean.class) {
            return toNumber(toBigDecimal(value), type);
        }
        if (type == Boolean.class || type == boolean.class) {
            // Any nonzero number is true: 0.0 gives false and -2 gives true.
            if (value instanceof Number) {
                return toBigDecimal(value).signum() != 0;
            }
            String s = value.toString().trim();
            if ("1".equals(s) || "true".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s)) {
                return Boolean.TRUE;
            }
            // A blank string counts as false; any other unmatched text throws.
            if ("0".equals(s) || "false".equalsIgnoreCase(s) || "n".equalsIgnoreCase(s) || s.isEmpty()) {
                return Boolean.FALSE;
            }
            throw new IllegalArgumentException(s);
        }
        if (type == Timestamp.class) {
            LocalDateTime ldt = toLocalDateTime(value);
            return ldt == null ? null : Timestamp.valueOf(ldt);
        }
        if (type == Date.class) {
            LocalDateTime ldt = toLocalDateTime(value);
            return ldt == null ? null : Date.valueOf(ldt.toLocalDate());
        }
        if (type == Time.class) {
            if (value instanceof LocalTime) {
                return Time.valueOf((LocalTime) value);
            }
            // Short strings such as "12:30:00" are parsed as a time; longer ones are parsed as a
            // date-time, and only the time part is kept.
            if (value instanceof String && ((String) value).trim().length() <= 8) {
                return Time.valueOf(((String) value).trim());
            }
            LocalDateTime ldt = toLocalDateTime(value);
            return ldt == null ? null : Time.valueOf(ldt.toLocalTime());
        }
        // A java.util.Date target receives a Timestamp, which is a subclass of it.
        if (type == java.util.Date.class) {
            LocalDateTime ldt = toLocalDateTime(value);
            return ldt == null ? null : Timestamp.valueOf(ldt);
        }
        if (type == LocalDateTime.class) {
            return toLocalDateTime(value);
        }
        if (type == LocalDate.class) {
            LocalDateTime ldt = toLocalDateTime(value);
            return ldt == null ? null : ldt.toLocalDate();
        }
        if (type == LocalTime.class) {
            if (value instanceof Time) {
                return ((Time) value).toLocalTime();
            }
            LocalDateTime ldt = toLocalDateTime(value);
            return ldt == null ? null : ldt.toLocalTime();
        }
        return null;
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        // valueOf uses the double's shortest decimal string, so 0.1 stays 0.1. A float is widened
        // first, so 0.1f becomes 0.10000000149011612.
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            // longValue drops any fraction of other Number types.
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    /**
     * BigDecimal narrowing truncates the fraction and keeps the low-order bits on overflow: 3.9
     * gives 3 as int, and 300 gives 44 as byte.
     */
    private static Object toNumber(BigDecimal d, Class<?> type) {
        if (type == BigDecimal.class) {
            return d;
        }
        if (type == Integer.class || type == int.class) {
            return d.intValue();
        }
        if (type == Long.class || type == long.class) {
            return d.longValue();
        }
        if (type == Double.class || type == double.class) {
            return d.doubleValue();
        }
        if (type == Float.class || type == float.class) {
            return d.floatValue();
        }
        if (type == Short.class || type == short.class) {
            return d.shortValue();
        }
        if (type == Byte.class || type == byte.class) {
            return d.byteValue();
        }
        if (type == BigInteger.class) {
            return d.toBigInteger();
        }
        return null;
    }

    private static LocalDateTime toLocalDateTime(Object value) {
        // Timestamp, Date and Time extend java.util.Date, so they must be checked before the
        // java.util.Date branch.
        if (value instanceof Timestamp) {
            return ((Timestamp) value).toLocalDateTime();
        }
        if (value instanceof Date) {
            return ((Date) value).toLocalDate().atStartOfDay();
        }
        if (value instanceof Time) {
            // A Time has no date part, so it is placed on 1970-01-01.
            return ((Time) value).toLocalTime().atDate(LocalDate.of(1970, 1, 1));
        }
        if (value instanceof java.util.Date) {
            // Epoch-based values become local fields in the JVM default time zone; the Number
            // branch below does the same.
            return new Timestamp(((java.util.Date) value).getTime()).toLocalDateTime();
        }
        if (value instanceof LocalDateTime) {
            return (LocalDateTime) value;
        }
        if (value instanceof LocalDate) {
            return ((LocalDate) value).atStartOfDay();
        }
        if (value instanceof OffsetDateTime) {
            // The offset is dropped and the local fields are kept as written.
            return ((OffsetDateTime) value).toLocalDateTime();
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            // Up to 10 characters is read as an ISO date such as 2000-01-31. Longer text has 'T'
            // replaced by a space for Timestamp's yyyy-mm-dd hh:mm:ss[.f] form.
            if (s.length() <= 10) {
                return LocalDate.parse(s).atStartOfDay();
            }
            return Timestamp.valueOf(s.replace('T', ' ')).toLocalDateTime();
        }
        if (value instanceof Number) {
            return new Timestamp(((Number) value).longValue()).toLocalDateTime();
        }
        return null;
    }
}
