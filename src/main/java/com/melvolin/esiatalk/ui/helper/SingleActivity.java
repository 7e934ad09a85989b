package com.melvolin.esiatalk.ui.helper;

import android.support.v7.app.ActionBarActivity;

/**
 * Base of the detail screens that show one item and bring their own menu.
 */
public class SingleActivity extends ActionBarActivity {
}
