/*
 * Holds the latest ring readings in static volatile fields that the BLE session thread writes and
 * the status handlers read, and renders them as hand-built JSON strings. An unknown number is kept
 * as -1 and printed as JSON null. Free-text strings go through Json.esc, while the hex packet
 * strings are appended as they are. Each live step reading is also kept in a bounded, time-ordered
 * sample buffer, which stepsAgo searches so liveJson can report step pace over the last 10 and 60
 * seconds.
 */
package app.muse.sensorbridge;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.List;

/**
 * Latest ring readings, rendered as JSON snippets for the status server.
 */
public final class RingState {
    private RingState() {}

    public static volatile int batteryLevel = -1;     // -1 = unknown
    public static volatile boolean charging;
    public static volatile int heartRate = -1;        // bpm, -1 = unknown
    public static volatile int hrCandidate = -1;      // unconfirmed heart-rate reading; -1 = none
    public static volatile int spo2 = -1;                       // -1 = unknown
    public static volatile String sportsPacketHex;              // raw sports packet as hex, for debugging

    public static volatile long updatedAtMs;          // when last packet landed

    // SpO₂ phase diagnostics. null = not yet attempted; a list (possibly empty)
    // = the hex packets the SpO₂ commands returned.
    public static volatile List<String> spo2Packets;

    // Last connect/scan error, for debugging when we can't see logcat.
    public static volatile String lastError;

    // Raw notification packets captured in the last session, hex-encoded, as a debug aid.
    public static volatile List<String> lastPackets;

    // Connected-ring identity.
    public static volatile String deviceName;
    public static volatile String deviceAddress;

    // Today's step total (cmd 72). -1 until known.
    public static volatile int todaySteps = -1;

    // Live activity (cmd 0x73 notification, sub 0x12): steps + calories +
    // distance as reported by the ring.
    public static volatile int liveSteps = -1;
    public static volatile int liveCalories = -1;        // kcal
    public static volatile int liveDistance = -1;        // metres
    public static volatile long liveUpdatedAtMs;

    /**
     * Keeps only the latest message; an earlier error is overwritten.
     */
    public static void recordError(String message) { lastError = message; }

    /** Full ring snapshot as JSON. */
    public static String ringJson() {
        // The current time is read once, so age_sec is (now - updatedAtMs) / 1000 truncated; an
        // update 2,750 ms ago gives 2.
        long now = System.currentTimeMillis();
        StringBuilder b = new StringBuilder(320);
        // The device field is a fixed literal, while device_name carries the connected ring's own
        // name or null.
        b.append("{\"ok\":true,\"device\":\"COLMI R02\",\"device_name\":");
        appendNullableString(b, deviceName);
        b.append(",\"battery\":").append(batteryLevel >= 0 ? String.valueOf(batteryLevel) : "null");
        b.append(",\"charging\":").append(charging);
        // Heart rate, candidate and SpO₂ must be above 0 to print, but battery and step counts
        // print from 0 upward. A value of -1 maps to null either way.
        b.append(",\"heart_rate\":").append(heartRate > 0 ? String.valueOf(heartRate) : "null");
        b.append(",\"hr_candidate\":").append(hrCandidate > 0 ? String.valueOf(hrCandidate) : "null");
        b.append(",\"spo2\":").append(spo2 > 0 ? String.valueOf(spo2) : "null");
        b.append(",\"steps_today\":").append(todaySteps >= 0 ? String.valueOf(todaySteps) : "null");
        if (sportsPacketHex != null) {
            b.append(",\"sports_packet\":\"").append(sportsPacketHex).append('"');
        }
        // An empty list is left out just like null, so the key appears only when at least one
        // packet was captured.
        if (spo2Packets != null && !spo2Packets.isEmpty()) {
            b.append(",\"spo2_packets\":[");
            boolean first = true;
            for (String p : spo2Packets) {
                if (!first) b.append(',');
                b.append('"').append(p).append('"');
                first = false;
            }
            b.append(']');
        }
        // An updatedAtMs of 0 means no update yet. Instant prints in ISO-8601 UTC form.
        if (updatedAtMs > 0) {
            b.append(",\"updated_at\":\"").append(Instant.ofEpochMilli(updatedAtMs)).append('"');
            b.append(",\"age_sec\":").append((now - updatedAtMs) / 1000);
        } else {
            b.append(",\"updated_at\":null");
        }
        if (lastError != null) {
            b.append(",\"last_error\":\"").append(Json.esc(lastError)).append('"');
        }
        if (lastPackets != null && !lastPackets.isEmpty()) {
            b.append(",\"packets\":[");
            boolean first = true;
            for (String hex : lastPackets) {
                if (!first) b.append(',');
                b.append('"').append(hex).append('"');
                first = false;
            }
            b.append(']');
        }
        // The hardware_tested flag and the note are fixed text and do not depend on any state.
        b.append(",\"hardware_tested\":true");
        b.append(",\"note\":\"Battery + connection + HR capture verified on real hardware"
                + " 2026-11-16 (COLMI Ring 2). v1.7 adds cmd-72 step totals and an SpO2 phase"
                + " (parsing per Gadgetbridge / colmi_r02_client conventions; SpO2 hardware verification pending).\"");
        b.append('}');
        return b.toString();
    }

    /** Heart-rate snapshot as JSON; `bpm` is null when unknown. */
    public static String heartRateJson() {
        long now = System.currentTimeMillis();
        StringBuilder b = new StringBuilder(256);
        b.append("{\"bpm\":").append(heartRate > 0 ? String.valueOf(heartRate) : "null");
        if (updatedAtMs > 0) {
            b.append(",\"updated_at\":\"").append(Instant.ofEpochMilli(updatedAtMs)).append('"');
            b.append(",\"age_sec\":").append((now - updatedAtMs) / 1000);
        } else {
            b.append(",\"updated_at\":null,\"age_sec\":null");
        }
        // connected reports whether any thread holds BleLock.LOCK, not whether a link is up; a
        // session pausing between attempts still counts as connected.
        b.append(",\"connected\":").append(BleLock.LOCK.isLocked());
        b.append(",\"device\":");
        // Falls back to the fixed device literal when no ring name is known, so this field is
        // never null.
        appendNullableString(b, deviceName != null ? deviceName : "COLMI R02");
        b.append('}');
        return b.toString();
    }

    /** Compact ring snapshot embedded in the status JSON. */
    public static String statusFragment() {
        StringBuilder b = new StringBuilder(160);
        // Returns a key and its object without outer braces, for the caller to splice into a
        // larger JSON object.
        b.append("\"ring\":{\"battery\":").append(batteryLevel >= 0 ? String.valueOf(batteryLevel) : "null");
        b.append(",\"heart_rate\":").append(heartRate > 0 ? String.valueOf(heartRate) : "null");
        if (updatedAtMs > 0) {
            b.append(",\"updated_at\":\"").append(Instant.ofEpochMilli(updatedAtMs)).append('"');
        } else {
            b.append(",\"updated_at\":null");
        }
        b.append(",\"hardware_tested\":true}");
        return b.toString();
    }

    /**
     * Writes a JSON null for null and otherwise an escaped, quoted string.
     */
    private static void appendNullableString(StringBuilder b, String value) {
        if (value == null) b.append("null");
        else b.append('"').append(Json.esc(value)).append('"');
    }

    // Recent (time, steps) samples used for pace calculation.
    private static final ArrayDeque<long[]> liveSamples = new ArrayDeque<>();

    /** Add a fresh steps reading to the live snapshot. */
    public static void recordLive(int steps, int calories, int distanceM) {
        liveSteps = steps;
        liveCalories = calories;
        liveDistance = distanceM;
        // The same timestamp stamps both the snapshot and the buffer entry.
        liveUpdatedAtMs = System.currentTimeMillis();
        // Bounded buffer — keeps the last 400 samples.
        synchronized (liveSamples) {
            // Each entry is {timestamp ms, steps}, appended in arrival order. Trimming from the
            // front keeps at most 400 entries, dropping the oldest first.
            liveSamples.addLast(new long[]{ liveUpdatedAtMs, steps });
            while (liveSamples.size() > 400) liveSamples.removeFirst();
        }
    }

    /**
     * Step total as it stood `ageMs` ago. Returns -1 if no sample is old
     * enough to answer.
     */
    static int stepsAgo(long ageMs) {
        // Example: with samples at 0, 5, 10 and 15 s, now = 20 s and ageMs = 10 000, the cutoff is
        // 10 s and the sample taken at 10 s answers.
        long cutoff = System.currentTimeMillis() - ageMs;
        synchronized (liveSamples) {
            // Walk oldest-to-newest; return the most recent sample that is
            // <= cutoff. If every sample is newer than the cutoff, fall
            // back to the earliest one if it is at least ageMs/2 old.
            long[] best = null;
            for (long[] s : liveSamples) {
                // The break relies on the buffer being time-ordered: once one sample is newer than
                // the cutoff, every later sample is assumed newer too.
                if (s[0] <= cutoff) best = s;
                else break;
            }
            if (best != null) return (int) best[1];
            // Example: with samples only at 14 s and 18 s, now = 20 s and ageMs = 10 000, nothing
            // is at or before 10 s. The oldest sample is 6 s old, which is at least 5 s, so its
            // total is returned.
            long[] oldest = liveSamples.peekFirst();
            if (oldest != null
                    && System.currentTimeMillis() - oldest[0] >= ageMs / 2) {
                return (int) oldest[1];
            }
            // Reached when the buffer is empty or its oldest sample is younger than ageMs / 2.
            return -1;
        }
    }

    /** Live-activity snapshot as JSON. */
    public static String liveJson() {
        long now = System.currentTimeMillis();
        StringBuilder b = new StringBuilder(256);
        // connected comes from liveConnected, which the session sets while a link is up, unlike
        // the lock check in heartRateJson.
        b.append("{\"ok\":true,\"connected\":").append(liveConnected);
        b.append(",\"steps\":").append(liveSteps >= 0 ? String.valueOf(liveSteps) : "null");
        // Pace is liveSteps minus the total from 10 s or 60 s earlier: 1 250 now and 1 180 then
        // gives pace_10s 70. Math.max turns a drop in the counter into 0, and an unknown value on
        // either side gives null.
        int s10 = stepsAgo(10_000);
        int s60 = stepsAgo(60_000);
        b.append(",\"pace_10s\":")
            .append(liveSteps >= 0 && s10 >= 0 ? String.valueOf(Math.max(0, liveSteps - s10)) : "null");
        b.append(",\"pace_60s\":")
            .append(liveSteps >= 0 && s60 >= 0 ? String.valueOf(Math.max(0, liveSteps - s60)) : "null");
        b.append(",\"calories\":").append(liveCalories >= 0 ? String.valueOf(liveCalories) : "null");
        b.append(",\"distance_m\":").append(liveDistance >= 0 ? String.valueOf(liveDistance) : "null");
        if (liveUpdatedAtMs > 0) {
            b.append(",\"updated_at\":\"").append(Instant.ofEpochMilli(liveUpdatedAtMs)).append('"');
            b.append(",\"age_sec\":").append((now - liveUpdatedAtMs) / 1000);
        } else {
            b.append(",\"updated_at\":null,\"age_sec\":null");
        }
        b.append('}');
        return b.toString();
    }

    /** Set by the connect loop while a session is live. */
    public static volatile boolean liveConnected;
}
