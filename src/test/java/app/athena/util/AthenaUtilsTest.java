/*
 * Checks AthenaUtils under Robolectric: the ga id fallback and its cache, the time-zone and
 * millisecond helpers, the cached network state, the digit-count helpers and the log switches.
 * Several tests change process-wide state (the ga id cache, the default time zone and
 * AthenaSettings). Each test therefore sets up what its next assertion depends on.
 */
package app.athena.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;


import com.transsion.athena.config.data.model.AthenaSettings;
import com.transsion.ga.DeviceIdentity;

import java.lang.reflect.Field;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AthenaUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Clears the private static gaId cache by reflection, so the next getGaId works the id out
     * again.
     */
    private void resetGaId() throws Exception {
        Field field = AthenaUtils.class.getDeclaredField("gaId");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void gaIdFallsBackToDeviceIdThenToUuid() throws Exception {
        // DeviceIdentity.init reads the device id, so each case sets ANDROID_ID, re-inits and then
        // clears the cache, in that order.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        DeviceIdentity.init(context);
        resetGaId();
        assertEquals("device-1", AthenaUtils.getGaId());

        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        DeviceIdentity.init(context);
        resetGaId();
        // DeviceInfo.getGAIdInThread answers null here, and with no device id either, the id must
        // be a UUID. Round-tripping through UUID.fromString proves its canonical form, and the
        // second call returns the same value from the cache.
        String id = AthenaUtils.getGaId();
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, AthenaUtils.getGaId());
        assertNotEquals(AthenaUtils.generateUuid(), AthenaUtils.generateUuid());
    }

    @Test
    public void timeHelpers() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // A fixed offset prints as given. Asia/Kolkata, 5 hours 30 ahead with no daylight
            // saving, prints GMT+05:30. The default zone is process-wide, hence the finally.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:30"));
            assertEquals("GMT-05:30", AthenaUtils.getTimeZoneOffset());
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            assertEquals("GMT+05:30", AthenaUtils.getTimeZoneOffset());
        } finally {
            TimeZone.setDefault(saved);
        }
        long tail = AthenaUtils.getMillisTail();
        assertTrue(tail >= 0 && tail < 100);
    }

    @Test
    public void networkStateFromConnectivityManager() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        assertTrue(AthenaUtils.isWifiConnected(context));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(AthenaUtils.isWifiConnected(context));

        shadowOf(cm).clearAllNetworks();
        assertFalse(AthenaUtils.refreshNetworkState(context, true));

        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        assertTrue(AthenaUtils.refreshNetworkState(context, true));

        // Passing true forces a fresh read of the current networks; passing false returns the
        // value cached by the last fresh read. So after clearing, false still gives the earlier
        // true, and only a forced read gives false.
        shadowOf(cm).clearAllNetworks();
        assertTrue("cached state", AthenaUtils.refreshNetworkState(context, false));
        assertFalse(AthenaUtils.refreshNetworkState(context, true));
    }

    @Test
    public void numberShapes() {
        // 12345678 gives 1234, while 123, with fewer than four digits, throws.
        assertEquals(1234, AthenaUtils.getFirstFourDigits(12345678L));
        assertThrows(StringIndexOutOfBoundsException.class, () -> AthenaUtils.getFirstFourDigits(123L));
        assertTrue(AthenaUtils.isFourDigits(2024L));
        // -123 counts, though it has three digits and four characters with its sign; 1234567890,
        // with ten digits, is neither eight nor twelve.
        assertTrue(AthenaUtils.isFourDigits(-123L));
        assertFalse(AthenaUtils.isFourDigits(12345L));
        assertTrue(AthenaUtils.isEightOrTwelveDigits(12345678L));
        assertTrue(AthenaUtils.isEightOrTwelveDigits(123456789012L));
        assertFalse(AthenaUtils.isEightOrTwelveDigits(1234567890L));
    }

    @Test
    public void logSwitchesFollowSettings() {
        // INFO loggability alone leaves both switches off, and either settings flag turns both on.
        // After both flags are cleared, DEBUG loggability of the Athena tag turns debug on.
        ShadowLog.setLoggable("Athena", Log.INFO);
        AthenaSettings.setTestMode(false);
        AthenaSettings.setDebugMode(false);
        assertFalse(AthenaUtils.isLogEnabled());
        assertFalse(AthenaUtils.isDebugEnabled());

        AthenaSettings.setTestMode(true);
        assertTrue(AthenaUtils.isLogEnabled());
        assertTrue(AthenaUtils.isDebugEnabled());

        AthenaSettings.setTestMode(false);
        AthenaSettings.setDebugMode(true);
        assertTrue(AthenaUtils.isLogEnabled());
        assertTrue(AthenaUtils.isDebugEnabled());
        AthenaSettings.setDebugMode(false);

        ShadowLog.setLoggable("Athena", Log.DEBUG);
        assertTrue(AthenaUtils.isDebugEnabled());
    }
}
