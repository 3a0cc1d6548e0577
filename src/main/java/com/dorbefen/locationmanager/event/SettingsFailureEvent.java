/*
 * Immutable pair of a failure reason and the package name it concerns, both set once at
 * construction.
 */
package com.dorbefen.locationmanager.event;

/**
 * Posted when the settings' key check fails.
 */
public class SettingsFailureEvent {
    private final String reason;
    private final String packageName;

    public SettingsFailureEvent(String reason, String packageName) {
        this.reason = reason;
        this.packageName = packageName;
    }

    public String getReason() { return reason; }
    public String getPackageName() { return packageName; }
}
