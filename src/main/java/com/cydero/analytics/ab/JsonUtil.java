/*
 * Reads JSON text into string maps, either a full EnrollmentResponse with its enrollmentNames and
 * values maps or only the values map. Both paths go through getStringMap, which turns the members
 * of one nested object into strings.
 */
package com.cydero.analytics.ab;

import com.cydero.analytics.util.PrimitiveDictionary;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.converter.ConversionException;

/** Converts JSON representation of enrollment response as an instance of {@link com.cydero.analytics.ab.EnrollmentResponse} */
class JsonUtil {
  static EnrollmentResponse parseEnrollmentResponse(String jsonString) throws ConversionException {
    try {
      final JSONObject rootObject = new JSONObject(jsonString);
      final Map<String, String> enrollmentNames = getStringMap(rootObject, "enrollmentNames");
      final Map<String, String> values = getStringMap(rootObject, "values");
      EnrollmentResponse enrollmentResponse = new EnrollmentResponse();

      enrollmentResponse.enrollmentNames = new HashMap<String, String>(enrollmentNames);
      enrollmentResponse.values = new PrimitiveDictionary(values);

      return enrollmentResponse;
    } catch (JSONException e) {
      // JSON syntax or type errors reach the caller as a ConversionException.
      throw new ConversionException(e);
    }
  }

  @NotNull static Map<String, String> parseEnrollmentValues(String jsonString) {
    try {
      return getStringMap(new JSONObject(jsonString), "values");
    } catch (JSONException e) {
      // Malformed input gives an empty map rather than an exception or null.
      return new HashMap<String, String>();
    }
  }

  @NotNull private static Map<String, String> getStringMap(JSONObject rootObject, String key) throws JSONException {
    final Map<String, String> stringMap = new HashMap<String, String>();

    // A missing key gives an empty map, but a key whose value is not an object makes getJSONObject
    // throw.
    if (rootObject.has(key)) {
      final JSONObject object = rootObject.getJSONObject(key);
      final Iterator<String> keys = object.keys();

      while (keys.hasNext()) {
        final String name = String.valueOf(keys.next());
        final Object value = object.opt(name);

        if (value != null) {
          // Each value is stored as its String.valueOf text, so {"n":3,"b":true} becomes "3" and
          // "true".
          stringMap.put(name, String.valueOf(value));
        }
      }
    }

    return stringMap;
  }
}
