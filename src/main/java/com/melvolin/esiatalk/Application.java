/*
 * Starts the app process and serves it afterwards. onCreate records the singleton, derives
 * serverChat from the server preference and then calls start. start loads the MANAGERS classes so
 * they can call addManager, runs every OnLoadListener on the single background thread and blocks
 * until they finish, then posts the OnInitializedListener calls to the main looper. close calls
 * OnCloseListener; it is reached from onServiceDestroy or onTerminate. The remaining methods are
 * shared helpers: an ordered one-thread background executor, main-thread posting, per-interface UI
 * listener lists, a lazily built Volley queue and image cache, and dialog and toast helpers.
 */
package com.melvolin.esiatalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.data.listener.OnCloseListener;
import com.melvolin.esiatalk.data.listener.OnInitializedListener;
import com.melvolin.esiatalk.data.listener.OnLoadListener;
import com.melvolin.esiatalk.service.ApplicationService;
import com.melvolin.esiatalk.ui.listener.BaseUIListener;
import com.melvolin.esiatalk.utils.Constans;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * The process-wide singleton: it loads the managers, runs work in the background or on the UI
 * thread, keeps the UI listeners, the Volley queue and the common dialogs.
 */
public class Application extends android.app.Application {

    /**
     * Used as the log tag and as the default Volley request tag in addToRequestQueue.
     */
    private static final String TAG = Application.class.getSimpleName();

    /**
     * Classes that register themselves with addManager in a static block. They are loaded in this
     * order at start-up.
     */
    private static final String[] MANAGERS = {
            "com.melvolin.esiatalk.data.account.AccountManager",
            "com.melvolin.esiatalk.data.RestClientManager",
            "com.melvolin.esiatalk.data.ScreenManager",
            "com.melvolin.esiatalk.data.BatteryStatusManager",
            "com.melvolin.esiatalk.data.xmpp.message.MessageManager",
            "com.melvolin.esiatalk.data.xmpp.chat.ChatManager",
            "com.melvolin.esiatalk.data.xmpp.sms.SMSManager",
            "com.melvolin.esiatalk.data.xmpp.extensions.receipt.ReceiptExtensionManager",
            "com.melvolin.esiatalk.data.xmpp.extensions.seen.SeenExtensionManager",
            "com.melvolin.esiatalk.data.xmpp.extensions.PingExtensionManager",
            "com.melvolin.esiatalk.data.xmpp.extensions.DeliveryReportSmsHandler",
            "com.melvolin.esiatalk.data.xmpp.extensions.undelivered.UndeliveredMessageHandler",
            "com.melvolin.esiatalk.data.xmpp.extensions.IncomingCallHandler",
            "com.melvolin.esiatalk.data.xmpp.extensions.ChatStateExtensionManager",
    };

    /**
     * Null until onCreate runs; PreferencesManager reads preferences through getInstance, so
     * nothing that uses it may run earlier.
     */
    private static Application instance;

    /**
     * The XMPP domain, taken from the server preference.
     */
    public static String serverChat;

    /**
     * Static and unsynchronized; addManager appends to it, so its order is the order in which
     * managers register, which getManagers keeps.
     */
    private static final List<Object> managers = new ArrayList<>();
    /**
     * Each value is created on first use by getOrCreateUIListeners and is stored under the
     * listener interface its elements implement; the map has no locking.
     */
    private final Map<Class<? extends BaseUIListener>, Collection<? extends BaseUIListener>> uiListeners = new HashMap<>();
    /**
     * Bound to the main looper, so runOnUiThread and runOnUiThreadDelay reach the UI thread from
     * any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so submitted tasks run one at a time in submission order; the daemon flag keeps
     * this thread from holding the process open.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Background executor service");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Stops a second start, as onCreate and onServiceStarted both call it.
     */
    private boolean started;
    /**
     * Set only inside the posted onInitialized runnable, so it stays false until that runnable has
     * run on the main thread.
     */
    private boolean initialized;
    /**
     * Makes close one-shot once it has gone past the initialized check.
     */
    private boolean closed;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private ProgressDialog progressDialog;
    private Tracker tracker;
    private Activity currentActivity;

    /**
     * Keeps serverChat in step when the server preference changes; held here because the
     * preferences keep only a weak reference to it.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener serverListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Calling equals on the resource string keeps a null key harmless; only the server key
            // recomputes serverChat.
            if (getString(R.string.server).equals(key)) {
                serverChat = chooseServerChat();
            }
        }
    };

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before chooseServerChat, which reads preferences through PreferencesManager
        // and therefore through getInstance.
        instance = this;
        serverChat = chooseServerChat();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(serverListener);
        ConfigureLog4J.configure();
        ActiveAndroid.initialize(this);
        // Blocks onCreate until every onLoad has finished; the onInitialized calls run later,
        // after onCreate returns.
        start();
        startService(ApplicationService.createIntent(this));
        registerPush();
    }

    /**
     * Registers with the push service once, in the background, and keeps the token that
     * getDeviceToken hands to the server; gcm_register_count counts the tries.
     */
    private void registerPush() {
        // A stored token means registration already succeeded, so nothing is sent again.
        if (!getDeviceToken().isEmpty()) {
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // The counter is raised before the attempt, so failed tries are counted as well.
                PreferencesManager.setInt(R.string.gcm_register_count, PreferencesManager.getInt(R.string.gcm_register_count, 0) + 1);
                try {
                    // register is a blocking network call, which is why it runs on the background
                    // executor; after an IOException the token stays empty and the next onCreate
                    // tries again.
                    PreferencesManager.setString(R.string.registration_id,
                            GoogleCloudMessaging.getInstance(Application.this).register(getString(R.string.gcm_sender_id)));
                } catch (IOException e) {
                    LogManager.exception(TAG, e);
                }
            }
        });
    }

    /**
     * The XMPP host of the chosen REST server, in the way PjSipService picks its SIP host; any
     * other server URL gives its own host.
     */
    private String chooseServerChat() {
        String server = PreferencesManager.getString(R.string.server, getString(R.string.server_default));
        // Case-insensitive match against the three named servers, each mapped to its fixed chat
        // host.
        if (server.equalsIgnoreCase(RestClientController.PRODUCTION)) {
            return Constans.IP_SERVER_PRODUCTION;
        } else if (server.equalsIgnoreCase(RestClientController.STAGING)) {
            return Constans.IP_SERVER_STAGING;
        } else if (server.equalsIgnoreCase(RestClientController.DEVELOPMENT)) {
            return Constans.IP_SERVER_DEVELOPMENT;
        }
        String host = Uri.parse(server).getHost();
        return host != null ? host : server;
    }

    /**
     * Loads the manager classes, runs their onLoad in the background and waits for it, so screens
     * find the loaded state; onInitialized follows on the UI thread.
     */
    private void start() {
        // A later call from onServiceStarted returns here without loading anything again.
        if (started) {
            return;
        }
        started = true;
        for (String name : MANAGERS) {
            try {
                // Class.forName initializes the class, which runs its static block; a missing
                // class stops start-up with a RuntimeException.
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        // Submitted directly rather than through runInBackground, so an exception from an onLoad
        // is not swallowed but reaches the Future.
        Future<?> load = backgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                for (OnLoadListener listener : getManagers(OnLoadListener.class)) {
                    LogManager.d(TAG, "onLoad " + listener.getClass().getSimpleName());
                    listener.onLoad();
                }
            }
        });
        try {
            // Waits on the calling thread, which is the main thread when called from onCreate; any
            // failure inside onLoad is rethrown and stops start-up.
            load.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Posted rather than run directly, so onInitialized runs on the main thread only after the
        // current main-thread work, such as onCreate, has finished.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (OnInitializedListener listener : getManagers(OnInitializedListener.class)) {
                    LogManager.d(TAG, "onInitialized " + listener.getClass().getSimpleName());
                    listener.onInitialized();
                }
                initialized = true;
            }
        });
    }

    /**
     * Runs onClose once, and only after onInitialized, whose registrations it undoes.
     */
    private void close() {
        // A call before initialization returns without setting closed, so a later call can still
        // run onClose.
        if (closed || !initialized) {
            return;
        }
        closed = true;
        for (OnCloseListener listener : getManagers(OnCloseListener.class)) {
            listener.onClose();
        }
    }

    public void onServiceStarted() {
        start();
    }

    public void onServiceDestroy() {
        close();
    }

    @Override
    public void onTerminate() {
        close();
        super.onTerminate();
    }

    /**
     * No duplicate check: a manager added twice is returned twice by getManagers.
     */
    public void addManager(Object manager) {
        managers.add(manager);
    }

    /**
     * The registered managers that implement the given interface, in loading order.
     */
    @SuppressWarnings("unchecked")
    public <T> Collection<T> getManagers(Class<T> cls) {
        // A new list on each call in registration order, so callers iterate a snapshot even if
        // managers is appended to later.
        List<T> collection = new ArrayList<>();
        for (Object manager : managers) {
            if (cls.isInstance(manager)) {
                collection.add((T) manager);
            }
        }
        return Collections.unmodifiableCollection(collection);
    }

    @SuppressWarnings("unchecked")
    private <T extends BaseUIListener> Collection<T> getOrCreateUIListeners(Class<T> cls) {
        // The cast holds because only this method stores lists, and it stores each under the class
        // of its elements.
        Collection<T> collection = (Collection<T>) uiListeners.get(cls);
        if (collection == null) {
            collection = new ArrayList<>();
            uiListeners.put(cls, collection);
        }
        return collection;
    }

    /**
     * A copy, so a listener may remove itself while the others are told.
     */
    public <T extends BaseUIListener> Collection<T> getUIListeners(Class<T> cls) {
        return Collections.unmodifiableCollection(new ArrayList<>(getOrCreateUIListeners(cls)));
    }

    /**
     * Duplicates are detected with equals, so adding the same listener twice keeps one entry.
     */
    public <T extends BaseUIListener> void addUIListener(Class<T> cls, T listener) {
        Collection<T> collection = getOrCreateUIListeners(cls);
        if (!collection.contains(listener)) {
            collection.add(listener);
        }
    }

    public <T extends BaseUIListener> void removeUIListener(Class<T> cls, T listener) {
        // Removing for a class that never had listeners creates an empty list for it.
        getOrCreateUIListeners(cls).remove(listener);
    }

    /**
     * Runs on the one background thread, in the order given.
     */
    public void runInBackground(final Runnable runnable) {
        // The Future is discarded, so without this catch a failing task would be lost silently;
        // the log tag is the runnable's class name.
        backgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    LogManager.exception(runnable, e);
                }
            }
        });
    }

    public void runOnUiThread(Runnable runnable) {
        // Even when called on the main thread the runnable waits for the next pass of the looper
        // instead of running at once.
        handler.post(runnable);
    }

    public void runOnUiThreadDelay(Runnable runnable, long delayMilliseconds) {
        handler.postDelayed(runnable, delayMilliseconds);
    }

    private RequestQueue getRequestQueue() {
        // Built on first use; cancel methods check for null so they never create a queue just to
        // cancel.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // A null or empty tag becomes TAG, so cancelPendingRequests(TAG) also cancels requests
        // added without a tag.
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    public void cancelAllRequest() {
        if (requestQueue != null) {
            // A filter that accepts every request cancels them all, whatever their tag.
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    /**
     * Volley's image loader over the request queue, with a memory cache of a few megabytes.
     */
    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // sizeOf counts bytes, so the limit is 4 * 1024 * 1024 = 4,194,304 bytes; a 500 by
                // 500 ARGB_8888 bitmap takes 1,000,000 bytes, so about four such images fit before
                // the least recently used is evicted.
                private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        return bitmap.getByteCount();
                    }
                };

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    /**
     * One progress dialog at a time; a null message shows "please wait".
     */
    public void showProgressDialog(Activity activity, String message) {
        // Any earlier dialog is dismissed first, even when the new activity is null or finishing.
        hideProgressDialog(activity);
        if (activity == null || activity.isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message != null ? message : getString(R.string.please_wait));
        // Not cancelable by the user, so every show must be matched by hideProgressDialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgressDialog(Activity activity) {
        if (progressDialog != null) {
            // dismiss can throw IllegalArgumentException when the dialog's window is already gone;
            // the reference is cleared either way.
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                LogManager.d(TAG, "progress dialog no longer attached");
            }
            progressDialog = null;
        }
    }

    public void showSingleButtonDialog(Activity activity, String message, String textButton) {
        showSingleButtonDialog(activity, null, message, textButton);
    }

    public void showSingleButtonDialog(Activity activity, String title, String message, String textButton) {
        // No dialog is built for a null or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(textButton, null);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    /**
     * Callable from any thread; resourceId is a string resource and the toast is posted to the
     * main thread.
     */
    public void onError(final int resourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Application.this, resourceId, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void onError(final Exception exception) {
        LogManager.exception(TAG, exception);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf turns a null message into the text "null" rather than passing
                // null to makeText.
                Toast.makeText(Application.this, String.valueOf(exception.getMessage()), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The app's analytics tracker, named after the package.
     */
    public synchronized Tracker getGaTracker() {
        // The method is synchronized so concurrent first calls create only one tracker.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return tracker;
    }

    /**
     * The push registration id stored by the push service, or "".
     */
    public String getDeviceToken() {
        // Read under the same key that registerPush writes.
        return PreferencesManager.getString(R.string.registration_id, "");
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
