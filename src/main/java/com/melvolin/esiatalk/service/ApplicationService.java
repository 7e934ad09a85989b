/*
 * Keeps a started, unbound Android service running and reports its lifecycle to the Application
 * singleton. onCreate publishes the running object in a static field for getInstance. Each start
 * command tells the application it started and asks the system to restart the service if it is
 * killed. Destruction tells the application too.
 */
package com.melvolin.esiatalk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.utils.Log;

public class ApplicationService extends Service {

	private static final String TAG = ApplicationService.class.getSimpleName();

	private static ApplicationService instance;

	/**
	 * Returns null until the system has called onCreate.
	 */
	public static ApplicationService getInstance() {
		return instance;
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, ApplicationService.class);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Application.getInstance().onServiceStarted();
        return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Application.getInstance().onServiceDestroy();
		Log.d(TAG, "onDestroy");
	}
	
}
