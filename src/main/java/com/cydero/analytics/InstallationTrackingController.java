/*
 * Reports the one-time install event and watches the app version. A stored flag records that
 * install handling has happened. The stored version is compared with the version reported in the
 * merged properties, and a change refreshes the device token and the sys.app_version profile
 * property.
 */
package com.cydero.analytics;

import com.cydero.analytics.util.PrimitiveDictionary;

class InstallationTrackingController {

    private static final String APP_VERSION = "last_app_version";
    private static final String INSTALL_FLAG = "install_flag";
    private static final String INSTALL_TIME_KEY = "install_time";

    private DataRepository dataRepository;

    public InstallationTrackingController(DataRepository dataRepository) {
        this.dataRepository = dataRepository;
    }

    /**
     * Tracks installation after comparing current version with saved version
     *
     * @return whether the install was tracked by this call
     */
    public boolean maybeTrackInstall() {
        Analytics analyticsInstance = Analytics.getInstance();
        PrimitiveDictionary propertiesMap = analyticsInstance.propertiesProviderImpl.getProperties();
        boolean isInstallTrackingAllowed = analyticsInstance.getSettings().installTrackingEnabled();
        boolean isInstalled = false;

        if (isInstallTrackingAllowed && !hasTrackedInstall()) {
            trackInstall(propertiesMap);
            isInstalled = true;
        }
        // With tracking disabled the flag is still set, so enabling tracking later will not report
        // an install for this stored data.
        if (!isInstallTrackingAllowed) {
            markTrackedInstall();
        }

        String version = dataRepository.get(APP_VERSION);
        String currentVersion = propertiesMap.getString("sys.app_version");
        // On first run the stored version is null. The local variable keeps that null, so the
        // comparison below still differs and the token refresh runs once.
        if (version == null) {
            dataRepository.set(APP_VERSION, currentVersion);
        }
        if (currentVersion == null) {
            return isInstalled;
        }
        // Refresh device token if version was changed
        if (!currentVersion.equals(version)) {
            analyticsInstance.getDeviceTokenProvider().retrieveDeviceToken(analyticsInstance.getApi(), null);
            analyticsInstance.setCustomProfileProperty("sys.app_version", currentVersion);
            dataRepository.set(APP_VERSION, currentVersion);
        }
        return isInstalled;
    }

    private boolean hasTrackedInstall() {
        return dataRepository.get(INSTALL_FLAG) != null;
    }

    private void trackInstall(PrimitiveDictionary propertiesMap) {
        long now = System.currentTimeMillis();
        // A positive install time from the properties wins; a missing or non-positive one falls
        // back to the current clock.
        Long installTimeObject = (Long) propertiesMap.get("sys.install_time");

        if (installTimeObject != null &&
                installTimeObject > 0) {
            Analytics.getInstance().setCustomProfileProperty("sys.install_time", installTimeObject);
        } else {
            Analytics.getInstance().setCustomProfileProperty("sys.install_time", Long.valueOf(now));
        }
        Tracker.trackInstall();
        markTrackedInstall();
    }

    private void markTrackedInstall() {
        dataRepository.set(INSTALL_FLAG, "true");
    }
}
