package kd.bos.xdb.sharding.strategy.date;

import java.time.LocalDate;

/**
 * One sharding table per month of the date field; the index is yyyyMM, e.g. 202405.
 */
public class DateMonthSrategy extends AbstractDateStrategy {

	@Override
	protected long periodIndex(LocalDate date) {
		return date.getYear() * 100L + date.getMonthValue();
	}
}
