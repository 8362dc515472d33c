/*
 * Retrofit converter that reads each response body as text and parses it only into an
 * EnrollmentResponse; writing request bodies is refused outright.
 */
package com.cydero.analytics.ab;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class JsonConverter implements Converter {

    @Override
    public Object fromBody(final TypedInput typedInput, final Type type) throws ConversionException {
        // Without a MIME type the body is decoded as UTF-8.
        final String charset = typedInput.mimeType() != null ? MimeUtil.parseCharset(typedInput.mimeType()) : "UTF-8";
        InputStreamReader in = null;
        try {
            try {
                in = new InputStreamReader(typedInput.in(), charset);
                final String convertedContent = IoUtils.asString(in);
                // Any other target type fails with a ConversionException, as does an error while
                // reading.
                if (type == EnrollmentResponse.class) {
                    return JsonUtil.parseEnrollmentResponse(convertedContent);
                } else {
                    throw new ConversionException("Unsupported type: " + type);
                }
            } catch (IOException e) {
                throw new ConversionException(e);
            }
        } finally {
            // The reader is closed whether parsing succeeds or throws; a failure to close is
            // ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public TypedOutput toBody(final Object o) {
        throw new UnsupportedOperationException("RestPuckApi is not supposed to POST any body");
    }
}
