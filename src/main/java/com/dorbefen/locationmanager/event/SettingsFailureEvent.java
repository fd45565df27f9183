/*
 * Holds an error message together with a package name; both fields are public and set once.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    public final String error;
    public final String packageName;

    public SettingsFailureEvent(String error, String packageName) {
        this.error = error;
        this.packageName = packageName;
    }
}
