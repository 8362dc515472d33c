package com.cydero.analytics.ab;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Returns A/B test values either from server or from on-disk cache if a fetch error has occurred. */
public interface AbTestValuesListener {
  /**
   * Listener that ignores both callbacks, for callers who only want a fetch to refresh the
   * in-memory values.
   */
  AbTestValuesListener NOOP = new AbTestValuesListener() {
    @Override public void onError(@Nullable String reason) {
    }

    @Override public void onValuesReceived(@NotNull Map<String, String> values) {
    }
  };

  /** Called when new/cached values received.
   * @param values values associated to the device token */
  void onValuesReceived(@NotNull Map<String, String> values);

  /** Called when server error occurred.
   * @param reason message why error occurred */
  void onError(@Nullable String reason);
}
