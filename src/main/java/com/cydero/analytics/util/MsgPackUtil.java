/*
 * Wraps one shared MessagePack instance to turn objects into bytes and read them back from
 * streams. The safe variants catch failures, log them through LogUtils, and return an empty array
 * or null instead of throwing. sizeInBytes measures a payload by serializing it in full.
 */
package com.cydero.analytics.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import org.msgpack.MessagePack;

public class MsgPackUtil {

    public static final String MSGPACK_CONTENT_TYPE = "application/x-msgpack";

    private static final MessagePack MESSAGE_PACK = new MessagePack();

    public static <T> byte[] serialize(T input) throws IOException {
        return MESSAGE_PACK.write(input);
    }

    public static <T> byte[] safeSerialize(T input) {
        // Starting from an empty array means a failed serialization returns length 0, not null.
        byte[] result = new byte[0];
        try {
            result = serialize(input);
        } catch (IOException e) {
            LogUtils.logException(e, "Failed to serialize object %s. Returning empty byte.", input);
        }
        return result;
    }

    public static <T> T safeDeserialize(InputStream inputStream, Class<T> outputClass) {
        T result = null;
        try {
            result =  deserialize(inputStream, outputClass);
        } catch (IOException e) {
            LogUtils.logException(e, "Failed to deserialize object of type " + outputClass + ". Returning null.");
        }
        return result;
    }

    public static <T> T deserialize(InputStream inputStream, Class<T> outputClass) throws IOException {
        return MESSAGE_PACK.read(inputStream, outputClass);
    }

    /**
     * Only plain Class types are decoded. Any other Type returns null without reading the stream.
     * This overload catches every Exception, while the Class overload catches only IOException.
     */
    public static Object safeDeserialize(InputStream inputStream, Type valueType) {
        Object result = null;
        try {
            if (valueType instanceof Class) {
                result = MESSAGE_PACK.read(inputStream, (Class) valueType);
            }
        } catch (Exception e) {
            LogUtils.logException(e, "Failed to deserialize object of type " + valueType + ". Returning null.");
        }
        return result;
    }

    public static long sizeInBytes(Object payload) {
        // Each call encodes the whole object, and a payload that fails to serialize counts as 0
        // bytes.
        return safeSerialize(payload).length;
    }
}
