/*
 * Builds the property set used for events: everything the device data store holds, overlaid with
 * values read from the device, plus the build type from the settings. Later steps overwrite
 * earlier ones on the same key.
 */
package com.cydero.analytics;

import com.cydero.analytics.util.PrimitiveDictionary;

import java.util.Map;

class PropertiesProviderImpl implements PropertiesProvider {

    private final DeviceDataRepository deviceDataRepository;
    private final DevicePropertiesProvider devicePropertiesProvider;
    private final Settings settings;

    public PropertiesProviderImpl(DeviceDataRepository deviceDataRepository,
                                  DevicePropertiesProvider devicePropertiesProvider,
                                  Settings settings) {
        this.deviceDataRepository = deviceDataRepository;
        this.devicePropertiesProvider = devicePropertiesProvider;
        this.settings = settings;
    }

    @Override
    public PrimitiveDictionary getProperties() {
        PrimitiveDictionary parameters = new PrimitiveDictionary();
        for (Map.Entry entry : deviceDataRepository.contents().entrySet()) {
            // Stored keys with null values are skipped.
            parameters.putIfNotNull((String) entry.getKey(), entry.getValue());
        }
        PrimitiveDictionary deviceSpecific = getDeviceSpecificDictionary();
        // Device values replace stored ones under the same key. For example, a stored
        // sys.app_version gives way to the one the device reports, when the device reports one.
        parameters.putAll(deviceSpecific);
        // getBuildType falls back to PRODUCTION when none is set, so sys.build is present.
        parameters.putIfNotNull("sys.build", settings.getBuildType());
        return parameters;
    }

    private PrimitiveDictionary getDeviceSpecificDictionary() {
        PrimitiveDictionary parameters = new PrimitiveDictionary();
        parameters.putIfNotNull("sys.mac_address", devicePropertiesProvider.getMacAddress());
        parameters.putIfNotNull("sys.serial", devicePropertiesProvider.getSerial());
        parameters.putIfNotNull("sys.imei", devicePropertiesProvider.getImei());
        parameters.putIfNotNull("sys.android_id", devicePropertiesProvider.getAndroidId());
        parameters.putIfNotNull("sys.platform", devicePropertiesProvider.getPlatform());
        parameters.putIfNotNull("sys.model", devicePropertiesProvider.getModel());
        parameters.putIfNotNull("sys.os", devicePropertiesProvider.getOs());
        parameters.putIfNotNull("sys.os_version", devicePropertiesProvider.getOsVersion());
        parameters.putIfNotNull("sys.sdk_version", devicePropertiesProvider.getSdkVersion());
        parameters.putIfNotNull("sys.app_version", devicePropertiesProvider.getAppVersion());
        parameters.putIfNotNull("sys.locale", devicePropertiesProvider.getLocale());
        parameters.putIfNotNull("sys.bundle", devicePropertiesProvider.getBundle());
        parameters.putIfNotNull("sys.google_advertising_id", devicePropertiesProvider.getGoogleAdvertisingId());

        // Install time is included only when positive; 0 or a negative value leaves the key out.
        // The install tracking then uses the current time, unless the stored data holds a positive
        // one.
        long installTime = devicePropertiesProvider.getInstallTime();
        if (installTime > 0) {
            parameters.put("sys.install_time", installTime);
        }
        return parameters;
    }
}
