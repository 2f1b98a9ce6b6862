/*
 * Default in-memory temp-table handle. Its name, "@TMP_" plus an id, is the token
 * TemptableFacadeResolver finds in SQL; inserted values wait here until a resolver copies them
 * into real tables, which close releases through the listeners.
 */
package kd.bos.xdb.temptable.facade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TemptableFacadeImpl implements TemptableFacade {

	private final List<TemptableFacadeListener> listeners = new ArrayList<>();
	private final AtomicBoolean closed = new AtomicBoolean(false);
	private final String name;
	private final TemptableType type;
	/**
	 * Cached getMaxDataLength result; null means stale, and insert resets it.
	 */
	private Integer maxDataLength;
	private Collection<Object> data;

	TemptableFacadeImpl(long id, TemptableType type) {
		this.name = "@TMP_" + id;
		this.type = type;
		TemptableFacadeTrappers.trap(this);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public TemptableType getType() {
		return type;
	}

	@Override
	public void insert(Collection<Object> pks) {
		if (data == null) {
			// The first collection is kept as is, so later inserts add into that same object.
			data = pks;
		} else {
			data.addAll(pks);
		}
		this.maxDataLength = null;
	}

	@Override
	public void close() {
		// Runs listeners at most once, even under repeated or concurrent close; a failing listener
		// doesn't stop the others.
		if (closed.compareAndSet(false, true)) {
			for (TemptableFacadeListener listener : listeners) {
				try {
					listener.onClosed();
				} catch (Throwable ignore) {
				}
			}
		}
	}

	public boolean isClosed() {
		return closed.get();
	}

	@Override
	public void addListener(TemptableFacadeListener listener) {
		if (listener == null) {
			return;
		}
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public Collection<Object> getData() {
		return this.data;
	}

	@Override
	public int getMaxDataLength() {
		if (type != TemptableType.BIG_STRING) {
			return 0;
		}
		if (this.data == null) {
			return 0;
		}
		if (maxDataLength != null) {
			return maxDataLength;
		}
		// For ["ab", "abcd", 7] the result is 4; non-strings are skipped.
		int maxLength = 0;
		for (Object datum : data) {
			if (datum instanceof String) {
				maxLength = Math.max(((String) datum).length(), maxLength);
			}
		}
		this.maxDataLength = maxLength;
		return maxLength;
	}
}
