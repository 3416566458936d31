/*
 * Decodes a sensor's little-endian byte packets into public fields and turns them back into a JSON
 * object string. parse reads a data packet of at least 17 bytes at fixed offsets and scales each
 * raw integer. An optional calc array adds thi and wbgt when it has at least 5 bytes, and adds
 * vibration, seismic and acceleration values when it has at least 18. The hasCalc and hasFullCalc
 * flags record which parts were filled, so toJson writes only the keys that parse actually set.
 */
package app.muse.sensorbridge;

import java.time.Instant;

/** One BU01 reading: measured values, optional derived metrics, and library-free JSON output. */
public class SensorReading {
    public int sequence;
    public double temperature;
    public double humidity;
    public int light;
    public double pressure;
    public double noise;
    public int etvoc;
    public int eco2;

    public boolean hasCalc;
    public double thi;
    public double wbgt;
    public boolean hasFullCalc;
    public int vibration;
    public double si;
    public double pga;
    public double seismicIntensity;
    public double accX;
    public double accY;
    public double accZ;

    public long readAtMs;
    public String deviceName;
    public String deviceAddress;
    /**
     * Reads two bytes low-first and sign-extends them through the short cast, so bytes 0x18,0xFC
     * give -1000.
     */
    static int s16(byte[] b, int o) { return (short) ((b[o] & 0xff) | ((b[o + 1] & 0xff) << 8)); }
    /**
     * Same two-byte read without sign extension, so bytes 0x18,0xFC give 64536.
     */
    static int u16(byte[] b, int o) { return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8); }
    /**
     * Masks with long so that a set top bit stays positive instead of wrapping negative as an int
     * would.
     */
    static long u32(byte[] b, int o) {
        return (b[o] & 0xffL) | ((b[o + 1] & 0xffL) << 8) | ((b[o + 2] & 0xffL) << 16) | ((b[o + 3] & 0xffL) << 24);
    }

    /** Parse a sensor data packet plus optional calculation data. Returns null when the packet is too short. */
    public static SensorReading parse(byte[] packet, byte[] calc, String devName, String devAddr) {
        // 17 bytes covers offsets 0 through 16, and the last field, eco2, sits at 15 and 16.
        if (packet == null || packet.length < 17) return null;
        SensorReading r = new SensorReading();
        // The timestamp is when parsing ran on this side, not a time taken from the packet.
        r.readAtMs = System.currentTimeMillis();
        r.deviceName = devName;
        r.deviceAddress = devAddr;

        r.sequence = packet[0] & 0xff;
        // Raw values are in hundredths, so raw 2534 becomes 25.34.
        r.temperature = s16(packet, 1) / 100.0;
        r.humidity = s16(packet, 3) / 100.0;
        r.light = s16(packet, 5);
        // The raw value is in thousandths, so 1013250 becomes 1013.25.
        r.pressure = u32(packet, 7) / 1000.0;
        r.noise = s16(packet, 11) / 100.0;
        r.etvoc = s16(packet, 13);
        r.eco2 = s16(packet, 15);

        // Byte 0 of calc is never read, and 5 bytes are the minimum that covers thi and wbgt at
        // offsets 1 through 4.
        if (calc != null && calc.length >= 5) {
            r.hasCalc = true;
            r.thi = s16(calc, 1) / 100.0;
            r.wbgt = s16(calc, 3) / 100.0;

            // 18 bytes reaches accZ at offsets 16 and 17.
            if (calc.length >= 18) {
                r.hasFullCalc = true;
                r.vibration = calc[5] & 0xff;
                r.si = u16(calc, 6) / 10.0;
                r.pga = u16(calc, 8) / 10.0;
                r.seismicIntensity = u16(calc, 10) / 1000.0;
                r.accX = s16(calc, 12) / 10.0;
                r.accY = s16(calc, 14) / 10.0;
                r.accZ = s16(calc, 16) / 10.0;
            }
        }
        return r;
    }

    public static final String ECO2_NOTE =
            "eCO2 is a VOC-derived estimate (equivalent CO2), not actual CO2. eTVOC is a total only.";

    /** Serialize to JSON. Includes derived metrics only when they were parsed. */
    public String toJson() {
        StringBuilder sb = new StringBuilder(384);
        // A null deviceName falls back to a fixed label, so the device key is always present.
        sb.append("{\"ok\":true,\"device\":\"").append(Json.esc(deviceName != null ? deviceName : "2JCIE-BU01")).append("\"");
        sb.append(",\"sequence\":").append(sequence);
        sb.append(",\"temperature\":").append(Json.f2(temperature));
        sb.append(",\"humidity\":").append(Json.f2(humidity));
        sb.append(",\"light\":").append(light);
        sb.append(",\"pressure\":").append(Json.f3(pressure));
        sb.append(",\"noise\":").append(Json.f2(noise));
        sb.append(",\"eTVOC\":").append(etvoc);
        sb.append(",\"eCO2\":").append(eco2);
        if (hasCalc) {
            sb.append(",\"thi\":").append(Json.f2(thi));
            sb.append(",\"wbgt\":").append(Json.f2(wbgt));
        }
        if (hasFullCalc) {
            sb.append(",\"vibration\":").append(vibration);
            sb.append(",\"si\":").append(Json.f1(si));
            sb.append(",\"pga\":").append(Json.f1(pga));
            sb.append(",\"seismic_intensity\":").append(Json.f3(seismicIntensity));
            sb.append(",\"acc_x\":").append(Json.f1(accX));
            sb.append(",\"acc_y\":").append(Json.f1(accY));
            sb.append(",\"acc_z\":").append(Json.f1(accZ));
        }
        // Instant.toString gives an ISO-8601 UTC time such as 2024-01-01T00:00:00Z.
        sb.append(",\"read_at\":\"").append(Instant.ofEpochMilli(readAtMs).toString()).append("\"");
        sb.append(",\"read_at_epoch_ms\":").append(readAtMs);
        sb.append(",\"note\":\"").append(Json.esc(ECO2_NOTE)).append("\"}");
        return sb.toString();
    }
}
