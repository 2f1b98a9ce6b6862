package kd.bos.xdb.tablemanager;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;

/**
 * Alias names of tables and indexes.
 * <p>
 * A table's alias is the base of its numbered sharding and moving tables ("alias$12",
 * "alias$m3"). It is the original name itself unless that name leaves no room for such a suffix
 * within the database's identifier length; then it is a shortened prefix plus a hash of the name.
 * <p>
 * Where index names must be unique in the whole schema (every database but the MySQL family), an
 * index copied to a derived table "t$suffix" is named "index$suffix"; on the original table it
 * keeps its original name. An index name that already carries a table suffix is taken back to its
 * base first, so copies between derived tables stay consistent and a drop finds the name a create
 * gave. Over-long names are shortened with a hash, as for tables.
 */
public final class AliasManager {

    private static final AliasManager instance = new AliasManager();

    /**
     * Room kept after a table alias for "$m" and a shard number.
     */
    private static final int TABLE_SUFFIX_ROOM = 8;

    /**
     * The table suffixes TableName gives derived tables: shard and moving numbers, "_" (prototype),
     * "ori", "map", "pk", "pktp", "rt".
     */
    private static final Pattern TABLE_SUFFIX = Pattern.compile("(?i)\\d+|_|ori|map|pk|pktp|rt|m\\d*");

    public static AliasManager get() {
        return instance;
    }

    /**
     * Shortened table alias (lower case) to original table name.
     */
    private final Map<String, String> tableOriginals = new ConcurrentHashMap<>();

    /**
     * Shortened index base name (lower case) to original index name.
     */
    private final Map<String, String> indexOriginals = new ConcurrentHashMap<>();

    private AliasManager() {
    }

    public String getTableAliasName(String originalName) {
        int limit = maxIdentifierLength(currentDBType()) - TABLE_SUFFIX_ROOM;
        if (originalName.length() <= limit) {
            return originalName;
        }
        String alias = shorten(originalName, limit);
        tableOriginals.put(alias.toLowerCase(Locale.ENGLISH), originalName);
        return alias;
    }

    /**
     * The original name of an alias met through getTableAliasName in this process; any other
     * alias is its own original name.
     */
    public String getTableOriginalName(String aliasName) {
        String original = tableOriginals.get(aliasName.toLowerCase(Locale.ENGLISH));
        return original == null ? aliasName : original;
    }

    public String getIndexAliasName(String table, String indexName) {
        if (indexName == null) {
            return null;
        }
        DBType dbType = currentDBType();
        switch (dbType) {
            case mysql:
            case tdsql:
            case tidb:
                // Index names are per table here, so copies keep the name.
                return indexName;
            default:
                break;
        }
        String base = baseIndexName(unwrap(indexName));
        String suffix = tableSuffix(table);
        if (suffix == null) {
            return base;
        }
        // Upper-case index names (Oracle-like dictionaries) get an upper-case suffix.
        suffix = base.equals(base.toUpperCase(Locale.ENGLISH)) ? suffix.toUpperCase(Locale.ENGLISH) : suffix.toLowerCase(Locale.ENGLISH);
        int limit = maxIdentifierLength(dbType);
        String alias = base + TableName.table_sharding_delim + suffix;
        if (alias.length() > limit) {
            String shortBase = shorten(base, limit - suffix.length() - 1);
            indexOriginals.put(shortBase.toLowerCase(Locale.ENGLISH), base);
            alias = shortBase + TableName.table_sharding_delim + suffix;
        }
        return alias;
    }

    /**
     * The suffix after the last "$" of a (possibly quoted or schema-qualified) table name, or null
     * for a table without one.
     */
    private static String tableSuffix(String table) {
        String name = unwrap(table);
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            name = unwrap(name.substring(dot + 1));
        }
        int p = name.lastIndexOf(TableName.table_sharding_delim);
        if (p == -1 || p == name.length() - 1) {
            return null;
        }
        return name.substring(p + 1);
    }

    private String baseIndexName(String indexName) {
        String base = indexName;
        int p = indexName.lastIndexOf(TableName.table_sharding_delim);
        if (p > 0 && TABLE_SUFFIX.matcher(indexName.substring(p + 1)).matches()) {
            base = indexName.substring(0, p);
        }
        String original = indexOriginals.get(base.toLowerCase(Locale.ENGLISH));
        return original == null ? base : original;
    }

    private static String unwrap(String name) {
        name = name.trim();
        if (name.length() > 1 && name.charAt(0) == '[' && name.charAt(name.length() - 1) == ']') {
            return name.substring(1, name.length() - 1);
        }
        return name.isEmpty() ? name : SQLUtil.unWrapSQLTableName(name);
    }

    /**
     * A prefix of name followed by '_' and eight hex digits of its hash, maxLength long at most.
     */
    private static String shorten(String name, int maxLength) {
        String hash = String.format("%08x", name.toLowerCase(Locale.ENGLISH).hashCode());
        int prefix = Math.max(1, maxLength - hash.length() - 1);
        String ret = name.substring(0, Math.min(prefix, name.length())) + '_' + hash;
        return name.equals(name.toUpperCase(Locale.ENGLISH)) ? ret.toUpperCase(Locale.ENGLISH) : ret;
    }

    private static DBType currentDBType() {
        return ConnectionProvider.get().getConnectionHolder().getDBType();
    }

    private static int maxIdentifierLength(DBType dbType) {
        switch (dbType) {
            case oracle:
            case oceanbase_oracle:
                return 30;
            case mysql:
            case tdsql:
            case tidb:
            case yasdb:
                return 64;
            case dm:
            case sqlserver:
            case derby:
            case hana:
                return 128;
            default:
                // PostgreSQL and its kin.
                return 63;
        }
    }
}
