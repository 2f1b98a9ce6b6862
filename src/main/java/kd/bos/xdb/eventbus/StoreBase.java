package kd.bos.xdb.eventbus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.xdb.exception.ExceptionUtil;

/**
 * A key/value store with counters, maps (a key holding fields) and lists, shared by the nodes of
 * a cluster. Keys are stored under the store's prefix; values are stored as the bytes of their
 * Java serialization, so they must be Serializable.
 */
public abstract class StoreBase {

    protected final String keyPrefix;

    protected StoreBase(String keyPrefix) {
        this.keyPrefix = keyPrefix == null ? "" : keyPrefix;
    }

    /**
     * The stored form of key: the prefix followed by the key, as UTF-8.
     */
    protected byte[] encodeKey(String key) {
        return (keyPrefix + key).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The key of a stored form made by encodeKey, without the prefix.
     */
    protected String decodeKey(byte[] bytes) {
        String s = new String(bytes, StandardCharsets.UTF_8);
        return s.startsWith(keyPrefix) ? s.substring(keyPrefix.length()) : s;
    }

    /**
     * The serialized bytes of value; null gives null.
     */
    protected byte[] encode(Object value) {
        if (value == null) {
            return null;
        }
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
             ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(value);
            out.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * The value serialized in bytes; null gives null.
     */
    protected Object decode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    public abstract <T> T get(String key);

    public abstract <T> void set(String key, T value);

    public abstract <T> void set(String key, T value, int expire);

    /**
     * Sets a counter read by getInc.
     */
    public abstract void setInc(String key, long value);

    /**
     * Adds inc to a counter (a missing one counts as 0) and returns the new value.
     */
    public abstract long inc(String key, long inc);

    public abstract long inc(String key, long inc, int timeout);

    public abstract long getInc(String key);

    public abstract void remove(String key);

    public abstract <T> void mapSet(String type, String field, T value);

    public abstract <T> void mapMSet(String type, Map<String, T> valueMap);

    public abstract <T> T mapGet(String type, String field);

    public abstract <T> Map<String, T> mapMGet(String type, String... fields);

    public abstract long mapInc(String type, String field, long v);

    public abstract long mapGetInc(String type, String field);

    public abstract <T> Map<String, T> mapGetAll(String type);

    public abstract Map<String, Long> mapGetAllInc(String type);

    public abstract int mapSize(String type);

    public abstract void mapRemove(String type, String field);

    public abstract <T> void listAddLast(String key, T value);

    public abstract <T> void listAddFirst(String key, T value);

    public abstract <T> List<T> listGetAll(String key);

    public abstract <T> List<T> listGetRange(String key, int fromIndex, int toIndex);

    public abstract int listSize(String key);

    public abstract <T> void listRemove(String key, T value);

    public abstract <T> boolean listContains(String key, T value);

    public abstract <T> T listGetFirst(String key);
}
