/*
 * Telephone keypad that maps each digit button to a tone index and an Android key code, and
 * reports presses through two listeners. Dial, video-dial and delete buttons are wired in the
 * constructor; digit buttons are wired once inflation finishes. Every click goes through
 * dispatchDialKeyEvent, which sends digits to OnDialKeyListener and call or delete actions to
 * OnDialActionListener. A long press on delete clears everything. The view can also force its
 * measured width to the full width spec.
 */
package com.melvolin.esiatalk.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import com.melvolin.esiatalk.R;

import java.util.HashMap;
import java.util.Map;

public class Dialpad extends TableLayout 
		implements View.OnClickListener, View.OnLongClickListener {
	
	private static final String THIS_FILE = null;
	private OnDialKeyListener onDialKeyListener;
	private OnDialActionListener actionListener;

	/**
	 * Receives the Android key code and the tone index of the digit that was pressed.
	 */
	public interface OnDialKeyListener {
		void onTrigger(int keyCode, int dialTone);
	}
	/**
	 * Receives the non-digit actions: voice dial, video dial, single delete and full delete.
	 */
	public interface OnDialActionListener {
		void placeCall();
		void placeVideoCall();
		void deleteChar();
		void deleteAll();
	}
	
	/**
	 * Each entry is {tone index, key code}. Digits 0 to 9 use their own value; star uses 10 and
	 * pound uses 11.
	 */
	@SuppressLint("UseSparseArrays")
	private static final Map<Integer, int[]> DIGITS_BTNS = new HashMap<Integer, int[]>();
	private static final SparseArray<String> DIGITS_NAMES = new SparseArray<String>();
	static {
		DIGITS_BTNS.put(R.id.button0, new int[] {0, KeyEvent.KEYCODE_0});
		DIGITS_BTNS.put(R.id.button1, new int[] {1, KeyEvent.KEYCODE_1});
		DIGITS_BTNS.put(R.id.button2, new int[] {2, KeyEvent.KEYCODE_2});
		DIGITS_BTNS.put(R.id.button3, new int[] {3, KeyEvent.KEYCODE_3});
		DIGITS_BTNS.put(R.id.button4, new int[] {4, KeyEvent.KEYCODE_4});
		DIGITS_BTNS.put(R.id.button5, new int[] {5, KeyEvent.KEYCODE_5});
		DIGITS_BTNS.put(R.id.button6, new int[] {6, KeyEvent.KEYCODE_6});
		DIGITS_BTNS.put(R.id.button7, new int[] {7, KeyEvent.KEYCODE_7});
		DIGITS_BTNS.put(R.id.button8, new int[] {8, KeyEvent.KEYCODE_8});
		DIGITS_BTNS.put(R.id.button9, new int[] {9, KeyEvent.KEYCODE_9});
		DIGITS_BTNS.put(R.id.buttonpound, new int[] {11, KeyEvent.KEYCODE_POUND});
		DIGITS_BTNS.put(R.id.buttonstar, new int[] {10, KeyEvent.KEYCODE_STAR});
		
		DIGITS_NAMES.put(R.id.button0, "0");
		DIGITS_NAMES.put(R.id.button1, "1");
		DIGITS_NAMES.put(R.id.button2, "2");
		DIGITS_NAMES.put(R.id.button3, "3");
		DIGITS_NAMES.put(R.id.button4, "4");
		DIGITS_NAMES.put(R.id.button5, "5");
		DIGITS_NAMES.put(R.id.button6, "6");
		DIGITS_NAMES.put(R.id.button7, "7");
		DIGITS_NAMES.put(R.id.button8, "8");
		DIGITS_NAMES.put(R.id.button9, "9");
		DIGITS_NAMES.put(R.id.buttonpound, "pound");
		DIGITS_NAMES.put(R.id.buttonstar, "star");
	}
	
	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Digit buttons get their handlers in onFinishInflate, which runs only when this view is
		// itself inflated from XML.
		LayoutInflater.from(context).inflate(R.layout.dialpad, this, true);
		findViewById(R.id.dialVideoButton).setOnClickListener(this);
		findViewById(R.id.dialButton).setOnClickListener(this);
		findViewById(R.id.deleteButton).setOnClickListener(this);
		findViewById(R.id.deleteButton).setOnLongClickListener(this);
	}
	
	public void setOnDialActionListener(OnDialActionListener l) {
		actionListener = l;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		findViewById(R.id.dialVideoButton).setEnabled(enabled);
		findViewById(R.id.deleteButton).setEnabled(enabled);
	}
	
	public void setVideoEnabled(boolean enabled) {
		// INVISIBLE keeps the button's space, so the neighbouring buttons do not shift.
		findViewById(R.id.dialVideoButton).setVisibility(enabled?View.VISIBLE:View.INVISIBLE);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// A digit id missing from the layout is skipped instead of causing a failure.
		for (Integer buttonId: DIGITS_BTNS.keySet()) {
			Button b = (Button) findViewById(buttonId);
			if (b != null) {
				b.setOnClickListener(this);
			}
		}
	}
	
	public void setOnDialKeyListener(OnDialKeyListener l) {
		onDialKeyListener = l;
	}
	
	private void dispatchDialKeyEvent(int myId) {
		// Digits and actions are checked independently. For example, button5 calls
		// onTrigger(KEYCODE_5, 5) and matches no action, while deleteButton matches no digit and
		// calls deleteChar.
		if (onDialKeyListener != null && DIGITS_BTNS.containsKey(myId)) {
			int[] datas = DIGITS_BTNS.get(myId);
			onDialKeyListener.onTrigger(datas[1], datas[0]);
		}
		if(actionListener != null) {
			if(myId == R.id.dialVideoButton) {
				actionListener.placeVideoCall();
			}else if(myId == R.id.dialButton) {
				actionListener.placeCall();
			}else if(myId == R.id.deleteButton) {
				actionListener.deleteChar();
			}
		}
	}

	@Override
	public void onClick(View view) {
		dispatchDialKeyEvent(view.getId());
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so no click follows. The pressed highlight is
		// then cleared by hand.
		if(actionListener != null) {
			switch(v.getId()) {
				case R.id.deleteButton:
	                actionListener.deleteAll();
	                v.setPressed(false);
	            return true;
			}
		}
		return false;
	}
	
    /**
     * When true, the measured width becomes the width spec's size, such as 480 from an AT_MOST 480
     * spec even if the content needs less. The measured height is kept.
     */
    boolean mForceWidth = false;
    public void setForceWidth(boolean v) { mForceWidth = v; }

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mForceWidth)
            setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), getMeasuredHeight());
    }

}
