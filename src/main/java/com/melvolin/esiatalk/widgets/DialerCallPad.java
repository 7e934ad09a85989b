/*
 * Backspace-only DTMF pad used during calls. It inflates the dialer pad layout with the call
 * button hidden and forwards backspace clicks and long presses to a
 * DialerCallBar.OnDialActionListener. When its visibility actually changes, it plays the slide
 * animations it was given.
 */
package com.melvolin.esiatalk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.melvolin.esiatalk.R;

public class DialerCallPad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    private DialerCallBar.OnDialActionListener actionListener;

    private Animation inAnimation;
    private Animation outAnimation;

	public DialerCallPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.dialer_pad, this, true);
		// A short click deletes one character and a long press clears everything, so one button
		// needs both listeners.
		findViewById(R.id.backspace).setOnClickListener(this);
		findViewById(R.id.backspace).setOnLongClickListener(this);
		findViewById(R.id.container_button_call).setVisibility(View.GONE);
	}

    public void setInAnimation(Animation inAnimation) {
        this.inAnimation = inAnimation;
    }

    public void setOutAnimation(Animation outAnimation) {
        this.outAnimation = outAnimation;
    }

    public void setOnDialActionListener(DialerCallBar.OnDialActionListener listener)  {
        actionListener = listener;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks are ignored.
        if(actionListener != null) {
            switch(v.getId()) {
                case R.id.backspace:
                actionListener.deleteChar();
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if(actionListener != null) {
            switch(v.getId()) {
                case R.id.backspace:
                    actionListener.deleteAll();
                    // Returning true consumes the long press, so no click follows. The pressed
                    // highlight is cleared by hand here.
                    v.setPressed(false);
                return true;
            }
        }
        // Views other than backspace, or any view when no listener is set, leave the long press
        // unconsumed.
        return false;
    }

    @Override
    public void setVisibility(int visibility) {
        // Animation plays only on a real change. For example, GONE to VISIBLE plays inAnimation,
        // while VISIBLE to VISIBLE plays nothing. INVISIBLE and GONE both count as hiding, so GONE
        // to INVISIBLE plays outAnimation.
        if (getVisibility() != visibility) {
            if (visibility == View.VISIBLE) {
                if (inAnimation != null) {
                    startAnimation(inAnimation);
                }
            } else if (visibility == View.INVISIBLE || visibility == View.GONE) {
                if (outAnimation != null) {
                    startAnimation(outAnimation);
                }
            }
        }
        // The base call always runs, so the visibility is applied even when no animation is set.
        super.setVisibility(visibility);
    }
}
