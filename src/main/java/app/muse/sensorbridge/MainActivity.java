/*
 * Builds a single-screen control panel in code and reflects shared service and sensor state as
 * text. Buttons start or stop BridgeService, open or close the window flag, start or stop the ring
 * session, trigger a one-shot ring read, and request permissions or a battery optimization
 * exemption. Every button acts through static calls on BridgeService, BridgeState, RingState and
 * RingReader rather than through a binding. While the activity is resumed, a main-thread loop
 * rebuilds the status text every two seconds from those static fields.
 */
package app.muse.sensorbridge;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;

/**
 * 最小の操作画面。
 * レイアウトはコードで構築し、XMLリソースなしで成立させる。
 */
public class MainActivity extends Activity {

    /**
     * Null until onCreate builds the views, which is why refreshStatus checks it first.
     */
    private TextView statusView;
    /**
     * Bound to the main looper so that posts from worker threads, such as the manual ring read,
     * update views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rebuilds the status, then schedules itself again, giving a refresh every 2000 ms until
     * onPause removes it.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refreshStatus();
            handler.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels using the screen density; for example, a density of 2.0 gives
        // 32 px of padding on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Muse Impulse");
        title.setTextSize(20);
        root.addView(title);

        statusView = new TextView(this);
        statusView.setTextSize(14);
        root.addView(statusView);

        Button startBtn = new Button(this);
        startBtn.setText("サービス開始");
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission request is asynchronous, so the service start below goes ahead
                // without waiting for the user's answer.
                ensurePermissions();
                Intent i = new Intent(MainActivity.this, BridgeService.class);
                startForegroundService(i);
            }
        });
        root.addView(startBtn);

        Button stopBtn = new Button(this);
        stopBtn.setText("サービス停止");
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopService(new Intent(MainActivity.this, BridgeService.class));
            }
        });
        root.addView(stopBtn);

        // ── 伝達リング（COLMI R02）────────────────────────────────────
        Button ringSessionBtn = new Button(this);
        ringSessionBtn.setText("伝達モード開始 (リング接続維持)");
        ringSessionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ensurePermissions();
                // The service is started only when it is not already running; startRingSession is
                // then called right away, without waiting for the start to complete.
                if (!BridgeService.isRunning()) {
                    Intent i = new Intent(MainActivity.this, BridgeService.class);
                    startForegroundService(i);
                }
                BridgeService.startRingSession();
                refreshStatus();
            }
        });
        root.addView(ringSessionBtn);

        Button ringSessionStopBtn = new Button(this);
        ringSessionStopBtn.setText("伝達モード終了");
        ringSessionStopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeService.stopRingSession();
                refreshStatus();
            }
        });
        root.addView(ringSessionStopBtn);

        Button readRingBtn = new Button(this);
        readRingBtn.setText("リングを今すぐ読む (COLMI R02)");
        readRingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ensurePermissions();
                // The one-shot read runs on its own named thread, so the click handler returns at
                // once and the main thread is not held.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RingReader.Result r = new RingReader(MainActivity.this).queryOnce();
                        // Only a failed result that carries a message is recorded; a failure with
                        // a null error leaves RingState.lastError as it was.
                        if (!r.ok && r.error != null) RingState.recordError(r.error);
                        // Posts back to the main handler because refreshStatus writes to a view.
                        handler.post(new Runnable() {
                            @Override
                            public void run() { refreshStatus(); }
                        });
                    }
                }, "ring-manual-read").start();
            }
        });
        root.addView(readRingBtn);

        Button openBtn = new Button(this);
        openBtn.setText("窓を開く");
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the flag first, so that saveSettings and the notification refresh both see
                // the new value before the status is redrawn.
                BridgeState.windowOpen = true;
                BridgeService.saveSettings();
                BridgeService.refreshNotification();
                refreshStatus();
            }
        });
        root.addView(openBtn);

        Button closeBtn = new Button(this);
        closeBtn.setText("窓を閉じる");
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeState.windowOpen = false;
                BridgeService.saveSettings();
                BridgeService.refreshNotification();
                refreshStatus();
            }
        });
        root.addView(closeBtn);

        Button permBtn = new Button(this);
        permBtn.setText("権限をリクエスト (Bluetooth / 通知)");
        permBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ensurePermissions();
            }
        });
        root.addView(permBtn);

        Button batteryBtn = new Button(this);
        batteryBtn.setText("電池最適化の除外をリクエスト");
        batteryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system prompt that asks to exempt this package from battery
                // optimization.
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
            }
        });
        root.addView(batteryBtn);

        TextView note = new TextView(this);
        note.setText("注意: eCO2 は VOC からの換算推定値で、本物の CO2 ではありません。"
                + "eTVOC は合計値のみです。");
        note.setTextSize(12);
        root.addView(note);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    /**
     * If even one permission is missing, the whole set is requested again under request code 1,
     * not only the missing ones.
     */
    private void ensurePermissions() {
        String[] perms = {
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS,
        };
        boolean need = false;
        for (String p : perms) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                need = true;
                break;
            }
        }
        if (need) requestPermissions(perms, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting immediately shows fresh status on return to the screen instead of waiting two
        // seconds for the first tick.
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending callback breaks the self-rescheduling chain, so no refreshes run
        // while the activity is paused.
        handler.removeCallbacks(refresher);
    }

    private void refreshStatus() {
        if (statusView == null) return;
        StringBuilder s = new StringBuilder();
        s.append("サービス: ").append(BridgeService.isRunning() ? "動作中" : "停止中").append('\n');
        // A start time of zero or less is treated as unset, and the line is left out.
        if (BridgeState.serviceStartedAtMs > 0) {
            s.append("開始: ").append(Instant.ofEpochMilli(BridgeState.serviceStartedAtMs)).append('\n');
        }
        s.append("窓: ").append(BridgeState.windowOpen ? "開" : "閉").append("\n");
        s.append("モード: ").append(BridgeState.mode);
        // The interval is shown only when the mode string is exactly "polling".
        if ("polling".equals(BridgeState.mode)) {
            s.append(" (").append(BridgeState.pollingIntervalSec).append("秒)");
        }
        // The port is a fixed text here and is not read from any state.
        s.append("\nHTTP ポート: 8766\n");
        s.append("--- リング (COLMI R02) ---\n");
        // An interval of zero or less is shown as off.
        s.append("キープアライブ: ").append(BridgeState.ringKeepAliveIntervalSec > 0
                ? BridgeState.ringKeepAliveIntervalSec + "秒間隔" : "オフ").append('\n');
        s.append("伝達モード: ").append(BridgeService.isRingSessionWanted() ? "開始中" : "停止")
                .append(RingState.liveConnected ? " / 接続中" : " / 未接続").append('\n');
        // A negative live step count means no live value has arrived yet, so the whole live block
        // is skipped.
        if (RingState.liveSteps >= 0) {
            s.append("  歩数 ").append(RingState.liveSteps).append(" 歩\n");
            s.append("  ペース: 10秒で ");
            // A negative value from stepsAgo shows the measuring text. Otherwise the difference is
            // shown; for example, 1200 live steps and 1185 steps ten seconds ago give +15.
            // Math.max clamps to 0 when the count went down.
            int s10 = RingState.stepsAgo(10_000);
            int s60 = RingState.stepsAgo(60_000);
            s.append(s10 >= 0 ? "+" + Math.max(0, RingState.liveSteps - s10) + " 歩" : "計測中");
            s.append(" / 60秒で ");
            s.append(s60 >= 0 ? "+" + Math.max(0, RingState.liveSteps - s60) + " 歩" : "計測中");
            s.append('\n');
            s.append("  距離 ").append(RingState.liveDistance).append(" m / 消費 ")
                    .append(RingState.liveCalories).append(" kcal\n");
            if (RingState.liveUpdatedAtMs > 0) {
                s.append("  ライブ最終更新: ").append(
                        Instant.ofEpochMilli(RingState.liveUpdatedAtMs)).append('\n');
            }
        }
        // Falls back to the one-shot daily count only when there is no live value and the daily
        // count is set.
        if (RingState.liveSteps < 0 && RingState.todaySteps >= 0) {
            s.append("  歩数 ").append(RingState.todaySteps).append(" 歩 (単発読み取り)\n");
        }
        // updatedAtMs greater than zero marks that at least one full read has landed; battery and
        // charging are shown only then.
        if (RingState.updatedAtMs > 0) {
            s.append("最終取得: ").append(Instant.ofEpochMilli(RingState.updatedAtMs)).append('\n');
            s.append("  電池 ").append(RingState.batteryLevel).append(" %")
                    .append(RingState.charging ? " (充電中)" : "").append('\n');
            // A heart rate of zero or less is treated as no reading and is left out.
            if (RingState.heartRate > 0) {
                s.append("  心拍 ").append(RingState.heartRate).append(" bpm\n");
            }
        } else {
            s.append("最終取得: まだなし\n");
        }
        if (RingState.lastError != null) {
            s.append("リング最終エラー: ").append(RingState.lastError).append('\n');
        }
        s.append("--- 環境センサー ---\n");
        // Copied once into a local so that every field below comes from the same reading, even if
        // another thread replaces lastReading while the text is built.
        SensorReading r = BridgeState.lastReading;
        if (r != null) {
            s.append("最終読み取り: ").append(Instant.ofEpochMilli(r.readAtMs)).append('\n');
            s.append("  温度 ").append(Json.f2(r.temperature)).append(" ℃ / 湿度 ")
                    .append(Json.f2(r.humidity)).append(" % / 照度 ")
                    .append(r.light).append(" lx\n");
            s.append("  気圧 ").append(Json.f3(r.pressure)).append(" hPa / 騒音 ")
                    .append(Json.f2(r.noise)).append(" dB\n");
            s.append("  eTVOC ").append(r.etvoc).append(" ppb / eCO2 ")
                    .append(r.eco2).append(" ppm (換算推定値)\n");
        } else {
            s.append("最終読み取り: まだなし\n");
        }
        if (BridgeState.lastError != null) {
            s.append("最終エラー: ").append(BridgeState.lastError).append('\n');
        }
        // getSystemService may return null, and in that case the exemption line is simply omitted.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            s.append("電池最適化除外: ").append(
                    pm.isIgnoringBatteryOptimizations(getPackageName()) ? "済み" : "未設定")
                    .append('\n');
        }
        // The text is built in full first and set once, so the view never shows a half-built
        // status.
        statusView.setText(s.toString());
    }
}
