package kd.bos.xdb.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class ArrayUtil {

    /**
     * No sharding index.
     */
    public static final long[] EMPTY_INDEXIES = new long[0];

    private ArrayUtil() {
    }

    /**
     * The values in iteration order; nulls are not allowed.
     */
    public static long[] toArray(Collection<Long> values) {
        if (values == null || values.isEmpty()) {
            return EMPTY_INDEXIES;
        }
        long[] ret = new long[values.size()];
        int i = 0;
        for (Long v : values) {
            ret[i++] = v;
        }
        return ret;
    }

    /**
     * Cuts the array into consecutive pieces of at most batchSize elements, in order. For example,
     * 5 elements in batches of 2 give pieces of 2, 2 and 1. An empty array gives no piece.
     */
    public static List<Object[]> split(Object[] array, int batchSize) {
        if (batchSize <= 0) {
            throw new IllegalArgumentException("batchSize must be positive: " + batchSize);
        }
        List<Object[]> ret = new ArrayList<>((array.length + batchSize - 1) / batchSize);
        for (int from = 0; from < array.length; from += batchSize) {
            ret.add(Arrays.copyOfRange(array, from, Math.min(array.length, from + batchSize)));
        }
        return ret;
    }

    /**
     * The parameters as text for logs, nested arrays written out: [1, abc, [2, 3], null].
     */
    public static String toParameterString(Object[] params) {
        return Arrays.deepToString(params);
    }
}
