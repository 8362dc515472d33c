/*
 * Stores typed values under string keys in two preference files, and a key is never in both at
 * once. Each setter first clears the key from the other file, and a null value goes to remove,
 * which clears both. Strings, longs and booleans are read from the main file and doubles from the
 * companion file. contents merges the two into one map.
 */
package com.cydero.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * DataRepository kept in the SharedPreferences file of the given name. Strings, longs and booleans
 * are stored as they are; SharedPreferences has no double, so doubles are kept as their long bits
 * in a companion file (name + ".doubles"). A key holds one value at a time: setting it removes any
 * value of another type, and setting null removes it.
 */
class SharedPrefsDataRepository implements DataRepository {
  private final SharedPreferences preferences;
  private final SharedPreferences doubles;

  SharedPrefsDataRepository(Context context, String name) {
    preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    doubles = context.getSharedPreferences(name + ".doubles", Context.MODE_PRIVATE);
  }

  /**
   * The stored value as text, whatever its type; null when absent.
   */
  @Override public String get(String key) {
    // Reads through the merged map so that doubles are found as well: a stored double 1.5 comes
    // back as the text "1.5", and a boolean as "true" or "false".
    Object value = contents().get(key);
    return value == null ? null : String.valueOf(value);
  }

  /**
   * Typed getters answer null when the key is absent or holds another type.
   */
  @Override public Double getDouble(String key) {
    if (!doubles.contains(key)) {
      return null;
    }
    // The 0L default is never used, because contains was checked first; the stored bits turn back
    // into exactly the same double.
    return Double.longBitsToDouble(doubles.getLong(key, 0L));
  }

  @Override public Long getLong(String key) {
    // getAll is read on each call. A key that holds a string or a boolean yields null here rather
    // than being converted.
    Object value = preferences.getAll().get(key);
    return value instanceof Long ? (Long) value : null;
  }

  @Override public Boolean getBoolean(String key) {
    Object value = preferences.getAll().get(key);
    return value instanceof Boolean ? (Boolean) value : null;
  }

  @Override public boolean has(String key) {
    // True for a value of any type, because doubles live only in the companion file.
    return preferences.contains(key) || doubles.contains(key);
  }

  @Override public void set(String key, String value) {
    if (value == null) {
      remove(key);
    } else {
      // Clearing the companion file first keeps a key from holding a string and a double at once;
      // otherwise contents would let the double win.
      doubles.edit().remove(key).apply();
      preferences.edit().putString(key, value).apply();
    }
  }

  @Override public void set(String key, Double value) {
    if (value == null) {
      remove(key);
    } else {
      // The mirror of the other setters: the main file drops the key, so only the double is left.
      preferences.edit().remove(key).apply();
      doubles.edit().putLong(key, Double.doubleToLongBits(value)).apply();
    }
  }

  @Override public void set(String key, Long value) {
    if (value == null) {
      remove(key);
    } else {
      doubles.edit().remove(key).apply();
      preferences.edit().putLong(key, value).apply();
    }
  }

  @Override public void set(String key, Boolean value) {
    if (value == null) {
      remove(key);
    } else {
      doubles.edit().remove(key).apply();
      preferences.edit().putBoolean(key, value).apply();
    }
  }

  /**
   * A new map of every stored key with its value, doubles decoded.
   */
  @Override public Map<String, ?> contents() {
    // Works on a copy of getAll, so the map from SharedPreferences is not changed. Decoded doubles
    // are put afterwards, so they would override the same key from the main file.
    Map<String, Object> contents = new HashMap<String, Object>(preferences.getAll());
    for (Map.Entry<String, ?> entry : doubles.getAll().entrySet()) {
      // Only Long entries are decoded; anything else in the companion file is skipped.
      if (entry.getValue() instanceof Long) {
        contents.put(entry.getKey(), Double.longBitsToDouble((Long) entry.getValue()));
      }
    }
    return contents;
  }

  /**
   * Package-private, so the device-data subclass can expose it as delete. It clears both files, so
   * the caller does not need to know the value's type.
   */
  void remove(String key) {
    preferences.edit().remove(key).apply();
    doubles.edit().remove(key).apply();
  }
}
