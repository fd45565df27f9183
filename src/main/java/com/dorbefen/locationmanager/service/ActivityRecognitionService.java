/*
 * Hands out one fixed detected activity, UNKNOWN with confidence 100. It is created once and never
 * replaced, and every location built here carries it.
 */
package com.dorbefen.locationmanager.service;

import com.google.android.gms.location.DetectedActivity;

/**
 * The last detected activity. Activity recognition is Play services' part and is not rebuilt here,
 * so nothing reports a new one and the activity stays unknown.
 */
public class ActivityRecognitionService {
    private static final DetectedActivity lastActivity = new DetectedActivity(DetectedActivity.UNKNOWN, 100);

    public static DetectedActivity getLastActivity() {
        return lastActivity;
    }
}
