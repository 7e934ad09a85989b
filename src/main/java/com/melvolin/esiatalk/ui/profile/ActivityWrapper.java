/*
 * Hosts one fragment, chosen by matching the launching intent's action against the action
 * constants without regard to case. The fragment is added to the container only on first creation.
 * While it lives, the activity keeps itself registered with the Application as an
 * OnLogoutUIListener, so a logout callback finishes it; home-up finishes it too. Activity results
 * are passed by hand to the hosted fragment when that fragment is a profile, contact-us or vercode
 * fragment. Back presses are ignored while the vercode fragment is shown.
 */
package com.melvolin.esiatalk.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.intent.ActivityIntentBuilder;
import com.melvolin.esiatalk.ui.dialpad.DialerFragment;
import com.melvolin.esiatalk.ui.help.ContactUsFragment;
import com.melvolin.esiatalk.ui.help.FaqFragment;
import com.melvolin.esiatalk.ui.help.TosFragment;
import com.melvolin.esiatalk.ui.helper.SingleActivity;
import com.melvolin.esiatalk.ui.listener.OnLogoutUIListener;
import com.melvolin.esiatalk.ui.purchase.PurchaseHistoryFragment;

public class ActivityWrapper extends SingleActivity implements OnLogoutUIListener {

    public static final String TAG = ActivityWrapper.class.getSimpleName();
    /**
     * Action strings that onCreate compares, ignoring case, with the intent action to decide which
     * fragment to host.
     */
    public static final String PROFILE_FRAGMENT = "esiatalk.fragment.profile";
    public static final String MY_ACCOUNT_FRAGMENT = "esiatalk.fragment.my_account";
    public static final String CONTACT_US_FRAGMENT = "esiatalk.fragment.contact_us";
    public static final String FEEDBACK_FRAGMENT = "esiatalk.fragment.feedback";
    public static final String FAQ_FRAGMENT = "esiatalk.fragment.faq";
    public static final String TOC_FRAGMENT = "esiatalk.fragment.toc";
    public static final String VERCODE_FRAGMENT = "esiatalk.fragment.vercode";
    public static final String DIALER_FRAGMENT = "esiatalk.fragment.dialer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        Intent intent = getIntent();
        // The action must be non-null, because equalsIgnoreCase is called on it; an action that
        // matches no constant leaves fragment null.
        String action = intent.getAction();

        Fragment fragment = null;
        if (action.equalsIgnoreCase(PROFILE_FRAGMENT)) {
            fragment = ProfileFragment.newInstance();
        }  else if (action.equalsIgnoreCase(MY_ACCOUNT_FRAGMENT)) {
            fragment = PurchaseHistoryFragment.newInstance();
        } else if (action.equalsIgnoreCase(CONTACT_US_FRAGMENT)) {
            fragment = ContactUsFragment.newInstance();
        } else if (action.equalsIgnoreCase(FEEDBACK_FRAGMENT)) {
            fragment = null;
        } else if (action.equalsIgnoreCase(FAQ_FRAGMENT)) {
            fragment = FaqFragment.newInstance();
        } else if (action.equalsIgnoreCase(TOC_FRAGMENT)) {
            fragment = TosFragment.newInstance();
        } else if (action.equalsIgnoreCase(VERCODE_FRAGMENT)) {
            fragment = VercodeFragment.newInstance();
        } else if (action.equalsIgnoreCase(DIALER_FRAGMENT)) {
            fragment = DialerFragment.newInstance();
        }

        // No transaction is made when no fragment was chosen, so FEEDBACK_FRAGMENT and unknown
        // actions leave the container empty. A recreated activity keeps the fragment restored
        // from its saved state.
        if (fragment != null && savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.container_fragment, fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume but removed only in onDestroy, so a logout delivered while the
        // activity is paused or stopped still finishes it.
        Application.getInstance().addUIListener(OnLogoutUIListener.class, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Application.getInstance().removeUIListener(OnLogoutUIListener.class, this);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_fragment);
        // Back is ignored while a VercodeFragment fills the container; the home button in
        // onOptionsItemSelected still closes the activity.
        if (!(fragment instanceof VercodeFragment)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only to these three fragment types; any other hosted fragment, or
        // an empty container, receives nothing from here.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_fragment);
        if (fragment instanceof ProfileFragment) {
            ProfileFragment profileFragment = (ProfileFragment) fragment;
            profileFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (fragment instanceof ContactUsFragment) {
            ContactUsFragment contactUsFragment = (ContactUsFragment) fragment;
            contactUsFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (fragment instanceof VercodeFragment) {
            VercodeFragment vercodeFragment = (VercodeFragment) fragment;
            vercodeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home-up just finishes this activity and returns to whatever started it, without
                // rebuilding a parent screen.
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void logout() {
        // Logout closes this screen whichever fragment it hosts.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Adds nothing to the default state saving, which is what lets a recreated activity keep
        // its restored fragment.
        super.onSaveInstanceState(outState);
    }

    public static Intent createIntent(Context context) {
        // onCreate reads the action from the launching intent, so the action constant set on this
        // intent decides which fragment appears.
        return new ActivityIntentBuilder<>(context, ActivityWrapper.class).build();
    }
}
