package com.melvolin.esiatalk.ui.helper;

import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import com.melvolin.esiatalk.R;

/**
 * Base of the app's main screens. Its options menu holds the server switch (development,
 * staging, production) and the SIP account settings; each screen handles the items it uses.
 */
public class ManagedActivity extends ActionBarActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
