package kd.bos.xdb.tablemanager.tableversion;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Keeps a version per original table name that is raised each time a table derived from it is
 * created, so that cached table lists can tell they are stale. The versions here live in this
 * process; a subclass can keep them where every node sees them.
 * <p>
 * Tables named in the system property {@value #MASK_PROPERTY} (original names, comma separated,
 * case ignored) are masked: their version is never raised and their lists are reloaded on every
 * read.
 */
public class TableVersionUpdator {

    public static final String MASK_PROPERTY = "xdb.tableversion.mask";

    private final Map<String, AtomicLong> versions = new ConcurrentHashMap<>();

    private final Set<String> maskedTables;

    public TableVersionUpdator() {
        String mask = System.getProperty(MASK_PROPERTY, "");
        maskedTables = Arrays.stream(mask.split(","))
                .map(s -> s.trim().toLowerCase(Locale.ENGLISH))
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());
    }

    private static String key(String tableName) {
        return tableName.toLowerCase(Locale.ENGLISH);
    }

    /**
     * True when the table, or the original table it derives from (the part before the last "$"),
     * is masked.
     */
    public boolean isMaskIncVersion(String tableName) {
        if (maskedTables.isEmpty() || tableName == null) {
            return false;
        }
        String name = key(tableName);
        if (maskedTables.contains(name)) {
            return true;
        }
        int p = name.lastIndexOf('$');
        return p > 0 && maskedTables.contains(name.substring(0, p));
    }

    /**
     * The current version of the original table, 0 before any creation.
     */
    public long getLastVersion(String originalTableName) {
        AtomicLong v = versions.get(key(originalTableName));
        return v == null ? 0 : v.get();
    }

    /**
     * Raises the version of the original table by one and returns the new version.
     */
    public long incVersion(String originalTableName) {
        return versions.computeIfAbsent(key(originalTableName), k -> new AtomicLong()).incrementAndGet();
    }
}
