/*
 * Runs a phone dialer screen. Dialpad keys, hardware keys and the soft keyboard all feed
 * characters into one digits field, and a bound SIP service places the call. The service is bound
 * in onResume and unbound in onDestroy. The connection callbacks set service and isServiceStarted,
 * which placeCallWithOption checks before it calls makeCall. A number passed as the activity's
 * "phone" extra is captured in onCreateView and written into the field on each resume.
 * Text-watcher callbacks keep the dialpad's enabled state and the cursor in step with the field's
 * contents.
 */
package com.melvolin.esiatalk.ui.dialpad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.pjsip.ISipService;
import com.melvolin.esiatalk.service.SipService;
import com.melvolin.esiatalk.utils.DialingFeedback;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.contact.ContactUtils;
import com.melvolin.esiatalk.widgets.Dialpad;

/**
 * Dialer fragment
 */
public class DialerFragment extends Fragment implements
        View.OnClickListener,
        View.OnLongClickListener,
        Dialpad.OnDialKeyListener,
        TextWatcher,
        Dialpad.OnDialActionListener,
        View.OnKeyListener {

    private final static String TAG = DialerFragment.class.getSimpleName();
    /**
     * Bundle key read in onCreateView to restore isDigit, so the stored value is true for digit
     * mode despite the key's name.
     */
    private final static String TEXT_MODE_KEY = "text_mode";

    /**
     * Created only when null in onAttach, so the same instance survives re-attach; resume and
     * pause are paired with attach and detach.
     */
    private DialingFeedback dialFeedback;

    /**
     * Null until onServiceConnected runs; isServiceStarted is set together with it, so it is
     * non-null whenever that flag is true.
     */
    private ISipService service;
    private boolean isServiceStarted;

    /**
     * Set only from a non-empty intent extra, then pushed into the field on each onResume.
     */
    private String phoneNumber;
    private boolean isServiceBounded;
    /**
     * One instance is kept so setTextDialing can remove exactly the watcher it added; a new
     * instance would not match in removeTextChangedListener.
     */
    private PhoneNumberFormattingTextWatcher digitFormater;
    private DigitsEditText digits;
    private Dialpad dialPad;
    /**
     * True means digit mode: the dialpad is shown, the formatter is attached and the cursor is
     * hidden; setTextDialing takes the inverse flag.
     */
    private boolean isDigit = true;

    /**
     * Only these buttons get a long-click listener; button0's long press types a plus sign.
     */
    private final int[] buttonsToLongAttach = {
            R.id.button0,
    };

    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ISipService.Stub.asInterface(binder);
            isServiceStarted = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
            isServiceStarted = false;
        }
    };

    /**
     * Lets the keyboard's Go action place the call the same way the dialpad's call action does.
     */
    private TextView.OnEditorActionListener keyboardActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Catch the "go" keyboard action.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                placeCall();
                // ...and consume this event, so that we don't pass it
                // on to the TextView's default action handler.
                return true;
            }

            // Let the TextView handle other keys normally.
            return false;
        }
    };

    /**
     * Creates a new dialer fragment
     */
    public static DialerFragment newInstance() {
        return new DialerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        digitFormater = new PhoneNumberFormattingTextWatcher();
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent(getActivity(), SipService.class);
        // BIND_AUTO_CREATE starts the service if needed, but the connection arrives
        // asynchronously, so a call attempted before onServiceConnected is not placed.
        getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        isServiceBounded = true;

        try {
            if (phoneNumber != null && !phoneNumber.equals("")){
                // Setting text here fires the TextWatcher, which updates the dialpad's enabled
                // state for the restored number.
                digits.setText(phoneNumber);
            } else {
                // set empty field
                digits.setText("");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding a connection that is not bound throws IllegalArgumentException, so the flag
        // guards against that.
        if (isServiceBounded) {
            try {
                getActivity().unbindService(connection);
                isServiceBounded = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialer_digit, container, false);

        digits = (DigitsEditText) v.findViewById(R.id.digitsText);
        dialPad = (Dialpad) v.findViewById(R.id.dialPad);

        String number = getActivity().getIntent().getStringExtra("phone");
        // A missing or empty extra leaves any earlier phoneNumber untouched.
        if (number != null && !number.equals("")) {
            phoneNumber = number;
        }

        if (savedInstanceState != null) {
            isDigit = savedInstanceState.getBoolean(TEXT_MODE_KEY, isDigit);
        }

        digits.setOnEditorActionListener(keyboardActionListener);
        dialPad.setOnDialKeyListener(this);
        dialPad.setOnDialActionListener(this);
        v.findViewById(R.id.backspace).setOnClickListener(this);
        v.findViewById(R.id.backspace).setOnLongClickListener(this);

        initButtons(v);
        // forceRefresh is needed because isDigit already matches the requested mode, and without
        // it the early return would skip setting up the views.
        setTextDialing(!isDigit, true);
        v.setOnKeyListener(this);

        return v;
    }

    /**
     * Returns early when the mode is unchanged and not forced; e.g. with isDigit true,
     * setTextDialing(false, false) returns, while setTextDialing(true, false) removes the
     * formatter, shows the cursor and hides the dialpad.
     */
    public void setTextDialing(boolean textMode, boolean forceRefresh) {
        if (!forceRefresh && isDigit == !textMode) {
            return;
        }

        isDigit = !textMode;

        if (isDigit) {
            // if in digit mode - clean up the text
            // and use formater
            digits.getText().clear();
            // Clearing before the formatter is attached discards any free text typed in text mode.
            digits.addTextChangedListener(digitFormater);
        } else {
            digits.removeTextChangedListener(digitFormater);
        }

        digits.setCursorVisible(!isDigit);
        digits.setIsDigit(isDigit, true);
        dialPad.setVisibility(isDigit ? View.VISIBLE : View.GONE);
    }

    private void attachButtonListener(View fragmentView, int buttonId, boolean setLong) {
        // A missing button is only logged, so layouts without a listed button still inflate.
        Button b = (Button) fragmentView.findViewById(buttonId);
        if (b == null) {
            Log.w(TAG, "Not found button " + buttonId);
        } else if (setLong) {
            b.setOnLongClickListener(this);
        } else {
            b.setOnClickListener(this);
        }
    }

    /**
     * Puts the caret after the new text, e.g. "123" leaves the selection at 3, so further keys
     * append.
     */
    public void setTextFieldValue(CharSequence text){
        digits.setText(text);
        Editable spannable = digits.getText();
        Selection.setSelection(spannable, spannable.length());
    }

    private void initButtons(View fragmentView) {
        for (int i : buttonsToLongAttach) {
            attachButtonListener(fragmentView, i, true);
        }

        digits.setOnClickListener(this);
        // DialerKeyListener limits typed input to dialable characters.
        digits.setKeyListener(DialerKeyListener.getInstance());
        digits.addTextChangedListener(this);
        digits.setCursorVisible(false);
        // Runs the watcher logic once so the dialpad's enabled state matches the initially empty
        // field.
        afterTextChanged(digits.getText());
    }


    /**
     * Passes a synthetic key-down event through digits.onKeyDown so that the key listener and the
     * formatter handle dialpad input just like hardware keys; no key-up event is sent.
     */
    private void keyPressed(int keyCode) {
        try {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            digits.onKeyDown(keyCode, event);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == digits.getId()){
            // The cursor is shown on tap only when there is text to edit.
            if (digits.length() != 0) {
                digits.setCursorVisible(true);
            }
        }

        if (viewId == R.id.backspace) {
            deleteChar();
        }
    }

    ////////////////////////////
    //Dial pad listener
    ////////////////////////////
    @Override
    public void placeCall() {
        // An empty field is refilled with the last dialled number instead of calling, so a second
        // press places that call.
        if (digits.length() == 0) {
            CharSequence last_dialled = PreferencesManager.getString(R.string.last_call_key, "");
            digits.setText(last_dialled, TextView.BufferType.EDITABLE);
            digits.setSelection(digits.getText().length());
        } else {
            try {
                placeCallWithOption();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void placeVideoCall() {
        // Only logs whether the separator-stripped number is on-net; e.g. "555-1234" is checked as
        // "5551234".
        boolean onnet = ContactUtils.getInstance().isOnnetNumber(PhoneNumberUtils.stripSeparators(digits.getText().toString()));
        Log.d(TAG, "Onnet " + onnet);
    }

    private void placeCallWithOption() throws Exception {
        // The text includes any separators the formatter inserted.
        String toCall = digits.getText().toString();
        if (!TextUtils.isEmpty(toCall)) {
            Log.d(TAG,"isServiceStarted " + isServiceStarted + " make the call " + toCall);

            // The field is cleared when the call is attempted. When the service is not connected
            // yet, the number stays in the field and no call is made.
            if (isServiceStarted) {
                digits.getText().clear();
                try {
                    // makeCall runs only after the field has been cleared, so a RemoteException is
                    // logged and the number is already gone.
                    service.makeCall(toCall);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void deleteChar() {
        // KEYCODE_DEL removes the character before the cursor, as a hardware backspace would.
        keyPressed(KeyEvent.KEYCODE_DEL);
    }

    @Override
    public void deleteAll() {
        // Clearing fires the watcher, which disables the dialpad and hides the cursor in digit
        // mode.
        digits.getText().clear();
    }
    ////////////////////////////

    @Override
    public void onTrigger(int keyCode, int dialTone) {
        // Play the dialpad tone for the pressed key.
        dialFeedback.giveFeedback(dialTone);
        // Do the common stuff when handling the key.
        keyPressed(keyCode);
    }

    /**
     * Forwards hardware keys pressed on the root view into the digits field and reports whether it
     * consumed them.
     */
    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        // onKey fires for the key's up event too; only the down event enters the character.
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            // Returning false leaves up events to default handling.
            return false;
        }
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, i);
        return digits.onKeyDown(i, event);
    }

    @Override
    public boolean onLongClick(View view) {
        final int id = view.getId();
        boolean longClicked = false;

        // The return value tells the view whether the long press was consumed; it is true only for
        // button0.
        if (id == R.id.button0) {
            // Long pressing on 0 key inputs +.
            dialFeedback.hapticFeedback();
            keyPressed(KeyEvent.KEYCODE_PLUS);
            longClicked = true;
        } else {
            if (id == R.id.backspace) {
                deleteAll();
            }
        }

        return longClicked;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Reads the field directly and ignores the parameters, so the state logic is shared with
        // afterTextChanged.
        afterTextChanged(digits.getText());
    }

    @Override
    public void afterTextChanged(Editable editable) {
        final boolean notEmpty = digits.length() != 0;
        // The dialpad's enabled flag follows whether the field has any text.
        dialPad.setEnabled(notEmpty);

        // In text mode the cursor stays visible even when the field is empty.
        if (!notEmpty && isDigit) {
            digits.setCursorVisible(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (dialFeedback == null) {
            // getActivity() is already valid here, since super.onAttach has set the host.
            dialFeedback = new DialingFeedback(getActivity(), false);
        }

        dialFeedback.resume();
    }

    @Override
    public void onDetach() {
        // Pauses the feedback that onAttach resumed, before the fragment loses its activity.
        dialFeedback.pause();
        super.onDetach();
    }

    /**
     * Get text from digit edit
     */
    public String getNumberDialText() {
        // Returns an empty string if called before onCreateView has created the field.
        return digits != null? digits.getText().toString() : "";
    }

    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.add_contact, popup.getMenu());
        popup.show();
        // The listener is set after show but before any user selection can happen; choosing
        // add_contact opens the add-contact screen with the current field text as the number.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.add_contact:
                        Log.i(TAG, "Add Contact");
                        Intent intent = ContactUtils.getInstance().getAddContactIntent(getActivity(), null, digits.getText().toString());
                        startActivity(intent);
                        return true;

                    default:
                        return false;
                }
            }
        });
    }
}
