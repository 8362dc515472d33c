/*
 * A pluggable sink for diagnostics with three channels: plain messages, exceptions, and messages
 * the developer should see. Each implementation decides where each channel goes.
 */
package com.cydero.analytics;

/**
 * Destination for the library's diagnostic messages. {@link #NONE} switches logging off: LogUtils
 * compares against it by identity and then skips formatting altogether.
 */
public interface Logger {
  /**
   * Logger that drops every message.
   */
  Logger NONE = new Logger() {
    // All three bodies are empty, so every message, exception and visible log is discarded.
    @Override public void log(String message) {
    }

    @Override public void logException(Throwable t) {
    }

    @Override public void visibleLog(String message) {
    }
  };

  void log(String message);

  void logException(Throwable t);

  /**
   * A message meant to be seen by the developer, not only written to the log.
   */
  void visibleLog(String message);
}
