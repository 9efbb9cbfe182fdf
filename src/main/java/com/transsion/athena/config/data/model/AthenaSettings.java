/*
 * Holds two process-wide flags, test mode and debug mode, both false until set; volatile makes a
 * write on one thread visible on others.
 */
package com.transsion.athena.config.data.model;

public class AthenaSettings {
    private static volatile boolean testMode;
    private static volatile boolean debugMode;

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean enable) {
        testMode = enable;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }
}
