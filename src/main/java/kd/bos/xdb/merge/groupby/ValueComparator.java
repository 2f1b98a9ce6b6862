package kd.bos.xdb.merge.groupby;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Compares two non-null column values of the merged rows: numbers by value, dates by time, other
 * comparable values of one class by their order, anything else by its text.
 */
public final class ValueComparator {

    private ValueComparator() {
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a.getClass() == b.getClass() && a instanceof Comparable) {
                return ((Comparable) a).compareTo(b);
            }
            return toBigDecimal((Number) a).compareTo(toBigDecimal((Number) b));
        }
        if (a instanceof Date && b instanceof Date) {
            int c = Long.compare(((Date) a).getTime(), ((Date) b).getTime());
            if (c == 0 && a instanceof java.sql.Timestamp && b instanceof java.sql.Timestamp) {
                return Integer.compare(((java.sql.Timestamp) a).getNanos(), ((java.sql.Timestamp) b).getNanos());
            }
            return c;
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return java.util.Arrays.compareUnsigned((byte[]) a, (byte[]) b);
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal toBigDecimal(Number n) {
        if (n instanceof Double || n instanceof Float) {
            double d = n.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return d > 0 || Double.isNaN(d) ? BigDecimal.valueOf(Double.MAX_VALUE) : BigDecimal.valueOf(-Double.MAX_VALUE);
            }
        }
        return AggregateFunctionFactory.toBigDecimal(n);
    }
}
