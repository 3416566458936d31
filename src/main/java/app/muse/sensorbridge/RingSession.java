/*
 * Keeps one BLE link to the ring alive on a background daemon thread. start launches runLoop,
 * which holds BleLock.LOCK and calls runConnection again and again until stop clears wanted. Each
 * runConnection scans for a device whose name RingReader accepts, or falls back to a remembered
 * address. It then connects over GATT, enables notifications on the UART TX characteristic and
 * drains a packet queue fed by the GATT callback. Live-activity and battery notifications are
 * decoded into RingState, and a today-sports request is written to the RX characteristic every 25
 * s. The callback thread and the session thread share state only through the queue, the latches
 * and one-element arrays, while stop reaches the session through wanted, activeGatt and an
 * interrupt.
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Owns the ring BLE connection for manual (Enable/Disable) use. Holds
 * {@link BleLock#LOCK} for the whole duration of the session loop.
 *
 * <p>Subscribes to the ring's UART notifications, records live-activity and
 * battery notifications (cmd 0x73) into {@link RingState}, and requests
 * today's sports totals (cmd 72) every 25 s. Runs until {@link #stop} is
 * called; when the link fails it retries after a short pause for as long as
 * {@link #isWanted} stays true.
 */
public class RingSession {

    /**
     * This value is the first byte of an unsolicited ring notification, and the NOTIF_* values are
     * its second byte, which selects the payload layout decoded in runConnection.
     */
    private static final int CMD_NOTIFICATION = 115;
    private static final int CMD_TODAY_SPORTS = 72;
    private static final int NOTIF_BATTERY = 12;
    private static final int NOTIF_LIVE_ACTIVITY = 18;

    private static final String PREFS = "bridge";
    private static final String KEY_ADDR = "ring_address";
    private static final String KEY_NAME = "ring_name";

    /**
     * Upper bound on how long scan waits for a matching advertisement before falling back to the
     * remembered address.
     */
    private static final long SCAN_MS = 8000L;

    /**
     * Standard client characteristic configuration descriptor. Writing the enable-notification
     * value to it on the TX characteristic is what makes the ring start pushing notifications.
     */
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set only while runConnection owns a connection, so stop can disconnect it from another
     * thread; cleared in runConnection's finally before close.
     */
    private volatile BluetoothGatt activeGatt;
    private volatile Thread thread;
    /**
     * Read by the session thread on every loop pass; clearing it is the only way the retry loop
     * ends without an interrupt.
     */
    private volatile boolean wanted;

    private final Context context;

    public RingSession(Context context) {
        // Keeps the application context so a long-lived session does not hold on to whatever
        // component created it.
        this.context = context.getApplicationContext();
    }

    public boolean isWanted() { return wanted; }

    /** Start (or keep) the session. Safe to call repeatedly. */
    public synchronized void start() {
        // A wanted loop thread that is still alive is kept. One that stop has cleared still exits
        // on its pending interrupt, so a new thread is started; it waits on BleLock.LOCK until the
        // old one has released it.
        if (thread != null && thread.isAlive() && wanted) return;
        wanted = true;
        thread = new Thread(this::runLoop, "ring-session");
        // Daemon, so a session thread never keeps the process from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /** Stop and release the connection. Safe to call repeatedly. */
    public synchronized void stop() {
        wanted = false;
        // Cleared at once so status readers see the link as down without waiting for the thread to
        // unwind.
        RingState.liveConnected = false;
        BluetoothGatt g = activeGatt;
        if (g != null) {
            // Disconnecting makes the callback report STATE_DISCONNECTED, which ends
            // runConnection's read loop. Exceptions are swallowed because the GATT may already be
            // closing.
            try { g.disconnect(); } catch (Exception ignored) {}
        }
        Thread t = thread;
        // The interrupt wakes the session thread from the scan wait, the readiness wait, a packet
        // poll, a write wait or the 3 s retry sleep.
        if (t != null) t.interrupt();
    }

    private boolean hasPermissions() {
        // Both runtime permissions must be granted. Without them scan returns null and the loop
        // simply retries after its pause.
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
            == PackageManager.PERMISSION_GRANTED
            && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
            == PackageManager.PERMISSION_GRANTED;
    }

    private void runLoop() {
        // Held across every attempt and every retry pause, so any other code taking BleLock.LOCK
        // waits until the session ends.
        BleLock.LOCK.lock();
        try {
            // No global retry cap: manual enable should keep searching for the ring until Disable is tapped.
            while (wanted) {
                try {
                    // An exception from one attempt is recorded in RingState.lastError and never
                    // ends the loop; only wanted or an interrupt does.
                    runConnection();
                } catch (Exception e) {
                    RingState.recordError("ring session: " + e.getClass().getSimpleName()
                        + ": " + e.getMessage());
                }
                // Connection ended or never came up — pause, then try again.
                RingState.liveConnected = false;
                if (!wanted) break;
                // Fixed 3 s pause between attempts. An interrupt from stop ends the loop and
                // restores the interrupt flag.
                try { Thread.sleep(3000L); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
        } finally {
            RingState.liveConnected = false;
            // Unlocking in finally releases the lock even if the loop exits through an unexpected
            // error.
            BleLock.LOCK.unlock();
        }
    }

    /**
     * Scan for the ring by advertised name. Returns the first match or null.
     * Falls back to a previously remembered address when the scan finds nothing.
     */
    private Target scan() {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Every unmet precondition (no adapter, Bluetooth off, missing permission, no scanner)
        // returns null, which runConnection records as "ring not found".
        if (bm == null || bm.getAdapter() == null) return null;
        BluetoothAdapter adapter = bm.getAdapter();
        if (!adapter.isEnabled() || !hasPermissions()) return null;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return null;

        // The latch opens on the first matching result or on a scan failure, whichever comes
        // first. Otherwise the await times out after SCAN_MS.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Target> found = new AtomicReference<>();
        ScanCallback cb = new ScanCallback() {
            @Override public void onScanResult(int cbType, ScanResult r) {
                // The advertised name is preferred. The device's cached name is the fallback, and
                // reading it can throw SecurityException without the connect permission.
                String name = (r.getScanRecord() != null) ? r.getScanRecord().getDeviceName() : null;
                if (name == null) {
                    try { name = r.getDevice().getName(); } catch (SecurityException ignored) {}
                }
                if (name != null && RingReader.isRingName(name) && found.get() == null) {
                    Target t = new Target();
                    t.device = r.getDevice();
                    t.name = name;
                    // compareAndSet keeps only the first match even if results arrive
                    // concurrently, so the latch is counted down once per scan.
                    if (found.compareAndSet(null, t)) latch.countDown();
                }
            }
            @Override public void onScanFailed(int errorCode) { latch.countDown(); }
        };
        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(null, settings, cb);
        } catch (SecurityException e) {
            return null;
        }
        // An interrupt ends the wait early. The flag is restored, and the scan is still stopped
        // below.
        try { latch.await(SCAN_MS, TimeUnit.MILLISECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // The scan is stopped whatever the outcome, so it never keeps running after this method
        // returns.
        try { scanner.stopScan(cb); } catch (Exception ignored) {}

        if (found.get() != null) return found.get();

        // Fallback: try a remembered address.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String addr = prefs.getString(KEY_ADDR, null);
        // The address is validated before getRemoteDevice, which rejects malformed addresses. The
        // remembered name may still be null.
        if (addr != null && BluetoothAdapter.checkBluetoothAddress(addr)) {
            Target t = new Target();
            t.device = adapter.getRemoteDevice(addr);
            t.name = prefs.getString(KEY_NAME, null);
            return t;
        }
        return null;
    }

    /** One connect → notification stream + periodic sports poll, until stopped/error. */
    private void runConnection() {
        Target target = scan();
        if (target == null) { RingState.recordError("ring session: ring not found"); return; }

        // Filled by the GATT callback thread and drained by the session thread. Each value is
        // cloned so later notifications cannot alter a queued packet.
        final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
        final CountDownLatch readyLatch = new CountDownLatch(1);   // triggered on CCC enabled (or fatal)
        // One-element arrays give the anonymous callback writable shared state, and fatalError
        // keeps only the first failure message.
        final String[] fatalError = new String[1];
        final BluetoothGattCharacteristic[] rxChar = new BluetoothGattCharacteristic[1];
        // Mutable holder so the write helper always waits on the latest latch.
        final CountDownLatch[] writeLatch = new CountDownLatch[] { new CountDownLatch(1) };
        // Set by the callback on disconnect, so the read loop exits within one 500 ms poll.
        final boolean[] disconnected = new boolean[1];

        BluetoothGattCallback cb = new BluetoothGattCallback() {
            // Every fatal step opens both latches, so neither the readiness wait nor a pending
            // write sits out its full timeout.
            private void fail(String m) {
                if (fatalError[0] == null) fatalError[0] = m;
                readyLatch.countDown();
                writeLatch[0].countDown();
            }
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Connecting only starts service discovery; the rest of the setup continues in
                    // onServicesDiscovered.
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    disconnected[0] = true;
                    fail("disconnected");
                }
            }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) { fail("service discovery failed: " + status); return; }
                BluetoothGattService svc = g.getService(RingReader.UART_SERVICE_UUID);
                if (svc == null) { fail("UART service not found"); return; }
                BluetoothGattCharacteristic tx = svc.getCharacteristic(RingReader.UART_TX_UUID);
                rxChar[0] = svc.getCharacteristic(RingReader.UART_RX_UUID);
                if (tx == null || rxChar[0] == null) { fail("UART characteristics not found"); return; }
                // Local notification routing alone is not enough. The CCC write below must also
                // succeed, and its callback is what opens readyLatch.
                g.setCharacteristicNotification(tx, true);
                BluetoothGattDescriptor ccc = tx.getDescriptor(CCC_UUID);
                if (ccc == null) { fail("TX characteristic has no CCC descriptor"); return; }
                int wr;
                // On API 33+ the value is passed directly and an int status is returned, where 0
                // means accepted. Older APIs set the value on the descriptor and return a boolean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    wr = g.writeDescriptor(ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (wr != BluetoothGatt.GATT_SUCCESS) fail("writeDescriptor rejected: " + wr);
                } else {
                    ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!g.writeDescriptor(ccc)) fail("writeDescriptor rejected");
                }
            }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    readyLatch.countDown();
                } else fail("descriptor write failed: " + status);
            }
            @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                // Only TX notifications are queued; changes on any other characteristic are
                // ignored.
                if (RingReader.UART_TX_UUID.equals(c.getUuid())) {
                    byte[] v = c.getValue();
                    if (v != null) packets.offer(v.clone());
                }
            }
            // On API 33+ the value arrives as an argument. The older overload above reads it from
            // the characteristic instead.
            @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                if (RingReader.UART_TX_UUID.equals(c.getUuid()) && value != null) packets.offer(value.clone());
            }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Any write completion, successful or not, opens the current write latch; the
                // status is not passed on.
                writeLatch[0].countDown();
            }
        };

        BluetoothGatt gatt;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Forces LE transport on API 23+, where this overload exists. autoConnect is
                // false, so a direct connection is attempted.
                gatt = target.device.connectGatt(context, false, cb, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = target.device.connectGatt(context, false, cb);
            }
        } catch (SecurityException se) { RingState.recordError("ring session: missing BLE permission"); return; }
        if (gatt == null) return;
        // Published so stop can disconnect this GATT from another thread.
        activeGatt = gatt;

        try {
            // Allows up to 12 s for connect, discovery and the CCC write. A timeout or a recorded
            // failure returns, and the finally block tears the GATT down.
            if (!readyLatch.await(12L, TimeUnit.SECONDS)) return;
            if (fatalError[0] != null) return;

            RingState.liveConnected = true;
            RingState.deviceName = target.name;
            RingState.deviceAddress = target.device.getAddress();

            // Starting at 0 makes the first loop pass send a sports request at once.
            long lastSportPoll = 0;
            while (wanted && !disconnected[0]) {
                byte[] pkt;
                // The 500 ms timeout lets the loop recheck wanted, disconnected and the sports
                // timer even when the ring is silent.
                try { pkt = packets.poll(500, TimeUnit.MILLISECONDS); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }

                long now = System.currentTimeMillis();
                // Only notification packets of at least 11 bytes are decoded; every other packet
                // is discarded.
                if (pkt != null && pkt.length >= 11 && (pkt[0] & 0xFF) == CMD_NOTIFICATION) {
                    int sub = pkt[1] & 0xFF;
                    // For example, pkt[2..4] = 00 12 34 gives 0x1234 = 4660 steps.
                    if (sub == NOTIF_LIVE_ACTIVITY) {
                        // Steps, calories (tenths) and distance, each 3-byte big-endian.
                        int steps = ((pkt[2] & 0xFF) << 16)
                                  | ((pkt[3] & 0xFF) << 8)
                                  |  (pkt[4] & 0xFF);
                        int calsTenths = ((pkt[5] & 0xFF) << 16)
                                       | ((pkt[6] & 0xFF) << 8)
                                       |  (pkt[7] & 0xFF);
                        // Integer division drops the tenths: bytes 00 04 D2 give 1234 tenths,
                        // which becomes 123 kcal.
                        int cals = calsTenths / 10;
                        int dist = ((pkt[8]  & 0xFF) << 16)
                                 | ((pkt[9]  & 0xFF) << 8)
                                 |  (pkt[10] & 0xFF);
                        RingState.recordLive(steps, cals, dist);
                    } else if (sub == NOTIF_BATTERY && pkt.length >= 4) {
                        // Battery / charging state: [0x73, 0x0C, level, charging, ...]
                        RingState.batteryLevel = pkt[2] & 0xFF;
                        // Any nonzero byte counts as charging.
                        RingState.charging = (pkt[3] & 0xFF) != 0;
                    }
                }

                // Request today's sports totals every 25 s.
                if (now - lastSportPoll > 25000L) {
                    // writePacket blocks up to 4 s, and its result is ignored. lastSportPoll
                    // advances either way, so a failed request is repeated only once now -
                    // lastSportPoll exceeds 25000 again.
                    writePacket(gatt, rxChar[0], writeLatch, RingReader.makePacket(CMD_TODAY_SPORTS));
                    lastSportPoll = now;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Cleared before close, so a later stop does not reach this attempt's GATT.
            activeGatt = null;
            try { gatt.disconnect(); } catch (Exception ignored) {}
            // Every attempt creates a fresh GATT client, so each one is closed here to release it.
            try { gatt.close(); } catch (Exception ignored) {}
        }
    }

    private boolean writePacket(BluetoothGatt g, BluetoothGattCharacteristic rx,
            CountDownLatch[] writeLatch, byte[] pkt) {
        if (rx == null) return false;
        // A fresh latch is published before writing, so this write's completion counts down this
        // latch rather than one already used.
        CountDownLatch latch = writeLatch[0] = new CountDownLatch(1);
        boolean ok;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Returns an int status on API 33+, where 0 means the write was queued.
            int r = g.writeCharacteristic(rx, pkt, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            ok = (r == BluetoothGatt.GATT_SUCCESS);
        } else {
            rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            rx.setValue(pkt);
            ok = g.writeCharacteristic(rx);
        }
        // A write the stack refused produces no callback, so the method returns without waiting.
        if (!ok) return false;
        // Returns true only if the write callback arrives within 4 s; that callback does not carry
        // the write status.
        try { return latch.await(4, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }

    /**
     * Pairs the device to connect with the name copied into RingState. The name may be null when
     * it comes from the remembered-address path.
     */
    private static class Target { BluetoothDevice device; String name; }
}
