/*
 * Per-thread, nested scope that holds temp-table handles so they can later be found by name.
 * Creating a context makes it the thread's current one and remembers the previous one as its
 * parent; closing restores that parent, so contexts must be closed in reverse order of creation.
 * Lookups and emptiness checks walk from this context up the parent chain, so a nearer context
 * wins when two levels hold the same name.
 */
package kd.bos.xdb.temptable.facade;

import java.util.ArrayList;
import java.util.List;

public class TemptableFacadeContext implements AutoCloseable {

	private final TemptableFacadeContext parent;
	private final List<TemptableFacade> tableList = new ArrayList<>();
	private final String tag;

	TemptableFacadeContext(String tag) {
		this.parent = TemptableFacadeContexts.get();
		TemptableFacadeContexts._set(this);
		this.tag = tag;
	}

	public void addAll(List<TemptableFacade> list) {
		if (list == null) {
			return;
		}
		this.tableList.addAll(list);
	}

	public void add(TemptableFacade table) {
		this.tableList.add(table);
	}

	public List<TemptableFacade> getTableList() {
		// Returns a copy holding only this level's tables, not the parents'.
		return new ArrayList<>(this.tableList);
	}

	public boolean isTableListEmpty() {
		TemptableFacadeContext context = this;
		while (context != null) {
			if (!context.tableList.isEmpty()) {
				return false;
			}
			context = context.getParent();
		}
		return true;
	}

	public TemptableFacade getTemptableFacadeByName(String name) {
		TemptableFacadeContext context = this;
		while (context != null) {
			List<TemptableFacade> tables = context.tableList;
			for (TemptableFacade table : tables) {
				if (table.getName().equals(name)) {
					return table;
				}
			}
			context = context.getParent();
		}
		return null;
	}

	public TemptableFacadeContext getParent() {
		return parent;
	}

	@Override
	public void close() {
		TemptableFacadeContexts._set(parent);
		tableList.clear();
	}
}
