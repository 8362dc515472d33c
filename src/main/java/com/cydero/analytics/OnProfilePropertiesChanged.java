/*
 * An observer pair that keeps a property being given a value apart from a property being removed.
 */
package com.cydero.analytics;

/**
 * Told of each stored profile property change.
 */
interface OnProfilePropertiesChanged {
    void onPropertyUpdated(String key, Object value);

    void onPropertyDeleted(String key);
}
