/*
 * Holds process-wide bridge settings and the latest reading in volatile static fields, so worker
 * threads, the HTTP server and the UI see each other's writes without locks. recordError stamps
 * the error time. statusJson and latestJson build JSON text by hand, each from a single snapshot
 * of the current reading.
 */
package app.muse.sensorbridge;

import java.time.Instant;

/**
 * Process-wide bridge status shared between {@link BridgeService} (writer) and the HTTP server /
 * UI (readers). Plain static fields keep HttpServer and the UI simple.
 *
 * <p>Ring data is served from {@link RingState}; this class only exposes the ring-related config
 * fields ({@link #ringKeepAliveIntervalSec}) and the ring section of the status JSON via
 * {@link RingState#statusFragment()}.
 */
public final class BridgeState {
    private BridgeState() {}

    public static final String APP_NAME = "Muse Impulse";
    public static final String APP_VERSION = "1.10";
    /**
     * Port the HTTP server listens on; also shown in the notification text.
     */
    public static final int PORT = 8766;

    /** "ondemand" or "polling". */
    public static volatile String mode = "ondemand";
    /**
     * Seconds between polls; 300 means at most one read every 300000 ms.
     */
    public static volatile int pollingIntervalSec = 300;
    /**
     * Gates both the poller and the ring keep-alive.
     */
    public static volatile boolean windowOpen = false;

    public static volatile SensorReading lastReading;
    public static volatile String lastError;
    public static volatile long lastErrorAtMs;
    public static volatile long serviceStartedAtMs;

    /**
     * Ring keep-alive interval (seconds). When the sensing window is open, the bridge queries the
     * ring every N seconds. Values of 0 or less disable this.
     */
    public static volatile int ringKeepAliveIntervalSec = 0;
    /** Timestamp of the last ring keep-alive attempt (ms since epoch). */
    public static volatile long lastRingKeepAliveAtMs = 0;

    /**
     * Only the latest error is kept; each call overwrites both the text and its time.
     */
    public static void recordError(String msg) {
        lastError = msg;
        lastErrorAtMs = System.currentTimeMillis();
    }

    /** Status JSON. */
    public static String statusJson() {
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder(512);
        sb.append("{\"ok\":true,\"app\":").append('"').append(APP_NAME).append('"')
          .append(",\"version\":").append('"').append(APP_VERSION).append('"');
        // Zero means the service is stopped. A start 90500 ms ago gives uptime_sec 90 by integer
        // division.
        if (serviceStartedAtMs > 0) {
            sb.append(",\"service_started_at\":\"").append(Instant.ofEpochMilli(serviceStartedAtMs))
              .append("\",\"uptime_sec\":").append((now - serviceStartedAtMs) / 1000);
        } else {
            sb.append(",\"service_started_at\":null");
        }
        sb.append(",\"window_open\":").append(windowOpen)
          .append(",\"mode\":").append('"').append(mode).append('"')
          .append(",\"polling_interval_sec\":").append(pollingIntervalSec)
          .append(",\"ring_keepalive_interval_sec\":").append(ringKeepAliveIntervalSec);
        // The volatile reference is read once so all reading fields come from the same object.
        SensorReading r = lastReading;
        if (r != null) {
            sb.append(",\"last_read_at\":\"").append(Instant.ofEpochMilli(r.readAtMs)).append('"')
              .append(",\"last_read_age_sec\":").append((now - r.readAtMs) / 1000)
              .append(",\"last_temperature\":").append(Json.f2(r.temperature))
              .append(",\"last_humidity\":").append(Json.f2(r.humidity));
        } else {
            sb.append(",\"last_read_at\":null");
        }
        if (lastError != null) {
            sb.append(",\"last_error\":").append('"').append(Json.esc(lastError)).append('"');
        }
        // The ring fragment is spliced in after a comma, inside the same object.
        sb.append(',').append(RingState.statusFragment());
        sb.append(",\"note\":").append('"').append(Json.esc(SensorReading.ECO2_NOTE)).append('"');
        sb.append('}');
        return sb.toString();
    }

    /** Latest environment JSON (with cached age), or null if never read. */
    public static String latestJson() {
        SensorReading r = lastReading;
        if (r == null) return null;
        long now = System.currentTimeMillis();
        long age = (now - r.readAtMs) / 1000;
        String base = r.toJson();
        // Drops the last character of toJson, expected to be a closing brace, and appends the age;
        // {"t":21} with age 42 becomes {"t":21,"cached_age_seconds":42}.
        base = base.substring(0, base.length() - 1)
            + ",\"cached_age_seconds\":" + age + "}";
        return base;
    }
}
