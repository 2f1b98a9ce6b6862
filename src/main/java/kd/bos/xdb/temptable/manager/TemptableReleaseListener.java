/*
 * Collects the physical tables made for one handle and closes them all when that handle closes; a
 * failing close is swallowed so the remaining tables still close.
 */
package kd.bos.xdb.temptable.manager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.temptable.facade.TemptableFacadeListener;

public class TemptableReleaseListener implements TemptableFacadeListener {

    private final List<Temptable> temptables = new ArrayList<>();

    public synchronized void add(Temptable temptable) {
        if (temptable != null) {
            temptables.add(temptable);
        }
    }

    @Override
    public void onClosed() {
        for (Temptable temptable : temptables) {
            try {
                temptable.close();
            } catch (Throwable ignore) {
            }
        }
    }
}
