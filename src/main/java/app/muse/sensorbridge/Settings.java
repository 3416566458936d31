/*
 * Stores the BridgeState bridge settings and the ring-session choice in private shared preferences
 * and loads them back. save writes every key in one editor and uses apply, which commits in memory
 * at once and writes to disk in the background. restore uses the presence of the window_open key
 * to tell whether anything was ever saved, and leaves BridgeState unchanged when it is missing.
 */
package app.muse.sensorbridge;

import android.content.Context;
import android.content.SharedPreferences;

/** Persists bridge settings in shared preferences across service/app restarts. */
public final class Settings {
    private static final String PREFS = "bridge_settings";

    private Settings() {}

    public static void save(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("window_open", BridgeState.windowOpen)
                .putString("mode", BridgeState.mode)
                .putInt("polling_interval_sec", BridgeState.pollingIntervalSec)
                .putBoolean("ring_session_wanted", BridgeService.isRingSessionWanted())
                .putInt("ring_keepalive_interval_sec", BridgeState.ringKeepAliveIntervalSec)
                .apply();
    }

    /** Restore saved settings and return the saved ring-session choice (false when nothing was saved). */
    public static boolean restore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.contains("window_open")) return false;
        BridgeState.windowOpen = prefs.getBoolean("window_open", false);
        // Any stored value other than polling, including an unknown one, falls back to ondemand.
        BridgeState.mode = "polling".equals(prefs.getString("mode", "ondemand")) ? "polling" : "ondemand";
        BridgeState.pollingIntervalSec = prefs.getInt("polling_interval_sec", 300);
        BridgeState.ringKeepAliveIntervalSec = prefs.getInt("ring_keepalive_interval_sec", 0);
        // This value is not written into BridgeState; the caller must act on it.
        return prefs.getBoolean("ring_session_wanted", false);
    }
}
