/*
 * Hosts the dialer and recent-calls child fragments in one container and shows one at a time by
 * hiding the other, which keeps both alive. recentShown holds the page that is shown. It survives
 * re-creation through the saved state and is applied in onStart, so setTabToRecentCall works even
 * before the view exists. Showing the recent page marks the calls seen and sends
 * CallHome.ACTION_CALL within this package.
 */
package com.melvolin.esiatalk.ui.call;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.ui.dialpad.DialerFragment;
import com.melvolin.esiatalk.ui.recentcalls.RecentCallFragment;

/**
 * The Call tab of CallHome: two pages, the dialer and the recent calls, switched by the two
 * buttons on top. Opening the recent calls marks the missed calls seen.
 */
public class CallTabFragment extends Fragment implements View.OnClickListener {
    private static final String DIALER_TAG = "DIALER";
    private static final String RECENT_TAG = "RECENT_CALL";
    private static final String STATE_PAGE = "page";

    private DialerFragment dialerFragment;
    private RecentCallFragment recentCallFragment;
    private View dialerTab, recentTab, addContactButton;
    private boolean recentShown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_call_tab, container, false);
        dialerTab = v.findViewById(R.id.tab_dialer);
        recentTab = v.findViewById(R.id.tab_recent_call);
        addContactButton = v.findViewById(R.id.add_contact_button);
        dialerTab.setOnClickListener(this);
        recentTab.setOnClickListener(this);
        addContactButton.setOnClickListener(this);

        if (savedInstanceState != null) {
            // Keeps the current value if the key is missing.
            recentShown = savedInstanceState.getBoolean(STATE_PAGE, recentShown);
        }

        FragmentManager fm = getChildFragmentManager();
        // After a re-creation the child manager restores both fragments under these tags. New ones
        // are added only when they are not found, with the recent page hidden so the dialer starts
        // visible.
        dialerFragment = (DialerFragment) fm.findFragmentByTag(DIALER_TAG);
        recentCallFragment = (RecentCallFragment) fm.findFragmentByTag(RECENT_TAG);
        if (dialerFragment == null || recentCallFragment == null) {
            dialerFragment = DialerFragment.newInstance();
            recentCallFragment = RecentCallFragment.newInstance();
            fm.beginTransaction()
                    .add(R.id.call_tab_content, dialerFragment, DIALER_TAG)
                    .add(R.id.call_tab_content, recentCallFragment, RECENT_TAG)
                    .hide(recentCallFragment)
                    .commit();
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the stored page each time the fragment starts, including a page that was asked
        // for while no view existed.
        showPage(recentShown);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PAGE, recentShown);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_dialer:
                showPage(false);
                break;
            case R.id.tab_recent_call:
                showPage(true);
                break;
            case R.id.add_contact_button:
                // The popup belongs to the dialer fragment and is anchored on this button. The
                // button is only visible on the dialer page.
                dialerFragment.showPopup(v);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the recent calls page, as a missed-call notification asks.
     */
    public void setTabToRecentCall() {
        if (getView() != null) {
            showPage(true);
        } else {
            // There is no view yet, so the choice is only remembered and onStart applies it.
            recentShown = true;
        }
    }

    private void showPage(boolean recent) {
        recentShown = recent;
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (recent) {
            ft.hide(dialerFragment).show(recentCallFragment);
        } else {
            ft.hide(recentCallFragment).show(dialerFragment);
        }
        ft.commit();
        // Runs the hide/show now instead of on a later loop pass, so the tab state and the check
        // below see the page already switched.
        getChildFragmentManager().executePendingTransactions();
        dialerTab.setSelected(!recent);
        recentTab.setSelected(recent);
        addContactButton.setVisibility(recent ? View.GONE : View.VISIBLE);

        // setSeen and the broadcast are skipped while the recent fragment has no view yet.
        if (recent && recentCallFragment.getView() != null) {
            recentCallFragment.setSeen();
            Intent intent = new Intent(CallHome.ACTION_CALL);
            // Setting the package limits delivery to receivers in this app.
            intent.setPackage(getActivity().getPackageName());
            getActivity().sendBroadcast(intent);
        }
    }
}
