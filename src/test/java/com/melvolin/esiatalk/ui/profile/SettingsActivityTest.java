/*
 * Checks that the app-log setting decides whether ConfigureLog4J creates a log file on external
 * storage. While the setting is off, configure writes nothing; after the preference row is
 * clicked, configure creates the file.
 */
package com.melvolin.esiatalk.ui.profile;

import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.ConfigureLog4J;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;

import org.apache.log4j.LogManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.pointAppAtServer();
        // Marks external storage as mounted, since that is where the log file lives.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Resets log4j so that a file appender set up by the test does not carry over into later
        // tests.
        LogManager.resetConfiguration();
    }

    @Test
    public void appLogSwitchTurnsTheLogFileOn() {
        File log = new File(Environment.getExternalStorageDirectory(), "esiatalk.log");
        ConfigureLog4J.configure();
        // The switch starts off, so the first configure creates no file.
        assertFalse(log.exists());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                SettingsActivity.createIntent(Application.getInstance())).setup().get();
        ListView list = settings.getListView();
        ListAdapter items = list.getAdapter();
        String key = settings.getString(R.string.app_log_key);
        // Finds the row whose preference key is the app-log key and clicks it, as a user tap
        // would.
        for (int i = 0; i < items.getCount(); i++) {
            if (key.equals(((Preference) items.getItem(i)).getKey())) {
                list.performItemClick(items.getView(i, null, list), i, items.getItemId(i));
            }
        }
        assertTrue(((CheckBoxPreference) settings.findPreference(key)).isChecked());

        // configure reads the setting again, and now that it is on, it creates the file.
        ConfigureLog4J.configure();
        assertTrue(log.exists());
    }
}
