/*
 * Stand-in for the maker's core library device info, which is not served. getGAIdInThread() stands
 * in for the advertising-id service, which this host lacks: it answers null, as when no id is had.
 */
package com.transsion.core.deviceinfo;

public class DeviceInfo {
    public static String getGAIdInThread() {
        return null;
    }
}
