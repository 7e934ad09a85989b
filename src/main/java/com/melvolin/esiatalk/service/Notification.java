/*
 * Posts and cancels the app's status bar notifications through NotificationManager. Each kind has
 * its own fixed id, so a new one replaces the last of the same kind. The call notification carries
 * the SipCallSession as an extra of the call UI action. Missed call and marketing notifications
 * cancel themselves when tapped. cancelAll clears only the register and call ids, while clearAll
 * removes everything the app posted.
 */
package com.melvolin.esiatalk.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.pjsip.SipCallSession;
import com.melvolin.esiatalk.ui.call.CallHome;
import com.melvolin.esiatalk.utils.Constans;

/**
 * Status bar notifications of the calls (ongoing, missed) and of the marketing pushes.
 */
public class Notification {
	private static final int REGISTER_NOTIF_ID = 1;
	/**
	 * The ids are offsets from REGISTER_NOTIF_ID: 1 register, 2 call, 3 missed call, 4 marketing.
	 * They must stay distinct, or one kind would replace another.
	 */
	private static final int CALL_NOTIF_ID = REGISTER_NOTIF_ID + 1;
	private static final int MISSED_CALL_NOTIF_ID = REGISTER_NOTIF_ID + 2;
	private static final int MARKETING_NOTIF_ID = REGISTER_NOTIF_ID + 3;

	private final Context context;
	private final NotificationManager notificationManager;

	public Notification(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void onServiceCreate() {
		// Clears leftover call and register entries at start; missed call and marketing ones stay.
		cancelAll();
	}

	public void onServiceDestroy() {
		cancelAll();
	}

	public void showNotificationForCall(SipCallSession callInfo) {
		Intent intent = new Intent(Constans.ACTION_SIP_CALL_UI);
		intent.putExtra(Constans.EXTRA_CALL_INFO, callInfo);
		// SINGLE_TOP lets a call screen already on top receive the new intent instead of stacking
		// a copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the session
		// delivered on tap is the latest one passed in.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String title = context.getString(callInfo.isIncoming() ? R.string.incoming_call : R.string.incall_in_progress);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(callInfo.isIncoming() ? android.R.drawable.sym_call_incoming : android.R.drawable.sym_call_outgoing)
				.setContentTitle(title)
				.setContentText(callInfo.getRemoteContact())
				.setTicker(title)
				.setWhen(System.currentTimeMillis())
				.setOngoing(true)
				.setContentIntent(contentIntent);
		// setOngoing keeps this entry from being swiped away; it goes only through cancelCalls,
		// cancelAll or clearAll.
		notificationManager.notify(CALL_NOTIF_ID, builder.build());
	}

	public void showNotificationForMissedCall(String number, String when) {
		Intent intent = CallHome.createIntent(context);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String title = context.getString(R.string.missed_call);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(android.R.drawable.sym_call_missed)
				.setContentTitle(title)
				.setContentText(number + " " + when)
				.setTicker(title + " " + number)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		notificationManager.notify(MISSED_CALL_NOTIF_ID, builder.build());
	}

	/**
	 * A marketing message; with a link, tapping it opens the link, and showLink is the text shown
	 * for it.
	 */
	public void notificationForMarketing(String heading, String text, String link, String showLink) {
		Intent intent;
		String body = text;
		if (!TextUtils.isEmpty(link)) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			// With a link, the body gains a second line holding showLink, or the raw link when
			// showLink is empty. For example, text "Sale" with link L and no showLink gives
			// "Sale", a newline, then L.
			body = text + "\n" + (TextUtils.isEmpty(showLink) ? link : showLink);
		} else {
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// Falls back to CallHome when the package has no launch intent.
			if (intent == null) {
				intent = CallHome.createIntent(context);
			}
		}
		// NEW_TASK is needed because the activity is started from the notification, outside any
		// activity task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(heading)
				.setContentText(body)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		notificationManager.notify(MARKETING_NOTIF_ID, builder.build());
	}

	public void cancelRegisters() {
		notificationManager.cancel(REGISTER_NOTIF_ID);
	}

	public void cancelCalls() {
		notificationManager.cancel(CALL_NOTIF_ID);
	}

	/**
	 * Cancels the notifications of the SIP service.
	 */
	public void cancelAll() {
		cancelRegisters();
		cancelCalls();
	}

	/**
	 * Cancels every notification of the app (on logout).
	 */
	public void clearAll() {
		notificationManager.cancelAll();
	}
}
