/*
 * Every value is converted on the way in by put, which is the only place values enter. The other
 * ways in, the copy constructor, putAll, putIfNotNull and and, all route through it. That is why
 * writeTo only has to handle a short list of types. writeTo and readFrom are the MessagePackable
 * hooks that MessagePack's packer and unpacker call. readFrom refills this same object through
 * put, so decoded values obey the same rule.
 */
package com.cydero.analytics.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.MessagePackable;
import org.msgpack.packer.Packer;
import org.msgpack.type.ValueType;
import org.msgpack.unpacker.Unpacker;

/**
 * String-keyed map of primitive values: String, Boolean, Integer, Long, Short, Byte, Float, Double
 * or null. Anything else put in it is kept as its text (a Character or an enum constant becomes
 * its String), so the map always goes through MessagePack. MessagePack writes it as a map, and
 * reads integers back as Integer when they fit in an int and as Long otherwise, floats as Double.
 */
public class PrimitiveDictionary extends HashMap<String, Object> implements MessagePackable {

    public PrimitiveDictionary() {
        super();
    }

    /**
     * Copies through the overridden putAll, so a List value arrives here already turned into its
     * text, such as "[1, 2]".
     */
    public PrimitiveDictionary(Map<String, ?> values) {
        super();
        putAll(values);
    }

    @Override
    public Object put(String key, Object value) {
        // Returns the previous value, already converted when it was stored.
        return super.put(key, toPrimitive(value));
    }

    /**
     * Goes through put, so the values are made primitive too.
     */
    @Override
    public void putAll(Map<? extends String, ?> values) {
        for (Map.Entry<? extends String, ?> entry : values.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Unlike put, a null value leaves any existing entry under the key as it was, instead of
     * storing null.
     */
    public void putIfNotNull(String key, Object value) {
        if (value != null) {
            put(key, value);
        }
    }

    /**
     * Puts the value and returns this dictionary, for chaining.
     */
    public PrimitiveDictionary and(String key, Object value) {
        put(key, value);
        return this;
    }

    /**
     * The value as text, e.g. 3 gives "3" and true gives "true"; null when absent or null.
     */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public void writeTo(Packer packer) throws IOException {
        // The map header carries the entry count up front, so the dictionary must not change while
        // entries are being written.
        packer.writeMapBegin(size());
        for (Map.Entry<String, Object> entry : entrySet()) {
            packer.write(entry.getKey());
            Object value = entry.getValue();
            if (value == null) {
                packer.writeNil();
            } else if (value instanceof String) {
                packer.write((String) value);
            } else if (value instanceof Boolean) {
                // A Float goes out as a 32-bit float, but readFrom brings it back as a Double:
                // 1.5f returns as 1.5 in a Double.
                packer.write((boolean) (Boolean) value);
            } else if (value instanceof Float) {
                packer.write((float) (Float) value);
            } else if (value instanceof Double) {
                packer.write((double) (Double) value);
            } else {
                // Only Integer, Long, Short and Byte reach here, because toPrimitive turned every
                // other type into a String. All are written as long, so readFrom brings them back
                // as Integer or Long, not as the type they went in as.
                packer.write(((Number) value).longValue());
            }
        }
        packer.writeMapEnd();
    }

    @Override
    public void readFrom(Unpacker unpacker) throws IOException {
        // Clearing first means that reading into a dictionary already in use leaves only the
        // decoded entries.
        clear();
        int size = unpacker.readMapBegin();
        for (int i = 0; i < size; i++) {
            String key = unpacker.readString();
            // Looks at the next value's type without consuming it, so exactly one of the read
            // calls below consumes it.
            ValueType type = unpacker.getNextType();
            if (type == ValueType.NIL) {
                // The nil is read explicitly; leaving it unread would make the next readString
                // land on it.
                unpacker.readNil();
                put(key, null);
            } else if (type == ValueType.BOOLEAN) {
                put(key, unpacker.readBoolean());
            } else if (type == ValueType.INTEGER) {
                long value = unpacker.readLong();
                // 42 is stored as an Integer, while 3000000000 is above Integer.MAX_VALUE
                // (2147483647) and stays a Long.
                if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                    put(key, (int) value);
                } else {
                    put(key, value);
                }
            } else if (type == ValueType.FLOAT) {
                // Floats and doubles alike come back as Double.
                put(key, unpacker.readDouble());
            } else if (type == ValueType.RAW) {
                // RAW is MessagePack's byte-string type and is read back as a String.
                put(key, unpacker.readString());
            } else {
                // Arrays and maps are not primitive: kept as their text.
                put(key, unpacker.readValue().toString());
            }
        }
        unpacker.readMapEnd();
    }

    /**
     * Only these exact boxed types pass through. Other Numbers, such as a BigDecimal, become their
     * text, so the Number cast in writeTo never meets a type it does not expect.
     */
    private static Object toPrimitive(Object value) {
        if (value == null
                || value instanceof String
                || value instanceof Boolean
                || value instanceof Integer
                || value instanceof Long
                || value instanceof Short
                || value instanceof Byte
                || value instanceof Float
                || value instanceof Double) {
            return value;
        }
        return String.valueOf(value);
    }
}
