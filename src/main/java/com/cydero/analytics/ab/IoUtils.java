/*
 * Static helpers for the A/B test code that turn a possibly null string into a UTF-8 byte stream
 * and read a character stream back into one string.
 */
package com.cydero.analytics.ab;

import com.cydero.analytics.util.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.Nullable;

class IoUtils {
  public static final String DEFAULT_CHARSET = "UTF-8";

  /**
   * Returns an input stream over the given data, or an empty stream if the data is null.
   */
  static InputStream getStreamFrom(@Nullable final String data) throws UnsupportedEncodingException {
    final String dataToParse;

    if (data == null) {
      LogUtils.log("Cached A/B test variables was empty");

      // A null input still yields a readable stream, one that reads as empty, so callers need no
      // null check.
      dataToParse = "";
    } else {
      dataToParse = data;
    }

    // The charset is named as a string, which is why UnsupportedEncodingException is declared.
    return new ByteArrayInputStream(dataToParse.getBytes(IoUtils.DEFAULT_CHARSET));
  }

  static String asString(InputStreamReader in) throws IOException {
    BufferedReader reader = new BufferedReader(in);
    StringBuilder builder = new StringBuilder();
    String line = reader.readLine();

    // readLine drops line terminators, so input "a\nb" comes back as "ab" with no separator
    // between lines.
    while (line != null) {
      builder.append(line);
      line = reader.readLine();
    }

    return builder.toString();
  }
}
