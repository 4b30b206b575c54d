package com.amazonaws.mobileconnectors.amazonmobileanalytics;

/**
 * Stand-in for the mobile analytics SDK's InitializationException (aws-android-sdk-mobileanalytics
 * is not served here; only this package is missing, core and cognito are real): thrown when a
 * {@link MobileAnalyticsManager} cannot be made.
 */
public class InitializationException extends Exception {
    public InitializationException(String message) {
        super(message);
    }
}
