/*
 * Broadcast receiver that reports a paused chat state: createIntent packs an account and a user
 * into an intent through ActivityIntentBuilder, and onReceive reads both back and passes them,
 * with the intent, to ChatStateExtensionManager.onPaused.
 */
package com.melvolin.esiatalk.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvolin.esiatalk.data.xmpp.extensions.ChatStateExtensionManager;
import com.melvolin.esiatalk.intent.ActivityIntentBuilder;

public class ComposingPaused extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Expects an intent built by createIntent, since the account and user are read back from
        // the extras it set.
        ChatStateExtensionManager.getInstance().onPaused(intent, getAccount(intent), getUser(intent));
    }

    public static Intent createIntent(final Context context, final String account, final String user) {
        return new ActivityIntentBuilder<>(context, ComposingPaused.class)
                .setAccount(account)
                .setUser(user)
                .build();
    }

    private static String getAccount(final Intent intent) {
        return ActivityIntentBuilder.getAccount(intent);
    }

    private static String getUser(final Intent intent) {
        return ActivityIntentBuilder.getUser(intent);
    }
}
