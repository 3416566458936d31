/*
 * Drives MainActivity through its buttons and its status text under Robolectric, playing Android's
 * part wherever the app only asks the system for something: starting the requested service,
 * granting permissions, and advancing the main looper to run the 2 s refresh. Buttons are found by
 * the start of their label through Start.collectButtons, and the status is read from the
 * activity's statusView field. The expected lines are the Japanese texts the screen shows. Each
 * test builds on AppHarness, so the service, the HTTP server and the BLE state start fresh.
 */
package app.muse.sensorbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.ConnectException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScreenTest extends AppHarness {
    /**
     * Set by open(); null until a test opens the screen.
     */
    private ActivityController<MainActivity> screen;

    private void open() {
        // setup() runs create, start and resume, so the screen's 2 s refresh is already scheduled.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void click(String label) {
        List<Button> buttons = new ArrayList<>();
        Start.collectButtons(screen.get().getWindow().getDecorView(), buttons);
        for (Button b : buttons) {
            // Matches on the start of the label, so a label with extra text after it still
            // matches; the first match found wins.
            if (b.getText().toString().startsWith(label)) {
                b.performClick();
                return;
            }
        }
        fail("no button " + label);
    }

    /** The status text after the screen's next 2 s refresh. */
    private String status() {
        // Advances the main looper by 2 s of virtual time so the scheduled refresh runs;
        // shownStatus reads the text without advancing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shownStatus();
    }

    private String shownStatus() {
        return ((TextView) ReflectionHelpers.getField(screen.get(), "statusView")).getText().toString();
    }

    /** Android's part after the app called startForegroundService. */
    private BridgeService startRequestedService() {
        // Under Robolectric the app's start request is only recorded; the test starts the service
        // from that intent, so AppHarness destroys it afterwards.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BridgeService.class.getName(), started.getComponent().getClassName());
        return startService(started);
    }

    private String notificationText() {
        // The service's notification is looked up by id 1.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private boolean prefsFlag(String key) {
        return app.getSharedPreferences("bridge_settings", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    @Test
    public void statusPanelIsTheLauncherScreenAndIsRebuiltEvery2sWhileResumed() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        open();
        // No service is running, so every line shows its initial value.
        String first = status();
        for (String line : new String[] {"サービス: 停止中", "窓: 閉", "モード: ondemand", "HTTP ポート: 8766",
                "キープアライブ: オフ", "伝達モード: 停止 / 未接続", "最終取得: まだなし", "最終読み取り: まだなし",
                "電池最適化除外: 未設定"}) {
            assertTrue(line, first.contains(line));
        }

        BridgeState.mode = "polling";
        BridgeState.pollingIntervalSec = 60;
        BridgeState.ringKeepAliveIntervalSec = 120;
        RingState.recordLive(1200, 50, 800);
        RingState.recordError("ring gone");
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The changed state does not appear until the next refresh, so the text is rebuilt on the
        // schedule and not when the state changes.
        assertEquals(first, shownStatus());
        String next = status();
        for (String line : new String[] {"モード: polling (60秒)", "キープアライブ: 120秒間隔", "歩数 1200 歩",
                "ペース: 10秒で 計測中", "距離 800 m / 消費 50 kcal", "リング最終エラー: ring gone", "電池最適化除外: 済み"}) {
            assertTrue(line, next.contains(line));
        }

        // While the screen is paused there is no refresh, so the opened window does not show.
        screen.pause();
        BridgeState.windowOpen = true;
        assertEquals(next, status());
    }

    @Test
    public void startButtonAsksPermissionsAndStartsTheForegroundService() throws Exception {
        open();
        click("サービス開始");
        // All three permissions are asked for at once, in this order.
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions));
        BridgeService s = startRequestedService();

        ServiceInfo declared = app.getPackageManager().getServiceInfo(new ComponentName(app, BridgeService.class), 0);
        // The service is not exported and is declared with the connected-device foreground service
        // type.
        assertFalse(declared.exported);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, declared.getForegroundServiceType());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("HTTP :8766 / window closed / mode ondemand",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
        assertNotNull(n.getSmallIcon().loadDrawable(app));
        // The service holds a wake lock while it runs, and has started both of its worker threads.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        List<String> threads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) threads.add(t.getName());
        assertTrue(threads.contains("ble-poller") && threads.contains("ring-keepalive"));
        assertEquals("Muse Impulse", get("/status").json().getString("app"));
        assertTrue(status().contains("サービス: 動作中"));
    }

    @Test
    public void stopButtonStopsTheServiceAndItsServer() throws Exception {
        open();
        click("サービス開始");
        startRequestedService();
        // The button only asks Android to stop the service; the test then destroys it as Android
        // would, and clears the field so AppHarness does not destroy it again.
        click("サービス停止");
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        service = null;

        assertFalse(BridgeService.isRunning());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The server has closed, so the connection is refused.
        assertThrows(ConnectException.class, () -> get("/status"));
        String shown = status();
        // The "開始: " line only appears while the service is running.
        assertTrue(shown.contains("サービス: 停止中") && !shown.contains("開始: "));
    }

    @Test
    public void ringSessionButtonsKeepTheRingOpenAndSaveTheWish() {
        grantAll();
        open();
        click("サービス開始");
        startRequestedService();
        click("伝達モード開始");
        waitFor("live steps", () -> RingState.liveSteps == 4321, 10_000);
        String shown = status();
        assertTrue(shown, shown.contains("伝達モード: 開始中 / 接続中") && shown.contains("歩数 4321 歩")
                && shown.contains("距離 2890 m / 消費 185 kcal") && shown.contains("ライブ最終更新"));
        // The wish is saved in bridge_settings, which lets a restarted service resume the session.
        assertTrue(prefsFlag("ring_session_wanted"));

        click("伝達モード終了");
        assertFalse(BridgeService.isRingSessionWanted());
        assertFalse(prefsFlag("ring_session_wanted"));
        assertTrue(status().contains("伝達モード: 停止 / 未接続"));

        // Enable, Disable, Enable while another BLE session holds the lock: the session comes back.
        BleLock.LOCK.lock();
        click("伝達モード開始");
        click("伝達モード終了");
        click("伝達モード開始");
        BleLock.LOCK.unlock();
        // The last Enable wins even though all three clicks happened while the lock was held, and
        // the session connects once the lock is released.
        waitFor("the session back", () -> RingState.liveConnected, 10_000);
    }

    @Test
    public void readRingButtonShowsTheRingOrItsError() {
        open();
        // No permissions are granted yet, so the query fails and its error reaches
        // RingState.lastError.
        click("リングを今すぐ読む");
        waitFor("ring error", () -> RingState.lastError != null, 10_000);
        assertTrue(status().contains("リング最終エラー: missing BLE permission (BLUETOOTH_SCAN / BLUETOOTH_CONNECT)"));

        grantAll();
        click("リングを今すぐ読む");
        waitFor("one ring query", () -> RingState.spo2 == 97 && !BleLock.LOCK.isLocked(), 20_000);
        String shown = status();
        // "(単発読み取り)" marks steps from a single query, and a successful query leaves no ring error
        // line.
        assertTrue(shown, shown.contains("歩数 4321 歩 (単発読み取り)") && shown.contains("電池 76 %")
                && shown.contains("心拍 72 bpm") && !shown.contains("リング最終エラー"));
    }

    @Test
    public void windowButtonsSetSaveAndShowTheWindow() {
        startService();
        open();
        click("窓を開く");
        // The window flag is set in the state and saved, and the notification text follows it.
        assertTrue(BridgeState.windowOpen && prefsFlag("window_open"));
        assertEquals("HTTP :8766 / window open / mode ondemand", notificationText());
        // shownStatus is read without advancing the looper, so the click itself updates the status
        // text.
        assertTrue(shownStatus().contains("窓: 開"));

        click("窓を閉じる");
        assertFalse(BridgeState.windowOpen || prefsFlag("window_open"));
        assertEquals("HTTP :8766 / window closed / mode ondemand", notificationText());
        assertTrue(shownStatus().contains("窓: 閉"));
    }

    @Test
    public void permissionButtonAsksForTheWholeSetWhileAnyIsMissing() {
        open();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Only one of the three permissions is granted, yet the whole set is asked for, with
        // request code 1.
        click("権限をリクエスト");
        PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        assertEquals(3, asked.requestedPermissions.length);
        assertEquals(1, asked.requestCode);

        grantAll();
        click("権限をリクエスト");
        // The same request object is returned, so no new request was made once all permissions
        // were granted.
        assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());
    }

    @Test
    public void batteryButtonOpensTheSystemRequest() {
        open();
        click("電池最適化の除外をリクエスト");
        Intent opened = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.getAction());
        // The data is the app's own package URI.
        assertEquals(Uri.parse("package:app.muse.sensorbridge"), opened.getData());
    }
}
