/*
 * In-call control panel that switches between a row of media buttons and a DTMF keypad. Digit
 * presses come from Dialpad through onTrigger. That method plays local feedback and sends the tone
 * over the SIP service when both are set, then replays the key into the digits field. Backspace
 * events come from DialerCallPad through deleteChar and deleteAll. The service, the feedback and
 * the toggle listener are injected through setters after construction. MediaState updates pushed
 * by callers drive the mute and speaker toggles.
 */
package com.melvolin.esiatalk.widgets;

import android.content.Context;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.pjsip.ISipService;
import com.melvolin.esiatalk.pjsip.MediaState;
import com.melvolin.esiatalk.ui.dialpad.DigitsEditText;
import com.melvolin.esiatalk.utils.DialingFeedback;
import com.melvolin.esiatalk.utils.Log;

public class CallPad extends LinearLayout 
	implements View.OnClickListener, Dialpad.OnDialKeyListener, DialerCallBar.OnDialActionListener{

	private final String TAG = CallPad.class.getSimpleName();
	
	/**
	 * Stays null until setService runs; until then, key presses only edit the digits field and
	 * send no tones.
	 */
	private ISipService service;
	/**
	 * Indicate if there is an ongoing call
	 */
	private boolean callOngoing = false;
	/**
	 * Last seen media state for local call
	 */
	private MediaState lastMediaState;

	/**
	 * May stay null. When set, it gets true when the DTMF pad is shown and false when the button
	 * row returns.
	 */
	private toggleDialPadListener padListener;
	private DigitsEditText digitsText;
	private LinearLayout buttonpad;
	private Dialpad dialpad;
	private DialerCallPad calldialpad;
	private DialingFeedback dialFeedback;
	private ImageButton keypad;
	private ImageButton closedialpad;
	private ToggleButton mute;
	private ToggleButton hold;
	private ToggleButton speaker;
	
	/**
	 * These slide animations are handed to DialerCallPad, which plays them itself whenever its
	 * visibility changes.
	 */
	private Animation inAnimation;
	private Animation outAnimation;
	
	public CallPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attaching the layout to this view makes the findViewById calls below search the freshly
		// inflated children.
		LayoutInflater.from(context).inflate(R.layout.callpad, this, true);

		mute = (ToggleButton) findViewById(R.id.mute);
		hold = (ToggleButton) findViewById(R.id.hold);
		speaker = (ToggleButton) findViewById(R.id.speaker);
		keypad = (ImageButton) findViewById(R.id.keypad);
		closedialpad = (ImageButton) findViewById(R.id.closedialpad);
		buttonpad = (LinearLayout) findViewById(R.id.buttonpad);
		calldialpad = (DialerCallPad) findViewById(R.id.calldialpad);
		digitsText = (DigitsEditText) findViewById(R.id.digitsText);

		dialpad = (Dialpad) findViewById(R.id.dialpad);


    	closedialpad.setOnClickListener(this);
		keypad.setOnClickListener(this);
		
		
		// Digit presses from the keypad come back through onTrigger.
		dialpad.setOnDialKeyListener(this);

		inAnimation = AnimationUtils.loadAnimation(context, R.anim.slideup);
		outAnimation = AnimationUtils.loadAnimation(context, R.anim.slidedown);

		calldialpad.setInAnimation(inAnimation);
		calldialpad.setOutAnimation(outAnimation);
		
		// Backspace clicks and long presses on the DTMF pad arrive here as deleteChar and
		// deleteAll.
		calldialpad.setOnDialActionListener(this);
		
	}
	
	public void setDialFeedback(DialingFeedback dialFeedback) {
		this.dialFeedback = dialFeedback;
	}


	public void setService(ISipService service) {
		this.service = service;
	}
	
	public void setOnToggleDialPad(toggleDialPadListener padListener){
		this.padListener = padListener;
	}

	@Override
	public void onClick(View view){
		switch (view.getId()){
			case R.id.keypad:
				toggleDialPad();
				break;
			case R.id.closedialpad:
				toggleDialPad();
				break;
		}
	}

	@Override
	public void onTrigger(int keyCode, int dialTone) {
		Log.i("INFO","keyPressed keyCode "+dialTone);
		// Both dependencies are required: if either is missing, feedback and DTMF are skipped, but
		// the digit still appears in the field.
		if (dialFeedback != null && service != null) {
			dialFeedback.giveFeedback(dialTone);
			// A RemoteException is printed and swallowed, so the key still reaches the digits
			// field below.
			try {
				service.dialDtmf(dialTone);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		keyPressed(keyCode);
	}
    @Override
    public void placeCall() {
    	
	}
    @Override
    public void placeVideoCall() {
    	
	}

	@Override
	public void deleteChar() {
		// Backspace is delivered as a synthetic DEL key, so the field handles it the same way as a
		// typed delete.
		keyPressed(KeyEvent.KEYCODE_DEL);
	}

	@Override
	public void deleteAll() {
		// Clears the field's text directly instead of sending repeated delete keys.
		digitsText.getText().clear();
	}

    private void keyPressed(int keyCode) {
    	// Only a key-down event is built and delivered; no matching key-up is sent.
    	KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
    	digitsText.onKeyDown(keyCode, event);
    }
    
    private void toggleDialPad() {
    	Log.i(TAG, "toggleDialPad");
    	// The button row's visibility decides the direction, and the two panels are always left in
    	// opposite states. Setting calldialpad's visibility also triggers its own slide animation.
    	if (buttonpad.getVisibility() == View.VISIBLE) {
            calldialpad.setVisibility(View.VISIBLE);
            buttonpad.setVisibility(View.GONE);
    		Log.d(TAG, "show dtmf dialpad");
            if(padListener!=null)
            {
            	padListener.onToggle(true);
            }
    	} else {
            calldialpad.setVisibility(View.GONE);
            buttonpad.setVisibility(View.VISIBLE);
    		Log.d(TAG, "hide dtmf dialpad");
            if(padListener!=null)
            {
            	padListener.onToggle(false);
            }
    	}
    }
    
	public boolean isDialpadVisible() {
    	// Since toggleDialPad keeps the two panels opposite, this is true exactly when the button
    	// row is hidden.
    	return (calldialpad.getVisibility() == View.VISIBLE);
    }

	/**
     * Records whether a call is ongoing and refreshes the media buttons
     * @param isInCall is there an ongoing call
     */
    public void setEnabledMediaButtons(boolean isInCall) {
    	callOngoing = isInCall;
    	// Re-applies the cached state, so the toggles refresh even when no new MediaState has
    	// arrived.
    	setMediaState(lastMediaState);
    }
    
    /**
     * Updates all widgets regarding the mediastate
     * @param mediaState new media state to be reflected by buttons
     */
    public void setMediaState(MediaState mediaState) {
        // Cached so setEnabledMediaButtons can re-apply it later. A null state unchecks both mute
        // and speaker.
        lastMediaState = mediaState;
        boolean checked;
        // Reflect microphone setup
        if (lastMediaState == null) {
            checked = false;
        } else {
            checked = lastMediaState.isMicrophoneMute;
            Log.i(TAG,"Microphone checked "+checked);
        }
        mute.setChecked(checked);
        
        // Reflect speaker
        if (lastMediaState == null) {
            checked = false;
        } else {
            Log.d(TAG,">> Speaker isSpeakerphoneOn"+lastMediaState.isSpeakerphoneOn);
            checked = lastMediaState.isSpeakerphoneOn;
            Log.i(TAG,"Speaker checked "+checked);
        }
        speaker.setChecked(checked);
        
    }
	
	public interface toggleDialPadListener {
		public void onToggle(boolean isDialPad);
	};

}
