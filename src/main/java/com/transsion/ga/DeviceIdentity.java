package com.transsion.ga;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class DeviceIdentity {
    /** The id of this run of the app: lines recorded in an earlier run carry another. */
    private static final String VID = UUID.randomUUID().toString();
    private static volatile String deviceId;

    /** Called once by the app before the device id is asked for. */
    public static void init(Context context) {
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVid() {
        return VID;
    }

    public static String getDeviceId() {
        return deviceId;
    }
}
