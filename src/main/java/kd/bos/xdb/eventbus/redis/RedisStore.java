/*
 * Implements the StoreBase key-value, counter, map and list operations on a distributed
 * sessionless cache. Every key and map field passes through encodeDBKey before it reaches the
 * cache, and decodeDBKey turns map fields back into caller keys on read. Ordinary values are
 * serialized with the inherited encode, stored as Base64 text, and read back through decodeString
 * and then decode. Counters are kept as plain decimal strings so that incrBy and Long.parseLong
 * can work on them. List writes and some map writes are read-modify-write: the whole stored
 * structure is fetched, changed in memory and written back.
 */
package kd.bos.xdb.eventbus.redis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.xdb.eventbus.StoreBase;

/**
 * Redis store实现
 */
public class RedisStore extends StoreBase {

    /**
     * Default lifetime for entries. inc passes it to expireAfter in seconds, so the 36000 default
     * is ten hours.
     */
    private final int timeout;

    private final DistributeSessionlessCache cache;

    public RedisStore(String keyPrefix) {
        this(keyPrefix, 36000);
    }

    public RedisStore(String keyPrefix, int timeout) {
        super(keyPrefix);
        this.timeout = timeout;

        // The XDB-EventBus-Store region uses a non-tenantable policy with database backup switched
        // on.
        DistributeCacheHAPolicy distributeCacheHAPolicy = new DistributeCacheHAPolicy();
        distributeCacheHAPolicy.setTenantable(false);
        distributeCacheHAPolicy.setDbBackup(true);
        cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("XDB-EventBus-Store", distributeCacheHAPolicy);
    }

    /**
     * Turns the byte key from encodeKey into a String with the platform default charset.
     * decodeDBKey reverses this with getBytes in the same charset, so the two must stay paired.
     */
    private String encodeDBKey(String key) {
        return new String(encodeKey(key));
    }

    private String decodeDBKey(String decodeValue) {
        return decodeKey(decodeValue.getBytes());
    }

    private String encodeBytes(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * A null cache hit stays null instead of failing in the Base64 decoder, so absent keys reach
     * decode as null.
     */
    private byte[] decodeString(String value) {
        return value == null ? null : Base64.getDecoder().decode(value);
    }

    @Override
    public <T> T get(String key) {
        String value = (String) cache.get(encodeDBKey(key));
        return (T) decode(decodeString(value));
    }

    @Override
    public <T> void set(String key, T value) {
        // Without an explicit expire, the instance timeout is used.
        cache.put(encodeDBKey(key), encodeBytes(encode(value)), timeout);
    }

    @Override
    public <T> void set(String key, T value, int expire) {
        cache.put(encodeDBKey(key), encodeBytes(encode(value)), expire);
    }

    @Override
    public void setInc(String key, long value) {
        // Stores raw decimal text rather than Base64, so that later inc and getInc calls can treat
        // the value as a number.
        cache.put(encodeDBKey(key), String.valueOf(value), timeout);
    }

    @Override
    public long inc(String key, long inc) {
        return inc(key, inc, timeout);
    }

    @Override
    public long inc(String key, long inc, int timeout) {
        String encodeDBKey = encodeDBKey(key);
        // incrBy takes an int, so the long increment is narrowed first. The expiry is then reset
        // on every increment.
        long c = cache.incrBy(encodeDBKey, (int) inc);
        cache.expireAfter(encodeDBKey, timeout, TimeUnit.SECONDS);
        return c;
    }

    @Override
    public long getInc(String key) {
        String value = (String) cache.get(encodeDBKey(key));
        // A missing or empty value counts as 0. Any other text must parse as a long.
        if (value != null && value.length() != 0) {
            return Long.parseLong(value);
        }
        return 0;
    }

    @Override
    public void remove(String key) {
        cache.remove(encodeDBKey(key));
    }

    @Override
    public <T> void mapSet(String type, String field, T value) {
        String key = encodeDBKey(type);
        // Fetches the entire map, adds or replaces the one encoded field, and writes the whole map
        // back before renewing the expiry.
        Map<String, String> all = cache.getAll(key);
        all.put(encodeDBKey(field), encodeBytes(encode(value)));
        cache.put(key, all);
        cache.expireAfter(key, timeout);
    }

    @Override
    public <T> void mapMSet(String type, Map<String, T> valueMap) {
        String encodeDBType = encodeDBKey(type);
        Map<String, String> map = new HashMap<>(256);
        int size = 0;
        Iterator<Map.Entry<String, T>> iter = valueMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, T> entry = iter.next();
            String key = encodeDBKey(entry.getKey());
            String value = encodeBytes(encode(entry.getValue()));
            map.put(key, value);
            // Size counts the characters of the encoded key plus the Base64 value. With entries of
            // 1000 characters each, 1048 entries reach 1,048,000, and the 1049th brings the total
            // to 1,049,000, which triggers a put of that batch and a fresh count.
            size += key.length() + value.length();
            // flush in batches of about 1M characters
            if (size >= 1048576) {
                cache.put(encodeDBType, map);
                map.clear();
                size = 0;
            }
        }
        // Puts the remainder. An empty valueMap puts nothing but still renews the expiry.
        if (!map.isEmpty()) {
            cache.put(encodeDBType, map);
        }
        cache.expireAfter(encodeDBType, timeout);
    }

    @Override
    public <T> T mapGet(String type, String field) {
        Map<String, String> all = cache.getAll(encodeDBKey(type));
        String value = all.get(encodeDBKey(field));
        return (T) decode(decodeString(value));
    }

    @Override
    public <T> Map<String, T> mapMGet(String type, String... fields) {
        Map<String, T> ret = new HashMap<>(fields.length);
        List<String> encodeKeyFields =
                Arrays.asList(fields).stream().map(s -> encodeDBKey(s)).collect(Collectors.toList());
        // Fetches only the requested encoded fields in one call. The returned list is read by
        // position, so values.get(i) belongs to fields[i].
        List<String> values = cache.get(encodeDBKey(type), encodeKeyFields.toArray(new String[encodeKeyFields.size()]));
        int i = 0;
        for (String field : fields) {
            // A field listed twice ends up as a single entry in the result.
            ret.put(field, (T) decode(decodeString(values.get(i++))));
        }
        return ret;
    }

    @Override
    public long mapInc(String type, String field, long v) {
        String encodeType = encodeDBKey(type);
        String encodeField = encodeDBKey(field);
        // Reads one field, adds v in memory and writes back a single-field map. An absent field
        // starts from 0, so mapInc(t, f, 5) on a new field stores and returns 5.
        String value = (String) cache.get(encodeType, encodeField);
        if (value == null) {
            value = "0";
        }
        v = Long.parseLong(value) + v;
        Map<String, String> map = new HashMap<>();
        map.put(encodeField, String.valueOf(v));
        cache.put(encodeType, map);
        cache.expireAfter(encodeType, timeout);
        return v;
    }

    @Override
    public long mapGetInc(String type, String field) {
        String encodeType = encodeDBKey(type);
        String encodeField = encodeDBKey(field);
        String value = (String) cache.get(encodeType, encodeField);
        if (value == null) {
            return 0L;
        }
        return Long.parseLong(value);
    }

    @Override
    public <T> Map<String, T> mapGetAll(String type) {
        Map<String, String> all = cache.getAll(encodeDBKey(type));
        // An empty stored map returns an immutable empty map instead of a new HashMap.
        if (all.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, T> ret = new HashMap<>(all.size());
        all.forEach((k, v) -> {
            ret.put(decodeDBKey(k), (T) decode(decodeString(v)));
        });
        return ret;
    }

    @Override
    public Map<String, Long> mapGetAllInc(String type) {
        Map<String, String> all = cache.getAll(encodeDBKey(type));
        if (all.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, Long> ret = new HashMap<>(all.size());
        all.forEach((k, v) -> {
            // Every field must hold decimal counter text as written by mapInc. Anything else makes
            // Long.parseLong throw NumberFormatException.
            ret.put(decodeDBKey(k), Long.parseLong(v));
        });
        return ret;
    }

    @Override
    public int mapSize(String type) {
        // Counts the fields by loading the full map.
        return cache.getAll(encodeDBKey(type)).size();
    }

    @Override
    public void mapRemove(String type, String field) {
        cache.remove(encodeDBKey(type), encodeDBKey(field));
    }

    @Override
    public <T> void listAddLast(String key, T value) {
        // Rebuilds the whole list with the new value after the existing ones, then writes the full
        // array back through addList.
        String[] values = cache.getList(encodeDBKey(key));
        String[] addValues = new String[values.length + 1];
        System.arraycopy(values, 0, addValues, 0, values.length);
        addValues[values.length] = encodeBytes(encode(value));
        cache.addList(encodeDBKey(key), addValues);
    }

    @Override
    public <T> void listAddFirst(String key, T value) {
        String[] values = cache.getList(encodeDBKey(key));
        String[] addValues = new String[values.length + 1];
        // Shifts the existing entries one slot to the right so the new value lands at index 0.
        System.arraycopy(values, 0, addValues, 1, values.length);
        addValues[0] = encodeBytes(encode(value));
        cache.addList(encodeDBKey(key), addValues);
    }

    @Override
    public <T> List<T> listGetAll(String key) {
        String[] values = cache.getList(encodeDBKey(key));
        return Arrays.asList(values).stream().map(v -> {
            return (T) decode(decodeString(v));
        }).collect(Collectors.toList());
    }

    @Override
    public <T> List<T> listGetRange(String key, int fromIndex, int toIndex) {
        String[] values = cache.getList(encodeDBKey(key));
        // The length comes from the fetched array, so the bounds check and the copy loop work on
        // the same snapshot.
        int length = values.length;

        // toIndex is exclusive and at most length. So with length 5, range 1 to 5 returns indices
        // 1 to 4, and equal indices give an empty list.
        if (fromIndex < 0 || fromIndex > toIndex || fromIndex >= length || toIndex > length) {
            // Any range on an empty list is rejected, including 0 to 0, because fromIndex must be
            // below length.
            throw new KDException(BosErrorCode.paramError,
                    String.format("DBStore listGetRange invalid range from index %s to index %s", fromIndex, toIndex));
        }

        int range = toIndex - fromIndex;
        List<T> ret = new ArrayList<>(range);
        for (int i = fromIndex; i < toIndex; i++) {
            ret.add((T) decode(decodeString(values[i])));
        }
        return ret;
    }

    @Override
    public int listSize(String key) {
        // Reads the length from the cache directly instead of fetching the list.
        return cache.getListLength(encodeDBKey(key));
    }

    @Override
    public <T> void listRemove(String key, T value) {
        String encodeValue = encodeBytes(encode(value));
        String[] list = cache.getList(encodeDBKey(key));
        List<String> toRemoveList = new ArrayList<>(Arrays.asList(list));
        // List.remove(Object) drops only the first entry whose Base64 text equals the encoded
        // value. Any other copies stay in the list.
        toRemoveList.remove(encodeValue);
        cache.addList(encodeDBKey(key), toRemoveList.toArray(new String[toRemoveList.size()]));
    }

    @Override
    public <T> boolean listContains(String key, T value) {
        String encodeValue = encodeBytes(encode(value));
        String[] list = cache.getList(encodeDBKey(key));
        // Matching compares the Base64 text of the encoded value with the stored entries.
        return Arrays.asList(list).contains(encodeValue);
    }

    @Override
    public <T> T listGetFirst(String key) {
        String[] values = cache.getList(encodeDBKey(key));
        // An empty list yields null instead of failing on index 0.
        if (values.length == 0) {
            return null;
        }
        return (T) decode(decodeString(values[0]));
    }
}
