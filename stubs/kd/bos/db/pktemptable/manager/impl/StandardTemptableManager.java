/* Stand-in for the platform's kd.bos.db.pktemptable.manager.impl.StandardTemptableManager (not served by any registry): the TemptableService that TemptableManager loads by name. */
package kd.bos.db.pktemptable.manager.impl;

import java.util.Collection;

import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.temptable.facade.TemptableType;
import kd.bos.xdb.temptable.manager.Temptable;
import kd.bos.xdb.temptable.manager.TemptableManager;
import kd.bos.xdb.temptable.manager.TemptableService;

/**
 * Temp tables as real tables on the route, built and dropped through the caller's external
 * connections (XDBExternal, each step committed on its own so the query's connection sees it).
 * Each table is named tmp_xdb_&lt;id&gt; and has one column, fid: bigint for PK_LONG, varchar(100)
 * for PK_STRING, varchar(max data length) for BIG_STRING. Loading the class registers it.
 */
public class StandardTemptableManager implements TemptableService {

    static {
        TemptableManager.register(new StandardTemptableManager());
    }

    @Override
    public Temptable create(String routeKey, TemptableType type, int maxDataLength) {
        String name = "tmp_xdb_" + IDUtil.stringId();
        String columnType;
        switch (type) {
            case PK_LONG:
                columnType = "bigint";
                break;
            case PK_STRING:
                columnType = "varchar(100)";
                break;
            default:
                columnType = "varchar(" + Math.max(1, maxDataLength) + ")";
                break;
        }
        try (XDBExternal xdbe = XDBExternal.requiresNew("temptable.create")) {
            xdbe.execute(routeKey, sql("create table " + name + " (fid " + columnType + ")"));
        }
        return new RouteTemptable(routeKey, name);
    }

    private static String sql(String sql) {
        return KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
    }

    private static final class RouteTemptable implements Temptable {
        private final String routeKey;
        private final String name;
        private boolean closed;

        RouteTemptable(String routeKey, String name) {
            this.routeKey = routeKey;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void insert(Collection<Object> values) {
            if (values == null || values.isEmpty()) {
                return;
            }
            String insert = sql("insert into " + name + " (fid) values (?)");
            try (XDBExternal xdbe = XDBExternal.requiresNew("temptable.insert")) {
                for (Object value : values) {
                    xdbe.execute(routeKey, insert, new Object[]{value});
                }
            }
        }

        @Override
        public synchronized void close() {
            if (closed) {
                return;
            }
            closed = true;
            try (XDBExternal xdbe = XDBExternal.requiresNew("temptable.drop")) {
                xdbe.execute(routeKey, sql("drop table " + name));
            }
        }
    }
}
