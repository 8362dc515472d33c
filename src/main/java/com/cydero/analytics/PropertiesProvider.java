/*
 * The single source of the key-value map that a device registration sends.
 */
package com.cydero.analytics;

import com.cydero.analytics.util.PrimitiveDictionary;

/**
 * The properties a device registers with: its stored profile properties and what the device
 * itself tells.
 */
public interface PropertiesProvider {
    PrimitiveDictionary getProperties();
}
