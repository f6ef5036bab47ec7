package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone: starts the stand-ins, then the app under Robolectric through its manifest,
 * its Application and its launcher, and prints what the screen shows. Commands are read from
 * standard input, one a line (see README): show, type ID TEXT, click ID, select ID POSITION, turn ID DEGREES
 * (drags round a dial), back, wait SECONDS, code EMAIL, resetcode EMAIL, quit; and for the world outside:
 * adduser EMAIL PASSWORD NAME (a confirmed user), seed EMAIL THING [NAME] (a gateway of that user with a
 * thermostat UD1 named NAME, "Living room" if none, and its shadow),
 * shadow THING (print it), device THING JSON (the gateway reports a change, e.g. {"UD1":{"ambient":23.5}});
 * for setting up a gateway: phone LAT LON (permissions granted, Bluetooth, location and Internet on, the
 * GPS at LAT LON), wifi SSID (the phone joins that network, e.g. the gateway's JOTTO_CONFIG_AP), gatewaybt
 * on|off (the gateway in Bluetooth range or not). select also clicks the row POSITION of a list. show also
 * prints each new notification; back goes to the dialog on top.
 */
@RunWith(RobolectricTestRunner.class)
public class App {
    private static final PrintStream out = System.out;
    private Activity current;
    private Location gps;
    private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(App.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Stubs.start();
        // a phone has an id (the app's MQTT client id); Robolectric's has none
        Settings.Secure.putString(ApplicationProvider.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-android-id");
        Intent launch = ApplicationProvider.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(ApplicationProvider.getApplicationContext().getPackageName());
        current = start(launch);
        settle(3);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] word = line.trim().split("\\s+", 3);
            if (word[0].isEmpty() || word[0].startsWith("#")) continue;
            out.println("> " + line.trim());
            try {
                if (!command(word)) break;
            } catch (Exception e) {
                out.println("! " + e);
            }
        }
    }

    private boolean command(String[] word) throws Exception {
        switch (word[0]) {
            case "quit": return false;
            case "show": break;
            case "code": out.println("  code: " + CognitoStub.confirmationCode(word[1])); return true;
            case "resetcode": out.println("  code: " + CognitoStub.passwordResetCode(word[1])); return true;
            case "adduser": {
                String[] rest = word[2].split("\\s+", 2);
                CognitoStub.addConfirmedUser(word[1], rest[0], word[1], rest.length > 1 ? rest[1] : null);
                out.println("  user " + word[1] + " added");
                return true;
            }
            case "seed": {
                String[] rest = word[2].split("\\s+", 2);
                DynamoDbStub.putDevice(rest[0], word[1], rest.length > 1 ? rest[1] : "Living room");
                GatewayStub.seed(rest[0]);
                out.print(GatewayStub.summary(rest[0]));
                return true;
            }
            case "shadow": out.println("  " + IotDataStub.shadow(word[1])); out.print(GatewayStub.summary(word[1])); return true;
            case "device": GatewayStub.report(word[1], word[2]); out.print(GatewayStub.summary(word[1])); settle(2); break;
            case "phone": phone(Double.parseDouble(word[1]), Double.parseDouble(word[2].trim())); return true;
            case "wifi": {
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID(word[1]);
                shadowOf(current.getSystemService(WifiManager.class)).setConnectionInfo(info);
                return true;
            }
            case "gatewaybt": GatewayDevice.bluetooth("on".equals(word[1])); return true;
            case "wait": settle(Double.parseDouble(word[1])); break;
            case "back": {                                    // Back goes to the dialog on top, if one is open
                Dialog dialog = dialog();
                if (dialog == null) current.onBackPressed();
                else for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) dialog.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
                settle(2);
                break;
            }
            case "type": ((EditText) find(word[1])).setText(word.length > 2 ? word[2] : ""); break;
            case "click": find(word[1]).performClick(); settle(2); break;
            case "turn": turn(find(word[1]), Double.parseDouble(word[2])); settle(2); break;
            case "select": {
                if (find(word[1]) instanceof RecyclerView) {
                    ((RecyclerView) find(word[1])).getChildAt(Integer.parseInt(word[2])).performClick();
                    settle(2);
                    break;
                }
                AdapterView<?> view = (AdapterView<?>) find(word[1]);
                int row = Integer.parseInt(word[2]);
                if (view instanceof AbsListView) view.performItemClick(view.getChildAt(row - view.getFirstVisiblePosition()), row, view.getItemIdAtPosition(row));
                else view.setSelection(row);
                settle(2);
                break;
            }
            default: out.println("! unknown command " + word[0]); return true;
        }
        show();
        return true;
    }

    /** The phone a set-up needs: permissions granted, Bluetooth, location and Internet on, the GPS at lat, lon. */
    private void phone(double lat, double lon) {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(lat);
        gps.setLongitude(lon);
    }

    /** Runs the main looper while the app's background threads work, and follows new screens. */
    private void settle(double seconds) throws InterruptedException {
        long last = System.currentTimeMillis(), end = last + (long) (seconds * 1000);
        do {
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);    // the phone's clock runs meanwhile
            if (current != null) frame(current.getWindow().getDecorView());
            if (gps != null) shadowOf(ApplicationProvider.getApplicationContext().getSystemService(LocationManager.class)).simulateLocation(gps);
            last = now;
            Intent next = shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).getNextStartedActivity();
            if (next == null && current != null) next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() == null) out.println("  sent: " + next);   // to another app
            else if (next != null) current = start(next);
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** What drawing a frame does besides painting: views that slide (a drawer opening) move on. */
    private static void frame(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) frame(((ViewGroup) view).getChildAt(i));
        }
    }

    /** A finger drags round the centre of {@code view} by {@code degrees} (clockwise when positive), from the top. */
    private static void turn(View view, double degrees) {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f, r = Math.max(Math.min(cx, cy), 50);
        int steps = Math.max(1, (int) Math.ceil(Math.abs(degrees) / 2));
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= steps + 1; i++) {
            double a = Math.toRadians(-90 + degrees * Math.min(i, steps) / steps);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(down, down + 10L * i, action, (float) (cx + r * Math.cos(a)), (float) (cy + r * Math.sin(a)), 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private View find(String id) {
        int res = current.getResources().getIdentifier(id, "id", current.getPackageName());
        if (res == 0) res = current.getResources().getIdentifier(id, "id", "android");      // a dialog's button1 (OK)...
        Dialog dialog = dialog();
        View view = dialog != null ? dialog.findViewById(res) : null;
        if (view == null) view = current.findViewById(res);
        if (view == null) throw new IllegalArgumentException("no view " + id + " on " + current.getClass().getSimpleName());
        return view;
    }

    private void show() {
        out.println("== " + current.getClass().getSimpleName() + (current.isFinishing() ? " (finishing)" : ""));
        print(current.getWindow().getDecorView(), "  ");
        Dialog dialog = dialog();
        if (dialog != null) {
            out.println("  -- dialog");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) out.println("  toast: " + toast);
        NotificationManager manager = ApplicationProvider.getApplicationContext().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (notified.add(n)) out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** The dialog on top of the current screen: the last shown of those still showing on it. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context context = shown.get(i).getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
            if (shown.get(i).isShowing() && context == current) return shown.get(i);
        }
        return null;
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() != View.NO_ID && (view.getId() > 0x7f000000 || view instanceof Button && view.getId() >>> 24 == 1)
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        String text = null;
        if (view instanceof Spinner) text = "spinner: " + ((Spinner) view).getSelectedItem();
        else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[x]" : "[ ]") : view instanceof Button ? "button" : "text";
            CharSequence shown = tv.getText().length() > 0 || !(view instanceof EditText) ? tv.getText() : "(" + tv.getHint() + ")";
            if (shown.length() > 0 || id != null) text = kind + ": " + shown;
        } else if (view instanceof ImageView && id != null) {
            ImageView image = (ImageView) view;
            int art = image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
            text = "image" + (art > 0 ? ": " + view.getResources().getResourceEntryName(art) : "");
        }
        if (text != null) out.println(indent + text + (id != null ? "  #" + id : "") + (view.isEnabled() ? "" : " (disabled)"));
        if (view instanceof NavigationView) {                // the drawer's menu: its items, clicked by their ids
            Menu menu = ((NavigationView) view).getMenu();
            print(((NavigationView) view).getHeaderView(0), indent);
            for (int i = 0; i < menu.size(); i++) {
                out.println(indent + "item: " + menu.getItem(i).getTitle() + "  #" + view.getResources().getResourceEntryName(menu.getItem(i).getItemId()));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
