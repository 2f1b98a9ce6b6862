/*
 * Caches, per original table name, the physical table names that a wrapped TableManager reports,
 * and keeps that cache in step with the shared version counter in the inherited
 * tableVersionUpdator. Sharding and moving lookups reload from the wrapped manager when the cached
 * list is empty or its recorded version differs from the latest shared version. When a table's
 * version increments are masked, they reload on every call. Create methods delegate to the wrapped
 * manager, record the new name, bump the local version and, unless masked, bump the shared version
 * and fire a table-created event with it. Every derived name maps through TableName to one cache
 * entry, whose state is guarded by that entry's own lock.
 */
package kd.bos.xdb.tablemanager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;

/**
 * Decorator: every real database query or DDL goes to tm, and this class only adds caching,
 * version checks and events on top.
 */
final class VersionedTableManager extends AbstractTableManager implements TableManager {

    /**
     * Wrapped manager, consulted on every cache miss or reload and for every create call.
     */
    private final TableManager tm;

    /**
     * Cached name sets for one original table; the arrays are replaced wholesale by the methods
     * below, never modified in place.
     */
    private static class Tables {

        /**
         * The shared version the sharding list was loaded at; movingVersion is the one of the
         * moving list, so a refresh of one list does not mark the other as fresh.
         */
        private AtomicLong version = new AtomicLong(0);

        private AtomicLong movingVersion = new AtomicLong(0);

        /**
         * Guards every set and array field of this entry; routeShardingDataTableMap is concurrent,
         * but compound updates across several fields still take this lock.
         */
        private Object lock = new Object();

        // 分片表
        private String[] shardingDataTables = {};

        // 在线搬路的分片表
        private String[] movingDataTables = {};
        // 按数据库路由划分的分片表
        private Map<String, Set<String>> routeShardingDataTableMap = new ConcurrentHashMap<>();
        /**
         * Union of all routes' sharding names; shardingDataTables is kept as its array form by the
         * add, set and remove methods.
         */
        private Set<String> shardingDataTableSet = new HashSet<>();
        // 在线搬路的分片表集合
        private Set<String> movingDataTableSet = new HashSet<>();
        // 所有表
        private Set<String> allTableSet = new HashSet<>();

        /**
         * Fills only the sets, not shardingDataTables, so the first getShardingTable call sees
         * length 0 and reloads. With a main config each route is queried separately and merged;
         * otherwise the route-less overload is used. Because this runs inside
         * cache.computeIfAbsent, a SQLException rethrown unchecked leaves no entry cached, so the
         * next access tries again.
         */
        Tables(String tableName, VersionedTableManager vtm) {
            try {
                // 从配置文件
                MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getMainConfig(tableName);
                if (mainConfig != null) {
                    // 按索引提供多数据库选择
                    Set<String> dbRoutes = mainConfig.getOptions().getIndexRoute().getDbRoutes();
                    for (String dbRoute : dbRoutes) {
                        List<String> dataTables = Arrays.asList(vtm.tm.getShardingTable(dbRoute, tableName));
                        // computeIfAbsent merges names if the same route is iterated again instead
                        // of overwriting them.
                        Set<String> mapDataTableSet = routeShardingDataTableMap.computeIfAbsent(dbRoute, key -> new HashSet<>());
                        mapDataTableSet.addAll(dataTables);
                        shardingDataTableSet.addAll(dataTables);
                        allTableSet.addAll(dataTables);
                    }
                } else {
                    List<String> dataTables = Arrays.asList(vtm.tm.getShardingTable(tableName));
                    shardingDataTableSet.addAll(dataTables);
                    allTableSet.addAll(dataTables);
                }
            } catch (SQLException e) {
                throw ExceptionUtil.asRuntimeException(e);
            }
        }

        /**
         * Replaces only one route's set with a fresh copy of the array; the union and allTableSet
         * are left to setShardingDataTables, which reloadShardingTable calls afterwards.
         */
        void setRouteShardingDataTable(String route, String[] shardingTableNames){
            synchronized (lock) {
                Set<String> mapDataTableSet = new HashSet<>(Arrays.asList(shardingTableNames));
                routeShardingDataTableMap.remove(route);
                routeShardingDataTableMap.put(route,mapDataTableSet);
            }
        }

        void addShardingDataTable(String dbRoute, String shardingTableName) {
            synchronized (lock) {
                allTableSet.add(shardingTableName);
                // The name joins the given route's set. The array is rebuilt only the first time a
                // name is added.
                Set<String> mapTableSet = routeShardingDataTableMap.computeIfAbsent(dbRoute, key -> new HashSet<>());
                mapTableSet.add(shardingTableName);
                if (shardingDataTableSet.add(shardingTableName)) {
                    shardingDataTables = shardingDataTableSet.toArray(new String[shardingDataTableSet.size()]);
                }
            }
        }

        /**
         * Old sharding names are removed from allTableSet before the new ones are added, so names
         * dropped from the list stop answering hasTable. The caller's array is stored as is: input
         * ["t_1","t_1"] gives a set of size 1 but an array of length 2.
         */
        void setShardingDataTables(String[] shardingTableNames) {
            synchronized (lock) {
                allTableSet.removeAll(shardingDataTableSet);
                shardingDataTableSet.clear();
                shardingDataTableSet.addAll(Arrays.asList(shardingTableNames));
                allTableSet.addAll(shardingDataTableSet);
                shardingDataTables = shardingTableNames;
            }
        }

        void addMovingDataTable(String movingTableName) {
            synchronized (lock) {
                allTableSet.add(movingTableName);
                if (movingDataTableSet.add(movingTableName)) {
                    movingDataTables = movingDataTableSet.toArray(new String[movingDataTableSet.size()]);
                }
            }
        }

        /**
         * Same replacement rule as setShardingDataTables, applied to the moving list and its set.
         */
        void setMovingDataTables(String[] movingTableNames) {
            synchronized (lock) {
                allTableSet.removeAll(movingDataTableSet);
                movingDataTableSet.clear();
                movingDataTableSet.addAll(Arrays.asList(movingTableNames));
                allTableSet.addAll(movingDataTableSet);
                movingDataTables = movingTableNames;
            }
        }


        /**
         * Returns true only when the name was not yet known; existing callers ignore the result.
         */
        boolean addNonShardingDataTable(String tableName) {
            synchronized (lock) {
                return allTableSet.add(tableName);
            }
        }

        /**
         * Arrays are rebuilt only for the lists that actually held the name.
         * routeShardingDataTableMap is not touched, so a route lookup can still return the name
         * until the next reload.
         */
        void removeTable(String tableName) {
            synchronized (lock) {
                if (shardingDataTableSet.remove(tableName)) {
                    shardingDataTables = shardingDataTableSet.toArray(new String[shardingDataTableSet.size()]);
                }
                if (movingDataTableSet.remove(tableName)) {
                    movingDataTables = movingDataTableSet.toArray(new String[movingDataTableSet.size()]);
                }
                allTableSet.remove(tableName);
            }
        }

        boolean hasTable(String tableName) {
            synchronized (lock) {
                return allTableSet.contains(tableName);
            }
        }

    }

    /**
     * Keyed by original name only; see getTables.
     */
    private Map<String, Tables> cache = new ConcurrentHashMap<>();

    VersionedTableManager(TableManager tm) {
        this.tm = tm;
    }

    /**
     * Any name that TableName maps to the same original name shares one Tables entry. The first
     * access builds that entry, which queries tm.
     */
    private Tables getTables(String tableName) {
        tableName = TableName.of(tableName).getOriginalName();
        return cache.computeIfAbsent(tableName, key -> new Tables(key, this));
    }

    /**
     * A cache hit answers without tm. A positive answer from tm is remembered as a non-sharding
     * name, while a negative one is not cached, so each later miss asks tm again.
     */
    @Override
    public boolean existTable(String tableName) throws SQLException {
        Tables ts = getTables(tableName);
        if(ts.hasTable(tableName)){
            return true;
        }
        if(this.tm.existTable(tableName)){
            ts.addNonShardingDataTable(tableName);
            return true;
        }
        return false;
    }

    @Override
    public String[] getShardingTable(String tableName) throws SQLException {
        Tables ts = getTables(tableName);
        // Masked: reload on every call and leave ts.version untouched.
        if(tableVersionUpdator.isMaskIncVersion(tableName)) {
            reloadShardingTable(tableName);
        }else{
            long lastVersion = -1;
            // When the array is empty the || short-circuits and getLastVersion is never called,
            // leaving lastVersion at -1; the next lines fetch it. Example: cached version 3,
            // latest 5, so reload and store 5.
            if (ts.shardingDataTables.length == 0 || ts.version.get() != (lastVersion = tableVersionUpdator.getLastVersion(TableName.of(tableName).getOriginalName()))) {
                if(lastVersion == -1){
                    lastVersion = tableVersionUpdator.getLastVersion(TableName.of(tableName).getOriginalName());
                }
                // The version is read before the reload, so if the shared version moves during the
                // reload the stored value is stale and the next call reloads again.
                reloadShardingTable(tableName);
                ts.version.set(lastVersion);

            }
        }
        return ts.shardingDataTables;
    }

    /**
     * Each route's set is replaced and the sets are merged into one union, so a name under two
     * routes appears once in the sharding array.
     */
    private void reloadShardingTable(String tableName) throws SQLException {
        Tables ts = getTables(tableName);
        MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getMainConfig(tableName);
        if (mainConfig != null) {
            Set<String> dbRoutes = mainConfig.getOptions().getIndexRoute().getDbRoutes();
            Set<String> shardingDataTableSet = new HashSet<>();
            for (String dbRoute : dbRoutes) {
                String[] routeShardingTable = tm.getShardingTable(dbRoute, tableName);
                ts.setRouteShardingDataTable(dbRoute,routeShardingTable);
                shardingDataTableSet.addAll(Arrays.asList(routeShardingTable));
            }
            String[] shardingTable = shardingDataTableSet.toArray(new String[shardingDataTableSet.size()]);
            ts.setShardingDataTables(shardingTable);
        } else {
            List<String> dataTables = Arrays.asList(tm.getShardingTable(tableName));
            String[] shardingTable = dataTables.toArray(new String[dataTables.size()]);
            ts.setShardingDataTables(shardingTable);
        }
    }

    /**
     * Never reloads; it returns only what the constructor, reloadShardingTable or
     * addShardingDataTable put under that route.
     */
    @Override
    public String[] getShardingTable(String dbRoute, String tableName) throws SQLException {
        Tables ts = getTables(tableName);
        // Read under the lock that reloads and additions hold, so the route's set is never seen
        // missing or half changed.
        synchronized (ts.lock) {
            // 此处从routeShardingDataTableMap获取
            Set<String> mapDataTableSet = ts.routeShardingDataTableMap.get(dbRoute);
            return mapDataTableSet.toArray(new String[mapDataTableSet.size()]);
        }
    }

    @Override
    public String[] getMovingTable(String tableName) throws SQLException {
        Tables ts = getTables(tableName);
        // Masked: fetch and replace the moving list on every call, leaving movingVersion
        // unchanged.
        if(tableVersionUpdator.isMaskIncVersion(tableName)) {
            String[] movingTable = tm.getMovingTable(tableName);
            ts.setMovingDataTables(movingTable);
        }else{
            long lastVersion = -1;
            // Same check as in getShardingTable, but keyed on the moving list and its own version.
            if (ts.movingDataTables.length == 0 || ts.movingVersion.get() != (lastVersion = tableVersionUpdator.getLastVersion(TableName.of(tableName).getOriginalName()))) {
                if(lastVersion == -1){
                    lastVersion = tableVersionUpdator.getLastVersion(TableName.of(tableName).getOriginalName());
                }
                String[] movingTable = tm.getMovingTable(tableName);
                ts.setMovingDataTables(movingTable);
                ts.movingVersion.set(lastVersion);
            }
        }
        return ts.movingDataTables;
    }

    @Override
    public String createShardingTable(String dbRoute, String tableName, long shardingIndex) throws SQLException {
        Tables ts = getTables(tableName);
        // The physical name is derived before creation so it can be cached and returned even
        // though tm's result is not used.
        String shardingTable = TableName.of(tableName).getShardingTable(shardingIndex);
        tm.createShardingTable(dbRoute, tableName, shardingIndex);
        // The cache and the versions are updated as in the overload without a route.
        ts.addShardingDataTable(dbRoute, shardingTable);
        // Local and shared versions move together. Example: both at 3 become 4 and 4 and still
        // match. If another process had already raised the shared version to 4, it becomes 5 while
        // the local one is 4, and the next getShardingTable reloads.
        ts.version.incrementAndGet();
        if(!tableVersionUpdator.isMaskIncVersion(tableName)) {
            long lastVersion = tableVersionUpdator.incVersion(TableName.of(tableName).getOriginalName());
            fireTableCreated(shardingTable,lastVersion);
        }
        return shardingTable;
    }

    @Override
    public String createShardingTable(String tableName, long shardingIndex) throws SQLException {
        Tables ts = getTables(tableName);
        String shardingTable = TableName.of(tableName).getShardingTable(shardingIndex);
        if (!ts.hasTable(shardingTable)) {
            tm.createShardingTable(tableName, shardingIndex);
            ts.addShardingDataTable(ExtContext.get().getDBRoute(), shardingTable);
            ts.version.incrementAndGet();
            if(!tableVersionUpdator.isMaskIncVersion(tableName)) {
                long lastVersion = tableVersionUpdator.incVersion(TableName.of(tableName).getOriginalName());
                fireTableCreated(shardingTable,lastVersion);
            }
        }
        return shardingTable;
    }

    @Override
    public String createRTTable(String tableName) throws SQLException {
        Tables ts = getTables(tableName);
        String rtTable = TableName.of(tableName).getRTTable();
        if (!ts.hasTable(rtTable)) {
            tm.createRTTable(tableName);
            // Recorded as a non-sharding name; the sharding list is not touched, but the version
            // bump makes the next getShardingTable compare and reload if the shared version moved
            // further.
            ts.addNonShardingDataTable(rtTable);
            ts.version.incrementAndGet();
            if(!tableVersionUpdator.isMaskIncVersion(tableName)) {
                long lastVersion = tableVersionUpdator.incVersion(TableName.of(tableName).getOriginalName());
                fireTableCreated(rtTable,lastVersion);
            }
        }
        return rtTable;
    }

    @Override
    public String createMapTable(String tableName) throws SQLException {
        Tables ts = getTables(tableName);
        String mapTable = TableName.of(tableName).getMapTable();
        if (!ts.hasTable(mapTable)) {
            tm.createMapTable(tableName);
            ts.addNonShardingDataTable(mapTable);
            ts.version.incrementAndGet();
            if(!tableVersionUpdator.isMaskIncVersion(tableName)) {
                long lastVersion = tableVersionUpdator.incVersion(TableName.of(tableName).getOriginalName());
                fireTableCreated(mapTable, lastVersion);
            }
        }
        return mapTable;
    }

    @Override
    public String createPKTable(String dbRoute, String tableName, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines) throws SQLException {
        Tables ts = getTables(tableName);
        String pkTable = TableName.of(tableName).getPKTable();
        tm.createPKTable(dbRoute, tableName, type, drr, indexDefines);
        ts.addNonShardingDataTable(pkTable);
        return pkTable;
    }

    @Override
    public String createPKTempTable(String dbRoute, String tableName, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines) throws SQLException {
        Tables ts = getTables(tableName);
        String pkTempTable = TableName.of(tableName).getPKTempTable();
        tm.createPKTempTable(dbRoute, tableName, type, drr, indexDefines);
        ts.addNonShardingDataTable(pkTempTable);
        return pkTempTable;
    }

    @Override
    public String createMovingTable(String tableName, long shardingIndex, PkTypeEnum type) throws SQLException {
        Tables ts = getTables(tableName);
        String movingTable = TableName.of(tableName).getMovingTable(shardingIndex);
        if (!ts.hasTable(movingTable)) {
            tm.createMovingTable(tableName,shardingIndex,type);
            // Goes into the moving list, yet it is ts.version, not movingVersion, that is
            // incremented here.
            ts.addMovingDataTable(movingTable);
            ts.version.incrementAndGet();
            if(!tableVersionUpdator.isMaskIncVersion(tableName)) {
                long lastVersion = tableVersionUpdator.incVersion(TableName.of(tableName).getOriginalName());
                fireTableCreated(movingTable, lastVersion);
            }
        }
        return movingTable;
    }

    @Override
    public String createPrototypeTable(String tableName) throws SQLException {
        Tables ts = getTables(tableName);
        String prototypeTable = TableName.of(tableName).getPrototypeTable();
        if (!ts.hasTable(prototypeTable)) {
            tm.createPrototypeTable(tableName);
            ts.addNonShardingDataTable(prototypeTable);
            ts.version.incrementAndGet();
            if(!tableVersionUpdator.isMaskIncVersion(tableName)) {
                long lastVersion = tableVersionUpdator.incVersion(TableName.of(tableName).getOriginalName());
                fireTableCreated(prototypeTable, lastVersion);
            }
        }
        return prototypeTable;
    }

    @Override
    public void clearCahce(String tableName) {
        cache.remove(TableName.of(tableName).getOriginalName());
    }

    @Override
    public void add2Cahce(String specificTableName) {
        Tables ts = getTables(specificTableName);
        if(!ts.hasTable(specificTableName)){
            // Data table names go into the sharding lists under the current route; any other name
            // is recorded as non-sharding.
            if(TableName.of(specificTableName).isDataTable()){
                ts.addShardingDataTable(ExtContext.get().getDBRoute(), specificTableName);
            }else{
                ts.addNonShardingDataTable(specificTableName);
            }
        }
    }

    @Override
    public void removeCahce(String specificTableName) {
        TableName tn = TableName.of(specificTableName);
        Tables ts  = getTables(tn.getOriginalName());
        ts.removeTable(specificTableName);
    }
}
