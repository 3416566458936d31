/*
 * Runs one bounded BLE read of an environment sensor and returns a SensorReading or an error text.
 * readOnce takes the shared BleLock without waiting. doRead then checks the adapter and
 * permissions, scans for a device whose advertised name starts with the prefix, falls back to the
 * cached address, and hands the target to connectAndRead. That method connects, reads sensing and
 * then the optional calc characteristic, disconnects and parses. GATT callbacks run on another
 * thread, so outcomes come back through a latch and a once-only finished flag, and lastError
 * carries failure text back to readOnce.
 */
package app.muse.sensorbridge;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Performs one bounded sensor read: scan, connect, read {@code sensing} (measurements) and
 * {@code calc} (derived indices), then disconnect. Never keeps a persistent connection.
 */
public class BleSensorReader {

    /** Advertised local-name prefix of the sensor. */
    private static final String NAME_PREFIX = "Rbt";

    /**
     * GATT service that must contain the sensing characteristic; it is looked up again in the read
     * callback to find calc.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("ab705010-0a3a-11e8-ba89-0ed5f89f718b");
    /** {@code sensing}: measurement packet. */
    public static final UUID SENSING_UUID = UUID.fromString("ab705012-0a3a-11e8-ba89-0ed5f89f718b");
    /** {@code calc}: derived-indices packet. */
    public static final UUID CALC_UUID = UUID.fromString("ab705013-0a3a-11e8-ba89-0ed5f89f718b");

    /**
     * SharedPreferences file and keys that cache the last sensor that gave a complete read; they
     * are used only when a scan finds nothing.
     */
    private static final String PREFS = "bridge";
    private static final String KEY_ADDR = "sensor_address";
    private static final String KEY_NAME = "sensor_name";

    /** Scan window. */
    private static final long SCAN_MS = 8_000;
    /** Fail-safe limit on one GATT session. */
    private static final long SESSION_MS = 16_000;

    private final Context context;
    /**
     * Failure text from the latest doRead, reset at its start; doRead only runs under the lock, so
     * texts from two sessions of this reader are not mixed.
     */
    private String lastError;

    public BleSensorReader(Context context) {
        // Keeps the application context so the reader does not hold on to a shorter-lived context
        // passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * Both runtime permissions must be granted: scanning needs BLUETOOTH_SCAN and connecting needs
     * BLUETOOTH_CONNECT.
     */
    public boolean hasPermissions() {
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Performs one bounded read session. Serialized by {@link BleLock} so it never overlaps
     * another BLE session. Tries a fresh advertisement discovery first; if none is seen, falls back
     * to connecting the cached address.
     */
    public Result readOnce() {
        Result result = new Result();
        // tryLock returns at once; false means another session holds the lock, so the caller gets
        // busy and no BLE work is done. The unlock in finally is reached only after a successful
        // tryLock.
        if (!BleLock.LOCK.tryLock()) {
            result.busy = true;
            result.error = "busy: another BLE session is in progress";
            return result;
        }
        try {
            result.reading = doRead();
            if (result.reading == null) {
                // doRead returns null on every handled failure and leaves the reason in lastError,
                // which is copied here.
                result.error = (result.error != null) ? result.error : lastError;
            }
        } catch (SecurityException e) {
            result.error = "missing BLE permission (BLUETOOTH_SCAN / BLUETOOTH_CONNECT)";
        } catch (Exception e) {
            // Any other exception becomes text such as "read failed: IllegalStateException:
            // message", and the lock is still released.
            result.error = "read failed: " + e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            BleLock.LOCK.unlock();
        }
        return result;
    }

    private SensorReading doRead() {
        // Cleared first so failure text from a previous session cannot leak into this result.
        lastError = null;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService or getAdapter can return null on devices without Bluetooth.
        if (manager == null || manager.getAdapter() == null) {
            lastError = "bluetooth unavailable";
            return null;
        }
        BluetoothAdapter adapter = manager.getAdapter();
        if (!adapter.isEnabled()) {
            lastError = "bluetooth is off";
            return null;
        }
        if (!hasPermissions()) {
            lastError = "missing BLE permission (BLUETOOTH_SCAN / BLUETOOTH_CONNECT)";
            return null;
        }

        // A fresh scan is preferred; the cached address is used only when the scan times out,
        // fails, or no scanner is available.
        Target target = scanForSensor(adapter);
        if (target == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String cachedAddress = prefs.getString(KEY_ADDR, null);
            // The stored string is validated first because getRemoteDevice throws
            // IllegalArgumentException on a malformed address. The cached name may be null.
            if (cachedAddress != null && BluetoothAdapter.checkBluetoothAddress(cachedAddress)) {
                target = new Target();
                target.device = adapter.getRemoteDevice(cachedAddress);
                target.name = prefs.getString(KEY_NAME, null);
            }
        }
        if (target == null) {
            lastError = "sensor not found (scan timeout)";
            return null;
        }

        SensorReading reading = connectAndRead(target);
        // Address and name are cached only after a complete read, so the fallback points at the
        // last sensor that actually answered.
        if (reading != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_ADDR, target.device.getAddress())
                    .putString(KEY_NAME, target.name)
                    .apply();
        }
        return reading;
    }

    /** Scans by advertised-name prefix and stops as soon as the sensor is found. */
    private Target scanForSensor(BluetoothAdapter adapter) {
        // getBluetoothLeScanner returns null while the adapter is off; this is treated as nothing
        // found.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return null;
        }
        // The latch ends the wait early on the first match or on scan failure; the AtomicReference
        // carries the match across the callback thread.
        final CountDownLatch found = new CountDownLatch(1);
        final AtomicReference<Target> ref = new AtomicReference<>();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // The name comes from the advertisement first, then from the device, whose getName
                // may throw SecurityException.
                String name = (result.getScanRecord() != null) ? result.getScanRecord().getDeviceName() : null;
                if (name == null) {
                    try {
                        name = result.getDevice().getName();
                    } catch (SecurityException ignored) {
                        // name stays unknown
                    }
                }
                // The ref check skips building targets once a match exists. compareAndSet keeps
                // only the first matching device and counts down once, even when results race.
                if (name != null && name.startsWith(NAME_PREFIX) && ref.get() == null) {
                    Target t = new Target();
                    t.device = result.getDevice();
                    t.name = name;
                    if (ref.compareAndSet(null, t)) {
                        found.countDown();
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A failed scan releases the wait at once with ref still null, so doRead falls
                // back to the cached address.
                found.countDown();
            }
        };
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        try {
            // Null filters deliver every advertisement; the name-prefix filter is applied in
            // onScanResult.
            scanner.startScan(null, settings, callback);
        } catch (SecurityException e) {
            return null;
        }
        try {
            // Waits up to SCAN_MS; the return value is ignored because ref alone tells whether a
            // sensor was found. An interrupt restores the thread's flag and ends the wait.
            found.await(SCAN_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            // The scan is stopped on every path after a start: a match, a timeout or a failure.
            scanner.stopScan(callback);
        } catch (Exception ignored) {
            // already stopped
        }
        return ref.get();
    }

    /**
     * Connects, discovers services, then reads {@code sensing} (measurements) and {@code calc}
     * (derived indices; may be absent) and disconnects. Returns once both reads complete, the read
     * fails, the link drops, or the fail-safe timeout fires.
     */
    @SuppressWarnings("deprecation") // BluetoothGattCharacteristic.getValue() is pre-API-33 fallback.
    private SensorReading connectAndRead(Target target) {
        // One-element arrays are mutable holders the anonymous callback can write; finished also
        // serves as the monitor for the once-only outcome.
        final CountDownLatch done = new CountDownLatch(1);
        final byte[][] packet = new byte[2][]; // [0] = sensing, [1] = calc
        final String[] err = new String[1];
        final boolean[] finished = new boolean[1];

        BluetoothGattCallback cb = new BluetoothGattCallback() {
            // fail and succeed both set finished under the lock, so only the first outcome counts.
            // Later callbacks are no-ops, including the disconnect caused by gatt.disconnect
            // below.
            private void fail(String message) {
                synchronized (finished) {
                    if (finished[0]) {
                        return;
                    }
                    finished[0] = true;
                }
                err[0] = message;
                done.countDown();
            }

            private void succeed() {
                synchronized (finished) {
                    if (finished[0]) {
                        return;
                    }
                    finished[0] = true;
                }
                done.countDown();
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Services are discovered only once the link is up; the reads start from
                    // onServicesDiscovered.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    fail("disconnected before read completed");
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("service discovery failed: " + status);
                    return;
                }
                BluetoothGattService svc = gatt.getService(SERVICE_UUID);
                if (svc == null) {
                    fail("sensor service not found");
                    return;
                }
                BluetoothGattCharacteristic sensing = svc.getCharacteristic(SENSING_UUID);
                if (sensing == null) {
                    fail("sensing characteristic not found");
                    return;
                }
                // false means the request could not be queued, which ends the session at once
                // instead of waiting for the timeout.
                if (!gatt.readCharacteristic(sensing)) {
                    fail("readCharacteristic(sensing) rejected");
                }
            }

            // Both overloads lead to handleRead; the newer one receives the value as a parameter,
            // and the older one needs getValue.
            @Override // before API 33
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                handleRead(gatt, c, c.getValue(), status);
            }

            @Override // API 33+
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
                handleRead(gatt, c, value, status);
            }

            private void handleRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value,
                                    int status) {
                // Drops reads that arrive after the session has already ended.
                synchronized (finished) {
                    if (finished[0]) {
                        return;
                    }
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("characteristic read failed: " + status);
                    return;
                }
                // calc is requested only from the sensing callback, so the two reads run one after
                // another and never overlap.
                if (SENSING_UUID.equals(c.getUuid())) {
                    packet[0] = value;
                    // calc is optional; without it the read completes with sensing only.
                    BluetoothGattService svc = gatt.getService(SERVICE_UUID);
                    BluetoothGattCharacteristic calc = (svc == null) ? null : svc.getCharacteristic(CALC_UUID);
                    // If calc is absent or its read is rejected, the session succeeds with
                    // packet[1] left null.
                    if (calc != null && gatt.readCharacteristic(calc)) {
                        return; // wait for CALC_UUID case below
                    }
                    succeed();
                } else if (CALC_UUID.equals(c.getUuid())) {
                    packet[1] = value;
                    succeed();
                }
            }
        };

        BluetoothGatt gatt;
        try {
            // From API 23 the LE transport is requested explicitly; older versions use the
            // three-argument overload. autoConnect false makes a direct connection attempt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = target.device.connectGatt(context, false, cb, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = target.device.connectGatt(context, false, cb);
            }
        } catch (SecurityException e) {
            lastError = "missing BLE permission (BLUETOOTH_CONNECT)";
            return null;
        }
        if (gatt == null) {
            lastError = "connectGatt returned null";
            return null;
        }

        try {
            // Waits for the first outcome or SESSION_MS. Together with SCAN_MS this keeps one
            // readOnce to about 8 s plus 16 s while it holds the lock.
            done.await(SESSION_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // disconnect and close run on every path, success or not, so no GATT client is left open.
        try {
            gatt.disconnect();
        } catch (Exception ignored) {
            // ignore disconnect errors
        }
        try {
            gatt.close();
        } catch (Exception ignored) {
            // ignore close errors
        }

        // Still unfinished after the wait means the fail-safe fired; this is reported as a timeout
        // even if a sensing packet was already stored.
        synchronized (finished) {
            if (!finished[0]) {
                lastError = "read timed out";
                return null;
            }
        }
        if (err[0] != null) {
            lastError = err[0];
            return null;
        }
        // packet[1] is null when calc was absent. A null from parse is reported as a short sensing
        // frame.
        SensorReading reading = SensorReading.parse(packet[0], packet[1], target.name,
                target.device.getAddress());
        if (reading == null) {
            lastError = "short sensing frame";
        }
        return reading;
    }

    /**
     * Device to connect and its advertised or cached name; the name goes into the reading and into
     * the cache.
     */
    private static class Target {
        BluetoothDevice device;
        String name;
    }

    /** Outcome of one read attempt; exactly one of reading/error is typically set. */
    public static class Result {
        public SensorReading reading;
        public String error;
        /** True if a concurrent BLE session was already running (non-error "try again"). */
        public boolean busy;
    }
}
