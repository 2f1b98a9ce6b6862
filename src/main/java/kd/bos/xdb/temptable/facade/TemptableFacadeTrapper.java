/*
 * Per-thread collector that is handed each newly constructed temp-table handle when trapping is
 * on.
 */
package kd.bos.xdb.temptable.facade;

import java.util.List;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
interface TemptableFacadeTrapper {

	void trap(TemptableFacade temptableFacade);

	void clear();

	List<TemptableFacade> getTemptableFacadeList();
}
