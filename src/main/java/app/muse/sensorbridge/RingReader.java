/*
 * Drives a BLE ring over a UART-style GATT service. Each public entry point takes the shared
 * BleLock, finds the ring by a name scan or falls back to the saved address, and opens one GATT
 * connection. It then enables notifications on TX and writes 16-byte command packets to RX,
 * reading replies from a queue that the callback fills. The Bluetooth callback thread and the
 * blocking caller thread meet through CountDownLatches and one-element arrays (ready, writeLatch,
 * fatal, rxRef); fail() records the first error and releases both latches so no waiter hangs.
 * queryOnce stores battery, steps, heart rate and SpO2 in RingState, probeOnce returns a JSON
 * capture of a fixed command schedule, and blinkOnce cycles real-time SpO2 start and stop. Every
 * session disconnects and closes its BluetoothGatt in a finally block, and each entry point
 * releases the lock in a finally block.
 */
package app.muse.sensorbridge;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Talks to a Colmi R02-style ring over its UART BLE service using 16-byte
 * command packets.
 *
 * Packets are written to RX and answered as notifications on TX:
 * byte[0] is the command id, bytes[1..14] the payload and byte[15] the
 * checksum, sum(packet[0..14]) & 0xFF. Command 3 returns the battery level
 * in byte[1] and a charging flag in byte[2]; command 72 returns a 3-byte
 * big-endian step count in bytes[1..3]; command 105 starts and command 106
 * stops a real-time heart-rate (type 1) or SpO2 (type 3) measurement.
 *
 * The ring is found by a name scan, falling back to the address saved in
 * SharedPreferences; the address is saved only after a successful query.
 */
@SuppressWarnings("MissingPermission")
public class RingReader {

    // --- Colmi protocol ---
    /** Single-byte TLV commands, written to RX, answered on TX. */
    private static final int CMD_BATTERY = 0x03;
    /**
     * The reply's bytes 1..3 are decoded as today's step count in runSession step 2; a missing
     * reply leaves the previous count untouched.
     */
    private static final int CMD_SPORTS = 0x48;            // 72
    private static final int CMD_START_REAL_TIME = 0x69;  // 105
    private static final int CMD_STOP_REAL_TIME = 0x6A;   // 106
    /** Real-time reading types. */
    private static final int RT_TYPE_HEART_RATE = 0x01;
    /**
     * Goes in payload byte 0 of both START and STOP packets; blinkOnce also uses the SpO2 type,
     * without reading any replies.
     */
    private static final int RT_TYPE_SPO2 = 0x03;
    /**
     * Goes in payload byte 1 of a START packet; the STOP packets built below send 0 there or leave
     * it zero-filled.
     */
    private static final int RT_ACTION_START = 0x01;

    /** Which vitals a query should measure. */
    public static final int VITALS_BOTH = 0;
    /**
     * runSession measures heart rate for BOTH or HR and SpO2 for BOTH or SPO2; NONE, or any value
     * outside 0..2, skips both and ends after battery and steps.
     */
    public static final int VITALS_HR = 1;
    public static final int VITALS_SPO2 = 2;
    public static final int VITALS_NONE = 3;

    /**
     * All three session kinds look up this service and its RX and TX characteristics after
     * discovery, and fail the setup if any of them is missing.
     */
    public static final UUID UART_SERVICE_UUID =
            UUID.fromString("6E40FFF0-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID UART_RX_UUID =
            UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"); // write
    public static final UUID UART_TX_UUID =
            UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"); // notify
    /**
     * Client Characteristic Configuration descriptor of TX; writing ENABLE_NOTIFICATION_VALUE to
     * it turns on remote notifications, and its write callback is what opens the ready latch.
     */
    private static final UUID CCC_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * SharedPreferences file and keys for the fallback target; every entry point reads them when
     * the scan finds nothing, and only doQuery writes them, after a clean session.
     */
    private static final String PREFS = "bridge";
    private static final String KEY_ADDR = "ring_address";
    private static final String KEY_NAME = "ring_name";
    /**
     * Compared against the upper-cased advertised name in isRingName.
     */
    private static final String NAME_PREFIX = "R02";
    /**
     * Upper bound for one scan; scanForRing returns sooner once the first matching device is seen
     * or the scan reports failure.
     */
    private static final long SCAN_MS = 8000;

    /** Result of one ring operation. */
    public static class Result {
        /**
         * ok is true on full success and also when only the heart-rate step failed; busy is set
         * only when the BLE lock could not be taken.
         */
        public boolean ok;
        public boolean busy;
        public String error; // non-null when !ok
        /** Set only by probeOnce(). */
        public String json;
    }

    private final Context context;

    public RingReader(Context context) {
        // Keeps the application context, so a long blocking query does not hold on to the Context
        // that created the reader.
        this.context = context.getApplicationContext();
    }

    // ---- Packet construction ----

    /** Build a 16-byte Colmi command packet: cmd id + payload + checksum. */
    static byte[] makePacket(int command, byte... payload) {
        byte[] packet = new byte[16];
        packet[0] = (byte) command;
        if (payload != null) {
            // Payload bytes past 14 are dropped so the checksum stays at index 15; a null or short
            // payload leaves the remaining bytes zero.
            System.arraycopy(payload, 0, packet, 1, Math.min(payload.length, 14));
        }
        int sum = 0;
        // Masking with 0xFF counts each byte as 0..255. Example: makePacket(3) is 03 followed by
        // fourteen zeros, sum 3, so packet[15] = 0x03; makePacket(105, 1, 1) sums 105 + 1 + 1 =
        // 107, giving 0x6B.
        for (int i = 0; i < 15; i++) sum += packet[i] & 0xFF;
        packet[15] = (byte) (sum & 0xFF);
        return packet;
    }

    /** Validate a 16-byte response's checksum. */
    static boolean checksumOk(byte[] packet) {
        // Anything shorter than 16 bytes fails here, so every reader that checks the checksum
        // first can safely index bytes 1 to 3 afterwards.
        if (packet == null || packet.length < 16) return false;
        int sum = 0;
        for (int i = 0; i < 15; i++) sum += packet[i] & 0xFF;
        // Example: a battery reply 03 5A 00 and zeros passes with checksum 0x5D, since 3 + 90 = 93
        // = 0x5D.
        return (sum & 0xFF) == (packet[15] & 0xFF);
    }

    /**
     * Checks only BLUETOOTH_SCAN and BLUETOOTH_CONNECT; callers run it after the adapter checks,
     * and the scan and connect calls still catch SecurityException on their own.
     */
    public boolean hasPermissions() {
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                        == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /** Fetch one battery + steps sample. Blocks (call off the main thread). */
    public Result queryOnce() {
        // Asks for both heart rate and SpO2, so one call can block for the scan, setup, 35 s of
        // heart rate and 30 s of SpO2, and longer with retries.
        return queryOnce(VITALS_BOTH);
    }

    /**
     * Fetch battery + steps plus an on-demand HR and/or SpO2 reading for
     * the given {@code vitals} mode. Blocks (call off the main thread).
     * Waits at most 12 s for the BLE lock, then reports busy.
     */
    public Result queryOnce(int vitals) {
        Result r = new Result();
        boolean locked;
        try {
            // Waits up to 12 s for any query, probe or blink session holding BleLock.LOCK, so only
            // one GATT session runs at a time across these entry points.
            locked = BleLock.LOCK.tryLock(12, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; ok and busy both stay false, which
            // separates this case from a lock timeout.
            Thread.currentThread().interrupt();
            r.error = "interrupted while waiting for BLE lock";
            return r;
        }
        if (!locked) {
            r.busy = true;
            r.error = "busy: another BLE session is in progress";
            return r;
        }
        try {
            // doQuery returns null on success, a message starting with hr: when only heart rate
            // failed, or any other error string.
            String error = doQuery(vitals);
            if (error == null) {
                r.ok = true;
            } else if (error.startsWith("hr:")) {
                r.ok = true;
                RingState.recordError(error);
            } else {
                r.ok = false;
                r.error = error;
                RingState.recordError(error);
            }
        } catch (SecurityException se) {
            // Catches permission loss that shows up after hasPermissions passed, for example
            // during scan or connect calls that don't catch it themselves.
            r.error = "missing BLE permission (BLUETOOTH_SCAN / BLUETOOTH_CONNECT)";
        } catch (Exception e) {
            r.error = "ring query failed: " + e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            // Reached only after tryLock succeeded, so each unlock matches a lock this thread
            // holds.
            BleLock.LOCK.unlock();
        }
        return r;
    }

    /**
     * Exploratory one-shot: connect, record the GATT service inventory,
     * send a fixed schedule of commands over 60 s and return every
     * notification (time and hex) as JSON together with the device name.
     * Reports busy at once if another BLE session holds the lock.
     */
    public Result probeOnce() {
        Result r = new Result();
        // Unlike queryOnce, no waiting: the untimed tryLock returns false at once if another
        // session holds the lock.
        if (!BleLock.LOCK.tryLock()) {
            r.busy = true;
            r.error = "busy: another BLE session is in progress";
            return r;
        }
        try {
            BluetoothManager manager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null || manager.getAdapter() == null) {
                r.error = "bluetooth unavailable";
                return r;
            }
            BluetoothAdapter adapter = manager.getAdapter();
            if (!adapter.isEnabled()) {
                r.error = "bluetooth is off";
                return r;
            }
            if (!hasPermissions()) {
                r.error = "missing BLE permission";
                return r;
            }

            // Same discovery order as doQuery, name scan first and then the saved address; a probe
            // never saves an address.
            Target target = scanForRing(adapter);
            if (target == null) {
                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String saved = prefs.getString(KEY_ADDR, null);
                // checkBluetoothAddress rejects a malformed stored string before getRemoteDevice,
                // which throws on an invalid address.
                if (saved != null && BluetoothAdapter.checkBluetoothAddress(saved)) {
                    target = new Target();
                    target.device = adapter.getRemoteDevice(saved);
                    // The stored name comes from the last clean query and may be null, which the
                    // JSON writes as null.
                    target.name = prefs.getString(KEY_NAME, null);
                }
            }
            if (target == null) {
                r.error = "ring not found (scan timeout)";
                return r;
            }

            // runProbeSession returns null for every setup failure or interruption, so the caller
            // only learns that the session failed.
            r.json = runProbeSession(target);
            if (r.json == null) {
                r.error = "probe session failed";
                return r;
            }
            // ok is set only after a full 60 s capture has produced JSON.
            r.ok = true;
        } catch (SecurityException se) {
            r.error = "missing BLE permission";
        } catch (Exception e) {
            r.error = "probe failed: " + e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            BleLock.LOCK.unlock();
        }
        return r;
    }

    /**
     * t0 is the base for every packet's t field, so times include connect and setup, not just the
     * schedule.
     */
    private String runProbeSession(Target target) {
        final long t0 = System.currentTimeMillis();
        // Filled on the Bluetooth callback thread and drained here; each entry holds elapsed ms
        // and the notification as lowercase hex.
        final BlockingQueue<String[]> captured = new LinkedBlockingQueue<>(); // {ms, hex}
        // Synchronized because onServicesDiscovered appends on the callback thread while the JSON
        // builder below iterates under the same lock.
        final List<String> services = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch ready = new CountDownLatch(1);
        // One-element arrays let the anonymous callback share mutable state with this method;
        // writePacket swaps in a fresh latch before each write, and the callback always counts
        // down the current one.
        final CountDownLatch[] writeLatch = {new CountDownLatch(1)};
        // Keeps only the first failure reason; later calls to fail leave it as it is.
        final String[] fatal = {null};
        final BluetoothGattCharacteristic[] rxRef = {null};

        BluetoothGattCallback callback = new BluetoothGattCallback() {
            // Releases both latches so a thread blocked in ready.await or writePacket wakes at
            // once instead of waiting out its timeout.
            private void fail(String reason) {
                if (fatal[0] == null) fatal[0] = reason;
                ready.countDown();
                writeLatch[0].countDown();
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    // Discovery is chained from the connected callback, discovery starts the CCC
                    // write, and that write's callback opens ready: one strict sequence.
                    gatt.discoverServices();
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // A disconnect at any point records a reason and releases both latches.
                    fail("disconnected");
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Probe extra: record the whole GATT inventory (service,
                // characteristics and their properties) for the JSON.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // Fails before any inventory is recorded, so a probe that fails here returns
                    // null and not an empty service list.
                    fail("service discovery failed: " + status);
                    return;
                }
                for (BluetoothGattService s : gatt.getServices()) {
                    // Each inventory line reads serviceUuid: charUuid(pN), ... where N is the
                    // characteristic's property bitmask as a decimal int.
                    StringBuilder line = new StringBuilder().append(s.getUuid()).append(": ");
                    boolean first = true;
                    for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                        if (!first) line.append(", ");
                        first = false;
                        line.append(c.getUuid()).append("(p").append(c.getProperties()).append(")");
                    }
                    services.add(line.toString());
                }
                // The whole inventory is recorded before this check, but a missing UART service
                // still fails the session.
                BluetoothGattService uart = gatt.getService(UART_SERVICE_UUID);
                if (uart == null) {
                    fail("UART service not found");
                    return;
                }
                BluetoothGattCharacteristic tx = uart.getCharacteristic(UART_TX_UUID);
                BluetoothGattCharacteristic rx = uart.getCharacteristic(UART_RX_UUID);
                if (tx == null || rx == null) {
                    fail("UART characteristics not found");
                    return;
                }
                // Published before notifications are enabled; the caller thread reads it only
                // after ready opens.
                rxRef[0] = rx;
                // Enables local delivery only; notifications start only after the CCC descriptor
                // write below.
                gatt.setCharacteristicNotification(tx, true);
                BluetoothGattDescriptor ccc = tx.getDescriptor(CCC_UUID);
                if (ccc == null) {
                    fail("TX characteristic has no CCC descriptor");
                    return;
                }
                // API 33 added writeDescriptor(descriptor, value), which returns a status int
                // where 0 means the write was queued; older APIs stage the value on the descriptor
                // and return a boolean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    int result = gatt.writeDescriptor(
                            ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (result != BluetoothGatt.GATT_SUCCESS) {
                        fail("writeDescriptor rejected: " + result);
                    }
                } else {
                    ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(ccc)) fail("writeDescriptor rejected");
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
                // Only one descriptor is written per session, so a successful write here means
                // notifications are live.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    ready.countDown();
                } else {
                    fail("descriptor write failed: " + status);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                    BluetoothGattCharacteristic ch) {
                // Pre-33 overload reads the value from the characteristic; the API 33+ overload
                // below receives it as an argument. Both stamp the packet relative to t0 and queue
                // it.
                if (UART_TX_UUID.equals(ch.getUuid())) {
                    byte[] value = ch.getValue();
                    if (value != null) {
                        captured.offer(new String[] {
                                String.valueOf(System.currentTimeMillis() - t0), hex(value)});
                    }
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                    BluetoothGattCharacteristic ch, byte[] value) {
                // Only TX notifications are captured; any other characteristic is ignored.
                if (UART_TX_UUID.equals(ch.getUuid()) && value != null) {
                    captured.offer(new String[] {
                            String.valueOf(System.currentTimeMillis() - t0), hex(value)});
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                    BluetoothGattCharacteristic ch, int status) {
                // Status is not checked: any write completion releases writePacket's wait.
                writeLatch[0].countDown();
            }
        };

        BluetoothGatt gatt;
        try {
            // TRANSPORT_LE, available from API 23, forces a low-energy link on dual-mode devices;
            // autoConnect false asks for a direct connection attempt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = target.device.connectGatt(context, false, callback,
                        BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = target.device.connectGatt(context, false, callback);
            }
        } catch (SecurityException se) {
            // A SecurityException here gives the same null as every other probe setup failure.
            return null;
        }
        if (gatt == null) return null;
        try {
            // Waits up to 12 s for connect, discovery and the CCC write; a timeout or any recorded
            // fatal reason aborts the probe with null.
            if (!ready.await(12, TimeUnit.SECONDS) || fatal[0] != null) return null;

            // Timed schedule, ms after notifications were enabled:
            // {atMs, command, 1 = send with the fixed payload below}.
            long start = System.currentTimeMillis();
            // Each row is {offset ms, command id, payload flag}; offsets count from start, after
            // setup. Rows fire in order, each on the first loop pass at or after its offset.
            long[][] schedule = {
                    {0, CMD_SPORTS, 0},
                    {5000, 67, 1},
                    {20000, CMD_SPORTS, 1},
                    {40000, CMD_SPORTS, 0},
                    {50000, 67, 1},
            };
            int nextStep = 0;
            List<String[]> packets = new ArrayList<>();
            // Runs a fixed 60 s no matter how many packets arrive; a step fires about one 400 ms
            // poll after its offset, later if a preceding write is still waiting up to 4 s.
            while (System.currentTimeMillis() - start < 60000) {
                long elapsed = System.currentTimeMillis() - start;
                // At most one schedule step is sent per pass, so two rows with equal offsets would
                // go out on consecutive passes.
                if (nextStep < schedule.length && elapsed >= schedule[nextStep][0]) {
                    long[] step = schedule[nextStep];
                    byte[] cmd;
                    // Flag 1 sends the fixed five-byte payload; flag 0 sends the bare command with
                    // a zero payload.
                    if (step[2] == 1) {
                        cmd = makePacket((int) step[1], (byte) 0, (byte) 15, (byte) 0, (byte) 95,
                                (byte) 1);
                    } else {
                        cmd = makePacket((int) step[1]);
                    }
                    // The write's result is not used; the schedule advances either way.
                    writePacket(gatt, rxRef[0], writeLatch, cmd);
                    nextStep++;
                }
                String[] packet;
                try {
                    // The 400 ms poll is also what paces the loop, so it never spins while idle.
                    packet = captured.poll(400, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // stop capturing but still report what arrived
                    Thread.currentThread().interrupt();
                    break;
                }
                // Packets keep the order they were queued in, which is arrival order on the
                // callback thread.
                if (packet != null) packets.add(packet);
            }
            // sweep up stragglers
            for (String[] packet; (packet = captured.poll()) != null; ) packets.add(packet);

            // Hand-built JSON: device_name is null or an escaped string, services an array of
            // inventory lines, and packets objects with a numeric t and a hex string that needs no
            // escaping, since it holds only 0-9 and a-f.
            StringBuilder out = new StringBuilder(4096);
            out.append("{\"ok\":true,\"probe\":true");
            out.append(",\"device_name\":");
            if (target.name == null) out.append("null");
            else out.append('"').append(Json.esc(target.name)).append('"');
            out.append(",\"services\":[");
            // Iterating a synchronizedList requires holding its lock; the other methods on it lock
            // internally.
            synchronized (services) {
                boolean first = true;
                for (String s : services) {
                    if (!first) out.append(',');
                    first = false;
                    out.append('"').append(Json.esc(s)).append('"');
                }
            }
            out.append("],\"packets\":[");
            boolean first = true;
            for (String[] packet : packets) {
                if (!first) out.append(',');
                first = false;
                // t is written unquoted because it is a decimal string from String.valueOf(long).
                out.append("{\"t\":").append(packet[0]).append(",\"hex\":\"")
                        .append(packet[1]).append("\"}");
            }
            out.append("]}");
            return out.toString();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Disconnect then close on every path, early returns included; each call is wrapped so
            // one throwing does not skip the other.
            try { gatt.disconnect(); } catch (Exception ignored) {}
            try { gatt.close(); } catch (Exception ignored) {}
        }
    }

    // ---- BLE plumbing ----

    private static class Target {
        /**
         * device is what connectGatt runs on; name is the advertised name from the scan or the
         * saved name, and may be null.
         */
        BluetoothDevice device;
        String name;
    }

    private String doQuery(int vitals) {
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The same three checks open doBlink and probeOnce; each returns a plain message that
        // isConnectionError does not treat as retryable.
        if (manager == null || manager.getAdapter() == null) return "bluetooth unavailable";
        BluetoothAdapter adapter = manager.getAdapter();
        if (!adapter.isEnabled()) return "bluetooth is off";
        if (!hasPermissions()) return "missing BLE permission (BLUETOOTH_SCAN / BLUETOOTH_CONNECT)";

        // 1. scan by name.
        Target target = scanForRing(adapter);

        // 2. else the saved address.
        if (target == null) {
            // Saved values only exist after an earlier clean session; a missing or malformed
            // address leaves target null.
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String saved = prefs.getString(KEY_ADDR, null);
            if (saved != null && BluetoothAdapter.checkBluetoothAddress(saved)) {
                target = new Target();
                target.device = adapter.getRemoteDevice(saved);
                target.name = prefs.getString(KEY_NAME, null);
            }
        }
        // 3. nothing found by scan or saved address → fail clearly.
        if (target == null) return "ring not found (scan timeout)";

        // Up to two retries, 2.5 s apart, only for connection-setup
        // failures; other errors return at once.
        String error = null;
        // Example: attempts 1 and 2 return disconnected, each followed by a 2.5 s sleep, and
        // attempt 3's result is returned whatever it is. A battery response timed out also
        // contains timed out and is retried; an hr: message never is.
        for (int attempt = 1; attempt <= 3; attempt++) {
            error = runSession(target, vitals);
            boolean retryable = error != null && !error.startsWith("hr:")
                    && isConnectionError(error);
            if (!retryable) break;
            // No sleep after the last attempt, so the retry waits add at most 5 s on top of three
            // sessions.
            if (attempt < 3) sleepQuiet(2500);
        }
        // Only a fully clean session saves the address; an hr: result does not, even though
        // queryOnce reports it as ok.
        if (error == null) {
            // the session succeeded → remember this address as the ring.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_ADDR, target.device.getAddress())
                    .putString(KEY_NAME, target.name)
                    .apply();
        }
        return error;
    }

    /**
     * Matches substrings of the exact messages built in runSession, so rewording a message there
     * changes whether it is retried. Interrupted, missing-service and command-write failures are
     * not retried.
     */
    private static boolean isConnectionError(String error) {
        return error.contains("disconnected")
                || error.contains("timed out")
                || error.contains("connectGatt")
                || error.contains("service discovery failed")
                || error.contains("descriptor write failed")
                || error.contains("writeDescriptor rejected");
    }

    /**
     * Predicate for scan results: name starting with or containing "R02",
     * or containing "COLMI RING" (case-insensitive).
     */
    static boolean isRingName(String name) {
        // A device that advertises no name and has no readable cached name never matches.
        if (name == null) return false;
        // Locale.US makes upper-casing independent of the device locale; in a Turkish locale, for
        // example, a lowercase i would not become I.
        String u = name.toUpperCase(Locale.US);
        // Example: a name holding the prefix in lower case anywhere in it matches after
        // upper-casing; a name with neither the prefix nor the second phrase does not.
        return u.startsWith(NAME_PREFIX) || u.contains(NAME_PREFIX) || u.contains("COLMI RING");
    }

    private Target scanForRing(BluetoothAdapter adapter) {
        // getBluetoothLeScanner returns null when LE scanning is unavailable, such as while the
        // adapter is off; no scan is started then.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return null;
        CountDownLatch latch = new CountDownLatch(1);
        // First match wins: compareAndSet stores one Target and counts the latch once, even if
        // matching results arrive back to back.
        AtomicReference<Target> found = new AtomicReference<>();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Prefers the name in the advertisement's scan record and falls back to the
                // device's cached name, which may need BLUETOOTH_CONNECT and so may throw.
                String name = null;
                if (result.getScanRecord() != null) {
                    name = result.getScanRecord().getDeviceName();
                }
                if (name == null) {
                    try {
                        name = result.getDevice().getName();
                    } catch (SecurityException ignored) {
                    }
                }
                boolean hit = isRingName(name);
                // The get() check only skips building a Target once one is stored; compareAndSet
                // is what settles the race.
                if (hit && found.get() == null) {
                    Target t = new Target();
                    t.device = result.getDevice();
                    t.name = name;
                    if (found.compareAndSet(null, t)) latch.countDown();
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A scan failure ends the wait at once; found is normally still empty, so the
                // method returns null.
                latch.countDown();
            }
        };
        // LOW_LATENCY is the most aggressive scan mode, which suits a short scan that stops at the
        // first hit.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            // No filters: every advertiser is reported and filtered by name in the callback.
            scanner.startScan(null, settings, callback);
        } catch (SecurityException se) {
            return null;
        }
        try {
            // The return value is not needed; whether found holds a Target tells a hit from a
            // timeout.
            latch.await(SCAN_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // On interrupt the scan is still stopped below and any Target already found is
            // returned.
            Thread.currentThread().interrupt();
        }
        try {
            // Runs on every path after a successful start, so the scan does not outlive this call.
            scanner.stopScan(callback);
        } catch (Exception ignored) {
        }
        return found.get();
    }

    /**
     * Run one GATT session: battery, steps, then the requested vitals.
     * Returns null on success, an "hr:" message when only the heart-rate
     * reading failed, or an error.
     */
    private String runSession(Target target, int vitals) {
        // Every TX notification is queued here as a copy; the battery, steps and real-time readers
        // all take from this one queue in order and drop packets they don't want.
        final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
        // Hex of the notifications seen this session (capped at 200),
        // copied to RingState in the finally on every path.
        final List<String> captured = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch ready = new CountDownLatch(1); // notifications live
        // Same shared-latch scheme as the probe: writePacket replaces writeLatch[0] before each
        // write.
        final CountDownLatch[] writeLatch = {new CountDownLatch(1)};
        final String[] fatal = {null};
        final BluetoothGattCharacteristic[] rxRef = {null};

        BluetoothGattCallback callback = new BluetoothGattCallback() {
            // First reason wins; releasing both latches wakes the caller whether it is in setup or
            // mid-write.
            private void fail(String reason) {
                if (fatal[0] == null) fatal[0] = reason;
                ready.countDown(); // unblock any waiter
                writeLatch[0].countDown();
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    // Starts discovery, whose callback enables notifications, whose descriptor
                    // callback opens ready.
                    gatt.discoverServices();
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    fail("disconnected");
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("service discovery failed: " + status);
                    return;
                }
                BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
                if (service == null) {
                    fail("UART service not found (not a QRing-firmware ring?)");
                    return;
                }
                BluetoothGattCharacteristic tx = service.getCharacteristic(UART_TX_UUID);
                BluetoothGattCharacteristic rx = service.getCharacteristic(UART_RX_UUID);
                if (tx == null || rx == null) {
                    fail("UART characteristics not found");
                    return;
                }
                // Set before the CCC write so it is visible once ready opens; every later write
                // goes to this characteristic.
                rxRef[0] = rx;
                gatt.setCharacteristicNotification(tx, true);
                BluetoothGattDescriptor ccc = tx.getDescriptor(CCC_UUID);
                if (ccc == null) {
                    fail("TX characteristic has no CCC descriptor");
                    return;
                }
                // Write the CCC descriptor via the API 33+ two-arg call
                // where available; older APIs use the deprecated
                // value-based path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    int result = gatt.writeDescriptor(
                            ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // On API 33+ a non-success status means the write was not queued, so no
                    // descriptor callback will follow and ready opens only through fail.
                    if (result != BluetoothGatt.GATT_SUCCESS) {
                        fail("writeDescriptor rejected: " + result);
                    }
                } else {
                    ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(ccc)) {
                        fail("writeDescriptor rejected");
                    }
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                    int status) {
                // A successful descriptor write is the only way ready opens without fatal being
                // set.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    ready.countDown();
                } else {
                    fail("descriptor write failed: " + status);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                    BluetoothGattCharacteristic characteristic) {
                // API < 33 path.
                if (UART_TX_UUID.equals(characteristic.getUuid())) {
                    byte[] value = characteristic.getValue();
                    if (value != null) {
                        // Cloned so the queued array is independent of the array the callback was
                        // handed.
                        packets.offer(value.clone());
                        // The diagnostic copy stops at 200 entries; the packet queue itself is
                        // unbounded.
                        if (captured.size() < 200) captured.add(hex(value));
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                    BluetoothGattCharacteristic characteristic, byte[] value) {
                // API 33+ path.
                if (UART_TX_UUID.equals(characteristic.getUuid()) && value != null) {
                    packets.offer(value.clone());
                    if (captured.size() < 200) captured.add(hex(value));
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                    BluetoothGattCharacteristic characteristic, int status) {
                // Status is ignored; any completion releases the current writeLatch.
                writeLatch[0].countDown();
            }
        };

        BluetoothGatt gatt;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = target.device.connectGatt(context, false, callback,
                        BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = target.device.connectGatt(context, false, callback);
            }
        } catch (SecurityException se) {
            // Does not contain any retry keyword, so doQuery returns it at once.
            return "missing BLE permission (BLUETOOTH_CONNECT)";
        }
        // Contains connectGatt, so doQuery retries it.
        if (gatt == null) return "connectGatt returned null";
        try {
            // A timeout with a recorded reason returns that reason; a disconnect during discovery,
            // for example, returns disconnected, which doQuery retries.
            if (!ready.await(12, TimeUnit.SECONDS)) {
                return fatal[0] != null ? fatal[0] : "connect/notify setup timed out";
            }
            // fail also opens ready, so ready opening does not by itself mean setup worked.
            if (fatal[0] != null) return fatal[0];

            // 1. battery
            if (!writePacket(gatt, rxRef[0], writeLatch, makePacket(CMD_BATTERY))) {
                return "battery command write failed";
            }
            // Waits up to 5 s, discarding any packet that is not a checksum-valid battery reply.
            byte[] battery = awaitCommand(packets, CMD_BATTERY, 5000);
            if (battery == null) return "battery response timed out";
            // Example: a reply 03 4B 01 gives batteryLevel 75 and charging true.
            RingState.batteryLevel = battery[1] & 0xFF;
            RingState.charging = (battery[2] & 0xFF) != 0;
            // Name, address and timestamp are set after the first good reply, and lastError is
            // cleared for this session.
            RingState.deviceName = target.name;
            RingState.deviceAddress = target.device.getAddress();
            RingState.updatedAtMs = System.currentTimeMillis();
            RingState.lastError = null;

            // 2. steps (sports data)
            if (writePacket(gatt, rxRef[0], writeLatch, makePacket(CMD_SPORTS))) {
                // A failed write or a missing reply leaves the previous step count in RingState,
                // and the session continues.
                byte[] sports = awaitCommand(packets, CMD_SPORTS, 5000);
                if (sports != null && sports.length >= 4) {
                    // Big-endian 24-bit value. Example: bytes 01 23 45 give 65536 + 8960 + 69 =
                    // 74565 steps.
                    RingState.todaySteps =
                            ((sports[1] & 0xFF) << 16) | ((sports[2] & 0xFF) << 8) | (sports[3] & 0xFF);
                    RingState.sportsPacketHex = hex(sports);
                    RingState.updatedAtMs = System.currentTimeMillis();
                }
            }

            // 3a. heart rate: START type 1, collect up to three readings for
            //     at most 35 s, then STOP. payload[2] (byte 2) is an error
            //     code and payload[3] (byte 3) the value; only readings with
            //     error code 0 count. A failed reading is returned as an
            //     "hr:" message after the SpO2 step has still run.
            String hrError = null;
            // Skipped entirely for SPO2 and NONE, leaving heartRate and hrCandidate unchanged.
            if (vitals == VITALS_BOTH || vitals == VITALS_HR) {
            if (writePacket(gatt, rxRef[0], writeLatch,
                    makePacket(CMD_START_REAL_TIME, (byte) RT_TYPE_HEART_RATE, (byte) RT_ACTION_START))) {
                // values holds clean in-range readings; errorCodes holds the distinct non-zero
                // codes, kept sorted for the message.
                List<Integer> values = new ArrayList<>();
                Set<Integer> errorCodes = new TreeSet<>();
                long started = System.currentTimeMillis();
                // The 35 s window counts from after the START write completed.
                long deadline = started + 35_000;
                int counted = 0;
                // Makes sure START is resent at most once per session.
                boolean rewrote = false;
                int lastRealValue = -1; // last in-range value seen under a non-zero error code
                // Stops at three clean readings or 35 s; each poll waits at most 1.5 s, so the
                // deadline is checked at least that often.
                while (values.size() < 3 && System.currentTimeMillis() < deadline) {
                    byte[] rt;
                    try {
                        rt = packets.poll(1500, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    if (rt == null) {
                        // no reply at all after 10 s: re-send START once
                        if (!rewrote && counted == 0
                                && System.currentTimeMillis() - started > 10_000) {
                            // counted only tracks valid real-time packets, so stray packets of
                            // other commands do not stop the resend.
                            writePacket(gatt, rxRef[0], writeLatch, makePacket(
                                    CMD_START_REAL_TIME, (byte) RT_TYPE_HEART_RATE,
                                    (byte) RT_ACTION_START));
                            rewrote = true;
                        }
                        continue;
                    }
                    // Drops packets with a bad checksum or another command id, such as a late
                    // battery or steps reply; they are not counted.
                    if (!checksumOk(rt) || rt.length < 4 || (rt[0] & 0xFF) != CMD_START_REAL_TIME) {
                        continue;
                    }
                    counted++;
                    // The error code sits in byte 2 and the value in byte 3, right after the type
                    // byte.
                    int errorCode = rt[2] & 0xFF;
                    int value = rt[3] & 0xFF;
                    if (errorCode != 0) {
                        errorCodes.add(errorCode);
                        // Example: error code 2 with value 80 sets lastRealValue to 80 but adds
                        // nothing to values; value 10 under an error is dropped.
                        if (value >= 25 && value <= 220) {
                            lastRealValue = value;
                        }
                        continue;
                    }
                    // A clean reading outside 25-220 is counted but not kept, so the loop keeps
                    // waiting for another.
                    if (value >= 25 && value <= 220) values.add(value);
                }
                // STOP is sent however the loop ended, by count, deadline or interrupt.
                writePacket(gatt, rxRef[0], writeLatch, makePacket(
                        CMD_STOP_REAL_TIME, (byte) RT_TYPE_HEART_RATE, (byte) 0, (byte) 0));
                if (values.isEmpty()) {
                    // No clean reading: expose the in-range value seen
                    // under an error code as a candidate instead.
                    hrError = "hr: no valid heart-rate reading (cmd105 packets: " + counted
                            + ", error codes: " + errorCodes + ")";
                    // Without a clean reading, heartRate keeps its previous value and hrCandidate
                    // changes only if an in-range errored value was seen.
                    if (lastRealValue > 0) {
                        RingState.hrCandidate = lastRealValue;
                    }
                } else {
                    // Use the final sample.
                    RingState.heartRate = values.get(values.size() - 1);
                    // Resetting the candidate keeps a stale errored value from standing next to a
                    // newer clean reading.
                    RingState.hrCandidate = -1; // clean reading supersedes any candidate
                    RingState.updatedAtMs = System.currentTimeMillis();
                }
            } else {
                hrError = "hr: start command write failed";
            }
            }

            // 3b. blood oxygen: same protocol with type 3, at most 30 s,
            //     up to three readings of 70-100 with error code 0. The raw
            //     cmd-105 packets (up to 80) are kept for diagnostics.
            List<String> spo2Packets = new ArrayList<>();
            // Starts right after heart rate, so any late heart-rate packets still in the queue are
            // taken here too; they carry the same command id.
            if (vitals == VITALS_BOTH || vitals == VITALS_SPO2) {
                if (writePacket(gatt, rxRef[0], writeLatch,
                        makePacket(CMD_START_REAL_TIME, (byte) RT_TYPE_SPO2, (byte) RT_ACTION_START))) {
                    List<Integer> spo2 = new ArrayList<>();
                    long deadline = System.currentTimeMillis() + 30_000;
                    // Ends after three in-range clean readings or 30 s, with the same 1.5 s poll.
                    while (spo2.size() < 3 && System.currentTimeMillis() < deadline) {
                        byte[] rt;
                        try {
                            rt = packets.poll(1500, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        // Only checksum-valid real-time packets go past this point.
                        if (rt == null || !checksumOk(rt) || rt.length < 4
                                || (rt[0] & 0xFF) != CMD_START_REAL_TIME) {
                            continue;
                        }
                        // Stored before the error-code check, so the diagnostics keep rejected
                        // readings too.
                        if (spo2Packets.size() < 80) spo2Packets.add(hex(rt));
                        int errorCode = rt[2] & 0xFF;
                        if (errorCode != 0) continue;
                        int value = rt[3] & 0xFF;
                        // Example: code 0 with value 97 is kept; code 0 with 60 is dropped.
                        if (value >= 70 && value <= 100) spo2.add(value);
                    }
                    // STOP is sent whether or not any reading was collected.
                    writePacket(gatt, rxRef[0], writeLatch, makePacket(
                            CMD_STOP_REAL_TIME, (byte) RT_TYPE_SPO2, (byte) 0, (byte) 0));
                    if (!spo2.isEmpty()) {
                        // Without a reading, spo2 keeps its previous value.
                        RingState.spo2 = spo2.get(spo2.size() - 1); // final value
                        RingState.updatedAtMs = System.currentTimeMillis();
                    }
                }
            }
            // Replaced whenever SpO2 was requested, even with an empty list, so packets from an
            // earlier session are cleared.
            if (vitals == VITALS_BOTH || vitals == VITALS_SPO2) {
                RingState.spo2Packets = spo2Packets;
            }
            // null or the hr: message built in step 3a.
            return hrError;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Not a retry keyword, so doQuery returns it at once.
            return "interrupted";
        } finally {
            // Keep this session's notifications in RingState.
            synchronized (captured) {
                // Copied under the list's lock, since the callback can still append until the gatt
                // is closed just below.
                RingState.lastPackets = new ArrayList<>(captured);
            }
            // Disconnect then close on every return path; each is wrapped so one throwing does not
            // skip the other.
            try { gatt.disconnect(); } catch (Exception ignored) {}
            try { gatt.close(); } catch (Exception ignored) {}
        }
    }

    /** Wait for a checksum-valid response starting with the given cmd id. */
    private byte[] awaitCommand(BlockingQueue<byte[]> packets, int command, long timeoutMs) {
        // Checks the deadline before each poll of at most 500 ms, so the call returns within about
        // timeoutMs + 500 ms.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            try {
                byte[] packet = packets.poll(500, TimeUnit.MILLISECONDS);
                if (packet == null) continue;
                // Packets that don't match are removed from the queue and not put back.
                if (checksumOk(packet) && (packet[0] & 0xFF) == command) return packet;
                // any other packet (e.g. a stray real-time reading) is ignored
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Returns null on interrupt, like a timeout, with the flag restored for the
                // caller.
                break;
            }
        }
        return null;
    }

    /**
     * Blinks the ring: {@code times} SpO2 real-time START/STOP cycles, each
     * held {@code onMs}, with {@code offMs} between them. Waits at most
     * 12 s for the BLE lock, like queryOnce().
     */
    public Result blinkOnce(int times, int onMs, int offMs) {
        Result r = new Result();
        boolean locked;
        try {
            // Same 12 s lock wait as queryOnce, shared with probes through the same lock.
            locked = BleLock.LOCK.tryLock(12, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            r.error = "interrupted while waiting for BLE lock";
            return r;
        }
        if (!locked) {
            r.busy = true;
            r.error = "busy: another BLE session is in progress";
            return r;
        }
        try {
            // doBlink has no hr: case, so every non-null result is a failure and is recorded with
            // a blink: prefix.
            String error = doBlink(times, onMs, offMs);
            if (error == null) {
                r.ok = true;
            } else {
                r.ok = false;
                r.error = error;
                RingState.recordError("blink: " + error);
            }
        } finally {
            // There is no catch here; any exception from doBlink reaches the caller after the lock
            // is released.
            BleLock.LOCK.unlock();
        }
        return r;
    }

    private String doBlink(int times, int onMs, int offMs) {
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null || manager.getAdapter() == null) return "bluetooth unavailable";
        BluetoothAdapter adapter = manager.getAdapter();
        if (!adapter.isEnabled()) return "bluetooth is off";
        if (!hasPermissions()) return "missing BLE permission (BLUETOOTH_SCAN / BLUETOOTH_CONNECT)";

        // Same scan-then-stored discovery as queryOnce(), without the
        // retry loop.
        Target target = scanForRing(adapter);
        // A blink never saves the address, even on success.
        if (target == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String saved = prefs.getString(KEY_ADDR, null);
            if (saved != null && BluetoothAdapter.checkBluetoothAddress(saved)) {
                target = new Target();
                target.device = adapter.getRemoteDevice(saved);
                target.name = prefs.getString(KEY_NAME, null);
            }
        }
        if (target == null) return "ring not found (scan timeout)";

        // No retry: the first session's result is returned as it is.
        return runBlinkSession(target, times, onMs, offMs);
    }

    /**
     * GATT session for blinking: connect → discover → enable CCC → run the
     * START/STOP cycles → disconnect. Mirrors runSession's setup.
     */
    private String runBlinkSession(Target target, int times, int onMs, int offMs) {
        // No packet queue: this session writes commands only.
        final CountDownLatch ready = new CountDownLatch(1);
        final CountDownLatch[] writeLatch = {new CountDownLatch(1)};
        final String[] fatal = {null};
        final BluetoothGattCharacteristic[] rxRef = {null};

        BluetoothGattCallback callback = new BluetoothGattCallback() {
            // Same first-reason-wins rule, so a disconnect mid-cycle is reported instead of later
            // errors.
            private void fail(String reason) {
                if (fatal[0] == null) fatal[0] = reason;
                ready.countDown();
                writeLatch[0].countDown();
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    fail("disconnected");
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("service discovery failed: " + status);
                    return;
                }
                BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
                if (service == null) {
                    fail("UART service not found");
                    return;
                }
                BluetoothGattCharacteristic tx = service.getCharacteristic(UART_TX_UUID);
                BluetoothGattCharacteristic rx = service.getCharacteristic(UART_RX_UUID);
                if (tx == null || rx == null) {
                    fail("UART characteristics not found");
                    return;
                }
                rxRef[0] = rx;
                // Notifications are still enabled because ready opens only on the CCC write
                // callback.
                gatt.setCharacteristicNotification(tx, true);
                BluetoothGattDescriptor ccc = tx.getDescriptor(CCC_UUID);
                if (ccc == null) {
                    fail("TX characteristic has no CCC descriptor");
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    int result = gatt.writeDescriptor(
                            ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (result != BluetoothGatt.GATT_SUCCESS) {
                        fail("writeDescriptor rejected: " + result);
                    }
                } else {
                    ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(ccc)) {
                        fail("writeDescriptor rejected");
                    }
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                    int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Opens ready; the cycles may start only after this point.
                    ready.countDown();
                } else {
                    fail("descriptor write failed: " + status);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                    BluetoothGattCharacteristic characteristic, int status) {
                // Releases writePacket's wait for each START and STOP write.
                writeLatch[0].countDown();
            }

            // Notifications are not read in this session.
        };

        BluetoothGatt gatt;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = target.device.connectGatt(context, false, callback,
                        BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = target.device.connectGatt(context, false, callback);
            }
        } catch (SecurityException se) {
            return "missing BLE permission (BLUETOOTH_CONNECT)";
        }
        if (gatt == null) return "connectGatt returned null";
        try {
            // Same 12 s setup wait and reasons as runSession.
            if (!ready.await(12, TimeUnit.SECONDS)) {
                return fatal[0] != null ? fatal[0] : "connect/notify setup timed out";
            }
            if (fatal[0] != null) return fatal[0];

            // times of 0 or less skips the loop and returns null right after setup.
            for (int i = 0; i < times; i++) {
                // Checked before each cycle, so a disconnect ends the cycles early with that
                // reason.
                if (fatal[0] != null) return fatal[0];
                // Each write can wait up to 4 s in writePacket, so a cycle lasts onMs plus both
                // write times.
                writePacket(gatt, rxRef[0], writeLatch,
                        makePacket(CMD_START_REAL_TIME, (byte) RT_TYPE_SPO2, (byte) RT_ACTION_START));
                sleepQuiet(onMs);
                // STOP carries only the type byte; the rest is zero-filled.
                writePacket(gatt, rxRef[0], writeLatch,
                        makePacket(CMD_STOP_REAL_TIME, (byte) RT_TYPE_SPO2));
                // No pause after the last cycle. Example: times 3, onMs 500, offMs 300 sleeps 500
                // + 300 + 500 + 300 + 500 = 2100 ms plus write time.
                if (i + 1 < times) sleepQuiet(offMs);
            }
            // A disconnect during the final cycle still shows up here.
            return fatal[0]; // null on success
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "interrupted";
        } finally {
            try { gatt.disconnect(); } catch (Exception ignored) {}
            try { gatt.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Swallows the interrupt but restores the flag, so a later await or poll on the same thread
     * sees it at once.
     */
    private static void sleepQuiet(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean writePacket(BluetoothGatt gatt, BluetoothGattCharacteristic rx,
            CountDownLatch[] writeLatch, byte[] packet) {
        // A fresh latch for every write, stored in the shared array so onCharacteristicWrite and
        // fail count down this one.
        writeLatch[0] = new CountDownLatch(1);
        boolean queued;
        // API 33+ passes the value directly and returns a status code; older APIs stage the value
        // on the characteristic and return a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int result = gatt.writeCharacteristic(
                    rx, packet, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            queued = result == BluetoothGatt.GATT_SUCCESS;
        } else {
            // WRITE_TYPE_DEFAULT is a write with response, so the completion callback comes after
            // the ring acknowledges.
            rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            rx.setValue(packet);
            queued = gatt.writeCharacteristic(rx);
        }
        // A write that is not queued, such as while another GATT operation is in flight, returns
        // false without waiting.
        if (!queued) return false;
        try {
            // Returns true if the latch opens within 4 s; a fail() during the wait also opens it,
            // so callers check fatal separately.
            return writeLatch[0].await(4, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static String hex(byte[] data) {
        // Two lowercase hex digits per byte, no separators; for example {0x03, (byte) 0xFF} gives
        // 03ff. Callers pass only non-null arrays.
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }

}
