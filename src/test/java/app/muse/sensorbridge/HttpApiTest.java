/*
 * Checks each HTTP endpoint of the running service end to end through AppHarness: /status, /read,
 * /latest.json, /ring, /ring/probe, /heartrate, /ring/live and the POST actions of /control. Most
 * tests first grant permissions and open the window, because the BLE endpoints answer 503 while it
 * is closed. Sensor and ring values come from SensorStandIn, RingStandIn and the loaded
 * properties, so the expected numbers in the assertions follow that setup. Several tests compare
 * the raw body text rather than parsed numbers, to check the fixed decimal counts and the key
 * order of the hand-built JSON.
 */
package app.muse.sensorbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class HttpApiTest extends AppHarness {

    /**
     * An open window is the precondition for /read, /ring and /ring/probe; permissions are granted
     * first so the BLE work is not refused.
     */
    private void openWindowWithPermissions() throws Exception {
        grantAll();
        startService();
        assertEquals(200, post("{\"action\":\"open\"}").code);
    }

    /**
     * ring_start begins the live session; the wait ends once RingState reports a connection and
     * the step count the ring side gives in this setup.
     */
    private void startLiveSession() throws Exception {
        assertEquals(200, post("{\"action\":\"ring_start\"}").code);
        waitFor("live steps", () -> RingState.liveConnected && RingState.liveSteps == 4321, 10_000);
    }

    @Test
    public void statusAnswersTheBridgeState() throws Exception {
        startService();
        JSONObject s = get("/status").json();
        assertEquals("Muse Impulse", s.getString("app"));
        assertEquals("1.10", s.getString("version"));
        // The service has only just started, so the uptime is only checked to be non-negative.
        assertTrue(s.getInt("uptime_sec") >= 0 && !s.isNull("service_started_at"));
        assertFalse(s.getBoolean("window_open"));
        assertEquals("ondemand", s.getString("mode"));
        assertEquals(300, s.getInt("polling_interval_sec"));
        assertEquals(0, s.getInt("ring_keepalive_interval_sec"));
        // last_read_at is present as null, while last_error is left out entirely until an error
        // has been recorded.
        assertTrue(s.isNull("last_read_at") && !s.has("last_error"));
        // The harness sets RingState.batteryLevel to -1, and the status shows that as a null
        // battery.
        assertTrue(s.getJSONObject("ring").isNull("battery"));

        // The reading is set directly instead of read over BLE, so the status fields can be
        // checked with the window closed.
        BridgeState.lastReading = SensorReading.parse(new byte[] {1, 0x1e, 0x0a, 0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                null, "Rbt", "addr");
        // The quotes in the error text test escaping: the body must still parse and give the text
        // back unchanged.
        BridgeState.recordError("sensor \"gone\"");
        String body = get("/status").body;
        // Compared as raw text, so both values must appear with two decimals and in this key
        // order.
        assertTrue(body, body.contains("\"last_temperature\":25.90,\"last_humidity\":40.96"));
        assertEquals("sensor \"gone\"", new JSONObject(body).getString("last_error"));
    }

    @Test
    public void readAnswersOneSensorReading() throws Exception {
        openWindowWithPermissions();
        Answer a = get("/read");
        assertEquals(200, a.code);
        // Checking the raw body shows the fixed decimal count of each field, which parsing the
        // values to numbers would hide.
        assertTrue(a.body, a.body.contains("\"temperature\":23.45,\"humidity\":41.20,\"light\":320,\"pressure\":1008.512"
                + ",\"noise\":38.50,\"eTVOC\":12,\"eCO2\":430,\"thi\":70.12,\"wbgt\":19.80"));
        JSONObject r = a.json();
        assertEquals(SensorStandIn.NAME, r.getString("device"));
        assertEquals(-1000.2, r.getDouble("acc_z"), 1e-9);
        // The same read becomes BridgeState.lastReading, which /latest.json and /status serve
        // afterwards.
        assertEquals(r.getLong("read_at_epoch_ms"), BridgeState.lastReading.readAtMs);

        // values is shared with SensorStandIn, so the next read reports the changed temperature;
        // each read also raises sequence by one.
        values.setProperty("sensor.temperature", "-5.5");
        JSONObject next = get("/read").json();
        assertEquals(-5.5, next.getDouble("temperature"), 1e-9);
        assertEquals(r.getInt("sequence") + 1, next.getInt("sequence"));
    }

    @Test
    public void readRingAndProbeAnswer503WhileTheWindowIsClosedOrBleIsBusy() throws Exception {
        grantAll();
        startService();
        // All three paths need an open window; while it is closed, each answers 503 with the same
        // error text.
        for (String path : new String[] {"/read", "/ring", "/ring/probe"}) {
            Answer a = get(path);
            assertEquals(path, 503, a.code);
            assertEquals("window closed", a.json().getString("error"));
        }
        post("{\"action\":\"open\"}");
        // The test thread holds BleLock, so the server finds BLE busy; the finally block releases
        // it even if an assertion fails, because stopLikeAndroid waits for the lock to be free.
        BleLock.LOCK.lock();
        try {
            for (String path : new String[] {"/read", "/ring/probe"}) {
                Answer a = get(path);
                assertEquals(path, 503, a.code);
                assertTrue(a.json().getString("error").startsWith("busy"));
            }
        } finally {
            BleLock.LOCK.unlock();
        }
    }

    @Test
    public void readAnswers500WithTheReason() throws Exception {
        // No permissions are granted, so the first failure reported is the missing permission; the
        // same text is also kept as last_error in /status.
        startService();
        post("{\"action\":\"open\"}");
        Answer a = get("/read");
        assertEquals(500, a.code);
        assertEquals("missing BLE permission (BLUETOOTH_SCAN / BLUETOOTH_CONNECT)", a.json().getString("error"));
        assertEquals(a.json().getString("error"), get("/status").json().getString("last_error"));

        grantAll();
        // With the permissions now granted, Bluetooth being off is the next reason reported.
        shadowOf(adapter).setEnabled(false);
        a = get("/read");
        assertEquals(500, a.code);
        assertEquals("bluetooth is off", a.json().getString("error"));
    }

    @Test
    public void latestAnswersTheLastReadingWithItsAge() throws Exception {
        openWindowWithPermissions();
        Answer none = get("/latest.json");
        // Before any reading exists, the answer is 404 with error no_data.
        assertEquals(404, none.code);
        assertEquals("no_data", none.json().getString("error"));

        JSONObject read = get("/read").json();
        JSONObject latest = get("/latest.json").json();
        assertEquals(read.getLong("read_at_epoch_ms"), latest.getLong("read_at_epoch_ms"));
        // The age is given in whole seconds, and the read happened just before, so it is 0.
        assertEquals(0, latest.getInt("cached_age_seconds"));
    }

    @Test
    public void ringQueriesTheRing() throws Exception {
        openWindowWithPermissions();
        // With vitals=hr the answer carries heart_rate, while spo2 stays null.
        Answer a = get("/ring?vitals=hr");
        assertEquals(a.body, 200, a.code);
        JSONObject ring = a.json();
        assertEquals(RingStandIn.NAME, ring.getString("device_name"));
        assertEquals(76, ring.getInt("battery"));
        assertFalse(ring.getBoolean("charging"));
        assertEquals(4321, ring.getInt("steps_today"));
        assertEquals(72, ring.getInt("heart_rate"));
        assertTrue(ring.isNull("spo2"));
        // A successful query keeps the ring address in the "bridge" preferences, which are
        // separate from "bridge_settings".
        assertEquals(RingStandIn.ADDRESS, app.getSharedPreferences("bridge", Context.MODE_PRIVATE)
                .getString("ring_address", null));
    }

    @Test
    public void ringFallsBackToTheLiveSession() throws Exception {
        openWindowWithPermissions();
        startLiveSession();
        // While the live session is running, /ring answers from the session's data and marks the
        // answer with source live_session.
        JSONObject direct = get("/ring?vitals=none").json();
        assertEquals("live_session", direct.getString("source"));

        JSONObject afterBusy = get("/ring").json();
        assertEquals("live_session", afterBusy.getString("source"));
        assertEquals(4321, afterBusy.getInt("steps_today"));
        assertEquals(185, afterBusy.getInt("calories"));
        assertEquals(76, afterBusy.getInt("battery"));
    }

    @Test
    public void probeCapturesTheRingFor60s() throws Exception {
        openWindowWithPermissions();
        long start = System.currentTimeMillis();
        JSONObject probe = get("/ring/probe").json();
        // The capture lasts at least 60 s, so this test takes over a minute and depends on the 90
        // s read timeout of the harness.
        assertTrue(System.currentTimeMillis() - start >= 60_000);
        assertEquals(RingStandIn.NAME, probe.getString("device_name"));
        // The first service entry must begin with the UART service UUID, then its RX
        // characteristic and the marker (p8), in this exact text form.
        assertTrue(probe.getJSONArray("services").getString(0).startsWith(
                RingReader.UART_SERVICE_UUID.toString() + ": " + RingReader.UART_RX_UUID + "(p8)"));
        JSONArray packets = probe.getJSONArray("packets");
        assertEquals("480010e1000000000000000000000039", packets.getJSONObject(0).getString("hex"));
        // t counts milliseconds from the start of the capture; a last packet at 40 s or later
        // shows that the capture keeps listening well into its time.
        assertTrue(packets.getJSONObject(packets.length() - 1).getLong("t") >= 40_000);
    }

    @Test
    public void heartrateAnswersTheLastBpm() throws Exception {
        openWindowWithPermissions();
        JSONObject before = get("/heartrate").json();
        // Before any query, bpm and updated_at are null, but device still carries the name "COLMI
        // R02".
        assertTrue(before.isNull("bpm") && before.isNull("updated_at"));
        assertEquals("COLMI R02", before.getString("device"));

        get("/ring?vitals=hr");
        JSONObject after = get("/heartrate").json();
        assertEquals(72, after.getInt("bpm"));
        assertEquals(RingStandIn.NAME, after.getString("device"));
        // The single query does not leave the ring connected, so connected is false afterwards.
        assertFalse(after.getBoolean("connected"));
    }

    @Test
    public void ringLiveAnswersTheLiveActivity() throws Exception {
        openWindowWithPermissions();
        startLiveSession();
        JSONObject live = get("/ring/live").json();
        assertTrue(live.getBoolean("connected"));
        assertEquals(4321, live.getInt("steps"));
        assertEquals(185, live.getInt("calories"));
        assertEquals(2890, live.getInt("distance_m"));
        // pace_10s is still null this soon after the session has started.
        assertTrue(live.isNull("pace_10s"));

        assertEquals(200, post("{\"action\":\"ring_stop\"}").code);
        assertFalse(get("/ring/live").json().getBoolean("connected"));
    }

    @Test
    public void controlSetsClampsAndSavesTheSettings() throws Exception {
        startService();
        assertTrue(post("{\"action\":\"open\"}").json().getBoolean("window_open"));
        JSONObject s = post("{\"action\":\"set_mode\",\"mode\":\"polling\",\"interval_sec\":10}").json();
        assertEquals("polling", s.getString("mode"));
        // The polling interval is clamped: 10 is raised to 30 here, and 9000 is lowered to 3600
        // below.
        assertEquals(30, s.getInt("polling_interval_sec"));
        assertEquals(3600, post("{\"action\":\"set_mode\",\"mode\":\"polling\",\"interval_sec\":9000}").json()
                .getInt("polling_interval_sec"));
        // Pairs of sent and expected keep-alive intervals: -5 becomes 0, 30 is raised to 60, 5000
        // is lowered to 900, and 120 stays; both sides are compared as strings.
        String[][] keepAlive = {{"-5", "0"}, {"30", "60"}, {"5000", "900"}, {"120", "120"}};
        for (String[] in : keepAlive) {
            assertEquals(in[1], post("{\"action\":\"set_ring_keepalive\",\"interval_sec\":" + in[0] + "}").json()
                    .getString("ring_keepalive_interval_sec"));
        }
        assertEquals("ondemand", post("{\"action\":\"set_mode\",\"mode\":\"ondemand\"}").json().getString("mode"));
        assertFalse(post("{\"action\":\"close\"}").json().getBoolean("window_open"));

        // The last keep-alive value, 120, is saved to bridge_settings; the polling interval is
        // still 3600 after switching back to ondemand, so set_mode ondemand leaves it as it was.
        assertEquals(120, app.getSharedPreferences("bridge_settings", Context.MODE_PRIVATE)
                .getInt("ring_keepalive_interval_sec", 0));
        assertEquals(3600, BridgeState.pollingIntervalSec);
    }

    @Test
    public void controlAnswers400ForBadRequestsAnd404ForOtherPaths() throws Exception {
        startService();
        // Each pair is a request body and its expected error: a body that is not JSON counts as
        // missing the action, and an interval_sec sent as a string counts as missing, because
        // Json.getInt gives null for a value that is not a number.
        String[][] cases = {
                {"not json", "missing action"},
                {"{\"mode\":\"polling\"}", "missing action"},
                {"{\"action\":\"fly\"}", "unknown action"},
                {"{\"action\":\"set_mode\",\"mode\":\"turbo\"}", "unknown mode"},
                {"{\"action\":\"set_mode\"}", "unknown mode"},
                {"{\"action\":\"set_ring_keepalive\",\"interval_sec\":\"60\"}", "missing interval_sec"},
        };
        for (String[] c : cases) {
            Answer a = post(c[0]);
            assertEquals(c[0], 400, a.code);
            assertEquals(c[0], c[1], a.json().getString("error"));
        }
        // None of the rejected requests changed the mode.
        assertEquals("ondemand", BridgeState.mode);
        assertEquals(404, get("/nothing").code);
        // Only /control takes POST; a POST to another path answers 404.
        assertEquals(404, http("POST", "/status", "{}").code);
    }

    @Test
    public void ringBlinkClampsCountAndTimes() throws Exception {
        grantAll();
        startService();
        long start = System.currentTimeMillis();
        // count 99 is clamped to 10 and the 1 ms times are raised; an elapsed time of at least 10
        // × 300 + 9 × 300 = 5700 ms means at least 300 ms for each on and each off between blinks.
        JSONObject a = post("{\"action\":\"ring_blink\",\"count\":99,\"on_ms\":1,\"off_ms\":1}").json();
        assertEquals(10, a.getInt("count"));
        assertTrue(System.currentTimeMillis() - start >= 10 * 300 + 9 * 300);
        // count 0 is raised to 1; ring_blink answers without the window being opened.
        assertEquals(1, post("{\"action\":\"ring_blink\",\"count\":0}").json().getInt("count"));
    }
}
