/*
 * Callback invoked when a temp-table handle is closed.
 */
package kd.bos.xdb.temptable.facade;

public interface TemptableFacadeListener {
	
	void onClosed();
}
