package com.melvolin.esiatalk.ui.helper;

import android.support.v7.app.ActionBarActivity;

/**
 * Base of the app's main screens. Each screen inflates the options menu items it handles: the
 * server switch (development, staging, production) on sign-in, the SIP account settings on CallHome.
 */
public class ManagedActivity extends ActionBarActivity {
}
