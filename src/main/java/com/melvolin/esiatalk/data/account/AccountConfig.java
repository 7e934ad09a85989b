/*
 * Holds the account's settings as public static fields and mirrors each one into preferences.
 * Every save method sets the field and writes the same value under its preference key. loadConfig
 * reads all of them back with defaults, and resetConfig writes default values and then calls
 * loadConfig so the fields match the stored state. Screen and registration states are stored as
 * their integer values and turned back into enum constants through lookup maps that the enum
 * constructors fill.
 */
package com.melvolin.esiatalk.data.account;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.RestClientManager;
import com.melvolin.esiatalk.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class AccountConfig {

	public static String TAG = AccountConfig.class.getSimpleName();
	public enum ScreenState {
		/**
		 * Values are stored in preferences as these integers; 999 and 20 lie outside the 0 to 6
		 * run but are looked up the same way.
		 */
		SCREEN_STATE_UPNORMAL(999),

		SCREEN_STATE_INVALID(0),
		SCREEN_STATE_LOGIN(1),
		SCREEN_STATE_SIGNUP(2),
		SCREEN_STATE_INPUT_PIN(3),
		SCREEN_STATE_EULA(4),
		SCREEN_STATE_EPR(5),
		SCREEN_STATE_POPUP_PROMO(6),
		SCREEN_STATE_HOME(20);

		private final int value;

		private ScreenState(int value) {
			this.value = value;
			// Each constant registers itself in the outer class's map when the enum initializes,
			// so get can turn a stored integer back into its constant.
			lookupScreenState.put(value, this);
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns null for a value with no constant, such as 7, and callers then receive that null
		 * as the current state.
		 */
		public static ScreenState get(int code) {
			return lookupScreenState.get(code);
		}
	}

	/**
	 * Keyed by the int values, so two constants sharing a value would leave only the one
	 * constructed later.
	 */
	private static final Map<Integer, ScreenState> lookupScreenState = new HashMap<>();
	/**
	 * Set by saveScreenState and loadConfig; null when the stored value matches no constant.
	 */
	public static ScreenState currentScreenState;

	public enum RegistrationState {
		REGISTRATION_STATE_INIT(0),
		REGISTRATION_STATE_USER_TEMP(1),
		REGISTRATION_STATE_USER_VERIFICATED(2),
		REGISTRATION_STATE_USER_ACTIVATED(3);

		private final int value;

		private RegistrationState(int value) {
			this.value = value;
			lookupRegistrationState.put(value, this);
		}

		public int getValue() {
			return value;
		}

		public static RegistrationState get(int code) {
			return lookupRegistrationState.get(code);
		}
	}

	private static final Map<Integer, RegistrationState> lookupRegistrationState = new HashMap<>();
	public static RegistrationState currentRegistrationState;

	/**
	 * These defaults match loadConfig's fallbacks: 0 for the id, -1 for the state, empty strings
	 * and false flags.
	 */
	public static int accountId = 0;
	public static int accountState = -1;

	public static String accountUsername = "";
	public static String accountPassword = "";
	public static String accountPhoneNumber = "";
	public static String accountName = "";

	public static boolean accountActivated = false;
	public static boolean accountAgreed = false;
	public static boolean accountRegistered = false;

	/**
	 * A null state throws NullPointerException while logging, before anything is stored.
	 */
	public static void saveRegistrationState(RegistrationState newRegistrationState) {
		Log.d(TAG, "saveRegistrationState: " + newRegistrationState.getValue());
		currentRegistrationState = newRegistrationState;
		PreferencesManager.setInt(R.string.account_registration_state_key, newRegistrationState.getValue());
	}

	public static void saveScreenState(ScreenState screenState) {
		Log.d(TAG, "saveScreenState: " + screenState.getValue());
		currentScreenState = screenState;
		PreferencesManager.setInt(R.string.account_screen_state_key, screenState.getValue());
	}

	public static void saveAccountId(int newAccountId) {
		Log.d(TAG, "saveAccountId: " + newAccountId);
		accountId = newAccountId;
		PreferencesManager.setInt(R.string.account_id_key, newAccountId);
	}
	public static void saveAccountUsername(String username) {
		Log.d(TAG, "saveAccountUsername: " + username);
		accountUsername = username;
		PreferencesManager.setString(R.string.account_username_key, username);
	}

	/**
	 * Only the tag is logged, so the password value does not reach the log.
	 */
	public static void saveAccountPassword(String password) {
		Log.d(TAG, "saveAccountPassword");
		accountPassword = password;
		PreferencesManager.setString(R.string.account_password_key, password);
	}

	public static void saveAccountPhoneNumber(String phoneNumber) {
		Log.d(TAG, "saveAccountPhoneNumber: " + phoneNumber);
		accountPhoneNumber = phoneNumber;
		PreferencesManager.setString(R.string.account_phone_number_key, phoneNumber);
	}

	public static void saveAccountName(String name) {
		Log.d(TAG, "saveAccountName: " + name);
		accountName = name;
		PreferencesManager.setString(R.string.account_name_key, name);
	}

	public static void saveIsAccountActivated(boolean activated) {
		Log.d(TAG, "saveIsAccountActivated: " + activated);
		accountActivated = activated;
		PreferencesManager.setBoolean(R.string.account_activated_key, activated);
	}

	public static void saveIsAccountAgreed(boolean agreed) {
		Log.d(TAG, "saveIsAccountAgreed: " + agreed);
		accountAgreed = agreed;
		PreferencesManager.setBoolean(R.string.account_agreed_key, agreed);
	}

	public static void saveIsAccountRegistered(boolean registered) {
		Log.d(TAG, "saveIsAccountRegistered: " + registered);
		accountRegistered = registered;
		PreferencesManager.setBoolean(R.string.account_registered_key, registered);

		// Saving this flag also starts a rate service prefix request, whatever value is saved.
		RestClientManager.getInstance().requestRateServicePrefix();
	}

	public static void saveAccountState(int newAccountState) {
		Log.d(TAG, "saveAccountState: " + newAccountState);
		accountState = newAccountState;
		PreferencesManager.setInt(R.string.account_state_key, newAccountState);
	}

	/**
	 * Reads every field back from preferences; a key never written yields the default given here,
	 * so a fresh install gives id 0, state -1, empty strings, false flags and the enum constants
	 * for code 0.
	 */
	public static void loadConfig() {
		// important values
		accountId = PreferencesManager.getInt(R.string.account_id_key, 0);
		accountUsername = PreferencesManager.getString(R.string.account_username_key, "");
		accountPassword = PreferencesManager.getString(R.string.account_password_key, "");

		// state variables
		accountActivated = PreferencesManager.getBoolean(R.string.account_activated_key, false);
		accountAgreed = PreferencesManager.getBoolean(R.string.account_agreed_key, false);
		accountRegistered = PreferencesManager.getBoolean(R.string.account_registered_key, false);

		// non-important values
		accountPhoneNumber = PreferencesManager.getString(R.string.account_phone_number_key, "");
		accountName = PreferencesManager.getString(R.string.account_name_key, "");

		// The default 0 maps to REGISTRATION_STATE_INIT; a stored value with no constant leaves
		// currentRegistrationState null.
		int registrationState = PreferencesManager.getInt(R.string.account_registration_state_key, 0);
		currentRegistrationState = RegistrationState.get(registrationState);

		int screenState = PreferencesManager.getInt(R.string.account_screen_state_key, 0);
		// The default 0 maps to SCREEN_STATE_INVALID, so an unset screen state reads back as
		// invalid rather than null.
		currentScreenState = ScreenState.get(screenState);

		accountState = PreferencesManager.getInt(R.string.account_state_key, -1);
	}

	/**
	 * Besides the account fields it also clears the session id, avatar, status, prefix hash and
	 * last call, and removes the server, transport and port entries; the session id is written
	 * here, but loadConfig does not reload it into AccountSession.
	 */
	public static void resetConfig() {
		PreferencesManager.setBoolean(R.string.account_activated_key, false);
		PreferencesManager.setBoolean(R.string.account_registered_key, false);
		PreferencesManager.setInt(R.string.account_id_key, 0);
		PreferencesManager.setInt(R.string.account_registration_state_key, 0);
		PreferencesManager.setInt(R.string.account_screen_state_key, 0);
		PreferencesManager.setString(R.string.account_username_key, "");
		PreferencesManager.setString(R.string.account_password_key, "");
		PreferencesManager.setString(R.string.account_phone_number_key, "");
		PreferencesManager.setString(R.string.account_sessionid_key, "");
		PreferencesManager.setString(R.string.account_name_key, "");
		PreferencesManager.setBoolean(R.string.account_activated_key, false);
		PreferencesManager.setBoolean(R.string.account_agreed_key, false);
		PreferencesManager.setBoolean(R.string.account_registered_key, false);
		PreferencesManager.removePreference(R.string.rtsipserver);
		PreferencesManager.removePreference(R.string.transport);
		PreferencesManager.removePreference(R.string.port);
		// Stored as 0, unlike loadConfig's fallback of -1, so after a reset accountState reads 0.
		PreferencesManager.setInt(R.string.account_state_key, 0);
		PreferencesManager.setString(R.string.user_avatar_img, "");
		PreferencesManager.setString(R.string.user_status, "");
		PreferencesManager.setString(R.string.prefix_hash, "");
		PreferencesManager.setString(R.string.last_call_key, "");

		// Reloading copies the written defaults back into the static fields, so callers see the
		// cleared state right away.
		loadConfig();
	}

}
