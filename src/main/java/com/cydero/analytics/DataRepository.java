/*
 * A key-value store contract with typed getters and setters for String, Double, Long and Boolean
 * values, a presence check and a map of every stored entry.
 */
package com.cydero.analytics;

import java.util.Map;

public interface DataRepository {
  public String get(String key);
  public Double getDouble(String key);
  public Long getLong(String key);
  public Boolean getBoolean(String key);
  public boolean has(String key);

  public void set(String key, String value);
  public void set(String key, Double value);
  public void set(String key, Long value);
  public void set(String key, Boolean value);
  public Map<String, ?> contents();
}
