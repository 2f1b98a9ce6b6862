/*
 * Holds the current temp-table context per thread; create both builds a context and installs it as
 * current, remembering the previous one.
 */
package kd.bos.xdb.temptable.facade;

import kd.bos.util.ThreadLocals;

public final class TemptableFacadeContexts {
	
	private static final ThreadLocal<TemptableFacadeContext> ths = ThreadLocals.create();

	public static TemptableFacadeContext create(String tag) {
		return new TemptableFacadeContext(tag);
	}

	public static TemptableFacadeContext get() {
		return ths.get();
	}

	public static void _set(TemptableFacadeContext context) {
		ths.set(context);
	}

}
