/*
 * Gathers fixed settings and string keys shared across the app: server host names and port, intent
 * extra and argument keys, sound-level and stored-state keys, broadcast action names, the sync
 * account identity and SIP permission names. The class has no behaviour; every member is public
 * static final. The String and int members are constant expressions, so the compiler copies their
 * values into each class that uses them, and changing one means rebuilding those classes too.
 */
package com.melvolin.esiatalk.utils;

public class Constans {
    /**
     * Boxed Boolean rather than boolean, so these are not inlined into other classes and are
     * unboxed wherever they are tested.
     */
    public static final Boolean DEBUG_MODE = false;
    public static final Boolean USE_PARTIAL_WAKE_LOCK = false;

    public static final String IP_SERVER_PRODUCTION = "rtsipprod.example";
    public static final String IP_SERVER_STAGING = "rtsipstage.example";
    public static final String IP_SERVER_DEVELOPMENT = "rtsipdev.example";

    public static final String USER = "";
    public static final String PASSWORD = "";
    /**
     * Kept as a String, so any caller needing a number must parse it.
     */
    public static final String PORT = "5061";

    public static final String VE_VERSION = "3";



    /**
     * Intent extra keys; a sender and a receiver only agree if both read the key from here rather
     * than from a literal.
     */
    public static final String EXTRA_CALL_INFO = "call_info";
    public static final String EXTRA_URI = "contact_uri";
    public static final String EXTRA_NAME = "display_name";
    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_OUTGOING_ACTIVITY = "outgoing_activity";
    public static final String EXTRA_SPEAKER_STATE = "speaker_state";
    public static final String EXTRA_RTP_INFO = "rtp_info";
    public static final String EXTRA_PROFILE_STATE = "profile_state";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Custom actions sit under the app's own package prefix so they cannot clash with platform
     * action names.
     */
    public static final String ACTION_SIP_CALL_UI = "com.melvolin.esiatalk.phone.action.INCALL";
    public static final String ACTION_SIP_CALL_CHANGED = "com.melvolin.esiatalk.pjsip.CALL_CHANGED";
    public static final String ACTION_SIP_ACCOUNT_CHANGED = "com.melvolin.esiatalk.pjsip.ACCOUNT_CHANGED";
    public static final String ACTION_SIP_DIALER = "com.melvolin.esiatalk.phone.action.DIALER";
    public static final String ACTION_DASHBOAD = "com.melvolin.esiatalk.phone.action.DASHBOARD";
    public static final String ACTION_OUTGOING_UNREGISTER = "com.melvolin.esiatalk.pjsip.ACTION_OUTGOING_UNREGISTER";
    public static final String ACTION_DEFER_OUTGOING_UNREGISTER = "com.melvolin.esiatalk.pjsip.ACTION_DEFER_OUTGOING_UNREGISTER";

    public static final String ARG_IP_SERVER = "server";
    public static final String ARG_PORT = "port";
    public static final String ARG_USER = "user";
    public static final String ARG_PASSWORD = "password";
    public static final String ARG_DEBUG_MODE = "debug_mode";
    public static final String SND_SPEAKER_LEVEL = "snd_speaker_level";
    public static final String SND_MIC_LEVEL = "snd_mic_level";
    public static final String SND_BT_SPEAKER_LEVEL = "snd_bt_speaker_level";
    public static final String SND_BT_MIC_LEVEL = "snd_bt_mic_level";
    public static final String SND_STREAM_LEVEL = "snd_stream_level";
    public static final String RINGTONE = "ringtone";
    public static final String LAST_CALL = "last_call";
    /**
     * This value and those at 195 and 196 use the android namespace and must match the platform's
     * own broadcast names exactly, or the matching receivers will never fire.
     */
    public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    public static final String ACTION_SIP_MEDIA_CHANGED = "com.melvolin.esiatalk.service.MEDIA_CHANGED";
    public static final String ACTION_RTP_STATISTIC_CHANGED = "com.melvolin.esiatalk.pjsip.RTP_STATISTIC_CHANGED";
    public static final String ACTION_NATIVE_CALL_RECEIVED = "android.intent.action.PHONE_STATE";
    public static final String ACTION_BT_HEADSET_STATE_CHANGED = "android.bluetooth.headset.action.STATE_CHANGED";
    public static final String PROTOCOL_ESIATALK = "esiatalk";
    public static final String PROTOCOL_SIP = "sip";

    // Play Service
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // An account type, in the form of a domain name
    public static final String ACCOUNT_TYPE = "com.melvolin.esiatalk.contact.sync";
    // The account name
    public static final String ACCOUNT_NAME = "ESIAtalk";

    /**
     * Platform permission names; they must match the strings Android itself defines.
     */
    public static final String PERMISSION_USE_SIP = "android.permission.USE_SIP";
    public static final String PERMISSION_CONFIGURE_SIP = "android.permission.CONFIGURE_SIP";

    /**
     * These two actions use a shorter prefix than the other custom actions, so filters must copy
     * the value exactly.
     */
    public static final String ACTION_SERVICE_STATE = "com.melvolin.action.SERVICE_STATE";
    public static final String ACTION_MANIFEST_STATE = "com.melvolin.action.MANIFEST_STATE";
}
