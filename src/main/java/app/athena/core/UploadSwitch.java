package app.athena.core;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which events have uploads switched on; off unless the owner of the setting turns it on.
 */
public class UploadSwitch {
    private static final UploadSwitch INSTANCE = new UploadSwitch();
    private final Set<Long> enabled = ConcurrentHashMap.newKeySet();

    public static UploadSwitch getInstance() {
        return INSTANCE;
    }

    public boolean isUploadEnabled(long eventId) {
        return enabled.contains(eventId);
    }

    public void setUploadEnabled(long eventId, boolean enable) {
        if (enable) {
            enabled.add(eventId);
        } else {
            enabled.remove(eventId);
        }
    }
}
