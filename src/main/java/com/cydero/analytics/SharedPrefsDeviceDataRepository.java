/*
 * Adds deletion by key to the typed repository, backed by the same pair of preference files.
 */
package com.cydero.analytics;

import android.content.Context;

/**
 * The device's profile properties, kept like {@link SharedPrefsDataRepository} keeps its values.
 */
class SharedPrefsDeviceDataRepository extends SharedPrefsDataRepository implements DeviceDataRepository {

  SharedPrefsDeviceDataRepository(Context context, String name) {
    super(context, name);
  }

  /**
   * Works like setting null: the key disappears from both files, whatever type it held.
   */
  @Override public void delete(String key) {
    remove(key);
  }
}
