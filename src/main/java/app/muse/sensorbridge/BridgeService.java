/*
 * Runs the bridge as a foreground service that owns the BLE reader, the ring reader and session,
 * the HTTP server, a partial wake lock and two background threads. onCreate builds these objects
 * and restores settings. onStartCommand goes foreground, starts the server, wake lock and threads,
 * and resumes a ring session if one was wanted. The poller reads the sensor in polling mode while
 * the window is open, and the keep-alive thread queries the ring. Static helpers reach the live
 * instance through a field that is set in onCreate and cleared in onDestroy.
 */
package app.muse.sensorbridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Foreground service keeping the bridge process alive in the background. Holds the small HTTP
 * server, an optional polling thread, and a keep-alive thread that periodically queries the ring
 * while the window is open.
 *
 * <p>Static helpers let {@link MainActivity} read status and start/stop a ring session
 * directly.
 */
public class BridgeService extends Service {

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "sensor_bridge";

    /**
     * Set in onCreate and cleared in onDestroy; every static helper does nothing when it is null.
     */
    private static BridgeService instance;

    private BleSensorReader reader;
    private RingReader ringReader;
    private RingSession ringSession;
    private HttpServer httpServer;
    private PowerManager.WakeLock wakeLock;
    /**
     * Volatile so the worker threads see the stop signal written by onDestroy.
     */
    private volatile boolean pollerRunning;
    private Thread poller;
    private volatile boolean keepAliveRunning;
    private Thread keepAlive;
    /**
     * Result of Settings.restore; it is consumed once in onStartCommand, so later start commands
     * do not restart the ring session.
     */
    private boolean restoredRingWanted;

    public static boolean isRunning() {
        return instance != null;
    }

    /** Direct ring control for the MainActivity UI. Persists the wanted flag. */
    public static boolean startRingSession() {
        // Copies the static field once so a concurrent onDestroy cannot null it between the check
        // and the use.
        BridgeService s = instance;
        if (s != null && s.ringSession != null) {
            s.ringSession.start();
            // Saving right after start persists the wanted flag, so Settings.restore brings the
            // session back after a restart.
            saveSettings();
            return true;
        }
        return false;
    }

    public static void stopRingSession() {
        BridgeService s = instance;
        if (s != null && s.ringSession != null) {
            s.ringSession.stop();
        }
        // Saves even when no session existed; saveSettings itself does nothing without an
        // instance.
        saveSettings();
    }

    /** Persists the current settings via {@link Settings}. */
    public static void saveSettings() {
        BridgeService s = instance;
        if (s != null) {
            Settings.save(s);
        }
    }

    /** Whether a ring session is currently wanted. */
    public static boolean isRingSessionWanted() {
        BridgeService s = instance;
        return s != null && s.ringSession != null && s.ringSession.isWanted();
    }

    /** Refreshes the ongoing notification to reflect current status (e.g. after a ring state change). */
    public static void refreshNotification() {
        BridgeService s = instance;
        if (s == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) s.getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // Posting again under the same id replaces the ongoing notification text.
            nm.notify(NOTIFICATION_ID, s.buildNotification());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so the static helpers work as soon as the service exists.
        instance = this;
        reader = new BleSensorReader(this);
        ringReader = new RingReader(this);
        ringSession = new RingSession(this);
        httpServer = new HttpServer(reader, ringReader, ringSession);
        // Restored before any start command; the return value says whether a ring session should
        // be resumed.
        restoredRingWanted = Settings.restore(this);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only if absent, and it must exist before buildNotification uses
        // CHANNEL_ID.
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, BridgeState.APP_NAME, NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Sensor bridge foreground service");
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = buildNotification();
        // API 34 and later require a foreground service type at startForeground; the
        // connected-device type is given there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
        // Start time feeds service_started_at and uptime_sec in the status JSON.
        BridgeState.serviceStartedAtMs = System.currentTimeMillis();
        try {
            // A failed server start is recorded as an error but does not stop the service.
            httpServer.start();
        } catch (IOException e) {
            BridgeState.recordError("http server failed to start: " + e.getMessage());
        }
        acquireWakeLock();
        startPoller();
        startKeepAlive();

        if (restoredRingWanted) {
            restoredRingWanted = false;
            ringSession.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        // For example: "HTTP :8766 / window open / mode polling".
        String text = "HTTP :" + BridgeState.PORT + " / window "
                + (BridgeState.windowOpen ? "open" : "closed")
                + " / mode " + BridgeState.mode;
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(BridgeState.APP_NAME)
                .setContentText(text)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    private void acquireWakeLock() {
        // Skips a second acquire while the lock is already held.
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) {
            return;
        }
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MuseSensorBridge:service");
        // Not reference-counted, so the single release in onDestroy frees it however many times it
        // was acquired.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    private void startPoller() {
        // A second start command does not start a second poller.
        if (poller != null && poller.isAlive()) {
            return;
        }
        pollerRunning = true;
        poller = new Thread(new Runnable() {
            public void run() {
                long lastPollMs = 0;
                while (pollerRunning) {
                    try {
                        // Ticks once a second; an interrupt from onDestroy ends the thread.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (!BridgeState.windowOpen || !"polling".equals(BridgeState.mode)) {
                        continue;
                    }
                    long nowMs = System.currentTimeMillis();
                    // With pollingIntervalSec 300 a read happens at most every 300000 ms;
                    // lastPollMs starts at 0, so the first eligible tick reads at once.
                    if (nowMs - lastPollMs < BridgeState.pollingIntervalSec * 1000L) {
                        continue;
                    }
                    BleSensorReader.Result res = reader.readOnce();
                    if (res.reading != null) {
                        BridgeState.lastReading = res.reading;
                    } else if (res.error != null && !res.busy) {
                        BridgeState.recordError(res.error);
                    }
                    // Updated after failures too, so a failing read is retried only after a full
                    // interval.
                    lastPollMs = nowMs;
                }
            }
        }, "ble-poller");
        // Daemon threads do not keep the process alive on their own.
        poller.setDaemon(true);
        poller.start();
    }

    /**
     * While the window is open and a keep-alive interval is set, queries the ring once per
     * interval. An active ring session counts as recent contact and is never interrupted.
     */
    private void startKeepAlive() {
        if (keepAlive != null && keepAlive.isAlive()) {
            return;
        }
        keepAliveRunning = true;
        keepAlive = new Thread(new Runnable() {
            public void run() {
                while (keepAliveRunning) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // The interval is read fresh on each 5 s tick, so with 60 s a query runs up to
                    // 5 s after the interval has passed.
                    int keepAliveSec = BridgeState.ringKeepAliveIntervalSec;
                    if (keepAliveSec <= 0 || !BridgeState.windowOpen) {
                        continue;
                    }
                    long now = System.currentTimeMillis();
                    // A wanted ring session counts as contact, so the keep-alive waits a full
                    // interval after the session ends.
                    if (ringSession != null && ringSession.isWanted()) {
                        BridgeState.lastRingKeepAliveAtMs = now;
                        continue;
                    }
                    if (now - BridgeState.lastRingKeepAliveAtMs < keepAliveSec * 1000L) {
                        continue;
                    }
                    // The timestamp is set before the query, so a slow or failing query is not
                    // repeated on the next tick.
                    BridgeState.lastRingKeepAliveAtMs = now;
                    ringReader.queryOnce(RingReader.VITALS_SPO2);
                }
            }
        }, "ring-keepalive");
        keepAlive.setDaemon(true);
        keepAlive.start();
    }

    @Override
    public void onDestroy() {
        // Stops the ring session and both threads, then the server, releases the wake lock, and
        // clears the start time and the instance.
        if (ringSession != null) {
            ringSession.stop();
        }
        pollerRunning = false;
        if (poller != null) {
            poller.interrupt();
        }
        keepAliveRunning = false;
        if (keepAlive != null) {
            keepAlive.interrupt();
        }
        if (httpServer != null) {
            httpServer.stop();
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Zero makes the status JSON report service_started_at as null.
        BridgeState.serviceStartedAtMs = 0;
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
