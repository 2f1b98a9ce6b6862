/*
 * Creates a physical temp table for a route, key type and maximum string length.
 */
package kd.bos.xdb.temptable.manager;

import kd.bos.xdb.temptable.facade.TemptableType;

public interface TemptableService {

	Temptable create(String routeKey, TemptableType type, int maxDataLength);
	
}
