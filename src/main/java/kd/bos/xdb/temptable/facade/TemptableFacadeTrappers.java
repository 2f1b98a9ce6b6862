/*
 * Routes each new temp-table handle to the current thread's trapper.
 */
package kd.bos.xdb.temptable.facade;

import kd.bos.util.ThreadLocals;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
final class TemptableFacadeTrappers {

	private static final ThreadLocal<TemptableFacadeTrapper> ths = ThreadLocals.create();
	
	/**
	 * Global switch shared by all threads, while trappers are per thread; trap does nothing unless
	 * the switch is on and a trapper is set.
	 */
	private static boolean enable = false;

	static void clear() {
		ths.remove();
	}

	static TemptableFacadeTrapper get() {
		return ths.get();
	}

	static void set(TemptableFacadeTrapper trapper) {
		ths.set(trapper);
	}
	
	static void setTrap(boolean enable) {
		TemptableFacadeTrappers.enable = enable;
	}

	static void trap(TemptableFacade temptableFacade) {
		if (!enable) {
			return;
		}
		TemptableFacadeTrapper trapper = get();
		if (trapper != null) {
			trapper.trap(temptableFacade);
		}
	}
}
