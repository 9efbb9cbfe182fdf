/*
 * Static helpers shared by the upload code: logging, an identifier with fallbacks, a GMT offset
 * label, connectivity checks and decimal digit-count checks. Two pieces of state persist across
 * calls. One is the identifier cached by getGaId. The other is the last known connectivity flag,
 * which refreshNetworkState updates and returns.
 */
package app.athena.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.config.data.model.AthenaSettings;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.log.ObjectLogUtils;
import com.transsion.ga.DeviceIdentity;

import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class AthenaUtils {
    /**
     * Shared logger tagged Athena, with the log head on and the border off.
     */
    public static ObjectLogUtils logger = new ObjectLogUtils.Builder().setGlobalTag("Athena").setLogHeadSwitch(true).setBorderSwitch(false).create();
    private static String gaId;
    /**
     * Last known connectivity; starts false and changes only inside refreshNetworkState.
     */
    private static AtomicBoolean networkConnected = new AtomicBoolean();

    @NonNull
    public static String getGaId() {
        // A fresh non-empty value from DeviceInfo replaces the cache; failing that the cached
        // value stays, then the device id is tried, then a random UUID. The chosen value is
        // cached, so later calls return it until DeviceInfo yields a new one.
        String temp = DeviceInfo.getGAIdInThread();
        if(!TextUtils.isEmpty(temp)) {
            gaId = temp;
        }

        if(TextUtils.isEmpty(gaId)) {
            gaId = DeviceIdentity.getDeviceId();
        }

        if(TextUtils.isEmpty(gaId)) {
            gaId = generateUuid();
        }
        return gaId;
    }

    public static String generateUuid() {
        String uuid;
        try {
            uuid = UUID.randomUUID().toString();
        } catch(Exception e) {
            logger.e(Log.getStackTraceString(e));
            // If UUID generation throws, the current time in milliseconds is used instead, so the
            // result is never null.
            uuid = String.valueOf(System.currentTimeMillis());
        }
        return uuid;
    }

    public static String getTimeZoneOffset() {
        String timeZoneStr = "";
        try {
            TimeZone timeZone = TimeZone.getDefault();
            // The raw offset leaves out daylight saving; for example, 19800000 ms gives 330
            // minutes and GMT+05:30, and -16200000 gives GMT-04:30.
            int offset = timeZone.getRawOffset();
            char sign = '+';
            if (offset < 0) {
                sign = '-';
                offset = -offset;
            }

            int minutes = offset / 60000;

            // Nine characters fit GMT, the sign and hh:mm.
            StringBuilder builder = new StringBuilder(9);
            builder.append("GMT");
            builder.append(sign);

            appendPadded(builder, 2, minutes / 60);
            builder.append(':');
            appendPadded(builder, 2, minutes % 60);

            timeZoneStr = builder.toString();
        } catch(Throwable e) {
            // Any error yields the empty string set above.
            logger.e(Log.getStackTraceString(e));
        }
        return timeZoneStr;
    }

    private static void appendPadded(StringBuilder buffer, int minDigits, int value) {
        String strVal = Integer.toString(value);
        // Left-pads with zeros up to minDigits and never truncates, so 5 becomes 05 and 123 stays
        // 123.
        for (int i = 0; i < minDigits - strVal.length(); i++) {
            buffer.append('0');
        }

        buffer.append(strVal);
    }

    public static long getMillisTail() {
        // The last two decimal digits of the current time, 0 to 99.
        return System.currentTimeMillis() % 100;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager con = null;
        try {
            con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch(Exception e) {
            logger.e(Log.getStackTraceString(e));
        }
        // A missing service or a missing wifi entry counts as not connected.
        if(con == null) {
            return false;
        }

        NetworkInfo wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(wifi == null) {
            return false;
        }

        return wifi.isConnected();
    }

    public static boolean refreshNetworkState(Context context, boolean enable) {
        // With enable false no query is made and the cached flag is returned as is.
        if(!enable) {
            return networkConnected.get();
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] networks = null;
                if(cm != null) {
                    networks = cm.getAllNetworks();
                }
                // No manager or no network list counts as fully disconnected.
                if(cm == null || networks == null) {
                    logger.i("WIFI已断开,移动数据已断开");
                    networkConnected.set(false);
                    return false;
                }
                NetworkInfo info;
                // Each network sets its type's flag. For example, wifi plus connected mobile gives
                // 4 | 2 = 6. Wifi is counted whether or not it is connected.
                int connType = 0;
                final int type_mobile_disconnected = 1;
                final int type_mobile_connected = 2;
                final int type_wifi = 4;
                final int type_ethernet = 8;
                // Entries with no NetworkInfo are skipped and add no flag.
                for(int i = 0; i < networks.length; i++) {
                    info = cm.getNetworkInfo(networks[i]);
                    if(info == null) {
                        continue;
                    }
                    if((info.getType() == ConnectivityManager.TYPE_MOBILE) && !info.isConnected()) {
                        connType |= type_mobile_disconnected; //蜂窝未连接
                    }
                    if((info.getType() == ConnectivityManager.TYPE_MOBILE) && info.isConnected()) {
                        connType |= type_mobile_connected; //蜂窝连接
                    }
                    if(info.getType() == ConnectivityManager.TYPE_WIFI) {
                        connType |= type_wifi; // wifi
                    }
                    if(info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        connType |= type_ethernet; // 有线
                    }
                }

                // Sets not listed here, such as 1 for disconnected mobile alone, fall to default
                // and leave the previous state unchanged.
                switch(connType) {
                    case 0:
                        logger.i("WIFI已断开,移动数据已断开");
                        networkConnected.set(false);
                        break;
                    case type_mobile_connected:
                    case type_mobile_connected + type_mobile_disconnected:
                        logger.i("WIFI已断开,移动数据已连接");
                        networkConnected.set(true);
                        break;
                    case type_wifi:
                        logger.i("WIFI已连接,移动数据已断开");
                        networkConnected.set(true);
                        break;
                    case type_wifi + type_mobile_disconnected:
                    case type_wifi + type_mobile_connected:
                    case type_wifi + type_mobile_connected + type_mobile_disconnected:
                        logger.i("WIFI已连接,移动数据已连接");
                        networkConnected.set(true);
                        break;
                    // Ethernet together with wifi and any mobile entry (13, 14 or 15) is not
                    // listed either and also leaves the state as it was.
                    case type_ethernet:
                    case type_ethernet + type_mobile_disconnected:
                    case type_ethernet + type_mobile_connected:
                    case type_ethernet + type_mobile_connected + type_mobile_disconnected:
                    case type_ethernet + type_wifi:
                        logger.i("有线网络已连接");
                        networkConnected.set(true);
                        break;
                    default:
                        break;
                }
            } catch(Exception e) {
                // On an exception the flag keeps its previous value.
                logger.e(Log.getStackTraceString(e));
            }

        } else {
            logger.i("API level 小于21");
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing manager leaves the flag unchanged here, unlike the branch above.
                if(cm != null) {
                    NetworkInfo networkWifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo networkMobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo networkEthernetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

                    // The first three tests need both wifi and mobile entries, so a device lacking
                    // a mobile entry reaches only the ethernet test or the disconnected branch.
                    if((networkWifiInfo != null && networkMobileInfo != null
                            && networkWifiInfo.isConnected() && networkMobileInfo.isConnected())) {
                        logger.i("WIFI已连接,移动数据已连接");
                        networkConnected.set(true);
                    } else if(networkWifiInfo != null && networkMobileInfo != null
                            && networkWifiInfo.isConnected() && !networkMobileInfo.isConnected()) {
                        logger.i("WIFI已连接,移动数据已断开");
                        networkConnected.set(true);
                    } else if(networkWifiInfo != null && networkMobileInfo != null
                            && !networkWifiInfo.isConnected() && networkMobileInfo.isConnected()) {
                        logger.i("WIFI已断开,移动数据已连接");
                        networkConnected.set(true);
                    } else if(networkEthernetInfo != null && networkEthernetInfo.isConnected()) {
                        logger.i("有线网络已连接");
                        networkConnected.set(true);
                    } else {
                        logger.i("WIFI已断开,移动数据已断开");
                        networkConnected.set(false);
                    }
                }
            } catch(Exception e) {
                logger.e(Log.getStackTraceString(e));
            }
        }
        return networkConnected.get();
    }

    public static int getFirstFourDigits(long number) {
        // Takes the first four characters of the decimal form, so 12345678 gives 1234. A minus
        // sign counts as a character, and fewer than four characters makes substring throw.
        return Integer.parseInt(String.valueOf(number).substring(0, 4));
    }

    public static boolean isLogEnabled() {
        return AthenaSettings.isTestMode() || AthenaSettings.isDebugMode();
    }

    public static boolean isFourDigits(long number) {
        // Counts characters of the decimal form, so the minus sign counts and -123 returns true.
        return String.valueOf(number).length() == 4;
    }

    public static boolean isEightOrTwelveDigits(long number) {
        // The same character count, so 12345678 and -1234567 both pass.
        int length = String.valueOf(number).length();
        return length == 8 || length == 12;
    }
    public static boolean isDebugEnabled() {
        // Like isLogEnabled, but also on when Android's log level for the Athena tag allows DEBUG.
        return AthenaSettings.isDebugMode() || AthenaSettings.isTestMode() || Log.isLoggable("Athena",
                Log.DEBUG);
    }
}
