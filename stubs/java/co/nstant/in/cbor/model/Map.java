/*
 * Stand-in: replacement of cbor-java's co.nstant.in.cbor.model.Map (co.nstant.in:cbor 0.9).
 * It keeps that class's own members, so cbor-java's encoder, decoder and builders use it as before,
 * and adds the put(String, ...) and getString(String) members that the telemetry code calls.
 * Values are wrapped the way cbor-java's MapBuilder wraps them, so the map encodes to the same CBOR.
 */
package co.nstant.in.cbor.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class Map extends ChunkableDataItem {

    private final LinkedHashMap<DataItem, DataItem> map;
    private final List<DataItem> keys = new ArrayList<>();

    public Map() {
        super(MajorType.MAP);
        map = new LinkedHashMap<>();
    }

    public Map(int initialCapacity) {
        super(MajorType.MAP);
        map = new LinkedHashMap<>(initialCapacity);
    }

    public Map put(DataItem key, DataItem value) {
        if (map.put(key, value) == null) {
            keys.add(key);
        }
        return this;
    }

    public Map put(DataItem key, String value) {
        return put(key, value == null ? SimpleValue.NULL : new UnicodeString(value));
    }

    public Map put(String key, DataItem value) {
        return put(new UnicodeString(key), value);
    }

    public Map put(String key, String value) {
        return put(new UnicodeString(key), value);
    }

    public Map put(String key, long value) {
        return put(key, value >= 0 ? new UnsignedInteger(value) : new NegativeInteger(value));
    }

    public Map put(String key, double value) {
        return put(key, new DoublePrecisionFloat(value));
    }

    public Map put(String key, float value) {
        return put(key, new SinglePrecisionFloat(value));
    }

    public Map put(String key, boolean value) {
        return put(key, value ? SimpleValue.TRUE : SimpleValue.FALSE);
    }

    public DataItem get(DataItem key) {
        return map.get(key);
    }

    /** Text of the string value under a text key, or null when there is none. */
    public String getString(String key) {
        DataItem value = get(new UnicodeString(key));
        return value instanceof UnicodeString ? ((UnicodeString) value).getString() : null;
    }

    public DataItem remove(DataItem key) {
        keys.remove(key);
        return map.remove(key);
    }

    public Collection<DataItem> getKeys() {
        return keys;
    }

    public Collection<DataItem> getValues() {
        return map.values();
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof Map) {
            Map other = (Map) object;
            return super.equals(object) && map.equals(other.map);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ map.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(isChunked() ? "{_ " : "{ ");
        for (DataItem key : keys) {
            sb.append(key).append(": ").append(map.get(key)).append(", ");
        }
        if (sb.toString().endsWith(", ")) {
            sb.setLength(sb.length() - 2);
        }
        return sb.append(" }").toString();
    }
}
