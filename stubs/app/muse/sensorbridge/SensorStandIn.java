/*
 * Stand-in for the 2JCIE-BU01 environment sensor, a Bluetooth LE device that is not rebuilt here.
 * It lets the app's own BleSensorReader run end to end through Robolectric's Bluetooth shadows:
 * the device is scannable under a name starting "Rbt" at a fixed address, and each GATT connection
 * to it finds the sensor service with a readable sensing characteristic (the 17-byte
 * little-endian packet that SensorReading.parse reads) and a readable calc characteristic (the
 * 18-byte packet). The values come from the run's properties (keys sensor.*), read when the app
 * connects, so a changed value shows in the next reading. The app reads once per connection, and
 * the sequence byte goes up by one on each.
 */
package app.muse.sensorbridge;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;

/** The environment sensor as the app's BLE reader meets it. */
public final class SensorStandIn {
    public static final String ADDRESS = "C4:BE:84:00:00:01";
    public static final String NAME = "Rbt0001";

    private final Properties values;
    private int sequence;

    public SensorStandIn(Properties values) {
        this.values = values;
    }

    /** Puts the sensor in range of the adapter's LE scanner. */
    public void advertise(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
    }

    private void connect(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(
                BleSensorReader.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(readable(BleSensorReader.SENSING_UUID, sensing()));
        service.addCharacteristic(readable(BleSensorReader.CALC_UUID, calc()));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.notifyConnection(ADDRESS);
    }

    private static BluetoothGattCharacteristic readable(java.util.UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    /** sequence, temperature, humidity, light, pressure, noise, eTVOC, eCO2. */
    private byte[] sensing() {
        sequence = (sequence + 1) & 0xff;
        return ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) sequence)
                .putShort(scaled("sensor.temperature", 100))
                .putShort(scaled("sensor.humidity", 100))
                .putShort(scaled("sensor.light", 1))
                .putInt((int) Math.round(number("sensor.pressure") * 1000))
                .putShort(scaled("sensor.noise", 100))
                .putShort(scaled("sensor.etvoc", 1))
                .putShort(scaled("sensor.eco2", 1))
                .array();
    }

    /** sequence, thi, wbgt, vibration, si, pga, seismic intensity, acceleration x/y/z. */
    private byte[] calc() {
        return ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) sequence)
                .putShort(scaled("sensor.thi", 100))
                .putShort(scaled("sensor.wbgt", 100))
                .put((byte) scaled("sensor.vibration", 1))
                .putShort(scaled("sensor.si", 10))
                .putShort(scaled("sensor.pga", 10))
                .putShort(scaled("sensor.seismic_intensity", 1000))
                .putShort(scaled("sensor.acc_x", 10))
                .putShort(scaled("sensor.acc_y", 10))
                .putShort(scaled("sensor.acc_z", 10))
                .array();
    }

    private short scaled(String key, int scale) {
        return (short) Math.round(number(key) * scale);
    }

    private double number(String key) {
        return Double.parseDouble(values.getProperty(key, "0"));
    }
}
