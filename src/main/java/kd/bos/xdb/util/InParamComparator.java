/*
 * Sorting helper for IN-clause parameter arrays. trySort sorts only arrays that isAllowSort
 * accepts, all strings or all Long/Integer with no null, and ignores any exception thrown while
 * sorting.
 */
package kd.bos.xdb.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * IN查询条件的参数排序
 * 只支持如下排序：
 * <ul>
 *     <li>字符串</li>
 *     <li>数字（包括Long和Integer）</li>
 * </ul>
 * 包含null时，null将排在最前
 *
 */
public class InParamComparator implements Comparator<Object> {

    private static final InParamComparator instance = new InParamComparator();

    public static InParamComparator getInstance() {
        return instance;
    }

    @Override
    public int compare(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return 0;
        }
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        if (o1 instanceof String && o2 instanceof String) {
            return ((String) o1).compareTo((String) o2);
        }
        // Integers are widened to Long, so Integer 5 against Long 7 gives a negative result.
        if (o1 instanceof Integer) {
            o1 = ((Integer) o1).longValue();
        }
        if (o2 instanceof Integer) {
            o2 = ((Integer) o2).longValue();
        }

        if (o1 instanceof Long && o2 instanceof Long) {
            return ((Long) o1).compareTo((Long) o2);
        }
        // Mixed kinds, such as a String and a Long, count as equal.
        return 0;
    }

    public static boolean isAllowSort(Object[] array) {
        // An empty or null array is never sorted.
        if (array == null || array.length == 0) {
            return false;
        }
        // A null first element, or one of another type such as Double, rules sorting out.
        Object first = array[0];
        if (first == null) {
            return false;
        }
        // 第一个是字符串时，所有的都必须是字符串
        if (first.getClass().equals(String.class)) {
            return checkArrayItemClass(array, new Class[] {String.class});
        }
        // 第一个是数字时，所有的必须是Long或者Integer
        if (first.getClass().equals(Long.class) || first.getClass().equals(Integer.class)) {
            return checkArrayItemClass(array, new Class[] {Long.class, Integer.class});
        }
        return false;
    }

    public static boolean checkArrayItemClass(Object[] array, Class<?>[] allowClass) {
        for (Object o : array) {
            // Any null rejects the whole array, so trySort never hands nulls to the comparator.
            if (o == null) {
                return false;
            }
            boolean allow = false;
            for (Class<?> aClass : allowClass) {
                if (o.getClass().equals(aClass)) {
                    allow = true;
                    break;
                }
            }
            if (!allow) {
                return false;
            }

        }
        return true;
    }

    /**
     * Example: [3, 1L, 2] is sorted to [1L, 2, 3]; ["b", "a", 1] is left untouched because 1 is
     * not a String.
     */
    public static void trySort(Object[] array) {
        try {
            if (isAllowSort(array)) {
                Arrays.sort(array, getInstance());
            }
        } catch (Exception e) {
            // 排序异常不进行处理
        }
    }
}
