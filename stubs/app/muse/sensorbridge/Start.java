/*
 * The start: runs the app in Robolectric, which stands in for the phone, with the app's own
 * manifest and resources, Bluetooth on, the sensor and ring stand-ins in range and no permission
 * granted yet. It creates and resumes MainActivity, then reads standard input line by line:
 *   a button's label as the screen shows it, or a unique start of it: clicks that button;
 *   set KEY VALUE: changes a stand-in's value (the keys of stubs/devices.properties);
 *   an empty line: only refreshes;
 *   quit, or the end of input: closes everything and exits.
 * After each line it does the phone's part and no more: it starts BridgeService (create, then
 * onStartCommand; onStartCommand again while it runs) for each service start the app asked for
 * and destroys it for a stop, answers a permission request as a user who allows all, reports an
 * activity the app opened by its action and data, runs the main looper for 2 s of real time (past
 * the screen's refresh) and prints the screen's status text and the notification text. The
 * service's HTTP server stays reachable on 127.0.0.1:8766 meanwhile.
 * Started as README says: mvn -q -B test-compile exec:exec@start [-Ddevices=FILE]
 */
package app.muse.sensorbridge;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BridgeService> service;
    private int startId;
    private PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        Properties values = new Properties();
        try (Reader r = new InputStreamReader(
                new FileInputStream(System.getProperty("devices", "stubs/devices.properties")), UTF_8)) {
            values.load(r);
        }
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        new SensorStandIn(values).advertise(adapter);
        new RingStandIn(values).advertise(adapter);

        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Button> buttons = new ArrayList<>();
        collectButtons(screen.getWindow().getDecorView(), buttons);
        for (Button b : buttons) System.out.println("button: " + b.getText());
        phone(screen);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            line = line.trim();
            if (line.startsWith("set ")) {
                String[] kv = line.split("\\s+", 3);
                if (kv.length == 3 && values.containsKey(kv[1])) values.setProperty(kv[1], kv[2]);
                else System.out.println("no such value: " + line.substring(4));
            } else if (!line.isEmpty()) {
                click(buttons, line);
            }
            phone(screen);
        }
        if (service != null) service.destroy();
    }

    static void collectButtons(View v, List<Button> out) {
        if (v instanceof Button) out.add((Button) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectButtons(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void click(List<Button> buttons, String label) {
        List<Button> hits = new ArrayList<>();
        for (Button b : buttons) {
            if (b.getText().toString().equals(label)) { b.performClick(); return; }
            if (b.getText().toString().startsWith(label)) hits.add(b);
        }
        if (hits.size() == 1) hits.get(0).performClick();
        else System.out.println((hits.isEmpty() ? "no button: " : "more than one button: ") + label);
    }

    /** What Android does after the app acted, then what the screen and the notification show. */
    private void phone(Activity screen) throws InterruptedException {
        ShadowApplication shadowApp = shadowOf(app);
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            shadowApp.grantPermissions(asked.requestedPermissions);
            int[] results = new int[asked.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            System.out.println("permissions allowed: " + String.join(", ", asked.requestedPermissions));
        }
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(BridgeService.class, i).create();
            service.startCommand(0, ++startId);
        }
        while (shadowApp.getNextStoppedService() != null) {
            if (service != null) service.destroy();
            service = null;
        }
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
            System.out.println("opened activity: " + i.getAction() + " " + i.getData());
        }
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        TextView status = ReflectionHelpers.getField(screen, "statusView");
        System.out.println("---- screen ----\n" + status.getText() + "---- notification ----");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("----");
    }
}
