package kd.bos.xdb.merge.groupby;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The functions that merge the shards' partial aggregates: COUNT and SUM add up, MIN and MAX keep
 * the smaller or larger value. A null takes no part (SQL semantics).
 */
public final class AggregateFunctionFactory {

    private static final AggregateFunction SUM = AggregateFunctionFactory::sum;

    private static final AggregateFunction MIN = (a, b, cls) -> pick(a, b, true);

    private static final AggregateFunction MAX = (a, b, cls) -> pick(a, b, false);

    private AggregateFunctionFactory() {
    }

    public static AggregateFunction getAggregateFunction(String methodName) {
        switch (methodName.toUpperCase()) {
            case "COUNT":
            case "COUNT_BIG":
            case "SUM":
                return SUM;
            case "MIN":
                return MIN;
            case "MAX":
                return MAX;
            default:
                throw new UnsupportedOperationException("Merging shards does not support the aggregate function " + methodName);
        }
    }

    private static Object sum(Object a, Object b, Class<?> cls) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        Number x = toNumber(a);
        Number y = toNumber(b);
        Class<?> target = cls != null && Number.class.isAssignableFrom(cls) && a.getClass() != b.getClass() ? cls : null;
        if (target == null) {
            target = x.getClass() == y.getClass() ? x.getClass() : wider(x, y);
        }
        if (target == Integer.class || target == Short.class || target == Byte.class) {
            long s = x.longValue() + y.longValue();
            return s >= Integer.MIN_VALUE && s <= Integer.MAX_VALUE && target == Integer.class ? (Object) (int) s : (Object) s;
        }
        if (target == Long.class) {
            try {
                return Math.addExact(x.longValue(), y.longValue());
            } catch (ArithmeticException e) {
                return toBigDecimal(x).add(toBigDecimal(y));
            }
        }
        if (target == Double.class) {
            return x.doubleValue() + y.doubleValue();
        }
        if (target == Float.class) {
            return x.floatValue() + y.floatValue();
        }
        if (target == BigInteger.class) {
            return toBigDecimal(x).add(toBigDecimal(y)).toBigInteger();
        }
        return toBigDecimal(x).add(toBigDecimal(y));
    }

    private static Class<?> wider(Number x, Number y) {
        if (x instanceof BigDecimal || y instanceof BigDecimal || x instanceof BigInteger || y instanceof BigInteger) {
            return BigDecimal.class;
        }
        if (x instanceof Double || y instanceof Double || x instanceof Float || y instanceof Float) {
            return Double.class;
        }
        return Long.class;
    }

    private static Number toNumber(Object v) {
        if (v instanceof Number) {
            return (Number) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    static BigDecimal toBigDecimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof BigInteger) {
            return new BigDecimal((BigInteger) n);
        }
        if (n instanceof Double || n instanceof Float) {
            return BigDecimal.valueOf(n.doubleValue());
        }
        return BigDecimal.valueOf(n.longValue());
    }

    private static Object pick(Object a, Object b, boolean min) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        int c = ValueComparator.compare(a, b);
        return min ? (c <= 0 ? a : b) : (c >= 0 ? a : b);
    }
}
