/*
 * Lets Retrofit exchange MessagePack bodies. fromBody decodes a response stream into the requested
 * type and turns every failure into a ConversionException. toBody encodes a request object into a
 * byte array tagged with the MessagePack content type.
 */
package com.cydero.analytics.api;

import com.cydero.analytics.util.MsgPackUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Retrofit converter for MessagePack bodies, both ways, through MsgPackUtil. Answers are read into
 * plain classes only.
 */
public class MsgPackConverter implements Converter {

    @Override
    public Object fromBody(final TypedInput body, final Type type) throws ConversionException {
        InputStream in = null;
        try {
            in = body.in();
            final Object result = MsgPackUtil.safeDeserialize(in, type);
            // safeDeserialize gives null for any failure, including a type it cannot read.
            if (result == null) {
                throw new ConversionException("Could not read a " + type + " from the MessagePack body");
            }
            return result;
        } catch (IOException e) {
            throw new ConversionException(e);
        } finally {
            // The body stream is closed on every path, and an error while closing is ignored so
            // that it cannot hide the result or the original failure.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * An object that cannot be encoded fails the request instead of sending an empty body.
     */
    @Override
    public TypedOutput toBody(final Object object) {
        try {
            // The whole object is encoded up front into a byte array, so the body has a known
            // length before it is sent.
            return new TypedByteArray(MsgPackUtil.MSGPACK_CONTENT_TYPE, MsgPackUtil.serialize(object));
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not encode " + object + " as MessagePack", e);
        }
    }
}
