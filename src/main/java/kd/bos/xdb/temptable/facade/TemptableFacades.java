/*
 * Factory for temp-table handles, giving each a process-wide increasing id, starting at 1.
 */
package kd.bos.xdb.temptable.facade;

import java.util.concurrent.atomic.AtomicLong;

public final class TemptableFacades {
	
	private static final AtomicLong idGen = new AtomicLong();

	public static TemptableFacade create(TemptableType type) {
		return new TemptableFacadeImpl(idGen.incrementAndGet(), type);
	}
}
