/*
 * Coordinates the signed-in account on the app side: loading stored settings at start, holding the
 * fetched Profile, and telling UI listeners about account, session, balance, profile and logout
 * events. Listener notifications are posted to the UI thread through Application and go to every
 * listener registered for the matching interface. Certain server error codes lead to a reset of
 * AccountConfig and AccountSession and a fresh sign-in screen. logout also tears down XMPP state,
 * stored chats, messages and caller rows, and removes the app's entries from the system account
 * store.
 */
package com.melvolin.esiatalk.data.account;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.data.listener.OnInitializedListener;
import com.melvolin.esiatalk.data.listener.OnLoadListener;
import com.melvolin.esiatalk.data.xmpp.chat.ChatManager;
import com.melvolin.esiatalk.data.xmpp.message.MessageManager;
import com.melvolin.esiatalk.data.xmpp.notification.NotificationManager;
import com.melvolin.esiatalk.data.xmpp.sms.SMSManager;
import com.melvolin.esiatalk.model.CallerInfo;
import com.melvolin.esiatalk.model.Profile;
import com.melvolin.esiatalk.service.Notification;
import com.melvolin.esiatalk.ui.listener.OnAccountChangedListener;
import com.melvolin.esiatalk.ui.listener.OnBalanceChangedListener;
import com.melvolin.esiatalk.ui.listener.OnLogoutUIListener;
import com.melvolin.esiatalk.ui.listener.OnProfileChangedListener;
import com.melvolin.esiatalk.ui.listener.OnRequestProfileListener;
import com.melvolin.esiatalk.ui.listener.OnSessionChangedListener;
import com.melvolin.esiatalk.ui.signin.SigninNSignupActivity;
import com.melvolin.esiatalk.utils.Constans;
import com.melvolin.esiatalk.utils.Log;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AccountManager implements OnLoadListener, OnInitializedListener {

    /**
     * Codes passed to onProfileChanged to choose which listener callback runs.
     */
    public static final int   PHOTO_CHANGED = 1;
    public static final int   STATUS_CHANGED = 2;

    private static final String TAG = AccountManager.class.getSimpleName();
    /**
     * Created eagerly; the static block adds it to the Application's managers so it can receive
     * onLoad and onInitialized.
     */
    private static final AccountManager instance = new AccountManager();
    private final Application application;
    /**
     * Set by requestProfile on success and by setProfile; null before the first fetch and after
     * logout.
     */
    private Profile profile;

    public static AccountManager getInstance() {
        return instance;
    }

    static {
        Application.getInstance().addManager(instance);
    }

    private AccountManager() {
        application = Application.getInstance();
    }

    @Override
    public void onLoad() {
        // Config and session are loaded first, then every system account of the app's type is
        // removed, so each start begins with no entry in the system account store.
        AccountConfig.loadConfig();
        AccountSession.loadAccountSession();
        removeAccount();
    }

    /**
     * Reads preferences directly rather than AccountConfig.accountUsername, so it returns whatever
     * was last stored.
     */
    public String getUsername() {
        return PreferencesManager.getString(R.string.account_username_key, "");
    }

    public String getSession(){
        return PreferencesManager.getString(R.string.account_sessionid_key,"");
    }

    public Double getBalance(){
        // Returns 0.0 while no profile is loaded.
        return (profile != null) ? profile.getBalance() : Double.valueOf(0.0);
    }

    @Override
    public void onInitialized() {
        // Posts an account-changed event for a fixed username; onAccountChanged delays delivery by
        // 5000 ms on the UI thread.
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                String username = "sample.user";
                onAccountChanged(username);
            }
        });
    }

    /**
     * Notifies balance listeners when a profile is held and its balance compares unequal with !=
     * to the given one, then returns the held profile, which is null when none is set.
     */
    public Profile saveProfile(String name,
            String email,
            String address,
            String alternateNumber,
            String occupation,
            String gender,
            String identityType,
            String identityNumber,
            Double balance){
        if(profile!=null) {
            if(profile.getBalance()!=balance)
                onBalanceChanged(balance);
        }
        return profile;
    }

    public void setProfile(Profile p){
        this.profile = p;
    }

    public Profile getProfile(){
        return profile;
    }

    /**
     * Listeners get the username 5000 ms later on the UI thread; each registered
     * OnAccountChangedListener is called once per event.
     */
    public void onAccountChanged(final String username) {
        Application.getInstance().runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                for (OnAccountChangedListener accountListener : Application.getInstance()
                        .getUIListeners(OnAccountChangedListener.class)) {
                    accountListener.onAccountsChanged(username);
                }
            }
        }, 5000);
    }

    /**
     * Returns false for 95005 (handled as expired) and 95003 (handled as changed) after starting
     * the sign-out flow; any other code, including 0, returns true with no side effects.
     */
    public boolean isSessionAvailable(int errorCode) {
        boolean isValid = true;

        if (errorCode == 95005) {
            isValid = false;
            onSessionChanged(AccountSession.Status.expired);
        } else if (errorCode == 95003) {
            isValid = false;
            onSessionChanged(AccountSession.Status.changed);
        }

        return isValid;
    }

    private void onSessionChanged(final AccountSession.Status status) {
        // Both statuses take the same path; available does nothing here.
        if (status == AccountSession.Status.changed || status == AccountSession.Status.expired) {
            AccountConfig.resetConfig();
            AccountSession.clearAccountSession();

            Intent intent = SigninNSignupActivity.createIntent(Application.getInstance().getBaseContext());
            // The activity is started from the application context, which requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Application.getInstance().startActivity(intent);

            // Listeners are told after the sign-in screen is requested, on the UI thread.
            Application.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (OnSessionChangedListener sessionListener : Application.getInstance()
                            .getUIListeners(OnSessionChangedListener.class)) {
                        sessionListener.onSessionChanged(status);
                    }
                }
            });
        }
    }

    /**
     * Public entry point for other code to push a new balance to UI listeners.
     */
    public void balanceChanged(Double balance){
        onBalanceChanged(balance);
    }

    private void onBalanceChanged(final Double balance) {
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (OnBalanceChangedListener balanceListener : Application.getInstance()
                        .getUIListeners(OnBalanceChangedListener.class)) {
                    balanceListener.onBalanceChanged(balance);
                }
            }
        });
    }

    public void statusChanged(){
        onProfileChanged(STATUS_CHANGED);
    }

    public void photoChanged(){
        onProfileChanged(PHOTO_CHANGED);
    }

    /**
     * Each OnProfileChangedListener gets onPhotoChanged for PHOTO_CHANGED, onStatusChanged for
     * STATUS_CHANGED, and nothing for any other value.
     */
    private void onProfileChanged(final int changed ) {
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (OnProfileChangedListener listener : Application.getInstance()
                        .getUIListeners(OnProfileChangedListener.class)) {
                    if(changed==PHOTO_CHANGED)
                        listener.onPhotoChanged();
                    else if(changed== STATUS_CHANGED)
                        listener.onStatusChanged();
                }
            }
        });
    }

    /**
     * Runs on the caller's thread except for the listener callbacks, which are posted to the UI
     * thread; requestProfile calls it for its logout error codes.
     */
    public void logout(){
        NotificationManager.getInstance().onClearNotifications();
        com.melvolin.esiatalk.data.xmpp.account.AccountManager xmppAccountManager = com.melvolin.esiatalk.data.xmpp.account.AccountManager.getInstance();
        // The connection is closed before the stored inbox, messages, SMS and XMPP accounts are
        // deleted.
        xmppAccountManager.disconnect();
        ChatManager.getInstance().removesAllInbox();
        MessageManager.getInstance().removesAllMessages();
        SMSManager.getInstance().removesAllMessagesSms();
        xmppAccountManager.removesAllAccount();
        AccountConfig.resetConfig();
        AccountSession.clearAccountSession();
        AccountManager.getInstance().setProfile(null);
        // All CallerInfo rows are loaded, then deleted one by one inside a single transaction so
        // they commit together; an exception skips setTransactionSuccessful, and endTransaction in
        // finally rolls the deletes back.
        List<CallerInfo> list = new Select().from(CallerInfo.class).execute();
        ActiveAndroid.beginTransaction();
        try {
            for (CallerInfo i : list) {
                i.delete();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        Notification notification = new Notification(application.getApplicationContext());
        notification.clearAll();
        Intent intent = SigninNSignupActivity.createIntent(Application.getInstance().getBaseContext());
        // CLEAR_TOP with NEW_TASK removes activities above an existing sign-in screen instead of
        // stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Application.getInstance().startActivity(intent);

        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (OnLogoutUIListener listener : Application.getInstance().getUIListeners(OnLogoutUIListener.class))
                    listener.logout();
            }
        });
        // Runs last, after the listeners are scheduled, so the system account entries are gone
        // once logout returns.
        removeAccount();
    }

    private void removeAccount(){
        android.accounts.AccountManager accMgr = (android.accounts.AccountManager)Application.getInstance().getSystemService(Context.ACCOUNT_SERVICE);
        // Null callback and handler: each removal runs in the background and its result is not
        // checked.
        final Account[] accounts = accMgr.getAccountsByType(Constans.ACCOUNT_TYPE);
        for (int i = 0; i < accounts.length; i++)
            accMgr.removeAccount(accounts[i], null, null);
    }

    /**
     * Sends mdn and session_id from preferences. On success it stores the Profile and calls
     * onComplete; other server error codes and parse failures call onError with a message;
     * transport errors call onError with a mapped text.
     */
    public void requestProfile(final Activity activity , final OnRequestProfileListener listener){
        final Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){

            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    Log.d(TAG, response.toString());
                    String error_message = "";
                    try {
                        // A missing or null ecode counts as 0; the value is read as a string and
                        // parsed, so a non-numeric ecode throws and its exception message becomes
                        // the error.
                        int ecode = (!response.isNull("ecode")) ? Integer.parseInt(response.getString("ecode")) : 0 ;
                        if (ecode == 0) {
                            // getString returns a nested object as JSON text, which Gson then maps
                            // onto Profile.
                            String data = response.getString("data");
                            Gson gson = new Gson();
                            Profile profile = gson.fromJson(data, Profile.class);
                            AccountManager.getInstance().setProfile(profile);
                            listener.onComplete(profile);
                        }else if (ecode == 94007 || ecode == 95003 || ecode == 95005){
                            // The account or its session is gone: logout ends it and opens the
                            // sign-in screen once. Other codes only report the server's message.
                            Application.getInstance().cancelAllRequest();
                            AccountManager.getInstance().logout();
                        }else{
                            // A missing emsg throws, and the exception text is used instead.
                            error_message = response.getString("emsg");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        // Keeps the earlier message when the exception carries none.
                        error_message = (e.getMessage() != null) ? e.getMessage() : error_message;
                    }finally {
                        // onError fires only with a non-empty message, so the success and logout
                        // branches report nothing here.
                        if (error_message.length() != 0)
                            listener.onError(error_message);
                    }
                }
            }
        };

        final Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Fallback when the error is none of the known network types and has no message.
                String messageError = "Unknown Error!";
                if (error instanceof TimeoutError) {
                    messageError = Application.getInstance().getString(R.string.error_timeout);
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    messageError = Application.getInstance().getString(R.string.error_no_connection);
                } else if (error.getMessage() != null) {
                    messageError = error.getMessage();
                }
                listener.onError(messageError);
            }
        };

        String mdn = PreferencesManager.getString(R.string.account_username_key,"");
        String sid = PreferencesManager.getString(R.string.account_sessionid_key,"");
        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String,String>builder().put("mdn", mdn)
                .put("session_id", sid);

        Map<String, String> params = builder.build();
        // Sent when either value is present; with both empty no request is made and neither
        // callback runs.
        if (!mdn.equals("") || !sid.equals(""))
            RestClientController.getInstance().profile(TAG, success, error, params);
    }

    public void addAccount(Activity activity, String accountType, String authTokenType) {
        Log.d(TAG, "addAccount");
        // Passing the activity lets the system start the authenticator's own screens for the given
        // account and token types.
        android.accounts.AccountManager.get(activity).addAccount(accountType, authTokenType, null, null,
                activity, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // getResult throws if the flow was cancelled or failed; such errors
                            // are only printed and are not reported to the caller.
                            future.getResult();
                            Log.i(TAG, "Account was created");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
    }

}
