package com.melvolin.esiatalk.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds and reads the SIP URIs of the account and the calls, and the number forms of the chat.
 * Transport index as in the settings: 0 UDP, 1 TCP, 2 TLS.
 */
public class SipUri {

    private static final String COUNTRY_CODE = "62";

    // [display name] <sip:user@host:port;params> or sip:user@host
    private static final Pattern SIP_CONTACT_PATTERN = Pattern
            .compile("^(?:\"?[^\"<]*?\"?\\s*)?<?sips?:(?:([^@>;]*)@)?([^:;>]+)(?::(\\d+))?([^>]*)>?.*$");

    public static class ParsedSipContactInfos {
        public String userName = "";
        public String domain = "";
        public String port = "";
        public int transport = 0;
    }

    public static ParsedSipContactInfos parseSipContact(String sipUri) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        if (!TextUtils.isEmpty(sipUri)) {
            Matcher m = SIP_CONTACT_PATTERN.matcher(sipUri.trim());
            if (m.matches()) {
                infos.userName = m.group(1) == null ? "" : m.group(1);
                infos.domain = m.group(2);
                infos.port = m.group(3) == null ? "" : m.group(3);
                String params = m.group(4) == null ? "" : m.group(4).toLowerCase();
                if (params.contains("transport=tls")) {
                    infos.transport = 2;
                } else if (params.contains("transport=tcp")) {
                    infos.transport = 1;
                }
            } else {
                infos.userName = sipUri;
            }
        }
        return infos;
    }

    private static String transportParam(Integer transport) {
        if (transport != null && transport == 1) {
            return ";transport=tcp";
        } else if (transport != null && transport == 2) {
            return ";transport=tls";
        }
        return "";
    }

    public static String generateBuddyUri(String number, String ip, String port) {
        return "sip:" + number + "@" + ip + ":" + port;
    }

    public static String generateIdUri(String user, String ip, String port, Integer transport) {
        return "sip:" + user + "@" + ip + ":" + port + transportParam(transport);
    }

    public static String generateRegistrarUri(String ip, String port, Integer transport) {
        return "sip:" + ip + ":" + port + transportParam(transport);
    }

    /**
     * A phone number in country-code form, digits only: "+62 812-345", "0812345" and "62812345"
     * all give "62812345".
     */
    public static String generateMSISDN(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.startsWith("0")) {
            digits = COUNTRY_CODE + digits.substring(1);
        }
        return digits;
    }

    /**
     * The chat (XMPP) user of a phone number, the same country-code form as generateMSISDN.
     */
    public static String generateUserChat(String number) {
        return generateMSISDN(number);
    }
}
