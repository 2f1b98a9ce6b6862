/*
 * Contract for an in-memory temp-table handle holding a name, key type and collected values, with
 * close listeners.
 */
package kd.bos.xdb.temptable.facade;

import java.util.Collection;

public interface TemptableFacade extends AutoCloseable {

	String getName();

	TemptableType getType();

	void insert(Collection<Object> pks);

	@Override
	void close();

	void addListener(TemptableFacadeListener listener);
	
	Collection<Object> getData();
	
	int getMaxDataLength();
}
