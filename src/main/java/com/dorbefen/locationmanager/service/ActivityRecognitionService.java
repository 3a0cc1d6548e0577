/*
 * Static holder of an activity name, which starts as "unknown".
 */
package com.dorbefen.locationmanager.service;

/**
 * The last activity the device was detected in.
 */
public class ActivityRecognitionService {
    private static String lastActivity = "unknown";

    public static String getLastActivity() {
        return lastActivity;
    }
}
