package app.muse.sensorbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static final byte[] SENSING = {
            7, 0x18, (byte) 0xFC, 0x10, 0x10, 0x40, 0x01, (byte) 0x90, 0x75, 0x0F, 0x00, 0x1A, 0x0F, 0x0C, 0x00,
            (byte) 0xAE, 0x01};

    @Test
    public void sensorParseNeeds17BytesAndFillsOnlyTheCalcPartsItHas() throws Exception {
        assertNull(SensorReading.parse(Arrays.copyOf(SENSING, 16), null, "Rbt", "a"));

        SensorReading r = SensorReading.parse(SENSING, new byte[4], null, "a");
        assertEquals(7, r.sequence);
        assertEquals(-10.0, r.temperature, 1e-9);
        assertEquals(41.12, r.humidity, 1e-9);
        assertEquals(320, r.light);
        assertEquals(1013.136, r.pressure, 1e-9);
        assertEquals(38.66, r.noise, 1e-9);
        assertEquals(12, r.etvoc);
        assertEquals(430, r.eco2);
        assertFalse(r.hasCalc);
        JSONObject json = new JSONObject(r.toJson());
        assertEquals("2JCIE-BU01", json.getString("device"));
        assertFalse(json.has("thi"));

        SensorReading part = SensorReading.parse(SENSING, new byte[] {7, 0x64, 0x1B, (byte) 0xBC, 0x07}, "Rbt", "a");
        assertEquals(70.12, part.thi, 1e-9);
        assertEquals(19.80, part.wbgt, 1e-9);
        assertFalse(part.hasFullCalc);
        assertFalse(new JSONObject(part.toJson()).has("vibration"));

        byte[] calc = {7, 0x64, 0x1B, (byte) 0xBC, 0x07, 2, 0x18, (byte) 0xFC, 5, 0, (byte) 0xE8, 0x03,
                5, 0, (byte) 0xFD, (byte) 0xFF, 0x18, (byte) 0xFC};
        SensorReading full = SensorReading.parse(SENSING, calc, "Rbt", "a");
        assertTrue(full.hasFullCalc);
        assertEquals(2, full.vibration);
        assertEquals(6453.6, full.si, 1e-9);
        assertEquals(0.5, full.pga, 1e-9);
        assertEquals(1.0, full.seismicIntensity, 1e-9);
        assertEquals(-0.3, full.accY, 1e-9);
        assertEquals(-100.0, full.accZ, 1e-9);
        assertTrue(full.toJson(), full.toJson().contains("\"si\":6453.6,\"pga\":0.5,\"seismic_intensity\":1.000"));
    }

    @Test
    public void jsonNumbersUseADotWhateverTheLocale() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("12.3", Json.f1(12.34));
            assertEquals("25.34", Json.f2(25.34));
            assertEquals("36.00", Json.f2(36));
            assertEquals("1013.250", Json.f3(1013.25));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void jsonEscapesAndReadsControlBodies() throws Exception {
        String text = "say \"hi\" \\ now\n\ttab\u0001";
        assertEquals(text, new JSONObject("{\"k\":\"" + Json.esc(text) + "\"}").getString("k"));

        String body = "{\"action\":\"ring_blink\",\"count\":3,\"on_ms\":\"500\"}";
        assertEquals("ring_blink", Json.getString(body, "action"));
        assertEquals(Integer.valueOf(3), Json.getInt(body, "count"));
        assertNull(Json.getInt(body, "on_ms"));
        assertNull(Json.getInt(body, "off_ms"));
        assertNull(Json.getString(body, "count"));
        assertNull(Json.getString("action=open", "action"));
        assertNull(Json.getString("", "action"));
    }

    @Test
    public void ringPacketsCarryTheirChecksumAtByte15() {
        byte[] p = RingReader.makePacket(105, (byte) 1, (byte) 1);
        assertEquals(16, p.length);
        assertEquals(0x6B, p[15] & 0xFF);
        assertTrue(RingReader.checksumOk(p));
        byte[] long16 = RingReader.makePacket(1, new byte[20]);
        assertEquals(1, long16[15]);

        assertFalse(RingReader.checksumOk(Arrays.copyOf(p, 15)));
        p[3] = 9;
        assertFalse(RingReader.checksumOk(p));
    }

    @Test
    public void ringNamesHoldR02OrColmiRing() {
        assertTrue(RingReader.isRingName("R02_0A1B"));
        assertTrue(RingReader.isRingName("my r02"));
        assertTrue(RingReader.isRingName("Colmi Ring 2"));
        assertFalse(RingReader.isRingName("Rbt0001"));
        assertFalse(RingReader.isRingName("COLMI R06"));
        assertFalse(RingReader.isRingName(null));
    }

    @Test
    public void stepsAgoTakesTheLastSampleBeforeTheCutoffElseAnOldEnoughFirst() throws Exception {
        ((ArrayDeque<?>) ReflectionHelpers.getStaticField(RingState.class, "liveSamples")).clear();
        assertEquals(-1, RingState.stepsAgo(1000));

        RingState.recordLive(100, 0, 0);
        Thread.sleep(400);
        assertEquals(100, RingState.stepsAgo(700));
        assertEquals(-1, RingState.stepsAgo(2000));

        RingState.recordLive(150, 0, 0);
        Thread.sleep(400);
        assertEquals(100, RingState.stepsAgo(700));
        assertEquals(150, RingState.stepsAgo(300));
    }
}
