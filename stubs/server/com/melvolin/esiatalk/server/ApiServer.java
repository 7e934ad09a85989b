/*
 * Stands in for the maker's account REST API (every endpoint data/RestClientController builds):
 * a small HTTP server (JDK com.sun.net.httpserver, JSON in and out) that keeps its state in memory.
 * Accounts exist after sign-up and PIN verification, sign-in issues the session id later calls
 * carry, packages are paid from the balance, and the histories list what happened. What the real
 * server would send to a phone by SMS (PINs, a forgotten password) it prints to stdout. Through
 * XmppGateway it also creates the users' chat accounts on the local Prosody and plays the SMS
 * gateway and call-push sender.
 *
 * Start: java ... com.melvolin.esiatalk.server.ApiServer PORT      (binds 127.0.0.1; base URL http://localhost:PORT/api/)
 *        java ... com.melvolin.esiatalk.server.ApiServer sms FROM_NUMBER TO_MDN TEXT...
 *        java ... com.melvolin.esiatalk.server.ApiServer ring FROM_NUMBER TO_MDN
 */
package com.melvolin.esiatalk.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Every HTTP request reaches serve, which routes it while holding this instance's lock, and the
 * public test helpers that touch the maps are synchronized as well, so the maps and the id counter
 * below are read and changed under that one lock; start must be called before any request is
 * answered.
 */
public class ApiServer {

	/**
	 * One day in milliseconds (86,400,000): accounts last 365 of them, packages their validity
	 * days, and a top-up keeps an account alive at least 30.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;

	// ---- the server's own catalogue data ----

	/** code, iso, name */
	static final String[][] COUNTRIES = { { "62", "ID", "Indonesia" }, { "60", "MY", "Malaysia" }, { "65", "SG", "Singapore" },
			{ "61", "AU", "Australia" }, { "1", "US", "United States" } };
	/** id, name, latitude, longitude */
	static final Object[][] CITIES = { { "1", "Jakarta", -6.2, 106.8 }, { "2", "Bandung", -6.9, 107.6 }, { "3", "Surabaya", -7.25, 112.75 },
			{ "4", "Medan", 3.59, 98.67 }, { "5", "Denpasar", -8.65, 115.22 } };
	/** id, name, short name, price, validity days, voice minutes, sms count */
	static final Object[][] PACKAGES = { { 5001, "Talk 30 minutes", "Talk30", 5000.0, 7, 30, 0 },
			{ 5002, "SMS 50", "SMS50", 3000.0, 7, 0, 50 }, { 5005, "Talk and SMS 100", "Combo100", 15000.0, 30, 100, 100 },
			{ 5007, "World call 60 minutes", "World60", 25000.0, 30, 60, 0 } };
	/** Play product id, price label, value credited */
	static final Object[][] DENOMS = { { "esiatalk.topup.25k", "Rp 25.000", 25000.0 }, { "esiatalk.topup.60k", "Rp 60.000", 60000.0 } };
	/** prefix, min length, max length */
	static final Object[][] PREFIXES = { { "62", 10, 15 }, { "60", 9, 12 }, { "65", 10, 10 }, { "61", 11, 11 }, { "1", 11, 11 } };
	/**
	 * Sent by GET registration/term-condition/{lang} for every lang except "id" (any case), which
	 * gets TERMS_ID.
	 */
	static final String TERMS_EN = "Terms of use\n\n1. The service is for personal use.\n2. Calls and SMS are paid from your balance or from packages.\n3. Packages end at their expiry date; unused units lapse.";
	static final String TERMS_ID = "Syarat penggunaan\n\n1. Layanan ini untuk penggunaan pribadi.\n2. Panggilan dan SMS dibayar dari pulsa atau paket.\n3. Paket berakhir pada tanggal kedaluwarsa; sisa unit hangus.";
	/**
	 * Charged per SMS to a number that has no account here, and only when no live SMS quota can
	 * pay for it; messages to other users cost nothing.
	 */
	static final double SMS_PRICE = 350.0;

	// ---- state ----

	static class Account {
		/**
		 * mdn is the normalized number and the key in accounts; the other strings default to ""
		 * (gender to "M") so the profile answer always carries text.
		 */
		String mdn, password, fullname, email = "", cityId, address = "", identityType = "", idNumber = "", gender = "M";
		/**
		 * Set to the account's own number at PIN verification and changed only when
		 * verifyAlternate accepts pendingAlternate.
		 */
		String alternateNumber;
		/**
		 * Raised by addTopup and lowered by subscribe and sendSms, both of which refuse when the
		 * balance is below the price, so it does not go negative through them.
		 */
		double balance;
		/**
		 * Epoch milliseconds; expiry starts a year after created, addTopup moves it to at least 30
		 * days from now, and the profile reports mdn_state_id 1 before it and 5 after.
		 */
		long created, expiry;
		/**
		 * Together they choose the signup_state and curr_screen_state that registrationData
		 * reports.
		 */
		boolean agreed, eprDone;
		/**
		 * The device token from sign-up, replaced by a sign-in that carries a non-empty token or
		 * by set-token.
		 */
		String token = "";
		/**
		 * Both set by editProfile and both cleared by verifyAlternate; a resend replaces only the
		 * PIN.
		 */
		String pendingAlternate, alternatePin;
		/**
		 * Newest first, failed attempts included.
		 */
		final List<JsonObject> purchases = new ArrayList<JsonObject>();
		/**
		 * Appended in purchase order, so sendSms, which takes the first live SMS quota, uses the
		 * oldest one first.
		 */
		final List<JsonObject> quotas = new ArrayList<JsonObject>();
		/**
		 * Newest first, each with the balance after it.
		 */
		final List<JsonObject> topups = new ArrayList<JsonObject>();
		/**
		 * Appended in send order, IM and paid SMS alike.
		 */
		final List<JsonObject> sms = new ArrayList<JsonObject>();
	}

	/**
	 * A sign-up waiting for its PIN: id, taken from nextId, is the temp_user_id the app sends
	 * back; verify turns it into an Account and drops it, and signUp keeps at most one per number.
	 */
	static class Registration {
		int id;
		String mdn, password, fullname, email, cityId, pin, token;
	}

	/**
	 * id is 32 hex characters, expires is epoch milliseconds, token is the device token given at
	 * sign-in.
	 */
	static class Session {
		String id, mdn, token;
		long expires;
	}

	/**
	 * Keyed by normalized number.
	 */
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	/**
	 * Keyed by Registration.id.
	 */
	private final Map<Integer, Registration> registrations = new HashMap<Integer, Registration>();
	/**
	 * Keyed by session id; newSession leaves at most one session per number.
	 */
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	/** session ids that were replaced by a later sign-in of the same number, by id -> mdn */
	private final Map<String, String> replaced = new HashMap<String, String>();
	/** init-topup session codes: code -> {mdn, product, done} */
	private final Map<String, String[]> topupCodes = new HashMap<String, String[]>();
	/** mdn -> the temp_user_id its registration had */
	private final Map<String, String> accountIds = new HashMap<String, String>();
	/**
	 * 12-digit code to value; voucher() removes the entry it redeems, so each code credits once.
	 */
	private final Map<String, Double> vouchers = new HashMap<String, Double>();
	/**
	 * Each entry is a request's fields plus "kind" and "received", added by logged(kind, p).
	 */
	private final List<JsonObject> logs = new ArrayList<JsonObject>();
	/** endpoint -> the error answer its next call gets instead (tests) */
	private final Map<String, JsonObject> failing = new HashMap<String, JsonObject>();

	/**
	 * Source of PINs, new passwords, voucher codes, session ids and top-up session codes.
	 */
	private final SecureRandom random = new SecureRandom();
	/**
	 * Turns a request's field map into a JsonObject for logs.
	 */
	private final Gson gson = new Gson();
	/**
	 * One counter for registration ids, purchase, quota and top-up ids and SMS message ids, so no
	 * two of them share a number; the first sign-up gets 1000.
	 */
	private int nextId = 1000;
	/**
	 * Minutes from the system property, default 7 days (10,080 minutes, 604,800,000 ms); a value
	 * that is not a number falls back to the default.
	 */
	private long sessionTtl = Long.getLong("server.sessionTtlMinutes", 7 * 24 * 60) * 60 * 1000;
	/**
	 * A non-numeric server.initialBalance makes construction throw NumberFormatException.
	 */
	private double initialBalance = Double.parseDouble(System.getProperty("server.initialBalance", "10000"));

	private final HttpServer http;
	private final XmppGateway xmpp;

	/**
	 * Takes its XMPP settings from system properties (see main).
	 */
	public ApiServer(int port) throws IOException {
		this(port, XmppGateway.fromSystemProperties());
	}

	public ApiServer(int port, XmppGateway xmpp) throws IOException {
		this.xmpp = xmpp;
		// Listens on loopback only; backlog 0 lets the system choose its default.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// A single context for "/" sends every path to serve, which strips the prefix itself.
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
	}

	/**
	 * Returns this so the server can be built and started in one expression, as main does.
	 */
	public ApiServer start() {
		http.start();
		log("listening on " + getBaseUrl() + " (XMPP domain " + xmpp.getDomain() + ")");
		return this;
	}

	/**
	 * stop(0) gives open exchanges no time to finish before the gateway is shut down.
	 */
	public void stop() {
		http.stop(0);
		xmpp.shutdown();
	}

	/**
	 * The port actually bound, which differs from the constructor's argument when that was 0 and
	 * the system chose one.
	 */
	public int getPort() {
		return http.getAddress().getPort();
	}

	/**
	 * The value for the app's `server` preference. Its host is the XMPP domain (when that names
	 * this machine), because the app takes its chat domain from the host of that preference.
	 */
	public String getBaseUrl() {
		// The chat domain the base URL should carry.
		String d = xmpp.getDomain();
		String host = d.equals("localhost") || d.matches("127(\\.\\d+){3}") ? d : "127.0.0.1";
		return "http://" + host + ":" + getPort() + "/api/";
	}

	public XmppGateway getXmpp() {
		return xmpp;
	}

	/**
	 * newSession reads this when it builds a session, so only sessions created afterwards get the
	 * new lifetime.
	 */
	public void setSessionTtlMillis(long ttl) {
		sessionTtl = ttl;
	}

	/**
	 * Read at PIN verification; zero or less means no welcome top-up.
	 */
	public void setInitialBalance(double balance) {
		initialBalance = balance;
	}

	/** Ends the number's session as if its lifetime had passed: its next call gets 95005. */
	public synchronized void expireSession(String mdn) {
		// Compares against the normalized number, so "+62 812..." matches; expires 0 makes
		// checkSession drop the session, and since it is not in replaced the answer is 95005.
		for (Session s : sessions.values())
			if (s.mdn.equals(normalize(mdn)))
				s.expires = 0;
	}

	/** What the logging endpoints recorded of one kind (rtp, iab, campaign). */
	public synchronized List<JsonObject> logged(String kind) {
		// A new list, but its JsonObjects are the ones kept in logs.
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject o : logs)
			if (kind.equals(o.get("kind").getAsString()))
				list.add(o);
		return list;
	}

	/** The endpoint's next call gets this error answer instead of its own. */
	public synchronized void failNext(String endpoint, int ecode, String emsg) {
		// The key is the path after "/api/", such as "logon/signin"; a second call for the same
		// endpoint replaces the first, and serve removes the entry when it uses it, so it answers
		// one request.
		failing.put(endpoint, result(ecode, emsg));
	}

	/** The PIN last sent to the number (what the user reads in the SMS). */
	public synchronized String pinOf(String mdn) {
		// Only a sign-up still waiting for its PIN has one; after verification, or for
		// alternate-number PINs, this gives null.
		Registration r = registrationByMdn(normalize(mdn));
		return r == null ? null : r.pin;
	}

	/** A prepaid voucher as sold over the counter; voucher/submit redeems it once. */
	public synchronized String issueVoucher(double value) {
		// voucher() strips non-digits from the code it is given, so this code still matches when
		// typed with spaces or dashes.
		String code = digits(12);
		vouchers.put(code, value);
		log("voucher " + code + " worth " + value + " issued");
		return code;
	}

	/** An outside number sends the user an SMS. */
	public void outsideSms(String fromNumber, String toMdn, String text) {
		// Not synchronized: it reads no server state, only logs and hands the message to the
		// gateway.
		log("SMS from +" + normalize(fromNumber) + " to +" + normalize(toMdn) + ": " + text);
		xmpp.incomingSms(normalize(fromNumber), normalize(toMdn), text);
	}

	/** An outside number rings the user: the call push goes out over XMPP. */
	public void outsideCall(String fromNumber, String toMdn) {
		log("call from +" + normalize(fromNumber) + " to +" + normalize(toMdn));
		xmpp.callPush(normalize(fromNumber), normalize(toMdn));
	}

	/** One-shot form, without a running server: outside number `from` sends the user `to` an SMS. */
	public static void smsFromOutside(String from, String to, String text) {
		// A gateway built from system properties for this one delivery and shut down right after
		// it.
		XmppGateway gateway = XmppGateway.fromSystemProperties();
		gateway.incomingSms(normalize(from), normalize(to), text);
		gateway.shutdown();
	}

	/** One-shot form, without a running server: outside number `from` rings the user `to`. */
	public static void callFromOutside(String from, String to) {
		XmppGateway gateway = XmppGateway.fromSystemProperties();
		gateway.callPush(normalize(from), normalize(to));
		gateway.shutdown();
	}

	// ---- HTTP ----

	private void serve(HttpExchange exchange) throws IOException {
		// "/api/account/profile" and "/account/profile" both become "account/profile", the form
		// route and failing use.
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/api/"))
			path = path.substring(5);
		else if (path.startsWith("/"))
			path = path.substring(1);
		// The body is read before the lock is taken, and outside the try below, so a body that
		// cannot be parsed is not turned into the 99999 answer.
		Map<String, String> p = params(exchange);
		JsonObject answer;
		int status = 200;
		try {
			// One request is routed at a time; a queued failNext answer is used instead of route,
			// so that request changes no state.
			synchronized (this) {
				answer = failing.containsKey(path) ? failing.remove(path) : route(exchange.getRequestMethod(), path, p);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			answer = result(99999, "Server error: " + e);
			status = 500;
		}
		// route gives null for every path and method it does not know.
		if (answer == null) {
			answer = result(404, "Unknown endpoint " + path);
			status = 404;
		}
		// Only the parameter names are printed, not their values.
		log(exchange.getRequestMethod() + " " + path + " " + p.keySet() + " -> " + answer.get("ecode") + " " + answer.get("emsg"));
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		// The exact length is known because the whole answer is already in the byte array.
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	/** The body's fields as text: a JSON object (as the app sends) or form fields. */
	private Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		// Reads to the end of the body.
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		String body = buf.toString("UTF-8").trim();
		// From JSON, primitives become text (5 gives "5", true gives "true") and objects, arrays
		// and null stay as JSON text, so a trx_data object arrives as "{...}" and topupConfirm
		// parses it again.
		if (body.startsWith("{")) {
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
				p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
		} else if (body.length() > 0) {
			// Form pairs without "=" or with an empty name are dropped; a repeated name keeps its
			// last value.
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}

	private JsonObject route(String method, String path, Map<String, String> p) {
		// "promo/invite-wording-text/62812/id" splits into four segments: number at 2, language at
		// 3.
		String[] seg = path.split("/");
		// Only these three GET paths exist; every other method, whatever it is, goes to the checks
		// below.
		if (method.equals("GET")) {
			if (path.equals("registration/country"))
				return countries();
			// Exactly one segment after the prefix; a trailing slash with nothing after splits
			// into two segments and gets 404.
			if (path.startsWith("registration/term-condition/") && seg.length == 3)
				return ok("SUCCESS", new com.google.gson.JsonPrimitive(seg[2].equalsIgnoreCase("id") ? TERMS_ID : TERMS_EN));
			if (path.startsWith("promo/invite-wording-text/") && seg.length == 4)
				return invite(seg[2], seg[3]);
			return null;
		}
		// Checked before the switch because the package id sits in the path, which a case label
		// cannot match.
		if (path.startsWith("account/subscribe-package/") && seg.length == 3)
			return subscribe(p, seg[2]);
		switch (path) {
		case "logon/signin": return signIn(p);
		case "logon/signout": return signOut(p);
		case "logon/set-token": return setToken(p);
		case "logon/forgot-password": return forgotPassword(p);
		case "registration/signup-form": return signUp(p);
		case "registration/city": return cities(p);
		case "registration/term-condition": return termsAgreed(p);
		case "registration/verfication-code": return verify(p);
		case "registration/submit-epr": return epr(p);
		case "registration/resend-pin-sms": return resendPin(p, "SMS");
		case "registration/resend-pin-wa": return resendPin(p, "WhatsApp");
		case "registration/resend-pin-ivr": return resendPin(p, "voice call");
		case "registration/campaign-download-logger": return logged("campaign", p);
		case "account/profile": return profile(p);
		case "account/edit-profile": return editProfile(p);
		case "account/change-password": return changePassword(p);
		case "account/change-alternate-number-verification": return verifyAlternate(p);
		case "account/change-alternate-number-resend-pin-sms": return resendAlternatePin(p, "SMS");
		case "account/change-alternate-number-resend-pin-ivr": return resendAlternatePin(p, "voice call");
		case "account/purchased-package": return purchasedPackages(p);
		case "account/purchased-history": return purchaseHistory(p);
		case "account/topup-history": return topupHistory(p);
		case "account/available-packages": return availablePackages(p);
		case "voucher/submit": return voucher(p);
		case "google-purchases/list-denom": return listDenom(p);
		case "google-purchases/init-topup": return initTopup(p);
		case "google-purchases/iab-topup-confirm": return topupConfirm(p);
		case "google-purchases/iab-logger": return iabLogger(p);
		case "rate-service/prefix-mvoip": return prefixes(p);
		case "rtcp-xr/rtp-statistic": return rtpStatistic(p);
		case "sms/sending": return sendSms(p);
		default: return null;
		}
	}

	// ---- sign-in, session ----

	private JsonObject signIn(Map<String, String> p) {
		// Accepts the number in any format; only its digits are kept.
		String mdn = normalize(first(p, "username"));
		String password = value(p, "password");
		Account a = accounts.get(mdn);
		// The password comparison is exact apart from the trimming that value() does.
		if (a != null && a.password.equals(password)) {
			// Also ends any other session of this number.
			Session s = newSession(a, value(p, "apns_devicetoken"));
			// makes sure the chat account exists with this password (Prosody may have been down at sign-up)
			xmpp.createAccount(a.mdn, a.password);
			JsonObject d = new JsonObject();
			d.addProperty("sessionid", s.id);
			d.addProperty("mdn", a.mdn);
			d.addProperty("fullname", a.fullname);
			return ok("SUCCESS", d);
		}
		Registration r = registrationByMdn(mdn);
		// Reached with a matching registration only when the number has no account yet; the
		// answer's temp_user_id lets the app return to the PIN screen.
		if (a == null && r != null && r.password.equals(password)) {
			JsonObject d = new JsonObject();
			d.addProperty("signup_state", 1);
			d.addProperty("curr_screen_state", 3);
			d.addProperty("temp_user_id", r.id);
			return result(90003, "Your registration is not finished: enter the PIN sent to +" + mdn, d);
		}
		return result(30001, "Wrong phone number or password");
	}

	private Session newSession(Account a, String token) {
		// Older sessions of the number are removed and noted in replaced, so their next call gets
		// 95003 rather than 95005.
		for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
			Session old = it.next();
			if (old.mdn.equals(a.mdn)) {
				replaced.put(old.id, a.mdn);
				it.remove();
			}
		}
		Session s = new Session();
		// 16 random bytes, 32 hex characters.
		s.id = hex(16);
		s.mdn = a.mdn;
		s.token = token;
		s.expires = System.currentTimeMillis() + sessionTtl;
		sessions.put(s.id, s);
		// An empty token keeps the account's earlier one.
		if (token.length() > 0)
			a.token = token;
		return s;
	}

	/** Error answer when mdn/session_id do not name a live session, else null. */
	private JsonObject checkSession(Map<String, String> p) {
		// Order of answers: 94007 when the number has no account, null when the session is live
		// and belongs to this number, 95003 when the id was replaced by a later sign-in of this
		// number, else 95005.
		String mdn = normalize(p.get("mdn"));
		String sid = value(p, "session_id");
		if (!accounts.containsKey(mdn))
			return result(94007, "Account not found, please sign in again");
		Session s = sessions.get(sid);
		if (s != null && s.mdn.equals(mdn)) {
			// Strictly greater: a session whose expiry time equals now is already over, and one
			// with expires 0 always is.
			if (s.expires > System.currentTimeMillis())
				return null;
			// An expired session is deleted when it is first presented, so its later calls get
			// 95005 too.
			sessions.remove(sid);
		}
		if (mdn.equals(replaced.get(sid)))
			return result(95003, "Your account has been signed in on another device");
		return result(95005, "Your session has expired, please sign in again");
	}

	/**
	 * Handlers call checkSession first, which has already made sure this account exists.
	 */
	private Account account(Map<String, String> p) {
		return accounts.get(normalize(p.get("mdn")));
	}

	private JsonObject signOut(Map<String, String> p) {
		// Without session_id the request ends sessions by device token instead of by session id.
		if (!p.containsKey("session_id")) {
			// sign-out of every session that registered this device token
			String token = value(p, "apns_devicetoken");
			int n = 0;
			for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();)
				if (token.length() > 0 && token.equals(it.next().token)) {
					it.remove();
					n++;
				}
			// Answers success with the count.
			return ok(n + " session(s) signed out", null);
		}
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		// checkSession has just confirmed this id is a live session of this number.
		sessions.remove(value(p, "session_id"));
		return ok("You have signed out", null);
	}

	private JsonObject setToken(Map<String, String> p) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		String token = value(p, "apns_devicetoken");
		account(p).token = token;
		// Stored on the session too, so a token-based sign-out finds this session.
		sessions.get(value(p, "session_id")).token = token;
		return ok("Token saved", null);
	}

	private JsonObject forgotPassword(Map<String, String> p) {
		// Needs no session: the number alone gets a new password.
		Account a = accounts.get(normalize(p.get("username")));
		if (a == null)
			return result(90004, "This number is not registered");
		String old = a.password;
		// Six random digits; the old password stops working for sign-in at once, while existing
		// sessions stay valid.
		a.password = digits(6);
		log("SMS to +" + a.mdn + ": your new password is " + a.password);
		// The gateway gets the old password along with the new one.
		xmpp.updatePassword(a.mdn, old, a.password);
		// Success here is ecode 31000, not 0.
		return result(31000, "A new password has been sent by SMS to +" + a.mdn);
	}

	// ---- registration ----

	private JsonObject signUp(Map<String, String> p) {
		// The number comes only from alt_number.
		String mdn = normalize(first(p, "alt_number"));
		// Counted after stripping non-digits: "+62 812" keeps "62812", 5 digits, and is refused.
		if (mdn.length() < 8)
			return result(90010, "Invalid phone number");
		// The checks run in this order and the first failure answers; value() trims, so a password
		// of spaces counts as empty.
		if (value(p, "password").length() < 4)
			return result(90011, "The password must have at least 4 characters");
		if (value(p, "fullname").length() == 0)
			return result(90012, "Please enter your name");
		// city_id must equal one of the CITIES ids exactly, "1" to "5".
		if (city(value(p, "city_id")) == null)
			return result(90013, "Please choose a city");
		if (accounts.containsKey(mdn))
			return result(90001, "The number +" + mdn + " is already registered, please sign in");
		// A new sign-up for the same number discards the pending one, so its temp_user_id and PIN
		// no longer work.
		Registration old = registrationByMdn(mdn);
		if (old != null)
			registrations.remove(old.id);
		Registration r = new Registration();
		r.id = nextId++;
		r.mdn = mdn;
		r.password = value(p, "password");
		r.fullname = value(p, "fullname");
		r.email = value(p, "email");
		r.cityId = value(p, "city_id");
		r.token = value(p, "apns_devicetoken");
		registrations.put(r.id, r);
		sendPin(r, "SMS");
		JsonObject d = new JsonObject();
		// temp_user_id is sent as text.
		d.addProperty("temp_user_id", String.valueOf(r.id));
		d.addProperty("mdn", mdn);
		return ok("SUCCESS", d);
	}

	private void sendPin(Registration r, String channel) {
		// Each call replaces the PIN, so after a resend only the newest one verifies.
		r.pin = digits(4);
		log(channel + " to +" + r.mdn + ": your registration PIN is " + r.pin);
	}

	private Registration registrationByMdn(String mdn) {
		// First match; signUp keeps at most one registration per number.
		for (Registration r : registrations.values())
			if (r.mdn.equals(mdn))
				return r;
		return null;
	}

	/** The registration named by temp_user_id (or id), else by mdn/username/alt_number. */
	private Registration registration(Map<String, String> p) {
		// The id keys are tried in this order; a non-numeric or unknown id falls through to the
		// next key, and finally to the number, so temp_user_id "abc" with mdn 62812... still finds
		// 62812...'s registration.
		for (String k : new String[] { "temp_user_id", "id", "user_id" })
			if (p.containsKey(k))
				try {
					Registration r = registrations.get(Integer.valueOf(p.get(k).trim()));
					if (r != null)
						return r;
				} catch (NumberFormatException e) {
				}
		return registrationByMdn(normalize(first(p, "mdn", "username", "alt_number", "phone")));
	}

	/** The account named by temp_user_id (its id once verified) or mdn, for the steps after the PIN. */
	private Account registeredAccount(Map<String, String> p) {
		// A number key is tried before the id keys.
		Account a = accounts.get(normalize(first(p, "mdn", "username", "alt_number", "phone")));
		if (a != null)
			return a;
		String id = first(p, "temp_user_id", "id", "user_id");
		// After verification an account keeps its registration id in accountIds, so the app can go
		// on naming it by temp_user_id.
		for (Account x : accounts.values())
			if (id.equals(idOf(x)))
				return x;
		return null;
	}

	private String idOf(Account a) {
		return accountIds.get(a.mdn);
	}

	/**
	 * With no pending registration, an account that is already verified answers success again with
	 * its current state and no PIN check, so repeating this step after success does not fail.
	 */
	private JsonObject verify(Map<String, String> p) {
		Registration r = registration(p);
		if (r == null) {
			Account a = registeredAccount(p);
			if (a != null)
				return ok("SUCCESS", registrationData(a));
			return result(90005, "No registration is waiting for a PIN");
		}
		// The first non-blank of these keys is the PIN.
		String pin = first(p, "regcode", "pin", "code", "verification_code", "vercode");
		if (!pin.equals(r.pin))
			return result(90002, "Wrong PIN");
		// Removed only on a correct PIN; a wrong one leaves the registration in place for another
		// try.
		registrations.remove(r.id);
		Account a = new Account();
		a.mdn = r.mdn;
		a.password = r.password;
		a.fullname = r.fullname;
		a.email = r.email;
		a.cityId = r.cityId;
		a.alternateNumber = r.mdn;
		a.token = r.token;
		a.created = System.currentTimeMillis();
		a.expiry = a.created + 365 * DAY;
		accounts.put(a.mdn, a);
		// Keeps the registration id as this account's id.
		accountIds.put(a.mdn, String.valueOf(r.id));
		// The welcome top-up also runs addTopup's expiry rule, which keeps the year-long expiry
		// since it is later.
		if (initialBalance > 0)
			addTopup(a, "welcome", initialBalance, "Welcome credit");
		log("account +" + a.mdn + " created");
		// signIn creates it again with the current password.
		xmpp.createAccount(a.mdn, a.password);
		return ok("SUCCESS", registrationData(a));
	}

	private JsonObject registrationData(Account a) {
		JsonObject d = new JsonObject();
		d.addProperty("temp_user_id", idOf(a));
		d.addProperty("mdn", a.mdn);
		// signup_state is 2 until the profile step is done, then 3; the screen state is 4 before
		// the terms are agreed, 5 after, and 20 once the profile is in: a verified account that
		// agreed but sent no profile gives 2 and 5.
		d.addProperty("signup_state", a.eprDone ? 3 : 2);
		d.addProperty("curr_screen_state", a.eprDone ? 20 : a.agreed ? 5 : 4);
		return d;
	}

	private JsonObject termsAgreed(Map<String, String> p) {
		// No session is needed: naming a verified account by number or temp_user_id is enough.
		Account a = registeredAccount(p);
		if (a == null)
			return result(90005, "Enter the PIN first");
		a.agreed = true;
		return ok("SUCCESS", registrationData(a));
	}

	private JsonObject epr(Map<String, String> p) {
		Account a = registeredAccount(p);
		if (a == null)
			return result(90005, "Enter the PIN first");
		// Only the fields present in the request change.
		applyProfile(a, p);
		a.eprDone = true;
		return ok("SUCCESS", registrationData(a));
	}

	private JsonObject resendPin(Map<String, String> p, String channel) {
		// A pending sign-up for this number is preferred over a pending alternate number.
		Registration r = registration(p);
		if (r != null) {
			sendPin(r, channel);
			return ok("The PIN has been sent again by " + channel, null);
		}
		// the profile screen's alternate-number check resends through this endpoint as well
		Account a = account(p);
		if (a != null && a.pendingAlternate != null)
			return resendAlternatePin(p, channel);
		return result(90005, "No registration is waiting for a PIN");
	}

	private JsonObject countries() {
		JsonArray list = new JsonArray();
		for (String[] c : COUNTRIES) {
			JsonObject o = new JsonObject();
			o.addProperty("country_code", c[0]);
			o.addProperty("iso", c[1]);
			o.addProperty("country_name", c[2]);
			list.add(o);
		}
		return ok("SUCCESS", list);
	}

	private Object[] city(String id) {
		for (Object[] c : CITIES)
			if (c[0].equals(id))
				return c;
		return null;
	}

	/** The cities, the one nearest to the phone's GPS position marked current_location "y". */
	private JsonObject cities(Map<String, String> p) {
		// A missing or non-numeric coordinate counts as 0; when both are 0 no city is marked.
		double lat = number(p.get("gps_lat")), lon = number(p.get("gps_long"));
		Object[] nearest = null;
		if (lat != 0 || lon != 0) {
			double best = Double.MAX_VALUE;
			for (Object[] c : CITIES) {
				// Squared distance in degrees: at -6.3, 106.9 Jakarta gives 0.01 + 0.01 = 0.02 and
				// Bandung 0.36 + 0.49 = 0.85, so Jakarta is "y".
				double dl = (Double) c[2] - lat, dn = (Double) c[3] - lon, d = dl * dl + dn * dn;
				// Strictly less, so on a tie the earlier city stays.
				if (d < best) {
					best = d;
					nearest = c;
				}
			}
		}
		JsonArray list = new JsonArray();
		for (Object[] c : CITIES) {
			JsonObject o = new JsonObject();
			o.addProperty("id", (String) c[0]);
			o.addProperty("city_name", (String) c[1]);
			// An identity test against the row picked above.
			o.addProperty("current_location", c == nearest ? "y" : "n");
			list.add(o);
		}
		return ok("SUCCESS", list);
	}

	private JsonObject logged(String kind, Map<String, String> p) {
		// Each field becomes a string property.
		JsonObject o = gson.toJsonTree(p).getAsJsonObject();
		o.addProperty("kind", kind);
		// Server local time in yyyy-MM-dd HH:mm:ss.
		o.addProperty("received", now());
		logs.add(o);
		return ok("SUCCESS", null);
	}

	// ---- account ----

	private JsonObject profile(Map<String, String> p) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		Account a = account(p);
		JsonObject d = new JsonObject();
		d.addProperty("mdn", a.mdn);
		d.addProperty("fullname", a.fullname);
		d.addProperty("email", a.email);
		d.addProperty("gender", a.gender);
		d.addProperty("alternate_number", a.alternateNumber);
		d.addProperty("address", a.address);
		d.addProperty("identity_type", a.identityType);
		d.addProperty("id_number", a.idNumber);
		d.addProperty("city_id", a.cityId);
		d.addProperty("balance", a.balance);
		// 1 while the account's expiry lies ahead, 5 once it has passed.
		d.addProperty("mdn_state_id", a.expiry > System.currentTimeMillis() ? 1 : 5);
		d.addProperty("mdn_state_expiry", date(a.expiry));
		return ok("SUCCESS", d);
	}

	private void applyProfile(Account a, Map<String, String> p) {
		// A blank fullname is ignored; the other fields are set even when empty.
		if (p.containsKey("fullname") && p.get("fullname").trim().length() > 0)
			a.fullname = p.get("fullname").trim();
		if (p.containsKey("email"))
			a.email = p.get("email");
		if (p.containsKey("address"))
			a.address = p.get("address");
		if (p.containsKey("identity_type"))
			a.identityType = p.get("identity_type");
		if (p.containsKey("id_number"))
			a.idNumber = p.get("id_number");
		if (p.containsKey("gender"))
			a.gender = p.get("gender");
	}

	/**
	 * The profile fields are saved before the alternate number is checked, so they stay changed
	 * even when the number is refused with 90010.
	 */
	private JsonObject editProfile(Map<String, String> p) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		Account a = account(p);
		applyProfile(a, p);
		String alt = normalize(p.get("alternate_number"));
		// A PIN is needed only for a number that differs after normalizing: with 62811 current,
		// "+62 811" needs none.
		boolean verify = alt.length() > 0 && !alt.equals(a.alternateNumber);
		if (verify) {
			if (alt.length() < 8)
				return result(90010, "Invalid alternate number");
			// A new request replaces an earlier pending number and its PIN.
			a.pendingAlternate = alt;
			a.alternatePin = digits(4);
			log("SMS to +" + alt + ": your PIN for the alternate number is " + a.alternatePin);
		}
		JsonObject d = new JsonObject();
		d.addProperty("next_verify_pin", verify);
		return ok(verify ? "Profile saved. Enter the PIN sent to +" + alt : "Profile saved", d);
	}

	private JsonObject verifyAlternate(Map<String, String> p) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		Account a = account(p);
		if (a.pendingAlternate == null)
			return result(90005, "No number is waiting for a PIN");
		// Only the regcode field is read here.
		if (!value(p, "regcode").equals(a.alternatePin))
			return result(90002, "Wrong PIN");
		a.alternateNumber = a.pendingAlternate;
		a.pendingAlternate = null;
		a.alternatePin = null;
		return ok("Alternate number +" + a.alternateNumber + " verified", null);
	}

	private JsonObject resendAlternatePin(Map<String, String> p, String channel) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		Account a = account(p);
		if (a.pendingAlternate == null)
			return result(90005, "No number is waiting for a PIN");
		// The new PIN replaces the old one.
		a.alternatePin = digits(4);
		log(channel + " to +" + a.pendingAlternate + ": your PIN for the alternate number is " + a.alternatePin);
		return ok("The PIN has been sent again by " + channel, null);
	}

	private JsonObject changePassword(Map<String, String> p) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		Account a = account(p);
		String np = value(p, "new_password");
		// Checks in order: old password, matching confirmation, length 4 to 15; success is ecode
		// 32000, not 0.
		if (!a.password.equals(value(p, "old_password")))
			return result(32001, "The old password is wrong");
		if (!np.equals(value(p, "confirm_password")))
			return result(32002, "The new passwords do not match");
		if (np.length() < 4 || np.length() > 15)
			return result(32003, "The new password must have 4 to 15 characters");
		String old = a.password;
		a.password = np;
		// The chat password follows the new one.
		xmpp.updatePassword(a.mdn, old, np);
		return result(32000, "Your password has been changed");
	}

	// ---- packages and balance ----

	private JsonObject availablePackages(Map<String, String> p) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		// "id" gives the Indonesian description, any other value English.
		boolean id = "id".equalsIgnoreCase(value(p, "language_id"));
		JsonArray list = new JsonArray();
		for (Object[] k : PACKAGES) {
			JsonObject o = new JsonObject();
			o.addProperty("id", (Integer) k[0]);
			o.addProperty("name", (String) k[1]);
			o.addProperty("short_name", (String) k[2]);
			o.addProperty("price", (Double) k[3]);
			o.addProperty("validity_period", (Integer) k[4]);
			o.addProperty("duration", (Integer) k[5]);
			o.addProperty("sms_count", (Integer) k[6]);
			o.addProperty("img_url", "");
			// Talk30, for example, reads "30 minutes, 0 SMS, valid 7 days".
			o.addProperty("description", id ? k[5] + " menit, " + k[6] + " SMS, berlaku " + k[4] + " hari"
					: k[5] + " minutes, " + k[6] + " SMS, valid " + k[4] + " days");
			list.add(o);
		}
		return ok("SUCCESS", list);
	}

	private JsonObject subscribe(Map<String, String> p, String packId) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		Account a = account(p);
		Object[] k = null;
		// packId is matched as text, "5001" against 5001.
		for (Object[] x : PACKAGES)
			if (String.valueOf(x[0]).equals(packId))
				k = x;
		if (k == null)
			return result(40001, "Unknown package " + packId);
		double price = (Double) k[3];
		// The package runs from now: 5001 ends 7 days later.
		long expiry = System.currentTimeMillis() + (Integer) k[4] * DAY;
		JsonObject h = new JsonObject();
		// The history id takes a number from nextId even when the purchase then fails.
		h.addProperty("id", String.valueOf(nextId++));
		h.addProperty("package_id", String.valueOf(k[0]));
		h.addProperty("package_name", (String) k[1]);
		h.addProperty("created_datetime", now());
		h.addProperty("autorenewal", value(p, "autorenewal"));
		// A failed attempt is still recorded, first in the history, with nothing deducted and an
		// empty expiry.
		if (a.balance < price) {
			h.addProperty("result_desc", "Failed: insufficient balance");
			h.addProperty("deducted_money", 0.0);
			h.addProperty("package_expiry_date", "");
			a.purchases.add(0, h);
			return result(40003, "Your balance is too low to buy " + k[1]);
		}
		// Success is ecode 40000, not 0.
		a.balance -= price;
		h.addProperty("result_desc", "Success");
		h.addProperty("deducted_money", price);
		h.addProperty("package_expiry_date", date(expiry));
		a.purchases.add(0, h);
		// A combined package gives two quotas with one expiry: 5005 yields VOICE 6000 and SMS 100.
		if ((Integer) k[5] > 0)
			a.quotas.add(quota(h, k, "VOICE", (Integer) k[5] * 60, expiry)); // voice units are seconds
		if ((Integer) k[6] > 0)
			a.quotas.add(quota(h, k, "SMS", (Integer) k[6], expiry));
		JsonObject d = new JsonObject();
		d.addProperty("transaction_value", price);
		d.addProperty("main_balance", a.balance);
		return result(40000, "You have bought " + k[1], d);
	}

	/**
	 * Unit counts are kept as text; expires, in epoch milliseconds, is what liveQuotas tests, and
	 * percentage starts at 100.
	 */
	private JsonObject quota(JsonObject purchase, Object[] k, String type, int units, long expiry) {
		JsonObject q = new JsonObject();
		q.addProperty("package_breakup_id", String.valueOf(nextId++));
		q.addProperty("package_id", String.valueOf(k[0]));
		q.addProperty("name", (String) k[1]);
		q.addProperty("expiry_date", date(expiry));
		q.addProperty("expires", expiry);
		q.addProperty("initial_units", String.valueOf(units));
		q.addProperty("units_remaining", String.valueOf(units));
		q.addProperty("type", type);
		q.addProperty("to_network", "all");
		q.addProperty("units_max", String.valueOf(units));
		q.addProperty("percentage", "100");
		return q;
	}

	private List<JsonObject> liveQuotas(Account a, String type) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		// Live means not yet expired and with units left; a null type accepts every type.
		for (JsonObject q : a.quotas)
			if (q.get("expires").getAsLong() > System.currentTimeMillis() && Float.parseFloat(q.get("units_remaining").getAsString()) > 0
					&& (type == null || type.equals(q.get("type").getAsString())))
				list.add(q);
		return list;
	}

	private JsonObject purchasedPackages(Map<String, String> p) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		List<JsonObject> live = liveQuotas(account(p), null);
		// No live package answers 40002 instead of an empty list.
		if (live.isEmpty())
			return result(40002, "You have no active package");
		JsonArray list = new JsonArray();
		for (JsonObject q : live)
			list.add(q);
		return ok("SUCCESS", list);
	}

	private JsonObject purchaseHistory(Map<String, String> p) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		String from = value(p, "from_date"), until = value(p, "until_date");
		JsonArray list = new JsonArray();
		for (JsonObject h : account(p).purchases) {
			// The first ten characters are yyyy-MM-dd, which compare as text in date order; both
			// bounds are inclusive and an empty bound is open; failed attempts are listed too.
			String day = h.get("created_datetime").getAsString().substring(0, 10);
			if ((from.length() == 0 || day.compareTo(from) >= 0) && (until.length() == 0 || day.compareTo(until) <= 0))
				list.add(h);
		}
		return ok("SUCCESS", list);
	}

	private void addTopup(Account a, String channel, double amount, String description) {
		// Expiry becomes at least 30 days from now: one 5 days ahead moves to 30, one 200 days
		// ahead stays.
		a.balance += amount;
		a.expiry = Math.max(a.expiry, System.currentTimeMillis() + 30 * DAY);
		JsonObject t = new JsonObject();
		t.addProperty("id", String.valueOf(nextId++));
		t.addProperty("created_datetime", now());
		t.addProperty("channel", channel);
		t.addProperty("description", description);
		t.addProperty("amount", amount);
		t.addProperty("main_balance", a.balance);
		// Newest first.
		a.topups.add(0, t);
		log("balance of +" + a.mdn + " +" + amount + " (" + channel + ") = " + a.balance);
	}

	private JsonObject topupHistory(Map<String, String> p) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		JsonArray list = new JsonArray();
		for (JsonObject t : account(p).topups)
			list.add(t);
		return ok("SUCCESS", list);
	}

	private JsonObject voucher(Map<String, String> p) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		String code = first(p, "voucher_code", "voucher", "code", "pin");
		// Non-digits are removed before lookup, and remove makes a second redemption answer 94001.
		Double value = vouchers.remove(code.replaceAll("\\D", ""));
		if (value == null)
			return result(94001, "Unknown or used voucher");
		Account a = account(p);
		// The description keeps the code as the user typed it.
		addTopup(a, "voucher", value, "Voucher " + code);
		JsonObject d = new JsonObject();
		d.addProperty("transaction_value", value);
		d.addProperty("main_balance", a.balance);
		return ok("Your balance has been topped up", d);
	}

	private JsonObject listDenom(Map<String, String> p) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		JsonArray list = new JsonArray();
		for (Object[] d : DENOMS) {
			JsonObject o = new JsonObject();
			o.addProperty("product_id", (String) d[0]);
			o.addProperty("price_label", (String) d[1]);
			o.addProperty("price", (Double) d[2]);
			list.add(o);
		}
		return ok("SUCCESS", list);
	}

	private Object[] denom(String product) {
		for (Object[] d : DENOMS)
			if (d[0].equals(product))
				return d;
		return null;
	}

	private JsonObject initTopup(Map<String, String> p) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		String product = value(p, "iab_product_id");
		if (denom(product) == null)
			return result(94002, "Unknown top-up " + product);
		// 20 hex characters; the entry holds number, product and an empty slot that becomes the
		// order id once credited.
		String code = hex(10);
		topupCodes.put(code, new String[] { account(p).mdn, product, "" });
		JsonObject d = new JsonObject();
		d.addProperty("iab_product_id", product);
		d.addProperty("iab_session_code", code);
		return ok("SUCCESS", d);
	}

	/**
	 * Credits a top-up once: the purchase must name the product and carry the session code that
	 * init-topup gave this number as its developer payload, in the purchased state.
	 */
	private JsonObject topupConfirm(Map<String, String> p) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		// Logged as "iab" before any check, so every confirm attempt is recorded.
		iabLogger(p);
		String code = value(p, "iab_session_code");
		String[] t = topupCodes.get(code);
		// The code must come from this number's own init-topup.
		if (t == null || !t[0].equals(account(p).mdn))
			return result(94003, "Unknown top-up session");
		if (t[2].length() > 0)
			return result(94004, "This top-up has been credited already");
		// trx_data must be a JSON object; anything else leaves an empty object, which fails the
		// next check with 94005.
		JsonObject purchase = p.containsKey("trx_data") && p.get("trx_data").startsWith("{")
				? JsonParser.parseString(p.get("trx_data")).getAsJsonObject() : new JsonObject();
		// Each field is read under either naming, mSku or productId and so on.
		String sku = field(purchase, "mSku", "productId", "sku");
		String payload = field(purchase, "mDeveloperPayload", "developerPayload");
		String state = field(purchase, "mPurchaseState", "purchaseState");
		// Credits only when the SKU equals the product, the payload equals the session code and
		// the state is "0".
		if (!t[1].equals(sku) || !code.equals(payload) || !"0".equals(state))
			return result(94005, "The purchase was not completed");
		t[2] = field(purchase, "mOrderId", "orderId");
		Object[] d = denom(t[1]);
		// Credits the denomination's value with its label: esiatalk.topup.25k adds 25000.
		addTopup(account(p), "google-play", (Double) d[2], (String) d[1]);
		return ok("Your balance has been topped up", null);
	}

	/**
	 * Also reached directly by google-purchases/iab-logger, which needs no session.
	 */
	private JsonObject iabLogger(Map<String, String> p) {
		return logged("iab", p);
	}

	private JsonObject prefixes(Map<String, String> p) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		JsonArray list = new JsonArray();
		for (Object[] x : PREFIXES) {
			JsonObject o = new JsonObject();
			o.addProperty("prefix", (String) x[0]);
			o.addProperty("min_length", (Integer) x[1]);
			o.addProperty("max_length", (Integer) x[2]);
			list.add(o);
		}
		JsonObject d = new JsonObject();
		// SHA-1 of the list's JSON text, so the same catalogue gives the same hash on every call.
		d.addProperty("hash", sha1(list.toString()));
		d.add("list_prefixs", list);
		return ok("SUCCESS", d);
	}

	private JsonObject rtpStatistic(Map<String, String> p) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		// Recorded only after the session check.
		return logged("rtp", p);
	}

	private JsonObject invite(String dn, String lang) {
		// A GET with no session; the number from the path is normalized.
		Account a = accounts.get(normalize(dn));
		if (a == null)
			return result(94007, "Account not found");
		boolean id = lang.equalsIgnoreCase("id");
		String text = id ? "Telepon dan SMS saya lewat aplikasi ini di nomor +" + a.mdn : "Call and text me through this app at +" + a.mdn;
		JsonObject msg = new JsonObject();
		msg.addProperty("plain_text", text);
		msg.addProperty("sms_text", text);
		JsonObject d = new JsonObject();
		d.addProperty("popup_text", id ? "Ajak teman Anda, " + a.fullname + "!" : "Invite your friends, " + a.fullname + "!");
		d.addProperty("tac_show", id ? "Syarat dan ketentuan" : "Terms and conditions");
		// Points at the GET term-condition endpoint of this server.
		d.addProperty("tac_url", getBaseUrl() + "registration/term-condition/" + (id ? "id" : "en"));
		d.add("invite_msg", msg);
		return ok("SUCCESS", d);
	}

	// ---- SMS ----

	/**
	 * To another user: handed on as IM from the sender, type "im", free. To an outside number:
	 * paid from an SMS package or the balance, logged, and reported delivered over XMPP.
	 */
	private JsonObject sendSms(Map<String, String> p) {
		JsonObject e = checkSession(p);
		if (e != null)
			return e;
		Account a = account(p);
		String to = value(p, "sms_to");
		String text = value(p, "sms_text");
		String toMdn = normalize(to);
		JsonObject d = new JsonObject();
		// The message id takes a number from nextId even when the send then fails.
		String id = "M" + (nextId++);
		// The normalized number needs at least 5 digits and the text must not be empty.
		if (toMdn.length() < 5 || text.length() == 0) {
			d.addProperty("status", "failed");
			return result(50001, "Invalid number or empty text", d);
		}
		Account peer = accounts.get(toMdn);
		// A number with an account here gets an IM and pays nothing.
		String type = peer != null ? "im" : "sms";
		if (peer == null) {
			List<JsonObject> q = liveQuotas(a, "SMS");
			if (!q.isEmpty()) {
				// The first live SMS quota loses one unit: SMS50 at 50 goes to 49 and percentage
				// to (int)(100 × 49 / 50) = 98.
				JsonObject quota = q.get(0);
				float left = Float.parseFloat(quota.get("units_remaining").getAsString()) - 1;
				quota.addProperty("units_remaining", String.valueOf((int) left));
				quota.addProperty("percentage", String.valueOf((int) (100 * left / Float.parseFloat(quota.get("units_max").getAsString()))));
			} else if (a.balance >= SMS_PRICE) {
				a.balance -= SMS_PRICE;
			} else {
				d.addProperty("status", "failed");
				return result(40003, "Your balance is too low to send an SMS", d);
			}
		}
		JsonObject s = new JsonObject();
		s.addProperty("messageID", id);
		s.addProperty("to", toMdn);
		s.addProperty("text", text);
		s.addProperty("type", type);
		s.addProperty("created_datetime", now());
		// Recorded only after payment succeeded.
		a.sms.add(s);
		if (peer != null) {
			xmpp.imFromUser(a.mdn, a.password, peer.mdn, text);
		} else {
			log("SMS from +" + a.mdn + " to +" + toMdn + ": " + text);
			// The report carries sms_to as the app sent it, not normalized.
			xmpp.deliveryReport(a.mdn, to, id, "delivered");
		}
		d.addProperty("status", "sent");
		d.addProperty("type", type);
		d.addProperty("messageID", id);
		return ok("SUCCESS", d);
	}

	// ---- helpers ----

	static JsonObject result(int ecode, String emsg) {
		return result(ecode, emsg, null);
	}

	/**
	 * data is always present, an empty object when none is given.
	 */
	static JsonObject result(int ecode, String emsg, JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("ecode", ecode);
		o.addProperty("emsg", emsg);
		if (data != null)
			o.add("data", data);
		else
			o.add("data", new JsonObject());
		return o;
	}

	static JsonObject ok(String emsg, JsonElement data) {
		return result(0, emsg, data);
	}

	/** A number as the app's chat addresses use it: digits only, with the country code, no "+". */
	static String normalize(String number) {
		// "+62 (812) 345" gives "62812345"; null gives "".
		return number == null ? "" : number.replaceAll("\\D", "");
	}

	static String value(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v.trim();
	}

	static String first(Map<String, String> p, String... keys) {
		// Keys in order; missing or blank values are skipped, and "" when none has one.
		for (String k : keys)
			if (p.containsKey(k) && p.get(k).trim().length() > 0)
				return p.get(k).trim();
		return "";
	}

	static String field(JsonObject o, String... keys) {
		// Keys in order; JSON null is skipped, objects and arrays come back as JSON text.
		for (String k : keys)
			if (o.has(k) && !o.get(k).isJsonNull())
				return o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : o.get(k).toString();
		return "";
	}

	static double number(String s) {
		try {
			// null or text that is not a number gives 0.
			return s == null ? 0 : Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String now() {
		// A new SimpleDateFormat per call, since instances of that class must not be shared
		// between threads; server's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private String digits(int n) {
		StringBuilder sb = new StringBuilder();
		// Each digit 0 to 9; leading zeros can occur, hence text.
		for (int i = 0; i < n; i++)
			sb.append(random.nextInt(10));
		return sb.toString();
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static String sha1(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			// Falls back to the text's hashCode when the SHA-1 digest is unavailable.
			return String.valueOf(text.hashCode());
		}
	}

	static void log(String text) {
		System.out.println("[server " + now() + "] " + text);
	}

	/**
	 * ApiServer PORT             runs the server on 127.0.0.1:PORT until killed;
	 * ApiServer sms FROM TO TEXT an outside number FROM sends the user TO an SMS;
	 * ApiServer ring FROM TO     an outside number FROM rings the user TO (call push).
	 * XMPP settings: -Dxmpp.host -Dxmpp.port -Dxmpp.domain (default localhost) -Dxmpp.secret -Dsip.server.
	 */
	public static void main(String[] args) throws Exception {
		// Words from the fourth argument on are joined with single spaces: sms 6281 6282 hello
		// there sends "hello there".
		if (args.length >= 4 && args[0].equals("sms")) {
			StringBuilder text = new StringBuilder();
			for (int i = 3; i < args.length; i++)
				text.append(i > 3 ? " " : "").append(args[i]);
			smsFromOutside(args[1], args[2], text.toString());
			// Ends the JVM right after the one-shot delivery.
			System.exit(0);
		}
		if (args.length == 3 && args[0].equals("ring")) {
			callFromOutside(args[1], args[2]);
			System.exit(0);
		}
		// No argument means port 8080; a non-numeric one throws NumberFormatException.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		// main returns here and the server keeps answering on HttpServer's own threads.
		new ApiServer(port).start();
	}
}
