/*
 * Runs a bound, sticky Android service that owns the SIP stack wrapper and sends nearly all stack
 * work to one shared background handler thread. Binder calls wrap their work in SipRunnable
 * objects and post them through getExecutor(), which holds a wake lock for each task until it
 * finishes; ReturnRunnable lets a caller block on a semaphore until the task returns its result.
 * Starting the stack loads it on demand, starts it, adds the account, registers receivers and arms
 * a registration timer. If that timer fires with no current call, an incoming session is saved as
 * a missed call and the stack is finalized. Stopping releases the CPU and Wi-Fi locks, receivers
 * and timer only when the stack reports that it stopped.
 */
package com.melvolin.esiatalk.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.widget.Toast;

import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.listener.OnSipAccountRegisteredListener;
import com.melvolin.esiatalk.model.CallerInfo;
import com.melvolin.esiatalk.pjsip.ISipService;
import com.melvolin.esiatalk.pjsip.MediaState;
import com.melvolin.esiatalk.pjsip.PjSipService;
import com.melvolin.esiatalk.pjsip.SipCallSession;
import com.melvolin.esiatalk.pjsip.SipProfileState;
import com.melvolin.esiatalk.pjsip.UAStateReceiver;
import com.melvolin.esiatalk.service.receiver.DynamicReceiver;
import com.melvolin.esiatalk.utils.CallTone;
import com.melvolin.esiatalk.utils.Compatibility;
import com.melvolin.esiatalk.utils.Constans;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.StringUtils;
import com.melvolin.esiatalk.utils.Utils;
import com.melvolin.esiatalk.utils.contact.ContactUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class SipService extends Service {
	private static final String THIS_FILE = "SipService";
	/**
	 * The only `what` code that ServiceHandler acts on; messages with any other code are ignored.
	 */
	private static final int TOAST_MESSAGE = 0;
	
	
	/**
	 * Created in onCreate; FinalizeDestroyRunnable cancels all of its notifications once the stack
	 * has stopped.
	 */
	public Notification notification;
	public boolean supportMultipleCalls = false;
	private DynamicReceiver deviceStateReceiver;
	private AccountStatusContentObserver statusObserver = null;


	
	
	/**
	 * Holds the result of the last addAccounts run; updateRegistrationsState reads it to decide
	 * whether to take or release the locks.
	 */
	private boolean hasSomeActiveAccount = false;


    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
	private List<ComponentName> activitiesForOutgoing = new ArrayList<ComponentName>();
	/**
	 * Components named by the defer broadcast; deferUnregisterForOutgoing adds each one at most
	 * once.
	 */
	private List<ComponentName> deferedUnregisterForOutgoing = new ArrayList<ComponentName>();

	public CallTone setupTone;
	/**
	 * Built when the service object is constructed, so it is tied to that thread's looper, and
	 * toasts are shown there.
	 */
	private Handler serviceHandler = new ServiceHandler(this);
	private SipWakeLock sipWakeLock;
	

	/**
	 * Static, so every SipServiceExecutor, including the one recreated after mExecutor is cleared,
	 * posts to the same single thread, and tasks from old and new executors run one at a time.
	 */
	private static HandlerThread executorThread;
	private SipServiceExecutor mExecutor;
	private BroadcastReceiver serviceReceiver;
	
	/**
	 * Replaced by startRegTimer on each successful start; stopRegTimer cancels it and sets it to
	 * null.
	 */
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Tied to the looper of the constructing thread; the Timer thread posts the expiry check here
	 * instead of running it on the Timer thread.
	 */
	private Handler timer_handler = new Handler();
	
	
	// Flag to know if we release resources or not
	private boolean holdResources = false;
	
	//pjsip service
	private PjSipService pjService;
	/**
	 * Set by sipStart from the caller and cleared by makeCall; it is passed to the stack start and
	 * account add, and it decides whether timer expiry records a missed call.
	 */
	private boolean isIncoming=false;
	/**
	 * Recomputed by makeCall from the dialled number and passed to addAccount; it stays true until
	 * the first outgoing call.
	 */
	private boolean isOnnet=true;
	
	
	// ------
	// Inner classes for specific background job
	// needed since we want service context for all of this
	// ------
	/**
	 * Handler to notify system of problems through ui
	 * This handler should be called from the service main thread to display
	 * toasts
	 */
	private static class ServiceHandler extends Handler {
		
		/**
		 * A weak reference, so queued toast messages do not keep a destroyed service alive; once
		 * the service is collected, messages are dropped.
		 */
		WeakReference<SipService> s;
		
		public ServiceHandler(SipService sipService) {
			s = new WeakReference<SipService>(sipService);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SipService sipService = s.get();
			if (sipService != null && msg.what == TOAST_MESSAGE) {
				// A nonzero arg1 is taken as a string resource id; otherwise obj must be a String.
				// notifyUserOfMessage leaves arg1 at 0, so its text is used.
				if (msg.arg1 != 0) {
					Toast.makeText(sipService, msg.arg1, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(sipService, (String) msg.obj, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Internal runnable for main processing of service starting runnable
	 */
	class StartRunnable extends SipRunnable {
		@Override
		protected void doRun() throws SameThreadException {
			startSipStack();	
		}
	}

	/**
	 * Internal runnable for main processing of service stopping runnable
	 */
	class DestroyRunnable extends SipRunnable {
		@Override
		protected void doRun() throws SameThreadException {
			Log.d(THIS_FILE, "DestroyRunnable");
			// stopSelf is called only when the stack confirmed it stopped; otherwise the service
			// keeps running.
			if (stopSipStack()) {
				stopSelf();
			}
		}
	}


	/**
	 * Internal runnable for cleanup of service
	 */
	public class FinalizeDestroyRunnable extends SipRunnable {
		@Override
		protected void doRun() throws SameThreadException {
			// After this, the next getExecutor() call builds a fresh executor on the same static
			// thread, which is where the retry below is posted.
			mExecutor = null;
			
			Log.d(THIS_FILE, "FinalizeDestroyRunnable");
			
			
			// Ensure wake lock has been released
			sipWakeLock.reset();
			if (stopSipStack()) {
				setupTone.stopTone();
				notification.cancelAll();
				
			
			} else {
				Log.e(THIS_FILE, "Somebody has stopped the service while there is an ongoing call !!!");
				// If stop sip stack failed, we prevent the service from
				// stopping
				getExecutor().execute(new FinalizeDestroyRunnable());
			}
            Log.i(THIS_FILE, "--- SIP SERVICE DESTROYED ---");
		}
	}

	
	/**
	 * Super class for runnable on sip stack. Enables to mark method when they
	 * have to be run on sip thread
	 */
	public static abstract class SipRunnable implements Runnable {
		
		@Override
		public void run() {
			// Only SameThreadException is caught here; any other exception reaches the catch-all
			// in SipServiceExecutor.executeInternal.
			try {
				doRun();
			} catch (SameThreadException e) {
				Log.e(THIS_FILE, "Not done from same thread");
			}
		}
		
		protected abstract void doRun() throws SameThreadException;
	}

	/**
	 * An executor that uses wakelock to prevent the cpu to sleep while working.
	 */
	public static class SipServiceExecutor extends Handler {
        WeakReference<SipService> handlerService;

		SipServiceExecutor(SipService s) {
			super(createLooper());
            handlerService = new WeakReference<SipService>(s);
		}

		/**
		 * The wake lock is taken for this task before it is queued, so the CPU stays awake between
		 * posting and running; executeInternal releases it. If the service has been collected, the
		 * task is still posted but without a lock.
		 */
		public void execute(Runnable task) {
            SipService s = handlerService.get();
            if (s != null) {
                s.sipWakeLock.acquire(task);
            }
			// The `what` value is not checked; handleMessage dispatches only on whether obj is a
			// Runnable.
			Message.obtain(this, 0/* don't care */, task).sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof Runnable) {
				executeInternal((Runnable) msg.obj);
			} else {
				Log.w(THIS_FILE, "can't handle msg: " + msg);
			}
		}

		/**
		 * Catching Throwable keeps one failing task from killing the shared looper thread, and the
		 * finally block matches every acquire in execute with a release.
		 */
		private void executeInternal(Runnable task) {
			try {
				task.run();
			} catch (Throwable t) {
				Log.e(THIS_FILE, "run task: " + task, t);
			} finally {
                SipService s = handlerService.get();
                if(s != null){
                    s.sipWakeLock.release(task);
                }
			}
		}
	}

	/**
	 * Thrown when executing something that must lbe launched from sip thread
	 */
	public class SameThreadException extends Exception {
		
		private static final long serialVersionUID = -905639124232613768L;
		
		public SameThreadException() {
			super("Should be launched from a single worker thread");
		}
	}
	
	/**
	 * Class that defers its real execution to sip thread.
	 * Enble to have a sync access to processing done util the end of the sync call.
	 */
	public abstract class ReturnRunnable extends SipRunnable{

		protected abstract Object runWithReturn() throws SameThreadException;
		
		// Result holders
		private Semaphore runSemaphore = new Semaphore(0);
		private Object resultObject;
		
		/**
		 * Get result from runnable
		 * @return result of runWithReturn
		 */
		public Object getResult(){
			try {
				// Must be called from a thread other than the executor's, because the result is
				// produced there. If interrupted, it returns whatever resultObject holds at that
				// moment, which is null if the task has not run.
				runSemaphore.acquire();
			} catch (InterruptedException e) {
				Log.e(THIS_FILE, "Can't acquire run semaphore... problem...");			
			}
			return resultObject;			
		}
		
		/**
		 * Set result of runnable
		 * @param obj result of runWithReturn
		 */
		private void setResult(Object obj){
			// The result is stored before the permit is released; the release/acquire pair makes
			// the value visible to the thread waiting in getResult.
			resultObject = obj;
			runSemaphore.release();
		}
		
		@Override
		public void doRun() throws SameThreadException{
			setResult(runWithReturn());
		}
		
	}
	
	/**
	 * Create executor thread
	 */
	private static Looper createLooper() {
		// The thread is started once and its looper is reused by every executor;
		// HandlerThread.getLooper waits until that looper is ready.
		if (executorThread == null) {
            Log.d(THIS_FILE, "Creating new handler thread");
			executorThread = new HandlerThread("SipService.Executor");
			executorThread.start();
		}
		return executorThread.getLooper();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Must exist before any execute call, since execute takes this lock for every task.
		sipWakeLock = new SipWakeLock(powerManager);
		notification = new Notification(this);
		notification.onServiceCreate();
		setupTone = new CallTone(this);
		registerServiceBroadcasts();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(THIS_FILE, "Destroying SIP Service");
		// Receivers are removed right away, while the stack shutdown itself runs later on the
		// executor thread, after onDestroy has returned.
		unregisterBroadcasts();
		unregisterServiceBroadcasts();
    	notification.onServiceDestroy();
		getExecutor().execute(new FinalizeDestroyRunnable());
	}
	
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the start
		// intent itself is ignored.
		return START_STICKY;
	}

	/**
	 * Service binder to give access direct access to the service.
	 * This implementation adds some security level before call.
	 */
	private final ISipService.Stub mBinder = new ISipService.Stub() {
		


		public void setMicrophoneMute(boolean on) throws RemoteException {
			SipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
			getExecutor().execute(new SipRunnable() {
				@Override
				protected void doRun() throws SameThreadException {
					pjService.setMicrophoneMute(on);
				}
			});
		}
		
		public void setSpeakerphoneOn(final boolean on) throws RemoteException {
			Log.i(THIS_FILE,"setSpeakerphoneOn "+on);
			SipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
			getExecutor().execute(new SipRunnable() {
				@Override
				protected void doRun() throws SameThreadException {
					pjService.setSpeakerphoneOn(on);
				}
			});
		}
		
		public void adjustVolume(SipCallSession callInfo, int direction, int flags) throws RemoteException{
			SipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
			// Runs directly on the binder thread without the executor, and does nothing while the
			// stack or its media manager is absent.
			if (pjService != null && pjService.mediaManager != null) {
				boolean incallVolChanged = true;
				
				// An incoming call that is not yet confirmed is still ringing, so any volume key
				// only silences the ringer; for example, volume up during ringing calls
				// silenceRinger.
				if (callInfo.isIncoming() && callInfo.isBeforeConfirmed()) {
				    incallVolChanged = false;
				}
				
				if (incallVolChanged) {
				    // On a confirmed or outgoing call, direction 0 is treated as mute; any other
				    // value adjusts the in-call stream chosen by the Bluetooth preference.
				    if(direction == 0) { //mute
				         pjService.silenceRinger();
				    } else {
					pjService.adjustStreamVolume(Compatibility.getInCallStream(pjService.mediaManager
							.doesUserWantBluetooth()), direction, flags);
				    }
				} else {
					pjService.silenceRinger();
				}
			}
		}


        public void sendGCMTokenToBackend(String token) throws RemoteException{
        }


		@Override
		public MediaState getCurrentMediaState() throws RemoteException {
			SipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
			// A default MediaState is returned when no stack is loaded, so callers never receive
			// null.
			MediaState ms = new MediaState();
			if (pjService != null && pjService.mediaManager != null) {
				ms = pjService.mediaManager.getMediaState();
			}
			return ms;
		}

		@Override
		public int getVersion() throws RemoteException {
		    return Utils.getAppVersionCode(getBaseContext());
		}



		//pjsip
		@Override
		public void sipStart(boolean incoming) throws RemoteException {
			// Written on the binder thread before posting; StartRunnable reads it later on the
			// executor thread.
			isIncoming=incoming;
			getExecutor().execute(new StartRunnable());
		}
		
		@Override
		public void sipStop() throws RemoteException {
			// Posts the full finalization rather than DestroyRunnable, so the stack is torn down
			// without calling stopSelf.
			getExecutor().execute(new FinalizeDestroyRunnable());
		}
		

		@Override
		public SipProfileState getSipProfileState() throws RemoteException {
			SipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
			SipProfileState ret = null;
			
			// Returns null when the stack wrapper was never created.
			if (pjService != null) {
			    //Use latest value to return
			    ReturnRunnable action = new ReturnRunnable () {
                    @Override
                    protected Object runWithReturn() throws SameThreadException {
                        return pjService.getProfileState();
                    }
			    };
				getExecutor().execute(action);
				
				//Wait for sync return finished
				ret = (SipProfileState) action.getResult();
			}
			return ret;
		}


		@Override
		public SipCallSession[] getCalls() throws RemoteException {
			SipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);

			if (pjService != null) {
				// Read directly on the binder thread; an empty array, never null, is returned when
				// no stack exists.
				return pjService.getCalls();
			}
			return new SipCallSession[0];
		}
		
		
		@Override
		public void makeCall(final String number) throws RemoteException {
			isIncoming=false;

			SipService.this.enforceCallingOrSelfPermission("android.permission.USE_SIP", null);
			
			// Starting the service keeps it alive after clients unbind.
			startService(new Intent(SipService.this, SipService.class));
			
			// When offline, a toast is queued and nothing is loaded or dialled.
			if (!Utils.isNetworkOnline(SipService.this)) {
                notifyUserOfMessage(getString(R.string.no_network));
                return;
            }

            if (pjService == null) {
                Log.e(THIS_FILE, "Can't place call if service not started");
                if(!loadStack()){
                    Log.e(THIS_FILE, "Unable to load SIP stack !! ");
                    return;
                }
            }
            // A stack that is already created is taken as a previous call still being released:
            // only a toast is shown and nothing is dialled.
            if(pjService.isCreated()) {
                Toast.makeText(getBaseContext(),"Releasing call... please wait",Toast.LENGTH_LONG).show();
            } else {
                Log.d(THIS_FILE, "Make call " + number);
				getExecutor().execute(new SipRunnable() {
					@Override
					protected void doRun() throws SameThreadException {
						// Separators are removed before dialling, e.g. "555-123 4567" becomes
						// "5551234567".
						final String numberToCall = PhoneNumberUtils.stripSeparators(number);
						// Computed before startSipStack because addAccounts passes this flag to
						// addAccount.
						isOnnet = ContactUtils.getInstance().isOnnetNumber(numberToCall);
						isIncoming=false;

                        // After a successful start, dialling waits for the registration callback;
                        // if the start fails but the stack is already created, the call is placed
                        // at once.
                        if(startSipStack()){
                            // Place the call once the account is registered
                            pjService.userAgentReceiver.setRegisteredListener(new OnSipAccountRegisteredListener() {
                                @Override
                                public void onRegistered() {
                                    Log.d(THIS_FILE, "Account onRegistered");
                                    try {
                                        pjService.makeCall(numberToCall, -1);
                                    } catch (SameThreadException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onUnRegistered() {
                                    Log.d(THIS_FILE, "Account onUnregistered");
                                }
                            });
                        }else if(pjService.isCreated()){



                            pjService.makeCall(numberToCall, -1);

                        }
						// Runs on every path, including when neither a start nor a dial happened.
						pjService.launchCallHandler(numberToCall);
					}
				});
			}
		}
		
		@Override
		public void saveAccount(final String user,final String ip,final String port,final String password,final int transport) throws RemoteException {
			getExecutor().execute(new SipRunnable() {
				@Override
				protected void doRun() throws SameThreadException {
					// Does nothing when no stack is loaded; the account change is not remembered
					// for a later start.
					if (pjService == null) {
						return;
					}
					Log.i(THIS_FILE,"User "+user +" ip "+ip+ " port "+ port+ " trasnport "+transport);
					pjService.modifyAccount(user,ip,port,password,transport);
					
				}
			});
			
		}

		public void dialDtmf(final int code) throws RemoteException {
			getExecutor().execute(new SipRunnable() {
				@Override
				protected void doRun() throws SameThreadException {
					pjService.dialDtmf(code);
				}
			});
		}

		public void holdCall() throws RemoteException {
			getExecutor().execute(new SipRunnable() {
				@Override
				protected void doRun() throws SameThreadException {
					pjService.setHold();
				}
			});
		}

		public void unHoldCall() throws RemoteException {
			getExecutor().execute(new SipRunnable() {
				@Override
				protected void doRun() throws SameThreadException {
					pjService.unHold();
				}
			});

		}

		public void muteCall(final int mute) throws RemoteException {
			getExecutor().execute(new SipRunnable() {
				@Override
				protected void doRun() throws SameThreadException {
					// Stops any playing setup tone before the mute state changes.
					setupTone.stopTone();
					pjService.setMute(mute);


				}
			});
		}
        /**
        * Accept an incoming call.
         */
		public void acceptCall() throws RemoteException {
			getExecutor().execute(new SipRunnable() {
				@Override
				protected void doRun() throws SameThreadException {
					// Cancelling the timer first keeps its expiry from recording a missed call or
					// finalizing the stack while the accepted call is being set up.
					stopRegTimer();
					pjService.acceptCall();
				}
			});
		}
		@Override
		public boolean hangupCall() throws RemoteException {
			// The tone is stopped on the binder thread right away, before the hang-up task is
			// queued.
			setupTone.stopTone();
			ReturnRunnable action = new ReturnRunnable () {

				@Override
				protected Object runWithReturn()
						throws SameThreadException {
					Log.i(THIS_FILE,"HangUpCall");
					return pjService.hangUp();
				}
				
			};
			getExecutor().execute(action);
			
			// The result of pjService.hangUp is not waited for; callers get true as soon as the
			// task is queued.
			return true;
		}

		
	
		
		public void setBluetoothOn(final boolean on) throws RemoteException {
			getExecutor().execute(new SipRunnable() {
				@Override
				protected void doRun() throws SameThreadException {
					pjService.setBluetoothOn(on);
				}
			});
		}

		public void stopSetupTone() throws RemoteException {
			setupTone.stopTone();

		}
		@Override
		public void setRegistration(final boolean state) throws RemoteException {
			getExecutor().execute(new SipRunnable() {
				@Override
				protected void doRun() throws SameThreadException {
					try {
						// Exceptions from the account call are printed here, so they never reach
						// the executor's catch-all.
						pjService.account.setRegistration(state);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

	};

	/**
	 * Start the sip stack according to current settings. Is called from the
	 * thread executor.
	 */
	private boolean startSipStack() throws SameThreadException {
		boolean started = false;
		
		Log.d(THIS_FILE, "Start was asked and we should actually start now");
		if (pjService == null) {
		    Log.d(THIS_FILE, "Start was asked and pjService in not there");
		    // The wrapper is created and its native stack loaded only on first use; a failed load
		    // leaves started false.
		    if(!loadStack()){
		        Log.e(THIS_FILE, "Unable to load SIP stack !! ");
		        return false;
		    }
		}

		Log.d(THIS_FILE, "Ask pjservice to start itself");
		// Receivers, accounts and the timer are set up only after a successful start. addAccounts
		// must come before startRegTimer, which reads the account's registration config.
		if (pjService.sipStart(isIncoming)) {
			Log.i(THIS_FILE,"Sip Started is done");
			registerBroadcasts();
			addAccounts();
			startRegTimer();
			started = true;
		} 
		return started;
	}

	/**
	 * Reset sip stack so that it can take into account new preferences set.
	 * Is called in sip service thread
	 */
	public void restartSipStack() throws SameThreadException {
		Log.d(THIS_FILE, "restartSipStack");
		// A restart happens only if the stop succeeded; otherwise the running stack is left as it
		// is.
		if (stopSipStack()) {
			startSipStack();
		} else {
			Log.e(THIS_FILE, "Can't stop ... so do not restart ! ");
		}
	}

	/**
	 * Stop sip stack properly to ensures all interface of sip stack are closed.
	 * Is called in sip service thread
	 * 
	 * @return true if we are sure the sip stack has been closed
	 */
	public boolean stopSipStack() throws SameThreadException {
		Log.d(THIS_FILE, "Stop sip stack");

		boolean canStop = true;
		if (pjService != null) {
			try
			{
				// A fixed one-second pause on the executor thread, so every queued task waits
				// behind it before sipStop is called.
				Thread.sleep(1000);
			}
			catch (InterruptedException ie)
			{
				ie.printStackTrace();
			}
			// canStop stays true when there is no stack, so cleanup still runs.
			canStop &= pjService.sipStop();
		}

		// When the stop fails, the locks, receivers and timer are all kept.
		if(canStop) {
			unregisterBroadcasts();
			releaseResources();
			stopRegTimer();
			setupTone.stopTone();
		}
		return canStop;
	}
	
	
	/**
	 * Synchronized with releaseResources. holdResources makes repeated calls do nothing until the
	 * locks are released again.
	 */
	private synchronized void acquireResources() {
		if (!holdResources) {
		    if(Constans.USE_PARTIAL_WAKE_LOCK) {
		        PowerManager pman = (PowerManager) getSystemService(Context.POWER_SERVICE);
		        if(wakeLock == null) {
		            wakeLock = pman.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK , "com.csipsimple.SipService");
		            // Not reference-counted, so a single release frees the lock however many times
		            // it was acquired.
		            wakeLock.setReferenceCounted(false);
		        }
		        
		   
		        if (wakeLock != null && !wakeLock.isHeld()) {
		            wakeLock.acquire();
		        }
		    }

			// Wifi lock management
			WifiManager wman = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if(wifiLock == null) {

			    int lockType = WifiManager.WIFI_MODE_FULL;
			    // On API level 9 and above, the high-performance Wi-Fi mode is requested.
			    if(Compatibility.isCompatible(9)) {
			    	lockType = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
			    }
			    wifiLock = wman.createWifiLock(lockType, "com.melvolin.atmepoc.SipService");
			    wifiLock.setReferenceCounted(false);
			}
			if (!wifiLock.isHeld() ) {
				WifiInfo winfo = wman.getConnectionInfo();
				if(winfo != null) {
					NetworkInfo.DetailedState dstate = WifiInfo.getDetailedStateOf(winfo.getSupplicantState());

					// The Wi-Fi lock is taken only while the supplicant is getting an address or
					// is connected. holdResources is still set to true otherwise, so a later Wi-Fi
					// connection does not take the lock until the resources are released and
					// acquired again.
					if (dstate == NetworkInfo.DetailedState.OBTAINING_IPADDR
							|| dstate == NetworkInfo.DetailedState.CONNECTED) {
						if (!wifiLock.isHeld()) {
							wifiLock.acquire();
						}
					}
				}
			}
			holdResources = true;
		}
	}

	private synchronized void releaseResources() {
	    Log.d(THIS_FILE, "releaseResources");
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
		holdResources = false;
	}
	
	
	public void cleanStop() {
		Log.d(THIS_FILE, "cleanStop");
		// DestroyRunnable may call stopSelf, unlike sipStop and stopSip, which only finalize.
		getExecutor().execute(new SipService.DestroyRunnable());
	}


	public void notifyUserOfMessage(String msg) {
		// obtainMessage(what, obj) leaves arg1 at 0, so ServiceHandler shows obj as text.
		serviceHandler.sendMessage(serviceHandler.obtainMessage(TOAST_MESSAGE,msg));
	}

	
	private void addAccounts() throws SameThreadException {
		Log.d(THIS_FILE, "We are adding accounts right now....");
		boolean hasSomeSuccess = false;

			if (pjService != null) {
				// A single add attempt with the current call direction and on-net flag; its result
				// alone decides the lock handling below.
				if(pjService.addAccount(isIncoming, isOnnet)){
					hasSomeSuccess = true;
				}
			}

		// Update state locally
		hasSomeActiveAccount = hasSomeSuccess;
		
		if(hasSomeActiveAccount) {
			acquireResources();
		}
			else {
			releaseResources();
			// When no account is active, the locks are released and registration notifications are
			// removed.
			if(notification != null) notification.cancelRegisters();
		}
	}

	private void registerBroadcasts() {
		// Register for connectivity and account changes
		if (deviceStateReceiver == null) {
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        	intentfilter.addAction("com.melvolin.esiatalk.pjsip.ACCOUNT_CHANGED");
            deviceStateReceiver = new DynamicReceiver(this);
            registerReceiver(deviceStateReceiver, intentfilter);
            deviceStateReceiver.startMonitoring();
		}
		if (statusObserver == null) {
    		// Given serviceHandler, so onChange is delivered on that handler's looper.
    		statusObserver = new AccountStatusContentObserver(serviceHandler);
    	}
	}

	private void unregisterBroadcasts() {
		// Unregister device state receiver
		if (deviceStateReceiver != null) {
			try {
				Log.d(THIS_FILE,"Stop and unregister device receiver");
				deviceStateReceiver.stopMonitoring();
				unregisterReceiver(deviceStateReceiver);
				// Cleared only after a successful unregister; if the receiver was not registered,
				// the exception leaves the field set.
				deviceStateReceiver = null;
			} catch (IllegalArgumentException e) {
				Log.d(THIS_FILE, "Has not to unregister telephony receiver");
			}
		}
		
		if(statusObserver != null) {
		    getContentResolver().unregisterContentObserver(statusObserver);
		    statusObserver = null;
		}

		
	}


	/**
	 * Recreated lazily after FinalizeDestroyRunnable clears mExecutor.
	 */
	public SipServiceExecutor getExecutor() {
		if(mExecutor == null) {
			mExecutor = new SipServiceExecutor(this);
		}
		return mExecutor;
	}

	public static Intent createIntent(Context ctx) {
		return new Intent(ctx, SipService.class);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Content observer class to enable to react to database changes
	 */
	class AccountStatusContentObserver extends ContentObserver {

		public AccountStatusContentObserver(Handler h) {
			super(h);
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.d(THIS_FILE, "Accounts status.onChange( " + selfChange + ")");
			updateRegistrationsState();
		}
	}


	public void updateRegistrationsState() {
		Log.d(THIS_FILE, "Update registration state");
		// Reapplies the lock decision from the last addAccounts result without contacting the
		// stack.
		if(hasSomeActiveAccount) {
			acquireResources();
		} else {
			releaseResources();
			
		}
	}
	
	/**
	 * Create the task run when the registration timer expires without a call
	 */
	public void initializeTimerTask() {
		timerTask = new TimerTask() {
			public void run() {
				timer_handler.post(new Runnable() {
					public void run() {
						// A missing current call at expiry is treated as a timeout.
						if (pjService.currentCall == null) {
							Log.d(THIS_FILE, "Stop sip on initializeTimerTask");
							if (isIncoming) {
								// The caller is looked up by the caller id stored in preferences.
								// Timestamp, start and end each take their own clock reading, so
								// they may differ by a few milliseconds.
								CallerInfo callerInfo = ContactUtils.getInstance().findCallerInfo(getBaseContext(), PreferencesManager.getString(R.string.callerid,""));
								callerInfo.read = 0;
								callerInfo.onnet = ContactUtils.getInstance().isOnnetNumber(callerInfo.phoneNumber);
								callerInfo.timestamp = System.currentTimeMillis();
								callerInfo.start_time = System.currentTimeMillis();
								callerInfo.end_time = System.currentTimeMillis();
								callerInfo.call_type = "missed";
								// Store the missed call
								callerInfo.save();
								String ago = StringUtils.getSmartTimeText(new Date(callerInfo.timestamp.longValue()), 0);
								notification.showNotificationForMissedCall(callerInfo.phoneNumber,ago);
								// Sent after the record is saved, so receivers of this action can
								// reload it.
								sendBroadcast(new Intent("com.melvolin.esiatalk.CALL"));
							}
							// Finalization is posted for both incoming and outgoing sessions
							// whenever no call exists.
							getExecutor().execute(new FinalizeDestroyRunnable());
						}
					}
				});
			}
		};
	}
	
	/**
	 * Call timer for the registering with pjsip
	 */
	public void startRegTimer() {
		timer = new Timer();
		initializeTimerTask();
		// The delay is the registration timeout in seconds times 1000; for example, 30 s gives
		// 30000 ms. It must be called only after the stack is loaded, since it reads
		// pjService.accCfg.
		timer.schedule(timerTask, pjService.accCfg.getRegConfig()
				.getTimeoutSec() * 1000L);
	}
	
	public void stopRegTimer() {
		if (timer != null) {
			// Timer.cancel drops the scheduled task, but an expiry check already posted to
			// timer_handler still runs.
			timer.cancel();
			timer = null;
		}
	}
	
	public UAStateReceiver getUAStateReceiver(){
		// Valid only after loadStack has created pjService.
		return pjService.userAgentReceiver;
	}


    // Broadcast receiver for service actions


    private void registerServiceBroadcasts() {
        // Registered in onCreate and removed in onDestroy, so it lives as long as the service,
        // unlike the device receiver, which follows stack start and stop.
        if (serviceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction("com.melvolin.esiatalk.pjsip.ACTION_DEFER_OUTGOING_UNREGISTER");
            intentfilter.addAction("com.melvolin.esiatalk.pjsip.ACTION_OUTGOING_UNREGISTER");
            serviceReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals("com.melvolin.esiatalk.pjsip.ACTION_OUTGOING_UNREGISTER")) {
                        // Each unregister broadcast also calls cleanStop, however many components
                        // remain in the list.
                        unregisterForOutgoing(intent.getParcelableExtra("outgoing_activity"));
                    } else if (action.equals("com.melvolin.esiatalk.pjsip.ACTION_DEFER_OUTGOING_UNREGISTER")) {
                        deferUnregisterForOutgoing(intent.getParcelableExtra("outgoing_activity"));
                    }
                }
            };
            registerReceiver(serviceReceiver, intentfilter);
        }
    }
    private void unregisterServiceBroadcasts() {
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
    }
    public void unregisterForOutgoing(ComponentName activityKey) {
        activitiesForOutgoing.remove(activityKey);
        cleanStop();
    }
    public void deferUnregisterForOutgoing(ComponentName activityKey) {
        if (!deferedUnregisterForOutgoing.contains(activityKey)) {
            deferedUnregisterForOutgoing.add(activityKey);
        }
    }


    private boolean loadStack() {
        // Try to load lib before everything else
        if (pjService == null) {
            // The wrapper is created once and reused; later calls only reattach the service and
            // retry the native load.
            pjService= new PjSipService(this);
            }


        pjService.setService(this);

        // The returned value is the load result, which callers use to abort a start or a call.
        return pjService.tryToLoadStack();
    }
	public  void confAdjustTxLevel(float value) throws SameThreadException {
		if(pjService != null) {
			// Does nothing when no stack is loaded.
			pjService.confAdjustTxLevel(value);
		}
	}

	public  void confAdjustRxLevel(float value) throws SameThreadException {
		if(pjService != null) {
			pjService.confAdjustRxLevel(value);
		}
	}

	public void stopSip() {
		// Behaves like the binder's sipStop, finalizing the stack on the executor thread without
		// calling stopSelf.
		getExecutor().execute(new FinalizeDestroyRunnable());
		
	}
	
	
	
}
