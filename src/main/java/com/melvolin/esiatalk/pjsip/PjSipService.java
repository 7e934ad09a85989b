/*
 * Manages one PJSIP (pjsua2) SIP stack for the app: it loads the native libraries, builds and
 * tears down the Endpoint, registers one account and drives the current call's answer, hold, mute,
 * DTMF and hang-up. Calls must come in this order: setService, then tryToLoadStack, then sipStart,
 * then addAccount, and only then makeCall or the call controls. sipStart reads the server, port,
 * transport and credentials from preferences into the IP, PORT, TRANSPORT, USERNAME and PASSWORD
 * fields, and addAccount and makeCall build their SIP URIs from those fields. The created flag
 * gates most operations. cleanPjsua, reached through sipStop, frees every native object and clears
 * that flag so the stack can be built again.
 */
package com.melvolin.esiatalk.pjsip;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.R;
import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.RestClientController;
import com.melvolin.esiatalk.service.MediaManager;
import com.melvolin.esiatalk.service.SipService;
import com.melvolin.esiatalk.utils.Encrypt;
import com.melvolin.esiatalk.utils.Log;
import com.melvolin.esiatalk.utils.MyLogWriter;
import com.melvolin.esiatalk.utils.SipUri;
import com.melvolin.esiatalk.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TlsConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.TransportInfo;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjmedia_srtp_use;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_ssl_method;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_call_flag;
import org.pjsip.pjsua2.pjsua_stun_use;

public class PjSipService {
    private static final String TAG = "PjSipService";
    private final int SIP_PORT = 5060;
    /**
     * Level handed to both the file and console log settings in sipStart, overriding whatever
     * EpConfig starts with.
     */
    private final int LOG_LEVEL = 4;
    private Endpoint endpoint;
    private EpConfig epConfig;
    public TransportConfig sipTpConfig;
    /**
     * Id returned by transportCreate in sipStart, later used to fetch TransportInfo for logging.
     */
    private int transportId;
    private Context context;
    public UAStateReceiver userAgentReceiver;
    public SipService service;
    public MediaManager mediaManager;
    /**
     * Connection settings filled by loadSettingPref on each sipStart, or by modifyAccount, and
     * read by addAccount and makeCall when building URIs; TRANSPORT is 0 for UDP, 1 for TCP and 2
     * for TLS, as the switch in sipStart shows.
     */
    private String IP;
    private String PORT;
    private String USERNAME;
    private String PASSWORD;
    private Integer TRANSPORT;
    public AccountConfig accCfg = null;
    public PjSipAccount account = null;
    public PjSipCalls currentCall = null;
    /**
     * True only between a successful libStart and cleanPjsua; every call, account and media entry
     * point checks it first.
     */
    private boolean created = false;
    /**
     * hasSipStack caches a successful library load, and sipStackIsCorrupted records a link
     * failure, so tryToLoadStack does the work at most once per outcome.
     */
    private boolean hasSipStack = false;
    private boolean sipStackIsCorrupted = false;
    private SharedPreferences preferences;
    private boolean isCalling = false;
    private Random random = new Random();
    /**
     * Only ever false here, so the single-thread branch in sipStart is not taken.
     */
    private boolean own_worker_thread = false;
    private MyLogWriter logWriter;

    public PjSipService(Context aContext) {
        this.context = aContext;
        preferences = PreferenceManager.getDefaultSharedPreferences(aContext);
    }

    /**
     * Returns null until the stack is created and an account exists; otherwise it wraps the
     * current account in a new state snapshot on each call.
     */
    public SipProfileState getProfileState()
            throws SipService.SameThreadException {
        SipProfileState sipProfileState = null;
        if (created && account != null) {
            sipProfileState = new SipProfileState(account);
        }
        return sipProfileState;
    }

    /**
     * Sends the digit through the current call; a missing call or a failed send is caught and only
     * printed, so callers get no failure signal.
     */
    public void dialDtmf(int code) throws SipService.SameThreadException {

        try {
            android.util.Log.i("INFO", "DIAL " + code);

            currentCall.dialDtmf(code);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PjSipAccount getAccount() {

        return this.account;
    }

    /**
     * Audio is switched into in-call mode before the 200 OK answer is sent; if currentCall is
     * null, the resulting exception is caught inside the try and only printed.
     */
    public void acceptCall() throws SipService.SameThreadException {

        mediaManager.setAudioInCall();
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);

        try {
            currentCall.answer(prm);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Puts the current call on hold with the update-contact flag set; failures, including a null
     * call, are caught and printed.
     */
    public void setHold() throws SipService.SameThreadException {

        CallOpParam param = new CallOpParam();
        param.setOptions(pjsua_call_flag.PJSUA_CALL_UPDATE_CONTACT.swigValue());
        try {
            currentCall.setHold(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes a held call by sending a re-INVITE with the unhold flag; CallOpParam(true) starts
     * from default call settings so only that flag changes.
     */
    public void unHold() throws SipService.SameThreadException {
        if (currentCall != null) {
            CallOpParam param = new CallOpParam(true); // Use default
            // call settings
            param.getOpt().setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());
            try {
                currentCall.reinvite(param);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The same mute value goes first to the call and then to MediaManager; if the call throws, the
     * media side is left as it was.
     */
    public void setMute(int isMuted) throws SipService.SameThreadException {

        if (currentCall != null) {
            try {
                currentCall.setMute(isMuted);
                mediaManager.toggleMute(isMuted);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the response to match the call's stage: OK for an established call, decline for an
     * incoming call still ringing, and request-terminated for an outgoing call not yet answered.
     * Returns false when there is no call or hangup throws; on success it also resets the stored
     * speaker state to off.
     */
    public boolean hangUp() throws SipService.SameThreadException {

        isCalling = false;

        if (currentCall != null) {

            Log.i("PjSipService", "HangUpCall");
            try {
                CallOpParam prm = new CallOpParam();

                if (currentCall.getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {

                    prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
                } else if (currentCall.getInfo().getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {

                    prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                } else {
                    prm.setStatusCode(pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED);
                }
                currentCall.hangup(prm);
            } catch (Exception e) {
                Log.e("PjSipService", e.getMessage());
                return false;
            }
            PreferencesManager.setBoolean(R.string.speaker_state_key, false);
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless the stack is created. The call carries one audio stream and no video,
     * and its URI is built from destination plus the IP and PORT loaded by sipStart; if makeCall
     * throws, the native call object is freed and currentCall keeps its old value.
     */
    public void makeCall(String destination, int acc_id) throws SipService.SameThreadException {

        Log.d(TAG, "Make A Call " + destination);

        if (created == true) {
            PjSipCalls call = new PjSipCalls(service, account, acc_id, userAgentReceiver, endpoint);

            CallOpParam prm = new CallOpParam();

            CallSetting opt = prm.getOpt();
            opt.setAudioCount(1);
            opt.setVideoCount(0);

            String buddy_uri = SipUri.generateBuddyUri(destination, IP, PORT);

            try {
                call.makeCall(buddy_uri, prm);
                mediaManager.setAudioInCall();

            } catch (Exception e) {
                call.delete();
                return;
            }
            // Set only after makeCall succeeded, so a failed attempt never replaces the tracked
            // call.
            currentCall = call;
        }
    }

    /**
     * Hands an external call id to the receiver's call handler and marks a call as in progress.
     */
    public void launchCallHandler(String callId) {
        userAgentReceiver.externalLaunchCallHandler(callId);
        isCalling = true;
    }

    private int generatePort() {

        return SIP_PORT;

    }

    /**
     * Tries the native load once: a success is cached as true, and an UnsatisfiedLinkError marks
     * the stack as corrupted so later calls return false at once. Any other exception returns
     * false without setting either flag, so the next call tries again. The link-error path calls
     * service.notifyUserOfMessage, so setService must run first.
     */
    public boolean tryToLoadStack() {

        if (hasSipStack) {
            return true;
        } else if (sipStackIsCorrupted) {
            return false;
        } else {
            try {
                // Libraries load in this order, and the first one that fails stops the rest from
                // loading.
                System.loadLibrary("crypto_1_0_0");
                System.loadLibrary("ssl_1_0_0");
                System.loadLibrary("nativehumming");
                System.loadLibrary("ccs");

                Log.d(TAG, "Library loaded");
                hasSipStack = true;
                return true;
            } catch (UnsatisfiedLinkError ule) {
                Log.e(TAG, "We have a problem with the current stack.... NOT YET Implemented", ule);
                hasSipStack = false;
                sipStackIsCorrupted = true;
                service.notifyUserOfMessage("Can't load native library. CPU arch invalid for this build");
                return false;
            } catch (Exception e) {
                Log.e(TAG, "We have a problem with the current stack....", e);
            }
            return false;
        }
    }

    public void setService(SipService service) {

        this.service = service;

    }

    /**
     * Builds the whole stack when the libraries are loaded and nothing is created yet. The steps
     * run in the order pjsua2 needs: libCreate, then configuring and libInit, then
     * transportCreate, then libStart. It returns true only when libStart succeeds; an early return
     * after a failed libCreate or libInit leaves created false. Settings are reloaded on every
     * call, even when the stack already exists.
     */
    public boolean sipStart(boolean isIncomingCall) throws SipService.SameThreadException {

        boolean status = false;
        loadSettingPref(isIncomingCall);

        if (!hasSipStack) {

            Log.e(TAG, "We have no sip stack, we can't start");
        } else if (!created) {

            // The receiver is kept across restarts only if cleanPjsua has not cleared it; when it
            // is rebuilt it gets this service back so it can reach the account and calls.
            if (userAgentReceiver == null) {
                Log.d(TAG, "create receiver....");
                userAgentReceiver = new UAStateReceiver();
                userAgentReceiver.initService(this);
            }

            endpoint = new Endpoint();
            epConfig = new EpConfig();
            sipTpConfig = new TransportConfig();

            // TLS settings are prepared on every start but take effect only when TRANSPORT is 2.
            // The server is verified, no client certificate is required, the handshake times out
            // after 30000 ms and the TLSv1 method is used.
            TlsConfig tlsConfig = new TlsConfig();
            tlsConfig.setCertFile(getFileEncripted("ce"));
            tlsConfig.setCaListFile(getFileEncripted("cl"));
            tlsConfig.setPrivKeyFile(getFileEncripted("pk"));
            tlsConfig.setPassword("");
            tlsConfig.setVerifyClient(false);
            tlsConfig.setVerifyServer(true);
            tlsConfig.setRequireClientCert(false);
            tlsConfig.setMsecTimeout(30000);
            tlsConfig.setMethod(pjsip_ssl_method.PJSIP_TLSV1_METHOD);

            int log = 0;

            try {

                // The extra log flag passed to libCreate is 1 only when the ve_log_key preference
                // is on.
                if (preferences.getBoolean(context.getString(R.string.ve_log_key), false)) {
                    log = 1;
                }

                Log.d(TAG, "Try to start endpoint.libCreate() log flag " + log);
                endpoint.libCreate(Environment.getExternalStorageDirectory().getAbsolutePath(), log);
                Log.d(TAG, "finish endpoint.libCreate()");
            } catch (Exception e) {

                return status;
            }

            // Override log level setting
            epConfig.getLogConfig().setLevel(LOG_LEVEL);
            epConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);
            LogConfig log_cfg = epConfig.getLogConfig();
            logWriter = new MyLogWriter();
            log_cfg.setWriter(logWriter);
            // Clears the carriage-return and newline bits from the decoration mask while keeping
            // every other bit, so lines reach MyLogWriter without trailing line breaks.
            log_cfg.setDecor(log_cfg.getDecor() &
                    ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
                            pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));

            // Set ua config
            UaConfig ua_cfg = epConfig.getUaConfig();

            // The user agent string combines the app version name and version code, and it is
            // saved to preferences so other code can read the value actually in use.
            ua_cfg.setUserAgent("EsiaTalkv" + Utils.getAppVersionName(service) + "/" + Utils.getAppVersionCode(service) + "/Android/VE3/");

            PreferencesManager.setString(R.string.user_agent, ua_cfg.getUserAgent());

            if (own_worker_thread) {
                ua_cfg.setThreadCnt(0);
                ua_cfg.setMainThreadOnly(true);
            }

            // Init endpoint
            try {

                Log.d(TAG, "Try to init endpoint.libInit()");
                endpoint.libInit(epConfig);
            } catch (Exception e) {
                return status;
            }

            // Create transports.
            try {
                Log.d(TAG, "Try to Create transports. " + TRANSPORT);

                // A TRANSPORT value outside 0 to 2 matches no case, so no transport is created;
                // transport errors are only printed, and startup goes on to libStart.
                switch (TRANSPORT) {
                    case 0:
                        transportId = endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTpConfig);
                        break;
                    case 1:
                        transportId = endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, sipTpConfig);
                        break;
                    case 2:
                        sipTpConfig.setTlsConfig(tlsConfig);
                        transportId = endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, sipTpConfig);
                        break;
                }

            } catch (Exception e) {

                System.out.println(e);

            }

            // MediaManager is created on the first start or after cleanPjsua cleared it, and it is
            // started each time the stack is built.
            if (mediaManager == null) {
                mediaManager = new MediaManager(service);
            }
            mediaManager.startService();

            // Start
            try {
                Log.d(TAG, "Try to start endpoint.libStart()");
                // created turns true right after libStart and before transportGetInfo; if the info
                // call throws, the catch leaves created true but status false.
                endpoint.libStart();
                created = true;
                Log.d(TAG, "finish endpoint.libStart()");

                TransportInfo ti = endpoint.transportGetInfo(transportId);
                Log.d(TAG, "Transport Info " + ti.getTypeName() + " id " + ti.getId());

                status = created;
            } catch (Exception e) {

            }

        }
        return status;
    }

    /**
     * Decrypts the named asset into a .pem file in the app's files directory through
     * Encrypt.readEncryptedFile and returns that method's result. This happens only when the .pem
     * file does not exist yet; every other path, including errors, falls through to the final
     * return.
     */
    private String getFileEncripted(String fileName) {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        File file = null;
        try {
            in = assetManager.open(fileName);

            file = new File(context.getFilesDir(), fileName + ".pem");
            if (!file.exists()) {
                Log.d(TAG, "file not exist so create file " + fileName);
                String encriptedKey = Encrypt.readEncryptedFile(in, file);
                return encriptedKey;
            }

        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
        return "";
    }

    /**
     * Copies the named asset into the app's files directory in 1024-byte chunks the first time,
     * then returns the copy's path; an existing copy is not overwritten.
     */
    private String getFile(String fileName) {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        File file = null;
        try {
            in = assetManager.open(fileName);

            file = new File(context.getFilesDir(), fileName);
            if (!file.exists()) {
                Log.d(TAG, "file not exist so create file " + fileName);
                out = new FileOutputStream(file);

                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                in = null;

                // write the output file
                out.flush();
                out.close();
                out = null;
            }
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }

        return file.getPath();
    }

    /**
     * Refuses to stop while currentCall is set and returns false. Otherwise it tears the stack
     * down only if it was created, and it returns true either way.
     */
    public boolean sipStop() throws SipService.SameThreadException {

        Log.d(TAG, ">> SIP STOP <<");

        if (currentCall != null) {
            Log.e(TAG, "We have a call in progress... DO NOT STOP !!!");
            return false;

        } else {

            if (created) {
                cleanPjsua();
            }

            return true;
        }
    }

    /**
     * Destroys the library first, then stops the receiver, then frees the account config, the
     * account and the endpoint, because these objects wrap native memory that delete releases.
     * Every reference is nulled and created is reset, so a later sipStart builds a fresh stack;
     * the garbage collection requests before and after let Java-side wrappers be collected around
     * the native teardown.
     */
    private void cleanPjsua() throws SipService.SameThreadException {

        Log.d(TAG, "cleanPjsua...");

        Runtime.getRuntime().gc();
        try {
            Log.d(TAG, "Destroying...");
            endpoint.libDestroy();
        } catch (Exception e) {

            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }

        if (userAgentReceiver != null) {
            userAgentReceiver.stopService();
            userAgentReceiver = null;
        }

        Log.d(TAG, "Delete...");
        // The account may not exist if addAccount was never called or failed
        if (accCfg != null) {
            accCfg.delete();
        }
        if (account != null) {
            account.delete();
        }
        endpoint.delete();

        accCfg = null;
        account = null;
        endpoint = null;

        if (mediaManager != null) {
            mediaManager.stopService();
            mediaManager = null;
        }
        created = false;
        isCalling = false;
        Runtime.getRuntime().gc();

    }

    public boolean isCreated() {

        return this.created;

    }

    /**
     * Picks the server host and port from the environment (staging, production, or anything else
     * as development), the transport and the call direction. For an incoming call over TLS, the
     * incoming port and incoming server preferences are used with a default of 5061. For an
     * incoming call over UDP, the host is fixed; over TCP it comes from the incoming server
     * preference. For outgoing calls, the fixed host is first written to the rtsipserver
     * preference and then read back, so IP always equals it, and the port preference defaults to
     * 5061 for TLS and 5060 otherwise.
     */
    private void loadSettingPref(boolean isIncomingCall) {
        Log.i(TAG, "loadSettingPref isIncoming " + isIncomingCall);

        String server = PreferencesManager.getString(R.string.server, Application.getInstance().getString(R.string.server_default));

        Log.d(TAG, "pointing server " + server);

        // The transport defaults to 2, which is TLS, when no preference is stored.
        TRANSPORT = PreferencesManager.getInt(R.string.transport, 2);

        if (server.equalsIgnoreCase(RestClientController.STAGING)) {

            if (isIncomingCall) {
                if (TRANSPORT == 2) {
                    PORT = PreferencesManager.getString(R.string.incoming_port, "5061");
                    IP = PreferencesManager.getString(R.string.incoming_rtsipserver, "stage.sip.example");
                } else {
                    PORT = PreferencesManager.getString(R.string.port, "5060");
                    if (TRANSPORT == 0) {
                        IP = "stage.sip.example";
                    } else {
                        IP = PreferencesManager.getString(R.string.incoming_rtsipserver, "stage.sip.example");
                    }
                }
            } else {
                if (TRANSPORT == 2) {
                    PORT = PreferencesManager.getString(R.string.port, "5061");
                } else {
                    PORT = PreferencesManager.getString(R.string.port, "5060");
                }
                PreferencesManager.setString(R.string.rtsipserver, "stage.sip.example");
                IP = PreferencesManager.getString(R.string.rtsipserver, "stage.sip.example");
            }

        } else if (server.equalsIgnoreCase(RestClientController.PRODUCTION)) {

            if (isIncomingCall) {
                if (TRANSPORT == 2) {
                    PORT = PreferencesManager.getString(R.string.incoming_port, "5061");
                    IP = PreferencesManager.getString(R.string.incoming_rtsipserver, "prod.sip.example");
                } else {
                    PORT = PreferencesManager.getString(R.string.port, "5060");
                    if (TRANSPORT == 0) {
                        IP = "prod.sip.example";
                    } else {
                        IP = PreferencesManager.getString(R.string.incoming_rtsipserver, "prod.sip.example");
                    }
                }
            } else {
                if (TRANSPORT == 2) {
                    PORT = PreferencesManager.getString(R.string.port, "5061");
                } else {
                    PORT = PreferencesManager.getString(R.string.port, "5060");
                }
                PreferencesManager.setString(R.string.rtsipserver, "prod.sip.example");
                IP = PreferencesManager.getString(R.string.rtsipserver, "prod.sip.example");
            }

        } else {
            if (isIncomingCall) {
                if (TRANSPORT == 2) {
                    PORT = PreferencesManager.getString(R.string.incoming_port, "5061");
                    IP = PreferencesManager.getString(R.string.incoming_rtsipserver, "dev.sip.example");
                } else {
                    PORT = PreferencesManager.getString(R.string.port, "5060");
                    if (TRANSPORT == 0) {
                        IP = "dev.sip.example";
                    } else {
                        IP = PreferencesManager.getString(R.string.incoming_rtsipserver, "dev.sip.example");
                    }
                }
            } else {
                if (TRANSPORT == 2) {
                    PORT = PreferencesManager.getString(R.string.port, "5061");
                } else {
                    PORT = PreferencesManager.getString(R.string.port, "5060");
                }

                PreferencesManager.setString(R.string.rtsipserver, "dev.sip.example");
                IP = PreferencesManager.getString(R.string.rtsipserver, "dev.sip.example");
            }
        }

        // USERNAME drops the first two characters of the stored number, so "6281234" becomes
        // "81234"; a stored value shorter than two characters makes substring throw.
        String mdn = PreferencesManager.getString(R.string.account_username_key, "");

        USERNAME = mdn.substring(2, mdn.length());
        PASSWORD = PreferencesManager.getString(R.string.account_password_key, "");
        Log.d(TAG, "Load Account preference IP:" + IP + " PORT:" + PORT + " USERNAME:" + USERNAME + " Server:" + server + " TRANSPORT " + TRANSPORT);
    }

    /**
     * Needs a created stack and uses the fields filled by the latest sipStart. Registration times
     * out after 20 seconds with a retry interval of 0, and TURN, ICE and SIP STUN are all off. If
     * create throws, account is set to null and false is returned, while accCfg stays set until
     * cleanPjsua frees it.
     */
    public boolean addAccount(boolean isIncomingCall, boolean isOnnetCall) throws SipService.SameThreadException {

        boolean status = false;
        if (created == false) {

            Log.e(TAG, "PJSIP is not started here, nothing can be done");
        } else {

            accCfg = new AccountConfig();
            accCfg.setIdUri(SipUri.generateIdUri(USERNAME, IP, PORT, TRANSPORT));
            accCfg.getRegConfig().setRegistrarUri(SipUri.generateRegistrarUri(IP, PORT, TRANSPORT));
            accCfg.getRegConfig().setTimeoutSec(20);
            accCfg.getRegConfig().setRetryIntervalSec(0);
            accCfg.getNatConfig().setTurnEnabled(false);
            accCfg.getNatConfig().setIceEnabled(false);
            accCfg.getNatConfig().setSipStunUse(pjsua_stun_use.PJSUA_STUN_USE_DISABLED);
            // SRTP starts as optional, which is what incoming calls keep. Outgoing calls override
            // it with a preference: on-net calls default to mandatory, and off-net calls default
            // to disabled.
            accCfg.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_OPTIONAL);

            if (!isIncomingCall) {
                if (isOnnetCall) {
                    if (preferences.getBoolean(context.getString(R.string.srtp_onnet), true)) {
                        Log.i(TAG, "SRTP IS MANDATORY");
                        accCfg.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY);
                    } else {
                        Log.i(TAG, "SRTP IS DISABLE");
                        accCfg.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED);
                    }
                } else {
                    if (preferences.getBoolean(context.getString(R.string.srtp_offnet), false)) {
                        Log.i(TAG, "SRTP IS MANDATORY");
                        accCfg.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY);
                    } else {
                        Log.i(TAG, "SRTP IS DISABLE");
                        accCfg.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED);
                    }
                }
            }
            accCfg.getMediaConfig().setSrtpSecureSignaling(0);
            // The registrar URI is also the only outbound proxy, so all requests go through that
            // server.
            StringVector proxies = accCfg.getSipConfig().getProxies();
            proxies.clear();
            proxies.add(SipUri.generateRegistrarUri(IP, PORT, TRANSPORT));
            accCfg.getSipConfig().setProxies(proxies);
            AuthCredInfoVector creds = accCfg.getSipConfig().getAuthCreds();
            creds.clear();
            // The realm "*" lets the credential answer a challenge from any realm; data type 0
            // means pjsip takes the last argument as a plain password.
            creds.add(new AuthCredInfo("Digest", "*", USERNAME, 0, PASSWORD));
            // Create the account

            account = new PjSipAccount(service, accCfg, userAgentReceiver, endpoint);
            try {
                account.create(accCfg, true);
                status = true;
            } catch (Exception e) {
                e.printStackTrace();
                account = null;
                status = false;
            }

        }
        return status;
    }

    /**
     * The fields are updated even when the stack is not created, but the next sipStart calls
     * loadSettingPref and overwrites them. When the stack is created, this requires accCfg and
     * account from a successful addAccount, and errors from modify are swallowed.
     */
    public void modifyAccount(String username, String ip, String port, String password, Integer transport) throws SipService.SameThreadException {

        IP = ip;
        PORT = port;
        PASSWORD = password;
        USERNAME = username;
        TRANSPORT = transport;
        if (created == false) {

            return;
        } else {

            accCfg.setIdUri(SipUri.generateIdUri(username, ip, port, transport));
            accCfg.getRegConfig().setRegistrarUri(SipUri.generateRegistrarUri(ip, port, transport));


            AuthCredInfoVector creds = accCfg.getSipConfig().getAuthCreds();
            creds.clear();
            creds.add(new AuthCredInfo("Digest", "*", username, 0, password));

            try {
                account.modify(accCfg);
            } catch (Exception e) {

            }
        }

    }

    /**
     * Returns an empty array rather than null when there is no stack or receiver, so callers can
     * always iterate the result.
     */
    public SipCallSession[] getCalls() {

        if (!created || userAgentReceiver == null) {
            return new SipCallSession[0];
        } else {
            return userAgentReceiver.getCalls();
        }

    }

    /**
     * Transmit and receive levels change only when a created stack has a current call; otherwise
     * the calls silently do nothing.
     */
    public void confAdjustTxLevel(float level) throws SipService.SameThreadException {

        if (!created || currentCall == null) {
            return;
        }
        currentCall.adjustTxLevel(level);
    }

    public void confAdjustRxLevel(float level) throws SipService.SameThreadException {

        if (!created || currentCall == null) {
            return;
        }
        currentCall.adjustRxLevel(level);
    }

    public void setBluetoothOn(boolean on) throws SipService.SameThreadException {

        if (!created || mediaManager == null) {
            return;
        }

        mediaManager.setBluetoothOn(on);
    }

    public void setMicrophoneMute(boolean on) throws SipService.SameThreadException {

        if (!created || mediaManager == null) {
            return;
        }
        mediaManager.setMicrophoneMute(on);

    }

    /**
     * Besides routing audio, this switches the current call between speaker and earpiece mode; if
     * there is no current call, the resulting exception is caught and printed after MediaManager
     * has already changed.
     */
    public void setSpeakerphoneOn(boolean on) throws SipService.SameThreadException {

        Log.i("PjSipService", "setSpeakerphoneOn " + on);

        if (!created || mediaManager == null) {
            return;
        }
        try {
            if (on) {
                mediaManager.setSpeakerphoneOn(on);
                this.currentCall.callMode(PjSipCalls.MODE_SPEAKER);

            } else {
                mediaManager.setSpeakerphoneOn(on);
                this.currentCall.callMode(PjSipCalls.MODE_EARPIECE);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Always passes FLAG_SHOW_UI, so the volume panel appears whatever the flags argument holds.
     */
    public void adjustStreamVolume(int streamType, int direction, int flags) {

        if (mediaManager != null) {
            mediaManager.adjustStreamVolume(streamType, direction, AudioManager.FLAG_SHOW_UI);
        }

    }

    /**
     * Stops any ringing and gives up audio focus, provided the media manager exists.
     */
    public void silenceRinger() {
        if (mediaManager != null) {
            mediaManager.stopRingAndUnfocus();
        }
    }
}
