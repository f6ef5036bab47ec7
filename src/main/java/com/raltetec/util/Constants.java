/*
 * Shared values and helpers for gateway setup: Bluetooth timeouts and characteristic UUIDs,
 * SSID-to-platform lookup, password and email format checks, conversion between integers and
 * one-decimal floats, and a connectivity check. The SSID helpers share getSSIDPrefix, which cuts a
 * network name at its first hyphen before the exact-match map lookup. Every member is static and
 * the class holds no mutable state besides the public UUID list.
 */
package com.raltetec.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltetec.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Constants {

    public static final String PLATFORM = "RALTETEC_GATEWAY";
    public static final String PASSWORD = "12345678";
    public static final String BLUETOOTH_DEVICE_NAME = "J_CONFIG";
    /**
     * All timeouts are in milliseconds.
     */
    public static final long BLUETOOTH_READ_TIMEOUT = TimeUnit.SECONDS.toMillis(30); // 30 sec
    public static final long BLUETOOTH_WRITE_TIMEOUT = TimeUnit.SECONDS.toMillis(30); // 30 sec
    public static final long BLUETOOTH_SCAN_TIMEOUT = TimeUnit.MINUTES.toMillis(1); // 1 minute
    public static final long BLUETOOTH_CONNECT_TIMEOUT = TimeUnit.MINUTES.toMillis(1); // 1 minute
    public static final long BLUETOOTH_DEVICE_DISCOVER_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

    public static final long RETRIEVE_BOILER_MODELS_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

    public static final UUID BLUETOOTH_UUID_SERVICE = UUID.fromString("00007F11-0000-1000-8000-00805F9B34FB");
    public static final UUID BLUETOOTH_UUID_WIFI_SSID = UUID.fromString("00006000-0000-1000-8000-00805F9B34FB");
    public static final UUID BLUETOOTH_UUID_WIFI_PASSWORD = UUID.fromString("00006001-0000-1000-8000-00805F9B34FB");
    public static final UUID BLUETOOTH_UUID_WIFI_SECURITY_TYPE = UUID.fromString("00006002-0000-1000-8000-00805F9B34FB");
    public static final UUID BLUETOOTH_UUID_GEOLOC = UUID.fromString("00006003-0000-1000-8000-00805F9B34FB");
    public static final UUID BLUETOOTH_UUID_BOILER_MODEL = UUID.fromString("00006004-0000-1000-8000-00805F9B34FB");
    public static final UUID BLUETOOTH_UUID_THING_ID = UUID.fromString("00006005-0000-1000-8000-00805F9B34FB");
    public static final UUID BLUETOOTH_UUID_MAC_ADDRESS = UUID.fromString("00006006-0000-1000-8000-00805F9B34FB");
    public static final UUID BLUETOOTH_UUID_VERSION = UUID.fromString("00006007-0000-1000-8000-00805F9B34FB");
    /**
     * An ordered list of 15 UUIDs, from 00006008 to 00006016 in ascending hex order, so each index
     * selects one characteristic.
     */
    public static final ArrayList<UUID> BLUETOOTH_UUID_WIFI_NETWORKS = new ArrayList<UUID>(){{
        add(UUID.fromString("00006008-0000-1000-8000-00805F9B34FB"));
        add(UUID.fromString("00006009-0000-1000-8000-00805F9B34FB"));
        add(UUID.fromString("0000600A-0000-1000-8000-00805F9B34FB"));
        add(UUID.fromString("0000600B-0000-1000-8000-00805F9B34FB"));
        add(UUID.fromString("0000600C-0000-1000-8000-00805F9B34FB"));
        add(UUID.fromString("0000600D-0000-1000-8000-00805F9B34FB"));
        add(UUID.fromString("0000600E-0000-1000-8000-00805F9B34FB"));
        add(UUID.fromString("0000600F-0000-1000-8000-00805F9B34FB"));
        add(UUID.fromString("00006010-0000-1000-8000-00805F9B34FB"));
        add(UUID.fromString("00006011-0000-1000-8000-00805F9B34FB"));
        add(UUID.fromString("00006012-0000-1000-8000-00805F9B34FB"));
        add(UUID.fromString("00006013-0000-1000-8000-00805F9B34FB"));
        add(UUID.fromString("00006014-0000-1000-8000-00805F9B34FB"));
        add(UUID.fromString("00006015-0000-1000-8000-00805F9B34FB"));
        add(UUID.fromString("00006016-0000-1000-8000-00805F9B34FB"));
    }};
    public static final UUID BLUETOOTH_UUID_SAVE = UUID.fromString("00006100-0000-1000-8000-00805F9B34FB");

    /**
     * Keys must match the whole prefix before the first hyphen; every key maps to PLATFORM.
     * "RALTETEC_CONF-1A2B" gives "RALTETEC_CONF", which is found, while "RALTETEC_CONFX" is not.
     */
    private static final Map<String, String> PLATFORM_SSID_MAP = Collections.unmodifiableMap(new HashMap<String, String>(){{
        put("RALTETEC_CONFIG_AP", PLATFORM);
        put("RALTETEC_CONF", PLATFORM);
        put("RALTETEC_OTA_AP", PLATFORM);
        put("RALTETEC_OTA", PLATFORM);
        put("RALTETEC_", PLATFORM);
    }});

    /**
     * A null ssid throws NullPointerException from getSSIDPrefix instead of returning false.
     */
    public static boolean isPlatformSupportedBySSID(String ssid){
        String prefix = getSSIDPrefix(ssid);
        return prefix != null && PLATFORM_SSID_MAP.containsKey(prefix);
    }

    /**
     * Returns null when the prefix is not a key.
     */
    public static String getPlatform(String ssid){
        return PLATFORM_SSID_MAP.get(getSSIDPrefix(ssid));
    }

    /**
     * Cuts the string at the first hyphen and drops the hyphen, so "AB-12-3" gives "AB".
     * Without a hyphen the SSID is returned unchanged. A null ssid throws NullPointerException.
     */
    private static String getSSIDPrefix(String ssid) {
        int hyphenIndex = ssid.indexOf("-");
        if(hyphenIndex >= 0){
            ssid = ssid.substring(0, hyphenIndex);
        }
        return ssid;
    }
    /**
     * Needs at least 8 characters, only ASCII letters and digits, and at least one of each:
     * "abcd1234" passes, while "abcdefgh" and "abcd123!" fail.
     */
    public static boolean validPassword(String password){
        return password.matches("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{8,}$");
    }

    public static boolean isEmailValid(String email) {
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Reads the last decimal digit as tenths: 123 gives 12.3, -5 gives "-.5", that is -0.5, and 0
     * gives 0.0.
     */
    public static float getFloat(int val) {
        String strValue = String.valueOf(val);
        boolean negative = false;

        if (strValue.contains("-")){
            strValue = strValue.replace("-", "");
            negative = true;
        }

        String substring = strValue.substring(strValue.length() - 1);
        strValue = strValue.substring(0, strValue.length() - 1).concat(".").concat(substring);
        return Float.parseFloat(negative ? "-" + strValue : strValue);
    }

    /**
     * Drops the decimal point from Float.toString, so 12.3f gives 123 and 12.0f gives 120, but
     * 12.34f gives 1234. Values printed in exponent form, such as 1.0E7, leave a string that
     * Integer.valueOf rejects with NumberFormatException.
     */
    public static int getInt(float f) {
        return Integer.valueOf(String.valueOf(f).replace(".", ""));
    }

    public interface Callback{
        void tryAgain();
    }

    /**
     * Returns at once without waiting for the dialog; a false result only means the dialog is
     * showing, and callback, which may be null, runs when "Try Again" is pressed.
     */
    public static boolean isConnected(Context context, Callback callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if(!isConnected) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.no_connection));
            builder.setMessage(context.getString(R.string.no_connection_msg))
                    .setCancelable(false)
                    .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            if (callback != null) {
                                callback.tryAgain();
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            // Made non-cancelable on both builder and dialog, so back presses and outside taps
            // cannot close it; only the button can.
            alert.setCancelable(false);
            alert.show();
        }
        return isConnected;
    }
}
