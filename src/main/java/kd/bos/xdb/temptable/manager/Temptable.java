/*
 * A physical temp table that accepts values and is released by close.
 */
package kd.bos.xdb.temptable.manager;

import java.util.Collection;

public interface Temptable extends AutoCloseable {

    String getName();

    void insert(Collection<Object> values);

    @Override
    void close();
    
}
