/*
 * Writes user profile fields into the device data store and reports each change. Each setter maps
 * to a fixed sys. key, or to the caller's key for custom properties, and hands off to a typed save
 * overload. A null value deletes the key and reports a deletion, and any other value is stored and
 * reported as an update. A null key is ignored, and the change listener is optional.
 */
package com.cydero.analytics;

import com.cydero.analytics.model.Gender;

class ProfilePropertiesEditorHandlerImpl implements ProfilePropertiesEditor {

    private final DeviceDataRepository deviceDataRepository;
    private final OnProfilePropertiesChanged onProfilePropertiesChanged;

    public ProfilePropertiesEditorHandlerImpl(DeviceDataRepository deviceDataRepository,
                                              OnProfilePropertiesChanged onProfilePropertiesChanged) {
        this.deviceDataRepository = deviceDataRepository;
        this.onProfilePropertiesChanged = onProfilePropertiesChanged;
    }

    @Override
    public void setAge(int age) {
        // The int is boxed as a Long, so age is stored and reported as a Long value.
        save("sys.age", Long.valueOf(age));
    }

    @Override
    public void setGender(Gender gender) {
        // A null gender deletes the key instead of storing anything.
        save("sys.gender", gender == null ? null : gender.getAbbrv());
    }

    @Override
    public void setUserId(String userId) {
        save("sys.user_id", userId);
    }

    @Override
    public void setFacebookId(String fbId) {
        save("sys.facebook_uid", fbId);
    }

    @Override
    public void setPushEnabled(boolean enabled) {
        // Boxing a primitive never yields null, so this always stores rather than deletes.
        save("sys.push_enabled", Boolean.valueOf(enabled));
    }

    @Override
    public void setPushToken(String token) {
        save("sys.push_token", token);
    }

    @Override
    public void setStore(String store) {
        save("sys.store", store);
    }

    @Override
    public void setLat(Double lat) {
        // A null latitude removes the stored value.
        save("sys.lat", lat);
    }

    @Override
    public void setLng(Double lng) {
        save("sys.lng", lng);
    }

    /**
     * A null key makes this a no-op, since save returns before touching the store.
     */
    @Override
    public void setCustomProperty(String key, String value) {
        save(key, value);
    }

    @Override
    public void setCustomProperty(String key, Boolean value) {
        save(key, value);
    }

    @Override
    public void setCustomProperty(String key, Double value) {
        save(key, value);
    }

    @Override
    public void setCustomProperty(String key, Long value) {
        save(key, value);
    }

    /**
     * The four save overloads share one rule and differ only in value type. In each, the store is
     * written before the listener hears of the change.
     */
    private void save(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            deviceDataRepository.delete(key);
            // Without a listener the change is still stored, just not reported.
            if (onProfilePropertiesChanged != null) {
                onProfilePropertiesChanged.onPropertyDeleted(key);
            }
        } else {
            deviceDataRepository.set(key, value);
            if (onProfilePropertiesChanged != null) {
                onProfilePropertiesChanged.onPropertyUpdated(key, value);
            }
        }
    }

    private void save(String key, Long value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            deviceDataRepository.delete(key);
            if (onProfilePropertiesChanged != null) {
                onProfilePropertiesChanged.onPropertyDeleted(key);
            }
        } else {
            deviceDataRepository.set(key, value);
            if (onProfilePropertiesChanged != null) {
                onProfilePropertiesChanged.onPropertyUpdated(key, value);
            }
        }
    }

    private void save(String key, Double value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            deviceDataRepository.delete(key);
            if (onProfilePropertiesChanged != null) {
                onProfilePropertiesChanged.onPropertyDeleted(key);
            }
        } else {
            deviceDataRepository.set(key, value);
            if (onProfilePropertiesChanged != null) {
                onProfilePropertiesChanged.onPropertyUpdated(key, value);
            }
        }
    }

    private void save(String key, Boolean value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            deviceDataRepository.delete(key);
            if (onProfilePropertiesChanged != null) {
                onProfilePropertiesChanged.onPropertyDeleted(key);
            }
        } else {
            deviceDataRepository.set(key, value);
            if (onProfilePropertiesChanged != null) {
                onProfilePropertiesChanged.onPropertyUpdated(key, value);
            }
        }
    }
}
