/*
 * Stand-in for the COLMI R02 ring, a Bluetooth LE device that is not rebuilt here. It lets the
 * app's own RingReader and RingSession run end to end through Robolectric's Bluetooth shadows: the
 * ring is scannable under a name holding "R02", and each GATT connection to it finds the UART
 * service with a writable RX characteristic and a notifying TX characteristic with its CCC
 * descriptor. The stand-in wraps the app's GATT callback to see each 16-byte command written to
 * RX, prints one line for it, and answers a command with a valid checksum as TX notifications
 * through the app's own callback:
 *   3   -> [3, battery, charging]
 *   72  -> [72, steps as 3 bytes big-endian], then, as a ring that syncs, the live-activity
 *          notification [0x73, 0x12, steps, kcal in tenths, distance in m, 3 bytes each] and the
 *          battery notification [0x73, 0x0C, battery, charging]
 *   105 -> type 1: three heart-rate readings [0x69, 1, 0, bpm]; type 3: three SpO2 readings
 *          [0x69, 3, 0, percent]
 * 106 (stop) and any other command get no answer. The values come from the run's properties
 * (keys ring.*), read when a command arrives.
 */
package app.muse.sensorbridge;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Properties;
import java.util.UUID;

/** The ring as the app's ring reader and ring session meet it. */
public final class RingStandIn {
    public static final String ADDRESS = "D8:2A:00:00:00:02";
    public static final String NAME = "R02_0A1B";
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Properties values;

    public RingStandIn(Properties values) {
        this.values = values;
    }

    /** Puts the ring in range of the adapter's LE scanner. */
    public void advertise(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -55, 0));
    }

    private void connect(BluetoothGatt gatt) {
        BluetoothGattService uart = new BluetoothGattService(
                RingReader.UART_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RingReader.UART_RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(RingReader.UART_TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        uart.addCharacteristic(tx);

        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(uart);
        shadow.allowCharacteristicNotification(tx);
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                if (RingReader.UART_RX_UUID.equals(c.getUuid())) {
                    for (byte[] reply : answer(c.getValue())) app.onCharacteristicChanged(g, tx, reply);
                }
            }
        });
        shadow.notifyConnection(ADDRESS);
    }

    private byte[][] answer(byte[] command) {
        boolean valid = command.length == 16 && command[15] == checksum(command);
        int cmd = command[0] & 0xff;
        System.out.println("ring stand-in: command " + cmd + " " + hex(command) + (valid ? "" : " (bad checksum)"));
        if (!valid) return new byte[0][];
        int battery = number("ring.battery");
        int charging = number("ring.charging");
        switch (cmd) {
            case 3:
                return new byte[][] { packet(3, battery, charging) };
            case 72: {
                int steps = number("ring.steps");
                int kcalTenths = number("ring.kcal") * 10;
                int distance = number("ring.distance");
                return new byte[][] {
                        packet(72, steps >> 16, steps >> 8, steps),
                        packet(0x73, 0x12, steps >> 16, steps >> 8, steps,
                                kcalTenths >> 16, kcalTenths >> 8, kcalTenths,
                                distance >> 16, distance >> 8, distance),
                        packet(0x73, 0x0C, battery, charging) };
            }
            case 105: {
                int type = command[1] & 0xff;
                int value = type == 1 ? number("ring.heart_rate") : type == 3 ? number("ring.spo2") : -1;
                if (value < 0) return new byte[0][];
                byte[] reading = packet(0x69, type, 0, value);
                return new byte[][] { reading, reading, reading };
            }
            default:
                return new byte[0][];
        }
    }

    /** A 16-byte packet of the given leading bytes, zero-filled, with the checksum at byte 15. */
    private static byte[] packet(int... bytes) {
        byte[] p = new byte[16];
        for (int i = 0; i < bytes.length; i++) p[i] = (byte) bytes[i];
        p[15] = checksum(p);
        return p;
    }

    private static byte checksum(byte[] p) {
        int sum = 0;
        for (int i = 0; i < 15; i++) sum += p[i] & 0xff;
        return (byte) sum;
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private int number(String key) {
        return Integer.parseInt(values.getProperty(key, "0").trim());
    }
}
