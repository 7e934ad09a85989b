/*
 * Hosts a two-page pager, top-up and packages, with a two-button segmented control in the toolbar.
 * The control and the pager keep each other in sync: selecting a page checks its button, and
 * checking a button moves the pager. Both the host and its two pages come from static shared
 * instances. setTopupScreen relies on the pager that onViewCreated binds.
 */
package com.melvolin.esiatalk.ui.topup;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.ui.shop.BuyPackageFragment;

import info.hoang8f.android.segmented.SegmentedGroup;

public class TopupShopFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener
{

    private static final String TAG = TopupShopFragment.class.getSimpleName();
    /**
     * Lazily created shared instance returned by newInstance.
     */
    private static TopupShopFragment instance;
    private ViewPager viewPager;

    private RadioButton topupButton;
    private RadioButton shopButton;

    private TopupFragmentAdapter topupFragmentAdapter;

    public static TopupShopFragment newInstance()
    {
        
        if (instance == null)
        {
            instance = new TopupShopFragment();
        }
        
        return instance;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_fragment, container, false);
        // The pager is set visible here, whatever visibility the inflated layout gives it.
        view.findViewById(R.id.call_tab_viewpager).setVisibility(View.VISIBLE);

            return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }



    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        topupButton = (RadioButton) v.findViewById(R.id.left_button);
        shopButton = (RadioButton) v.findViewById(R.id.right_button);

       viewPager = (ViewPager) v.findViewById(R.id.call_tab_viewpager);
        // The child fragment manager owns the two pages, so they are attached under this fragment
        // and not the activity.
        topupFragmentAdapter = new TopupFragmentAdapter(getChildFragmentManager(), getActivity());
       viewPager.setAdapter(topupFragmentAdapter);
        viewPager.setCurrentItem(TopupFragmentAdapter.TOPUP_FRAGMENT, true);
       // Checking a button fires onCheckedChanged, which sets the same page again. Selecting a
       // page that is already current triggers no new selection, so the two listeners do not loop.
       viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                if(pos == TopupFragmentAdapter.TOPUP_FRAGMENT) {
                    topupButton.setChecked(true);
                }
                else {
                    // Every page other than the top-up page checks the shop button.
                    shopButton.setChecked(true);
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
       topBar(v);
    }

    private void topBar(View v)
    {
        // The toolbar and segmented control are set up only when the host is an ActionBarActivity
        // and the layout has a toolbar; otherwise the buttons keep their layout text and no
        // listener is attached.
        if (getActivity() instanceof ActionBarActivity)
        {
            if (v.findViewById(R.id.toolbar) != null)
            {
                Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
                ActionBarActivity abc = (ActionBarActivity) getActivity();
                abc.setSupportActionBar(toolbar);

                ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((ActionBarActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);

                v.findViewById(R.id.segmented_control_menu).setVisibility(View.VISIBLE);
                v.findViewById(R.id.topbar_plus_icon).setVisibility(View.GONE);
                // Button labels come from the adapter's page titles, so the two stay identical.
                topupButton.setText(topupFragmentAdapter.getPageTitle(TopupFragmentAdapter.TOPUP_FRAGMENT));
                shopButton.setText(topupFragmentAdapter.getPageTitle(TopupFragmentAdapter.SHOP_FRAGMENT));

                SegmentedGroup control = (SegmentedGroup) v.findViewById(R.id.segmented_control_menu_group);
                RadioButton firstBtn = (RadioButton) v.findViewById(R.id.left_button);
                // The first button is checked before the listener is attached, so this initial
                // check does not move the pager.
                firstBtn.setChecked(true);
                control.setOnCheckedChangeListener(this);
                control.setTintColor(getActivity().getResources().getColor(R.color.white), getActivity().getResources().getColor(R.color.esia_light));
            }

        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // Maps the left button to page 0 and the right button to page 1; other ids are ignored.
        switch (checkedId) {
            case R.id.left_button:
                viewPager.setCurrentItem(TopupFragmentAdapter.TOPUP_FRAGMENT);
                break;
            case R.id.right_button:
                viewPager.setCurrentItem(TopupFragmentAdapter.SHOP_FRAGMENT);
                break;

        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    /**
     * Jumps back to the top-up page; it needs onViewCreated to have run, since viewPager is null
     * before that.
     */
    public void setTopupScreen() {
        viewPager.setCurrentItem(TopupFragmentAdapter.TOPUP_FRAGMENT);
    }


    /**
     * Serves exactly two pages, top-up at index 0 and packages at index 1, with titles read
     * through the given context.
     */
    public static class TopupFragmentAdapter extends FragmentPagerAdapter
    {
        public static final int TOPUP_FRAGMENT = 0;
        public static final int SHOP_FRAGMENT = 1;

        private TopupFragment topupFragment;
        private BuyPackageFragment shopFragment;

        private Context context;

        public TopupFragmentAdapter(FragmentManager fm, Context context)
        {
            super(fm);

            // Both pages are the shared instances from newInstance, so recreating the adapter
            // reuses the same fragment objects.
            topupFragment = TopupFragment.newInstance();
            shopFragment = BuyPackageFragment.newInstance();

            this.context = context;
        }

        @Override
        public Fragment getItem(int i)
        {
            // Indices other than 0 and 1 return null.
            Fragment fragment = null;

            switch(i) {
                case TOPUP_FRAGMENT:
                    fragment = topupFragment;
                    break;
                case SHOP_FRAGMENT:
                    fragment = shopFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Positions other than the two pages get an empty title.
            String title = "";
            switch(position)
            {
                case TOPUP_FRAGMENT:
                    title = context.getString(R.string.topup);
                    break;
                case SHOP_FRAGMENT:
                    title = context.getString(R.string.lbl_packages);
                    break;
            }

            return title;
        }

    }

    /**
     * Reveals the view with a circle from its centre. A view from left 0 to right 720 and top 0 to
     * bottom 1200 gives a centre of (360, 600) and an end radius of 1200; it must run on Lollipop
     * or later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void revealView(View myView)
    {

        // get the center for the clipping circle
        int cx = (myView.getLeft() + myView.getRight()) / 2;
        int cy = (myView.getTop() + myView.getBottom()) / 2;

        // create the animator for this view (the start radius is zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, Math.max(myView.getWidth(), myView.getHeight()));

        // make the view visible and start the animation
        myView.setVisibility(View.VISIBLE);
        anim.start();

    }


}
