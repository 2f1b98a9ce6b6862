/*
 * Rewrites SQL so each "@TMP_<n>" handle name is replaced by a real temp table for the given
 * route. Handles are looked up in the context chain; the first use of a handle on a route creates
 * a table through TemptableService, fills it with the handle's data and remembers its name, and a
 * listener on the handle closes every table created for it when the handle closes.
 */
package kd.bos.xdb.temptable.manager;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.xdb.temptable.facade.TemptableFacade;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;
import kd.bos.xdb.temptable.facade.TemptableFacadeContexts;

public final class TemptableFacadeResolver {

    private static final Pattern pattern = Pattern.compile("\\s@TMP_\\d+");
    private final TemptableService temptableService;
    private final TemptableFacadeContext context;
    private final IdentityHashMap<TemptableFacade, TemptableReleaseListener> listenerMap = new IdentityHashMap<>();
    /**
     * Key is route plus handle name, so repeated use on one route reuses one table while another
     * route gets its own.
     */
    private final HashMap<String, String> shareMap = new HashMap<>();

    public TemptableFacadeResolver(TemptableFacadeContext context, TemptableService temptableService) {
        this.context = context;
        this.temptableService = temptableService;
    }

    private TemptableFacade getFacade(String name) {
        TemptableFacade table = context.getTemptableFacadeByName(name);
        if (table != null) {
            return table;
        }
        throw new IllegalArgumentException("Can not match temptable.");
    }

    public String resolve(String routeKey, String sql) {
        try {
            // Clears the thread's current context while tables are created and filled, and the
            // finally block restores this resolver's context.
            TemptableFacadeContexts._set(null);
            Matcher matcher = pattern.matcher(sql);
            StringBuffer newSql = new StringBuffer();
            while (matcher.find()) {
                String facadeName = matcher.group().trim();
                TemptableFacade temptableFacade = getFacade(facadeName);
                TemptableReleaseListener listener = listenerMap.computeIfAbsent(temptableFacade, facade -> {
                    TemptableReleaseListener l = new TemptableReleaseListener();
                    facade.addListener(l);
                    return l;
                });
                String temptableName = shareMap.computeIfAbsent(routeKey + '-' + facadeName, k -> {
                    Temptable temptable = temptableService.create(routeKey, temptableFacade.getType(), temptableFacade.getMaxDataLength());
                    listener.add(temptable);
                    temptable.insert(temptableFacade.getData());
                    return temptable.getName();
                });
                matcher.appendReplacement(newSql, ' ' + temptableName);
            }
            matcher.appendTail(newSql);
            return newSql.toString();
        } finally {
            TemptableFacadeContexts._set(context);
        }
    }
    
}
