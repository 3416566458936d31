/*
 * Checks the service's background work over real time: the sensor poller, the ring keep-alive,
 * settings and the ring session coming back after a restart, and Settings.restore called directly.
 * The tests rely on AppHarness having reset the static state, and use sleeps and waitFor to see
 * whether background work has happened.
 */
package app.muse.sensorbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

public class RunningTest extends AppHarness {

    @Test
    public void pollerReadsTheSensorOnlyWhilePollingWithTheWindowOpen() throws Exception {
        grantAll();
        startService();
        post("{\"action\":\"set_mode\",\"mode\":\"polling\",\"interval_sec\":30}");
        // After 2.5 s in polling mode with the window closed there is still no reading, so polling
        // alone does not read the sensor.
        Thread.sleep(2500);
        assertNull(BridgeState.lastReading);

        post("{\"action\":\"open\"}");
        waitFor("a polled reading", () -> BridgeState.lastReading != null, 5000);
        assertEquals(23.45, BridgeState.lastReading.temperature, 1e-9);
        // The first polled reading has sequence 1; 2.5 s later it is still 1, because the 30 s
        // interval has not passed yet.
        assertEquals(1, BridgeState.lastReading.sequence);
        Thread.sleep(2500);
        assertEquals(1, BridgeState.lastReading.sequence);
    }

    @Test
    public void keepAliveQueriesTheRingWithTheWindowOpen() throws Exception {
        grantAll();
        startService();
        post("{\"action\":\"set_ring_keepalive\",\"interval_sec\":60}");
        // With the window closed, 5.5 s pass without a ring query, so updatedAtMs stays 0.
        Thread.sleep(5500);
        assertEquals(0, RingState.updatedAtMs);

        post("{\"action\":\"open\"}");
        // Waiting until the lock is free as well makes sure the query has finished before the
        // battery and the timestamp are checked.
        waitFor("a keep-alive query", () -> RingState.spo2 == 97 && !BleLock.LOCK.isLocked(), 12_000);
        assertEquals(76, RingState.batteryLevel);
        assertTrue(BridgeState.lastRingKeepAliveAtMs > 0);
    }

    @Test
    public void settingsAreRestoredAndAWantedRingSessionResumes() throws Exception {
        grantAll();
        startService();
        post("{\"action\":\"open\"}");
        post("{\"action\":\"set_mode\",\"mode\":\"polling\",\"interval_sec\":120}");
        post("{\"action\":\"set_ring_keepalive\",\"interval_sec\":300}");
        post("{\"action\":\"ring_start\"}");
        // The service is destroyed and the statics set back to what a new process has, so only the
        // saved settings can bring the values back.
        service.destroy();
        service = null;
        waitFor("session end", () -> !BleLock.LOCK.isLocked(), 10_000);
        BridgeState.windowOpen = false;
        BridgeState.mode = "ondemand";
        BridgeState.pollingIntervalSec = 300;
        BridgeState.ringKeepAliveIntervalSec = 0;

        startService();
        assertTrue(BridgeState.windowOpen);
        assertEquals("polling", BridgeState.mode);
        assertEquals(120, BridgeState.pollingIntervalSec);
        assertEquals(300, BridgeState.ringKeepAliveIntervalSec);
        // The wish for a ring session is restored as well, and the new service connects to the
        // ring again.
        assertTrue(BridgeService.isRingSessionWanted());
        waitFor("resumed session", () -> RingState.liveConnected, 10_000);
    }

    @Test
    public void restoreKeepsTheStateWithNothingSavedAndFallsBackToOndemand() {
        BridgeState.windowOpen = true;
        // With nothing saved, restore returns false and leaves the window state as it was.
        assertFalse(Settings.restore(app));
        assertTrue(BridgeState.windowOpen);

        // commit writes synchronously, so restore sees the values; the unknown mode "turbo" falls
        // back to ondemand.
        app.getSharedPreferences("bridge_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("window_open", false).putString("mode", "turbo").commit();
        BridgeState.mode = "polling";
        assertFalse(Settings.restore(app));
        assertFalse(BridgeState.windowOpen);
        assertEquals("ondemand", BridgeState.mode);
        assertEquals(300, BridgeState.pollingIntervalSec);
    }
}
