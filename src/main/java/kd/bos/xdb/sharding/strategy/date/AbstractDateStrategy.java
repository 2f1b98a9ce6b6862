package kd.bos.xdb.sharding.strategy.date;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;

import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingTableIndexes;
import kd.bos.xdb.sharding.strategy.id.IDSequenceStrategy;

/**
 * Shards a table by one date field: every period (month or day) of the date gets its own sharding
 * table, whose index is the period written as a number (202405 for May 2024, 20240517 for a day).
 * Equality and IN conditions name their periods; range conditions reach the existing sharding
 * tables on the matching side of the period.
 */
public abstract class AbstractDateStrategy extends AbstractShardingStrategy {

	@Override
	protected void onInitConfig() {
		if (config.getShardingFields().length != 1) {
			throw new IllegalArgumentException(config.getTable() + ": date sharding takes exactly one sharding field, not "
					+ Arrays.asList(config.getShardingFields()));
		}
	}

	/**
	 * The sharding index of the period holding the date.
	 */
	protected abstract long periodIndex(LocalDate date);

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
		return IDSequenceStrategy.sequenceShardingIndex(this, filterTypes[0], values, v -> periodIndex(toLocalDate(v)));
	}

	@Override
	public boolean isExplicitFilter(FilterType filterType) {
		return IDSequenceStrategy.isSequenceFilter(filterType);
	}

	@Override
	public String[] getAllShardingTables(boolean onlyExists) {
		return ShardingTableIndexes.existShardingTables(config.getTable());
	}

	/**
	 * Reads a date from the usual JDBC and java.time types, or from text starting with yyyy-MM-dd
	 * (or yyyyMMdd). A number is taken as epoch milliseconds. Null gives null.
	 */
	static LocalDate toLocalDate(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof java.sql.Date) {
			return ((java.sql.Date) v).toLocalDate();
		}
		if (v instanceof java.sql.Timestamp) {
			return ((java.sql.Timestamp) v).toLocalDateTime().toLocalDate();
		}
		if (v instanceof Date) {
			return Instant.ofEpochMilli(((Date) v).getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
		}
		if (v instanceof LocalDate) {
			return (LocalDate) v;
		}
		if (v instanceof LocalDateTime) {
			return ((LocalDateTime) v).toLocalDate();
		}
		if (v instanceof ZonedDateTime) {
			return ((ZonedDateTime) v).toLocalDate();
		}
		if (v instanceof OffsetDateTime) {
			return ((OffsetDateTime) v).toLocalDate();
		}
		if (v instanceof Instant) {
			return ((Instant) v).atZone(ZoneId.systemDefault()).toLocalDate();
		}
		if (v instanceof Number) {
			return Instant.ofEpochMilli(((Number) v).longValue()).atZone(ZoneId.systemDefault()).toLocalDate();
		}
		String s = v.toString().trim();
		if (s.length() >= 10 && s.charAt(4) == '-' && s.charAt(7) == '-') {
			return LocalDate.parse(s.substring(0, 10));
		}
		if (s.length() >= 8 && s.chars().limit(8).allMatch(Character::isDigit)) {
			return LocalDate.of(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)),
					Integer.parseInt(s.substring(6, 8)));
		}
		throw new IllegalArgumentException("Not a date sharding value: " + v);
	}
}
