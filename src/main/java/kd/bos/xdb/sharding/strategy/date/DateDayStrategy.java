package kd.bos.xdb.sharding.strategy.date;

import java.time.LocalDate;

/**
 * One sharding table per day of the date field; the index is yyyyMMdd, e.g. 20240517.
 */
public class DateDayStrategy extends AbstractDateStrategy {

	@Override
	protected long periodIndex(LocalDate date) {
		return date.getYear() * 10000L + date.getMonthValue() * 100L + date.getDayOfMonth();
	}
}
