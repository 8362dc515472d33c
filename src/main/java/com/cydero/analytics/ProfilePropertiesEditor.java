/*
 * Typed setters for the user's profile, covering fixed fields as well as free-form custom keys.
 */
package com.cydero.analytics;

import com.cydero.analytics.model.Gender;

/**
 * Sets the properties of the user's profile. Each change is stored on the device and sent to the
 * collector; a null value removes the property.
 */
public interface ProfilePropertiesEditor {
    /**
     * Age and push-enabled take primitives, so they cannot be null and cannot remove their
     * property through this interface.
     */
    void setAge(int age);

    void setGender(Gender gender);

    void setUserId(String userId);

    void setFacebookId(String fbId);

    void setPushEnabled(boolean enabled);

    void setPushToken(String token);

    void setStore(String store);

    void setLat(Double lat);

    void setLng(Double lng);

    /**
     * The custom overloads accept four value types, so a call with a bare null literal is
     * ambiguous and must be cast to choose one.
     */
    void setCustomProperty(String key, String value);

    void setCustomProperty(String key, Boolean value);

    void setCustomProperty(String key, Double value);

    void setCustomProperty(String key, Long value);
}
