/*
 * Builds the "More" screen, a list of entries that each open another screen, a store page, the
 * settings, or an invite flow. onCreateView inflates the layout. On API 21 and up it reveals the
 * list with a circular animation once the first layout pass is done. onViewCreated then routes
 * every entry's clicks to onClick and sets up the toolbar. The invite entry sends a request tagged
 * with TAG and shows a dialog built from the server's answer. The dialog's Continue button hands
 * the invite text to an ACTION_SEND intent, and onDestroy cancels requests under that tag. One
 * instance is shared through a static field.
 */
package com.melvolin.esiatalk.ui.profile;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.data.account.AccountManager;
import com.melvolin.esiatalk.ui.dialog.DialogCenter;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.widgets.RegularTextView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends Fragment implements View.OnClickListener {

    /**
     * Holds the object that newInstance returns. Nothing here resets it, so the same fragment
     * object is handed out on every call.
     */
    private static MoreFragment instance;
    /**
     * Serves as both the log tag and the request tag that inviteText is given and that onDestroy
     * cancels.
     */
    private static final String TAG = MoreFragment.class.getSimpleName();

    /**
     * @return the shared instance of {@link MoreFragment}, created on first use.
     */
    public static MoreFragment newInstance() {
        if (instance == null) {
            instance = new MoreFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.more_fragment, container, false);

        // The circular reveal needs the view's final size, so on API 21 and up it waits for the
        // first layout change instead of running now.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @TargetApi(21)
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                           int oldRight, int oldBottom) {
                    // The listener removes itself before revealing, so later layout changes, such
                    // as a rotation or a resize, do not replay the animation.
                    v.removeOnLayoutChangeListener(this);
                    revealView(view.findViewById(R.id.container_list));
                }
            });
        } else {
            // Without the animation the list container is simply made visible, so it appears at
            // once on older versions.
            view.findViewById(R.id.container_list).setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Every entry shares this fragment as its listener. onClick tells them apart by view id,
        // so a new entry needs both a line here and a case there.
        v.findViewById(R.id.more_my_profile).setOnClickListener(this);
        v.findViewById(R.id.more_my_account).setOnClickListener(this);
        v.findViewById(R.id.more_settings).setOnClickListener(this);
        v.findViewById(R.id.more_contact_us).setOnClickListener(this);
        v.findViewById(R.id.more_feedback).setOnClickListener(this);
        v.findViewById(R.id.more_faq).setOnClickListener(this);
        v.findViewById(R.id.more_terms_of_use).setOnClickListener(this);
        v.findViewById(R.id.invite_friend).setOnClickListener(this);

        topBar(v);
    }

    private void topBar(View v){
        // The toolbar is set up only when the host is an ActionBarActivity and the layout contains
        // a toolbar view. Otherwise the top bar is left as inflated.
        if((getActivity() instanceof ActionBarActivity) && (v.findViewById(R.id.toolbar)!=null)){
            Toolbar toolbar = (Toolbar)v.findViewById(R.id.toolbar);

            ActionBarActivity abc = (ActionBarActivity)getActivity();

            abc.setSupportActionBar(toolbar);
            // setSupportActionBar must run first, so that getSupportActionBar returns the bar
            // backed by this toolbar rather than null.
            abc.getSupportActionBar().setDisplayShowTitleEnabled(false);
            abc.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            abc.getSupportActionBar().setHomeButtonEnabled(false);

            // The icon slot is hidden and the text slot shows the screen's label in its place.
            v.findViewById(R.id.ivTopBarTitleIcon).setVisibility(View.GONE);
            v.findViewById(R.id.ivTopBarTitleText).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.ivTopBarTitleText)).setText(R.string.more_screen_lbl);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending invite request is dropped here, so its answer never reaches a fragment that
        // has lost its activity.
        RestClientController.getInstance().cancel(TAG);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        // Most entries start ActivityWrapper's intent with a different action set on it. Settings
        // has its own activity, feedback opens a web address, and invite goes through a network
        // request first.
        switch (view.getId()) {
            case R.id.more_my_profile:
                Intent pintent = ActivityWrapper.createIntent(getActivity());
                pintent.setAction(ActivityWrapper.PROFILE_FRAGMENT);
                startActivity(pintent);
                break;
            case R.id.more_my_account:
                Intent mintent = ActivityWrapper.createIntent(getActivity());
                mintent.setAction(ActivityWrapper.MY_ACCOUNT_FRAGMENT);
                startActivity(mintent);
                break;
            case R.id.invite_friend:
                requestInviteText();
                break;
            case R.id.more_contact_us:
                Intent cintent = ActivityWrapper.createIntent(getActivity());
                cintent.setAction(ActivityWrapper.CONTACT_US_FRAGMENT);
                startActivity(cintent);
                break;
            case R.id.more_feedback:
                // If no installed app can handle ACTION_VIEW for the store address, startActivity
                // throws, and a long toast is shown instead of crashing.
                try {
                    Intent myIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.melvolin.esiatalk")
                    );
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "No application can handle this request."
                            + " Please install a web browser", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.more_faq:
                Intent fintent = ActivityWrapper.createIntent(getActivity());
                fintent.setAction(ActivityWrapper.FAQ_FRAGMENT);
                startActivity(fintent);
                break;
            case R.id.more_terms_of_use:
                Intent tintent = ActivityWrapper.createIntent(getActivity());
                tintent.setAction(ActivityWrapper.TOC_FRAGMENT);
                startActivity(tintent);
                break;
            case R.id.more_settings:
                startActivity(SettingsActivity.createIntent(getActivity()));
                break;
        }
    }

    /**
     * Asks the server for the invite popup text in the device's language and shows it in a
     * two-button dialog. Continue shares the invite message as plain text.
     */
    private void requestInviteText(){
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    Log.i(TAG, "Response " +response.toString());

                    // Only ecode 0 opens the dialog. Any other code, or a missing field that
                    // raises JSONException, ends with nothing shown.
                    final int ecode = response.getInt("ecode");

                    if (ecode==0){
                        // Kept final so the Continue listener can read invite_msg from it later,
                        // when the button is pressed.
                        final JSONObject data = response.getJSONObject("data");
                        String popup_text = data.getString("popup_text");
                        String tac_show = data.getString("tac_show");
                        String tac_url = data.getString("tac_url");

                        final DialogCenter dialog = new DialogCenter(MoreFragment.this.getActivity());
                        RegularTextView textView = new RegularTextView(MoreFragment.this.getActivity());
                        // For example, popup_text "Invite?", tac_url "u" and tac_show "Terms" give
                        // "Invite?<p><a href='u'>Terms</a>". LinkMovementMethod then makes that
                        // link tappable.
                        String html = popup_text + "<p><a href='"+tac_url+"'>"+tac_show+"</a>";
                        textView.setText(Html.fromHtml(html));
                        textView.setTextColor(getResources().getColor(R.color.text_color_on_dark_grey));
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        textView.setGravity(Gravity.CENTER);
                        textView.setPadding(15,15,15,15);
                        Display display = MoreFragment.this.getActivity().getWindowManager().getDefaultDisplay();
                        int width = display.getWidth();  // deprecated
                        // The text takes 90 percent of the screen width, so a display 1080 pixels
                        // wide gives a width of 972.
                        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams((int)(width*0.9),LinearLayout.LayoutParams.MATCH_PARENT);

                        textView.setLayoutParams(parms);
                        dialog.setView(textView);
                        dialog.setLeftButton(MoreFragment.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // The dialog is dismissed before the share intent starts.
                        dialog.setRightButton(MoreFragment.this.getString(R.string.continue_lbl), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int pos) {
                                dialogInterface.dismiss();
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                PreferencesManager.getString(R.string.account_username_key, "");

                                // If invite_msg or its plain_text is missing, the exception is
                                // only printed and the intent is still started without EXTRA_TEXT.
                                try {
                                    i.putExtra(Intent.EXTRA_TEXT, data.getJSONObject("invite_msg").getString("plain_text"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(i);
                            }
                        });
                        dialog.show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        // Java reports Indonesian as the older code "in", which the server is sent as "id". Every
        // other language falls back to "en", so a French device asks for "en".
        String lang = Locale.getDefault().getLanguage();
        Log.d(TAG, lang);
        if(lang.equals("in"))
            lang = "id";
        else
            lang = "en";

        // The request carries TAG, the language and the current username. The answer arrives in
        // success or error.
        RestClientController.getInstance().inviteText(
                TAG, lang, AccountManager.getInstance().getUsername(), success, error);
    }

    /**
     * Grows a circular clip outward from the view's centre until it covers the view. The caller
     * runs it only after layout, when the view's bounds are known.
     */
    @TargetApi(21)
    private void revealView(View myView) {
        // get the center for the clipping circle
        int cx = (myView.getLeft() + myView.getRight()) / 2;
        int cy = (myView.getTop() + myView.getBottom()) / 2;

        // The end radius is the larger side, which covers the whole view from its centre. For
        // example, a 400 by 600 view ends at radius 600.
        Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0,
                Math.max(myView.getWidth(), myView.getHeight()));
        // The view is made visible before the animation starts, so it is drawn inside the clip as
        // it grows from radius 0.
        myView.setVisibility(View.VISIBLE);
        anim.start();
    }

}
