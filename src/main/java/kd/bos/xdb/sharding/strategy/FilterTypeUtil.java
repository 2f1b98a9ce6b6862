package kd.bos.xdb.sharding.strategy;

import java.util.Arrays;

import kd.bos.xdb.sharding.sql.FilterType;

public final class FilterTypeUtil {

	private static final int CACHED = 8;

	private static final FilterType[][] eqFilterTypes = new FilterType[CACHED + 1][];

	static {
		for (int i = 0; i <= CACHED; i++) {
			eqFilterTypes[i] = newEqFilterTypes(i);
		}
	}

	private FilterTypeUtil() {
	}

	/**
	 * n eq filter types, one per sharding field. The arrays for up to 8 fields are shared, so
	 * callers must not change them.
	 */
	public static FilterType[] getEqFilterTypes(int n) {
		if (n <= CACHED) {
			return eqFilterTypes[n];
		}
		return newEqFilterTypes(n);
	}

	/**
	 * True when every filter type is eq.
	 */
	public static boolean isAllEq(FilterType[] filterTypes) {
		for (FilterType ft : filterTypes) {
			if (ft != FilterType.eq) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True for the filter types that exclude values: not_eq, not_in_range, not_between_and and
	 * not_like.
	 */
	public static boolean isNegative(FilterType ft) {
		return ft == FilterType.not_eq || ft == FilterType.not_in_range || ft == FilterType.not_between_and
				|| ft == FilterType.not_like;
	}

	private static FilterType[] newEqFilterTypes(int n) {
		FilterType[] fts = new FilterType[n];
		Arrays.fill(fts, FilterType.eq);
		return fts;
	}
}
