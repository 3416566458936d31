package app.muse.sensorbridge;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * The app as Android runs it under Robolectric: Bluetooth on, the stand-ins of stubs/ in range
 * with the values of stubs/devices.properties, and the process-wide state as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * values is handed to SensorStandIn and RingStandIn, so a test that changes a property after
     * setup changes what later reads return; HttpApiTest changes sensor.temperature this way.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final Properties values = new Properties();
    protected BluetoothAdapter adapter;
    protected ServiceController<BridgeService> service;

    @Before
    public void newProcessWithDevicesInRange() throws Exception {
        // These static fields outlive a test in the same JVM, so each one is set back to the value
        // a new process starts with.
        BridgeState.windowOpen = false;
        BridgeState.mode = "ondemand";
        BridgeState.pollingIntervalSec = 300;
        BridgeState.ringKeepAliveIntervalSec = 0;
        BridgeState.lastRingKeepAliveAtMs = 0;
        BridgeState.lastReading = null;
        BridgeState.lastError = null;
        RingState.batteryLevel = RingState.heartRate = RingState.spo2 = RingState.todaySteps = -1;
        RingState.liveSteps = RingState.liveCalories = RingState.liveDistance = -1;
        RingState.updatedAtMs = RingState.liveUpdatedAtMs = 0;
        RingState.lastError = RingState.deviceName = null;
        ((ArrayDeque<?>) ReflectionHelpers.getStaticField(RingState.class, "liveSamples")).clear();
        // The path is relative to the working directory of the test run; a missing file makes
        // setup fail with an I/O exception before any test runs.
        try (Reader r = new InputStreamReader(new FileInputStream("stubs/devices.properties"), UTF_8)) {
            values.load(r);
        }
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth must be on before the advertisers start; readAnswers500WithTheReason turns it
        // off again to get the "bluetooth is off" answer.
        shadowOf(adapter).setEnabled(true);
        new SensorStandIn(values).advertise(adapter);
        new RingStandIn(values).advertise(adapter);
    }

    @After
    public void stopLikeAndroid() {
        // service is null when a test never started one, or when the test already destroyed it and
        // cleared the field, so it is never destroyed twice.
        if (service != null) service.destroy();
        // BLE work runs on other threads and can still hold the lock after destroy; waiting up to
        // 20 s keeps the next test from starting while it is held, and fails this test if it never
        // gets free.
        waitFor("BLE sessions to end", () -> !BleLock.LOCK.isLocked(), 20_000);
    }

    protected void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Creates the service and delivers its start command, as Android does for startForegroundService. */
    protected BridgeService startService(Intent intent) {
        // startCommand(0, 1) delivers flags 0 and start id 1; the controller is kept in service so
        // that stopLikeAndroid can destroy it.
        service = Robolectric.buildService(BridgeService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    protected BridgeService startService() {
        return startService(new Intent(app, BridgeService.class));
    }

    /**
     * Polls every 20 ms until the condition holds or timeoutMs has passed, then checks once more,
     * so a condition that turns true right at the deadline still passes; a 5000 ms timeout gives
     * about 250 polls at most.
     */
    protected static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** One answer of the running service's HTTP server. */
    protected static final class Answer {
        final int code;
        final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }

        JSONObject json() throws Exception {
            return new JSONObject(body);
        }
    }

    protected static Answer get(String path) throws Exception {
        return http("GET", path, null);
    }

    protected static Answer post(String body) throws Exception {
        return http("POST", "/control", body);
    }

    protected static Answer http(String method, String path, String body) throws Exception {
        // The service's server is expected on the fixed port 8766 on loopback; when nothing
        // listens there, openConnection or getResponseCode throws ConnectException, which
        // ScreenTest expects after a stop.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8766" + path).openConnection();
        c.setRequestMethod(method);
        // The 90 s read timeout is longer than the /ring/probe capture, which the probe test
        // expects to last at least 60 s.
        c.setReadTimeout(90_000);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(UTF_8));
            }
        }
        // getResponseCode sends the request; for codes 400 and above the body comes from the error
        // stream instead, so error JSON can be read as well.
        int code = c.getResponseCode();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(buf);
        }
        return new Answer(code, buf.toString(UTF_8));
    }
}
