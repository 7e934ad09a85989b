/*
 * Turns on file logging through log4j when the user's app-log preference is set and external
 * storage is mounted. The preference defaults to off when it is missing. It is read from the
 * default shared preferences of the running Application, so configure() needs that instance to
 * exist first. When either check fails, the log4j setup is left as it was. When enabled, all
 * loggers write to a file at DEBUG, except org.apache loggers, which are held to ERROR.
 */
package com.melvolin.esiatalk;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.utils.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;

public class ConfigureLog4J {
    public static void configure() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance().getApplicationContext());
        boolean enable = mPrefs.getBoolean(Application.getInstance().getString(R.string.app_log_key), false);

        LogManager.d("ConfigureLog4J", "enable " + enable);
        if (isExternalStorageWritable() && enable) {
            final LogConfigurator logConfigurator = new LogConfigurator();
            logConfigurator.setFileName(Environment.getExternalStorageDirectory() + "/esiatalk.log");
            logConfigurator.setRootLevel(Level.DEBUG);
            logConfigurator.setLevel("org.apache", Level.ERROR);
            logConfigurator.setMaxFileSize(5 * 1024 * 1024); // 5 MB
            logConfigurator.setImmediateFlush(true);
            logConfigurator.configure();

            Log.d(ConfigureLog4J.class.getSimpleName(), "Enable Apps Logs");
        }
    }

    /**
     * True only when the storage state equals MEDIA_MOUNTED, so a read-only mount counts as not
     * writable.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
