package kd.bos.xdb.merge.resultset.memory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * One row held in memory, indexed from 0. Two rows are equal when their values are; numbers
 * compare by value, so Integer 1 equals Long 1 and BigDecimal 1.0.
 */
public class Row {

    private final Object[] values;

    private int hash;

    private boolean finished;

    public Row(int columnCount) {
        this.values = new Object[columnCount];
    }

    public Row(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
        finished = false;
    }

    /**
     * Called when all values are set; the hash is computed once here.
     */
    public void finishSet() {
        int h = 1;
        for (Object v : values) {
            h = 31 * h + valueHash(v);
        }
        hash = h;
        finished = true;
    }

    public int size() {
        return values.length;
    }

    /**
     * The backing array, not a copy.
     */
    public Object[] values() {
        return values;
    }

    @Override
    public int hashCode() {
        if (!finished) {
            finishSet();
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Row)) {
            return false;
        }
        Row other = (Row) obj;
        if (other.values.length != values.length || hashCode() != other.hashCode()) {
            return false;
        }
        for (int i = 0; i < values.length; i++) {
            if (!valueEquals(values[i], other.values[i])) {
                return false;
            }
        }
        return true;
    }

    public static boolean valueEquals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            BigDecimal x = toBigDecimal((Number) a);
            BigDecimal y = toBigDecimal((Number) b);
            return x != null && y != null ? x.compareTo(y) == 0 : a.equals(b);
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        return a.equals(b);
    }

    private static int valueHash(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            BigDecimal d = toBigDecimal((Number) v);
            return d == null ? v.hashCode() : d.signum() == 0 ? 0 : d.stripTrailingZeros().hashCode();
        }
        if (v instanceof byte[]) {
            return Arrays.hashCode((byte[]) v);
        }
        return v.hashCode();
    }

    private static BigDecimal toBigDecimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof BigInteger) {
            return new BigDecimal((BigInteger) n);
        }
        if (n instanceof Double || n instanceof Float) {
            double d = n.doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? null : BigDecimal.valueOf(d);
        }
        return BigDecimal.valueOf(n.longValue());
    }
}
