/*
 * Static helpers that read device and app state: fonts, currency and text formatting, package
 * version, screen size, CPU name, network type and addresses, accounts, location, JSON assets,
 * contact photos and SHA-1 hashing. Each call stands alone. The only state kept is the two
 * typefaces, which are created on first use and reused afterwards. Most failures in the system
 * lookups are logged and turned into an empty or fallback value rather than thrown.
 */
package com.melvolin.esiatalk.utils;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.melvolin.esiatalk.Application;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Filled lazily by the getters below and null until first requested.
     */
    private static Typeface regular;
    private static Typeface semiBold;

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static Typeface GetTFProRegular() {
        if (regular == null) {
            regular = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        return regular;
    }

    public static Typeface GetTFSemiBold() {
        if (semiBold == null) {
            semiBold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        return semiBold;
    }

    /**
     * Rupiah with dot grouping, e.g. 10000 gives "Rp 10.000".
     */
    public static String formatCurency(Context context, Double value) {
        // The Indonesian locale groups digits with dots and fraction digits are dropped; a null
        // value shows as "Rp 0".
        NumberFormat format = NumberFormat.getNumberInstance(new Locale("in", "ID"));
        format.setMaximumFractionDigits(0);
        return "Rp " + format.format(value == null ? 0 : value);
    }

    public static float secondToMinutes(float seconds) {
        // 90 gives 1.5.
        return seconds / 60;
    }

    public static String unescape(String text) {
        // Html.fromHtml resolves entities and strips tags, so "a &amp; b" gives "a & b"; null
        // gives "".
        return text == null ? "" : Html.fromHtml(text).toString();
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Width and height of the screen in pixels.
     */
    public static int[] getScreenInfo(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Filled from the default display's metrics; index 0 of the result is the width and index
        // 1 the height.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * The processor named in /proc/cpuinfo, else the board's hardware name.
     */
    public static String getCPUInfo() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The limit of 2 keeps any colons inside the value. A line without a colon
                    // yields one element and is skipped by the length check below.
                    String[] pair = line.split(":", 2);
                    String key = pair[0].trim();
                    // The first line whose key is one of these three wins, in file order, so a
                    // file listing both "Processor" and "Hardware" returns the earlier one.
                    if (pair.length == 2 && (key.equals("Hardware") || key.equals("model name") || key.equals("Processor"))) {
                        return pair[1].trim();
                    }
                }
            } finally {
                // Closed even when returning from inside the loop.
                reader.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "cpuinfo: " + e.getMessage());
        }
        // Reached both on a read error and when no line matched.
        return Build.HARDWARE;
    }

    public static String getNetworkOperatorName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = manager == null ? null : manager.getNetworkOperatorName();
        // A missing service or a missing name gives "" instead of null.
        return name == null ? "" : name;
    }

    /**
     * "WIFI", "2G", "3G", "4G", or "" when offline or unknown.
     */
    public static String getNetworkClass(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No active network, or one that is not connected, gives "", matching a false from
        // isNetworkOnline.
        if (info == null || !info.isConnected()) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Subtypes not listed, such as UMTS or HSPA, fall to the default and count as 3G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            // A connection whose subtype is unknown gives "" rather than a generation.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "";
            default:
                return "3G";
        }
    }

    public static boolean isNetworkOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The first e-mail address among the device's accounts, or "".
     */
    public static String getPrimaryEmailDevice(Context context) {
        try {
            for (Account account : android.accounts.AccountManager.get(context).getAccounts()) {
                // Accounts are checked in the order the AccountManager returns them, and names
                // that are not e-mail addresses are skipped.
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "accounts: " + e.getMessage());
        }
        return "";
    }

    /**
     * The last known position as "lat" and "long"; empty when none is known.
     */
    public static Map<String, Double> getCurrentLocation() {
        Map<String, Double> location = new HashMap<>();
        // Uses the application's own context, so callers pass none.
        LocationManager manager = (LocationManager) Application.getInstance().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return location;
        }
        try {
            // Only enabled providers are asked, and the first one with any cached fix wins, which
            // is not necessarily the newest fix.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    location.put("lat", last.getLatitude());
                    location.put("long", last.getLongitude());
                    break;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "location: " + e.getMessage());
        }
        return location;
    }

    /**
     * The first non-loopback address of the device, IPv4 or IPv6 as asked, or "".
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    // IPv6 text always contains a colon and IPv4 text never does.
                    boolean isIPv4 = host.indexOf(':') < 0;
                    if (useIPv4 && isIPv4) {
                        return host;
                    }
                    if (!useIPv4 && !isIPv4) {
                        // Strips the scope suffix: "fe80::1%wlan0" becomes "FE80::1".
                        int zone = host.indexOf('%');
                        return (zone < 0 ? host : host.substring(0, zone)).toUpperCase(Locale.US);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "ip: " + e.getMessage());
        }
        return "";
    }

    public static JSONObject loadJSONFromAsset(Context context, String fileName) {
        try {
            InputStream input = context.getAssets().open(fileName);
            try {
                // The buffer is sized from available(). The loop keeps reading until the buffer is
                // full or the stream ends, because one read may return fewer bytes.
                byte[] buffer = new byte[input.available()];
                int read = 0;
                while (read < buffer.length) {
                    int n = input.read(buffer, read, buffer.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                return new JSONObject(new String(buffer, 0, read, "UTF-8"));
            } finally {
                input.close();
            }
        } catch (Exception e) {
            // Both I/O errors and JSON parse errors end here and give null.
            Log.e(TAG, "asset " + fileName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Decodes a contact photo thumbnail URI, scaled down to about imageSize pixels.
     */
    public static Bitmap loadContactPhotoThumbnail(Context context, String photoData, int imageSize) {
        if (photoData == null) {
            return null;
        }
        try {
            AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(photoData), "r");
            if (descriptor == null) {
                return null;
            }
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // A bounds-only pass, then the halving rule ImageLoader uses, with one target for
                // both sides. A 400x300 photo with imageSize 96 reaches sample 2, because 300/4 is
                // 75, and so decodes at 200x150.
                BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, options);
                int sample = 1;
                while (options.outWidth / (sample * 2) >= imageSize && options.outHeight / (sample * 2) >= imageSize) {
                    sample *= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = sample;
                return BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, options);
            } finally {
                // Released on success and on any decode error.
                descriptor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "photo " + photoData + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The SHA-1 digest of the UTF-8 text, as lower-case hex.
     */
    public static String makeSHA1Hash(String input) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x on a byte prints its unsigned value, so each byte gives two digits and a SHA-1
            // result is 40 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
