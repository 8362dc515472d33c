/*
 * The single check that a flush makes before it tries to reach the collector.
 */
package com.cydero.analytics;

/**
 * Tells whether events can be sent now.
 */
interface DeviceStatus {
  boolean isConnected();
}
