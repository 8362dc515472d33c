/*
 * Adds to the data repository the removal of a single stored profile property by its key.
 */
package com.cydero.analytics;

/**
 * Repository of the device's profile properties; a property set to null is deleted instead.
 */
public interface DeviceDataRepository extends DataRepository {
  public void delete(String key);
}
