/*
 * Checks that, once a user is signed in, the app fetches the prefix list from the REST replacement
 * by itself and stores both the prefix hash preference and one Prefix row for each served entry.
 * The test reads the same endpoint itself only to learn what to expect, then polls the app's
 * stored state.
 */
package com.melvolin.esiatalk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.TestSupport;
import com.melvolin.esiatalk.model.Prefix;
import com.melvolin.esiatalk.model.PrefixHash;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class RestClientManagerTest {

    /**
     * Looks up a stored Prefix row by its prefix column; null when no row matches.
     */
    private static Prefix prefix(String p) {
        return new Select().from(Prefix.class).where("prefix = ?", p).executeSingle();
    }

    /** Registering the signed-in account asks the server for its prefix list. */
    @Test
    public void prefixRefreshStoresServerPrefixList() throws Exception {
        // as on a fresh install: no prefixes stored yet
        new Delete().from(Prefix.class).execute();
        new Delete().from(PrefixHash.class).execute();
        // The preference is cleared as well, so a hash left by an earlier test in this JVM cannot
        // satisfy the wait below.
        PreferencesManager.setString(R.string.prefix_hash, "");
        String mdn = "62811" + (1000000 + new Random().nextInt(9000000));
        String session = TestSupport.signedIn(mdn, "secret1");
        JSONObject served = TestSupport.post("rate-service/prefix-mvoip",
                new JSONObject().put("mdn", mdn).put("session_id", session).put("hash", "")).getJSONObject("data");
        String hash = served.getString("hash");
        TestSupport.waitFor(() -> hash.equals(PreferencesManager.getString(R.string.prefix_hash, "")), 10);

        assertEquals(hash, PreferencesManager.getString(R.string.prefix_hash, ""));
        JSONArray list = served.getJSONArray("list_prefixs");
        for (int i = 0; i < list.length(); i++) {
            assertNotNull(prefix(list.getJSONObject(i).getString("prefix")));
        }
    }
}
