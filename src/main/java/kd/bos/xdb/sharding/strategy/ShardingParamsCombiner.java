package kd.bos.xdb.sharding.strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.ParamsGroup.ParameterKey;

/**
 * Combines the sharding conditions of a parameter group into the calls a strategy's shardingIndex
 * understands, and groups the combinations by the sharding index each one reaches.
 * <p>
 * With one sharding field, each condition is routed on its own: an eq or IN condition value by
 * value (or all values at once for a strategy supporting batch sharding), a BETWEEN as one range
 * for a strategy supporting it, a negative condition with all its values. With several sharding
 * fields, one condition per field is picked in every combination, and one value per condition, so
 * each call carries exactly one value per field in the order of the sharding fields.
 */
public final class ShardingParamsCombiner {

	/**
	 * One routed combination: the condition keys used (one per sharding field, or a single key)
	 * and the values of each key that led to the index.
	 */
	public static final class ShardingParameter {
		private final List<ParameterKey> keys;
		private final List<Object[]> values;

		ShardingParameter(List<ParameterKey> keys, List<Object[]> values) {
			this.keys = keys;
			this.values = values;
		}

		public List<ParameterKey> keys() {
			return keys;
		}

		/**
		 * The values of the j-th key.
		 */
		public Object[] getValue(int j) {
			return values.get(j);
		}
	}

	/**
	 * A filter type and the values passed for one sharding field in one call.
	 */
	private static final class Atom {
		final FilterType filterType;
		final Object[] values;

		Atom(FilterType filterType, Object[] values) {
			this.filterType = filterType;
			this.values = values;
		}
	}

	private final List<ParameterKey> shardingParameters;
	private final ParamsGroup pg;
	private final String[] shardingFields;

	public ShardingParamsCombiner(List<ParameterKey> shardingParameters, ParamsGroup pg, String[] shardingFields) {
		this.shardingParameters = shardingParameters;
		this.pg = pg;
		this.shardingFields = shardingFields;
	}

	/**
	 * @param shardingIndexFunction computes the indexes of one call (filter type and value per
	 *                              sharding field)
	 * @param strategy              the strategy, asked for BETWEEN and batch support
	 * @return sharding index to the combinations reaching it, in first-reached order; empty when
	 *         no combination reaches any index
	 */
	public Map<Long, List<ShardingParameter>> combineShardingParams(
			BiFunction<FilterType[], Object[], long[]> shardingIndexFunction, ShardingStrategy strategy) {
		Map<Long, List<ShardingParameter>> ret = new LinkedHashMap<>();
		if (shardingFields.length == 1) {
			for (ParameterKey pk : shardingParameters) {
				if (pk.field.equals(shardingFields[0])) {
					combineSingleField(pk, shardingIndexFunction, strategy, ret);
				}
			}
			return ret;
		}
		// Keys grouped by sharding field, in the order of the sharding fields.
		List<List<ParameterKey>> fieldKeys = new ArrayList<>(shardingFields.length);
		for (String field : shardingFields) {
			List<ParameterKey> keys = new ArrayList<>(2);
			for (ParameterKey pk : shardingParameters) {
				if (pk.field.equals(field)) {
					keys.add(pk);
				}
			}
			if (keys.isEmpty()) {
				return ret;
			}
			fieldKeys.add(keys);
		}
		combineKeys(fieldKeys, 0, new ParameterKey[shardingFields.length], shardingIndexFunction, ret);
		return ret;
	}

	private void combineSingleField(ParameterKey pk, BiFunction<FilterType[], Object[], long[]> shardingIndexFunction,
			ShardingStrategy strategy, Map<Long, List<ShardingParameter>> ret) {
		List<Object> vs = pg.get(pk);
		if (vs == null || vs.isEmpty()) {
			return;
		}
		FilterType ft = pk.getFilterType();
		List<ParameterKey> keys = Collections.singletonList(pk);
		if ((ft == FilterType.between_and || ft == FilterType.not_between_and)
				&& strategy instanceof SupportBetweenAndSharding) {
			// Values come in (from, to) pairs.
			for (int i = 0; i + 1 < vs.size(); i += 2) {
				Object[] pair = { vs.get(i), vs.get(i + 1) };
				long[] indexies = ((SupportBetweenAndSharding) strategy).shardingIndexBetweenAnd(pair[0], pair[1],
						ft == FilterType.not_between_and);
				put(ret, indexies, keys, pair);
			}
			return;
		}
		boolean batch = strategy instanceof SupportBatchLikeSharding
				&& ((SupportBatchLikeSharding) strategy).isSupportBatchShardingIndex();
		if (batch || FilterTypeUtil.isNegative(ft)) {
			Object[] all = vs.toArray();
			long[] indexies = shardingIndexFunction.apply(new FilterType[] { ft }, all);
			put(ret, indexies, keys, all);
			return;
		}
		// A positive condition with several values reaches the union of its values' indexes.
		FilterType[] fts = { ft == FilterType.in_range ? FilterType.eq : ft };
		for (Object v : vs) {
			Object[] one = { v };
			long[] indexies = shardingIndexFunction.apply(fts, one);
			put(ret, indexies, keys, one);
		}
	}

	private void combineKeys(List<List<ParameterKey>> fieldKeys, int level, ParameterKey[] picked,
			BiFunction<FilterType[], Object[], long[]> shardingIndexFunction, Map<Long, List<ShardingParameter>> ret) {
		if (level == fieldKeys.size()) {
			List<List<Atom>> atoms = new ArrayList<>(picked.length);
			for (ParameterKey pk : picked) {
				List<Atom> list = toAtoms(pk);
				if (list.isEmpty()) {
					return;
				}
				atoms.add(list);
			}
			combineValues(Arrays.asList(picked.clone()), atoms, 0, new Atom[picked.length], shardingIndexFunction, ret);
			return;
		}
		for (ParameterKey pk : fieldKeys.get(level)) {
			picked[level] = pk;
			combineKeys(fieldKeys, level + 1, picked, shardingIndexFunction, ret);
		}
	}

	private void combineValues(List<ParameterKey> keys, List<List<Atom>> atoms, int level, Atom[] picked,
			BiFunction<FilterType[], Object[], long[]> shardingIndexFunction, Map<Long, List<ShardingParameter>> ret) {
		if (level == atoms.size()) {
			FilterType[] fts = new FilterType[picked.length];
			Object[] vs = new Object[picked.length];
			List<Object[]> keyValues = new ArrayList<>(picked.length);
			for (int i = 0; i < picked.length; i++) {
				fts[i] = picked[i].filterType;
				vs[i] = picked[i].values[0];
				keyValues.add(picked[i].values);
			}
			long[] indexies = shardingIndexFunction.apply(fts, vs);
			putAll(ret, indexies, new ShardingParameter(keys, keyValues));
			return;
		}
		for (Atom atom : atoms.get(level)) {
			picked[level] = atom;
			combineValues(keys, atoms, level + 1, picked, shardingIndexFunction, ret);
		}
	}

	/**
	 * One atom per value. The two ends of a BETWEEN become a ge and a le atom.
	 */
	private List<Atom> toAtoms(ParameterKey pk) {
		List<Object> vs = pg.get(pk);
		if (vs == null || vs.isEmpty()) {
			return Collections.emptyList();
		}
		FilterType ft = pk.getFilterType();
		List<Atom> list = new ArrayList<>(vs.size());
		if (ft == FilterType.between_and && vs.size() >= 2) {
			list.add(new Atom(FilterType.ge, new Object[] { vs.get(0) }));
			list.add(new Atom(FilterType.le, new Object[] { vs.get(1) }));
			return list;
		}
		FilterType single = ft == FilterType.in_range ? FilterType.eq
				: ft == FilterType.not_in_range ? FilterType.not_eq : ft;
		for (Object v : vs) {
			list.add(new Atom(single, new Object[] { v }));
		}
		return list;
	}

	private static void put(Map<Long, List<ShardingParameter>> ret, long[] indexies, List<ParameterKey> keys,
			Object[] values) {
		if (indexies == null || indexies.length == 0) {
			return;
		}
		List<Object[]> keyValues = new ArrayList<>(1);
		keyValues.add(values);
		putAll(ret, indexies, new ShardingParameter(keys, keyValues));
	}

	private static void putAll(Map<Long, List<ShardingParameter>> ret, long[] indexies, ShardingParameter sp) {
		if (indexies == null) {
			return;
		}
		for (long index : indexies) {
			ret.computeIfAbsent(index, k -> new ArrayList<>(2)).add(sp);
		}
	}
}
