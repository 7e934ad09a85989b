/*
 * Builds a centered, titleless dialog that is nine tenths of the screen wide. Its setters return
 * the dialog so calls can be chained. setView fills the main area, while the button setters and
 * showBottomShowDialogMessage first inflate a bottom bar from a view stub and then fill it.
 */
package com.melvolin.esiatalk.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.Display;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melvolin.esiatalk.R;

public class DialogCenter extends Dialog {

    private View bottomView;
    private LinearLayout mainView;
    private ListView listView;

    SharedPreferences settings;

    /**
     * Copies the window's current attributes before changing the size, so the theme's other
     * settings stay. On a 1080-pixel-wide display the dialog becomes 972 pixels wide and as tall
     * as its content.
     */
    public DialogCenter(final Activity activity) {
        super(activity, R.style.CustomDialogTheme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog);

        mainView = (LinearLayout) findViewById(R.id.dialog_main_view);
        Display display = activity.getWindowManager().getDefaultDisplay();

        int width = display.getWidth();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = (int) (width * 0.9);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    public DialogCenter setTitle(String title) {

        return this;
    }

    public DialogCenter setTitle(Spanned title) {

        return this;
    }

    public DialogCenter setIcon(int id) {

        return this;
    }

    public DialogCenter setIcon(Drawable icon) {

        return this;
    }

    public void setHeaderInCenter() {
    }

    /**
     * Each call appends another child to the main area, so calling it twice shows both views one
     * after the other.
     */
    public DialogCenter setView(View view) {
        mainView.setVisibility(View.VISIBLE);
        mainView.addView(view);

        return this;
    }

    public DialogCenter setLeftButton(String btn, DialogInterface.OnClickListener listener) {
        return setButton(listener, btn, R.id.left_button, R.drawable.dialog_button_left_selector);
    }

    public DialogCenter setRightButton(String btn, DialogInterface.OnClickListener listener) {
        return setButton(listener, btn, R.id.right_button, R.drawable.dialog_button_right_selector);
    }

    /**
     * Uses the same left button and background as setLeftButton, so only the left button is made
     * visible by this call.
     */
    public DialogCenter setSingleButton(String btn, DialogInterface.OnClickListener listener) {
        return setButton(listener, btn, R.id.left_button, R.drawable.dialog_button_left_selector);
    }

    /**
     * The bottom bar must already be inflated, or bottomView is null here. This toggles both
     * buttons even if only one was set.
     */
    public void setEnableButton(boolean isEnable) {
        bottomView.findViewById(R.id.left_button).setEnabled(isEnable);
        bottomView.findViewById(R.id.right_button).setEnabled(isEnable);
    }

    /**
     * Shows the do-not-show-again row when the flag is true and removes it from the layout when
     * false.
     */
    public void showBottomShowDialogMessage(boolean isAllownToShow, int MessageId) {
        LinearLayout doNotShowMsgLayout;
        CheckBox checkbox;
        settings = PreferenceManager.getDefaultSharedPreferences(getContext());

        // A stub can only be inflated once, so a button setter that ran first has already made
        // bottomView.
        if (bottomView == null) {
            bottomView = inflateView(R.id.bottom_stub);
        }

        doNotShowMsgLayout = (LinearLayout) bottomView.findViewById(R.id.donot_show_dialog_msg_layout);
        checkbox = (CheckBox) doNotShowMsgLayout.findViewById(R.id.checkbox);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        doNotShowMsgLayout.setVisibility(isAllownToShow?View.VISIBLE:View.GONE);
    }

    /**
     * Sets the text, makes the button visible and attaches the click handler. A btnbg of zero or
     * less keeps the layout's own background.
     */
    private DialogCenter setButton(final DialogInterface.OnClickListener listener, String btn, final int buttonId, int btnbg) {
        if (bottomView == null) {
            bottomView = inflateView(R.id.bottom_stub);
        }

        Button button = (Button) bottomView.findViewById(buttonId);
        button.setText(btn);
        button.setVisibility(View.VISIBLE);

        if (btnbg > 0) {
            button.setBackgroundResource(btnbg);
        }

        // A click does not dismiss the dialog, and the listener always gets 1 as its which
        // argument, so give each button its own listener to tell them apart.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(DialogCenter.this, 1);
                }
            }
        });
        return this;
    }

    /**
     * Replaces the stub with its layout and returns the inflated root, which becomes the bottom
     * bar.
     */
    private View inflateView(int resource) {
        ViewStub viewStub = (ViewStub) findViewById(resource);

        return viewStub.inflate();
    }


}
