package com.melvolin.esiatalk.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melvolin.esiatalk.Application;

/**
 * The app's default shared preferences. A key given as a string resource id is stored under
 * that string, so code that reads the preferences directly finds the same value. Writes are
 * committed at once, since restart() exits the process right after writing the server.
 */
public class PreferencesManager {

    private static final PreferencesManager instance = new PreferencesManager();

    public static PreferencesManager getInstance() {
        return instance;
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
    }

    private static String key(int resKey) {
        return Application.getInstance().getString(resKey);
    }

    public static String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public static String getString(int resKey, String defValue) {
        return getString(key(resKey), defValue);
    }

    public static void setString(String key, String value) {
        preferences().edit().putString(key, value).commit();
    }

    public static void setString(int resKey, String value) {
        setString(key(resKey), value);
    }

    public static int getInt(int resKey, int defValue) {
        return preferences().getInt(key(resKey), defValue);
    }

    public static void setInt(int resKey, int value) {
        preferences().edit().putInt(key(resKey), value).commit();
    }

    public static boolean getBoolean(int resKey, boolean defValue) {
        return preferences().getBoolean(key(resKey), defValue);
    }

    public static void setBoolean(int resKey, boolean value) {
        preferences().edit().putBoolean(key(resKey), value).commit();
    }

    public static void removePreference(int resKey) {
        preferences().edit().remove(key(resKey)).commit();
    }
}
