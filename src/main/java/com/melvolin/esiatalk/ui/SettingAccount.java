/*
 * Shows and edits the SIP account settings (server, port, username, password and transport), a
 * debug-mode switch and a registration switch, all inside an alert dialog. onCreateDialog looks up
 * the views and fills them once. onResume binds to SipService, and once connected the remote
 * profile state is fetched and UpdateUIRunnable refills the views; an account-changed broadcast
 * repeats that refresh. Save writes preferences and forwards the account to the service, and the
 * state switch starts or stops registration through the same binding. UpdateUIRunnable writes to
 * the views that onCreateDialog looks up.
 */
package com.melvolin.esiatalk.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.pjsip.ISipService;
import com.melvolin.esiatalk.pjsip.SipProfileState;
import com.melvolin.esiatalk.service.SipService;
import com.melvolin.esiatalk.utils.Constans;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.Utils;

public class SettingAccount extends DialogFragment implements View.OnClickListener{
    private static String TAG = "AtmeAccountSetting";
    private EditText username;
    private EditText password;
    private EditText port ;
    private EditText server ;
    private Switch state ;
    private Spinner transport;
    private Context context;
    /**
     * Latest profile, from the arguments and then from the service; when null, UpdateUIRunnable
     * fills the fields from preferences instead.
     */
    private SipProfileState profileState ;
    private ISipService service;
    /**
     * Set in onResume; onDestroy unbinds and unregisters the receiver only while this is true.
     */
    private boolean mIsBound;

    public static SettingAccount newInstance() {
        SettingAccount f = new SettingAccount();
        // The caller may replace these with its own; onCreate reads them either way.
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity().getApplicationContext();
        // getParcelable returns null for a missing key, so with the empty bundle from newInstance
        // the first fill comes from preferences.
        profileState = getArguments().getParcelable(Constans.EXTRA_PROFILE_STATE);
		// Unregistered in onDestroy, in the same guarded block as the unbind.
		getActivity().registerReceiver(stateReceiver, new IntentFilter(Constans.ACTION_SIP_ACCOUNT_CHANGED));
    }


	@Override
	public void onResume() {
		super.onResume();
		Intent loginIntent = new Intent(getActivity(), SipService.class);
		// BIND_AUTO_CREATE creates the service if needed; mConnection then loads the profile and
		// refreshes the views.
		getActivity().bindService(loginIntent, mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// If unbindService throws, the receiver unregistration after it is skipped, the exception
		// is printed and mIsBound stays true.
		if (mIsBound) {
			try {
				getActivity().unbindService(mConnection);	
				getActivity().unregisterReceiver(stateReceiver);
				mIsBound = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

    private ServiceConnection mConnection = new ServiceConnection() {
      	public void onServiceConnected(ComponentName className, IBinder obj) {
      		service = ISipService.Stub.asInterface(obj);
      		try {
				profileState = service.getSipProfileState();
				// The refresh is queued on the activity's UI thread because it touches views.
				getActivity().runOnUiThread(new UpdateUIRunnable());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
      	}

      	public void onServiceDisconnected(ComponentName className) {
      		service = null;
      		// With service null, onClick reverts toggles, saveAccount skips the remote call and
      		// any later refresh falls back to preferences.
      		profileState = null;
      	}
    };

	private class UpdateUIRunnable implements Runnable {
		public void run() {
			// Reset first so that a missing or inactive profile leaves the switch unchecked with
			// black "Inactive" text.
			state.setText("Inactive");
			state.setChecked(false);
			state.setTextColor(getResources().getColor(R.color.black));
            if (profileState != null) {
				Log.d(TAG, profileState.getStatusCode() + " " + profileState.getExpires() + " active " + profileState.isActive());
                server.setText(profileState.getServer());
				port.setText(profileState.getPort());
				username.setText(profileState.getUsername());
				password.setText(profileState.getPassword());
				state.setChecked(profileState.isActive());
				// Code 200 and active gives green "Registered"; 200 and inactive keeps "Inactive";
				// any other code, e.g. 403, shows the status text in red whether or not the
				// account is active.
				if (profileState.getStatusCode() == 200) {
					if (profileState.isActive()) {
						state.setText("Registered");
						state.setTextColor(getResources().getColor(R.color.holo_green));
					}
                }else {
					state.setText(profileState.getStatusText());
					state.setTextColor(getResources().getColor(R.color.red));
				}
				// The transport is a spinner position, the same form saveAccount stores from
				// getSelectedItemPosition.
				transport.setSelection(profileState.getTransport());
			} else {
                String serv = PreferencesManager.getString(R.string.server,
                        Application.getInstance().getString(R.string.server_default));

                // The server preference only picks the fallback host; a stored rtsipserver value
                // wins in all three branches.
                if (serv.equalsIgnoreCase(RestClientController.STAGING)){
                    server.setText(PreferencesManager.getString(R.string.rtsipserver, "sip-stage.example"));
                }else if(serv.equalsIgnoreCase(RestClientController.DEVELOPMENT)){
                    server.setText(PreferencesManager.getString(R.string.rtsipserver, "sip-dev.example"));
                }else{
                    server.setText(PreferencesManager.getString(R.string.rtsipserver, "sip.example"));
                }

                // stored MDN carries a two-character prefix that is not part of the SIP username
                String mdn = PreferencesManager.getString(R.string.account_username_key, "");
                // For example a ten-character stored value yields its last eight characters.
                if(!TextUtils.isEmpty(mdn))
				    username.setText(mdn.substring(2, mdn.length()));
				password.setText(PreferencesManager.getString(R.string.account_password_key,""));
				port.setText(PreferencesManager.getString(R.string.port, Constans.PORT));
				// Position 2 is used when no transport was saved.
				transport.setSelection(PreferencesManager.getInt(R.string.transport, 2));
			}
		}
    }

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Constans.ACTION_SIP_ACCOUNT_CHANGED)) {
				Log.d(TAG, "onReceive account broadcast");
                // Broadcasts arriving before the service connects are dropped; onServiceConnected
                // loads the state itself.
                if (service != null) {
                    try {
                        profileState = service.getSipProfileState();
                        getActivity().runOnUiThread(new UpdateUIRunnable());
                    } catch (RemoteException e) {
                        Log.e(TAG, "Not able to retrieve update");
                    }
                }
			}
		}
	};

    /**
     * Preferences are written before the remote call, so they stay saved even if the service call
     * fails. The username is not stored here. Without a connected service only the preferences
     * are saved.
     */
    private void saveAccount(String user, String ip, String port, String password, int transport) {
        try {
            PreferencesManager.setString(R.string.port, port);
            PreferencesManager.setString(R.string.rtsipserver, ip);
            PreferencesManager.setInt(R.string.transport, transport);
            PreferencesManager.setString(R.string.account_password_key, password);

            if (service != null) {
                // The service receives the username too, although only the other four values are
                // kept in preferences.
                service.saveAccount(user, ip, port, password, transport);
            }
            // The title changes even when no service is connected.
            getActivity().setTitle(user);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent is passed because the dialog supplies its own container through setView.
        View layout = inflater.inflate(R.layout.account_setting, null);

		builder.setTitle("Account Setting");

        TextView version = (TextView) layout.findViewById(R.id.version);
        // The version resource is a format string filled with the version name and then the
        // version code.
        version.setText(String.format(getString(R.string.version), Utils.getAppVersionName(getActivity()), Utils.getAppVersionCode(getActivity())));

        username = (EditText) layout.findViewById(R.id.username);
        server = (EditText) layout.findViewById(R.id.server);
        port = (EditText) layout.findViewById(R.id.port);
        password = (EditText) layout.findViewById(R.id.password);
        transport = (Spinner) layout.findViewById(R.id.transport);
		CheckBox showpassword = (CheckBox) layout.findViewById(R.id.showpassword);
		Switch debugmode = (Switch) layout.findViewById(R.id.debugmode);
	    state = (Switch) layout.findViewById(R.id.state);
        // onCreateDialog already runs on the UI thread, so this first fill uses the profile from
        // the arguments or preferences before the service connects.
        getActivity().runOnUiThread(new UpdateUIRunnable());

		showpassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if(b) {
					// HideReturnsTransformationMethod shows the password as plain text; unchecking
					// masks it again.
					password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					password.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});

        // A click listener is used instead of a checked-change listener, so setChecked calls made
        // by UpdateUIRunnable do not start or stop SIP.
        state.setOnClickListener(this);

		debugmode.setChecked(PreferencesManager.getBoolean(R.string.debug_state_key, Constans.DEBUG_MODE));
		debugmode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// Written at once; it does not wait for Save.
				PreferencesManager.setBoolean(R.string.debug_state_key, b);

			}
		});

        builder.setView(layout);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Values are read from the views at the moment Save is pressed, with the spinner
                // position as the transport.
                saveAccount(username.getText().toString(), server.getText().toString(), port.getText().toString(),
                        password.getText().toString(), transport.getSelectedItemPosition());
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick");
        // Before the service connects (or after it disconnects) the click is undone: there is no
        // service to start or stop SIP.
        if (service == null) {
            state.setChecked(!state.isChecked());
            return;
        }
        try {
            // The switch has already toggled when the click arrives, so isChecked is the state the
            // user asked for. The orange interim text stays until a later UpdateUIRunnable refresh
            // replaces it.
            if (state.isChecked()) {
                Log.d(TAG, "register");
                service.sipStart(false);
                state.setText("Registering...");
            } else {
                Log.d(TAG, "unregister");
                service.sipStop();
                state.setText("Unregistering...");
            }
            state.setTextColor(getResources().getColor(R.color.holo_orange));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
