/*
 * Checks that, with the app log setting on and external storage mounted at start-up, an error
 * logged through the app's Log helper ends up in esiatalk.log on external storage. A custom
 * application sets up both conditions before the normal start-up runs, and tearDown resets log4j
 * so later tests start from an empty configuration.
 */
package com.melvolin.esiatalk;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;

import com.melvolin.esiatalk.utils.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = ConfigureLog4JTest.AppLogOn.class)
public class ConfigureLog4JTest {

    /** The app as it starts on a phone with a mounted card where the user has turned the app log on. */
    public static class AppLogOn extends Application {
        @Override
        public void onCreate() {
            // Set before super.onCreate so both conditions already hold while the app starts.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(getString(R.string.app_log_key), true).commit();
            super.onCreate();
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.pointAppAtServer();
    }

    @After
    public void tearDown() {
        // Removes every appender and logger setting, so this test's log setup does not carry into
        // the next test.
        org.apache.log4j.LogManager.resetConfiguration();
    }

    @Test
    public void logLineReachesTheFileWhenTheSettingIsOn() throws Exception {
        // An error-level line; the test then reads the whole file as UTF-8 and looks for this
        // text.
        Log.e("ConfigureLog4JTest", "sip stack failed to load");

        File file = new File(Environment.getExternalStorageDirectory(), "esiatalk.log");
        assertTrue("the log file is written", file.exists());
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file text is the failure message, showing what was written instead.
        assertTrue(text, text.contains("sip stack failed to load"));
    }
}
