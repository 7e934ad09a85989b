/*
 * Stands in for the maker's SMS gateway and push sender on the XMPP side: a plain XMPP client
 * (Smack 3.2.1) that creates the users' chat accounts on the local Prosody by in-band registration,
 * keeps their chat password in step with the account password, and sends the messages the app
 * expects: SMS delivery reports and call pushes from its own gateway account, incoming SMS from
 * an outside number's account, IM-over-SMS from the sending user's account.
 * When Prosody is not running every call only logs and returns.
 */
package com.melvolin.esiatalk.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

import com.google.gson.JsonObject;

public class XmppGateway {

	/** Localpart of the account the gateway logs in as for reports and pushes. */
	public static final String SYSTEM_USER = "gateway";

	private final String host;
	private final int port;
	private final String domain;
	/** Password of the gateway's own account and of the outside numbers' accounts it registers. */
	private final String secret;
	/** host:port of the SIP server named in call pushes. */
	private final String sipServer;

	private final Map<String, XMPPConnection> connections = new HashMap<String, XMPPConnection>();
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	/** The app files an SMS's messageID when the REST answer arrives; the report comes after. */
	private final long reportDelay = Long.getLong("sms.reportDelayMs", 1500);

	public XmppGateway(String host, int port, String domain, String secret, String sipServer) {
		this.host = host;
		this.port = port;
		this.domain = domain;
		this.secret = secret;
		this.sipServer = sipServer;
	}

	/** Settings from system properties: xmpp.host, xmpp.port, xmpp.domain, xmpp.secret, sip.server. */
	public static XmppGateway fromSystemProperties() {
		String host = System.getProperty("xmpp.host", "127.0.0.1");
		return new XmppGateway(host, Integer.getInteger("xmpp.port", 5222), System.getProperty("xmpp.domain", "localhost"),
				System.getProperty("xmpp.secret", "gateway-secret"), System.getProperty("sip.server", host + ":5061"));
	}

	public String getDomain() {
		return domain;
	}

	public String jid(String localpart) {
		return localpart + "@" + domain;
	}

	// ---- account work (run on the worker thread, in order) ----

	/** Creates the user's chat account; an account left from an earlier run gets this password. */
	public void createAccount(final String user, final String password) {
		worker.execute(new Runnable() {
			public void run() {
				XMPPConnection c = open();
				if (c == null)
					return;
				try {
					c.getAccountManager().createAccount(user, password);
					log("registered " + jid(user));
				} catch (XMPPException e) {
					// The account exists already: take it over if its password is known here.
					if (!changePassword(user, password, password) && !changePassword(user, secret, password))
						log("could not register " + jid(user) + ": " + e.getMessage());
				} finally {
					c.disconnect();
				}
			}
		});
	}

	/** Keeps the chat password equal to the account password after a change. */
	public void updatePassword(final String user, final String oldPassword, final String newPassword) {
		worker.execute(new Runnable() {
			public void run() {
				synchronized (connections) {
					XMPPConnection cached = connections.remove(user);
					if (cached != null)
						cached.disconnect();
				}
				if (!changePassword(user, oldPassword, newPassword))
					log("could not change the chat password of " + jid(user));
			}
		});
	}

	private boolean changePassword(String user, String oldPassword, String newPassword) {
		XMPPConnection c = open();
		if (c == null)
			return false;
		try {
			c.login(user, oldPassword, "gateway");
			if (!oldPassword.equals(newPassword))
				c.getAccountManager().changePassword(newPassword);
			log("password set for " + jid(user));
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			c.disconnect();
		}
	}

	// ---- messages ----

	/** Delivery report for an SMS the user sent through sms/sending. */
	public void deliveryReport(String toUser, String smsTo, String messageId, String status) {
		JsonObject o = new JsonObject();
		o.addProperty("keyname", "delivery_report_sms");
		o.addProperty("messageType", "701");
		o.addProperty("to", smsTo);
		o.addProperty("messageID", messageId);
		o.addProperty("status", status);
		send(SYSTEM_USER, secret, toUser, "plain|push|" + o.toString(), reportDelay);
	}

	/** An SMS from an outside number (or an IM user's text sent as SMS) reaching the user. */
	public void incomingSms(String fromNumber, String toUser, String text) {
		send(fromNumber, secret, toUser, "plain|" + text);
	}

	/** An SMS sent by one app user to another: the gateway hands it on as IM from the sender. */
	public void imFromUser(String fromUser, String fromPassword, String toUser, String text) {
		JsonObject o = new JsonObject();
		o.addProperty("keyname", "im");
		o.addProperty("messageBody", text);
		send(fromUser, fromPassword, toUser, "plain|" + o.toString());
	}

	/** Call push: tells the user's phone to register on the SIP server and take a call from callerId. */
	public void callPush(String callerId, String toUser) {
		Date now = new Date();
		JsonObject o = new JsonObject();
		o.addProperty("keyname", "call");
		o.addProperty("messageType", "100");
		o.addProperty("server", sipServer);
		o.addProperty("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
		o.addProperty("unix_timestamp", String.valueOf(now.getTime() / 1000));
		o.addProperty("callerid", callerId);
		send(SYSTEM_USER, secret, toUser, "plain|push|" + o.toString());
	}

	private void send(String fromUser, String password, String toUser, String body) {
		send(fromUser, password, toUser, body, 0);
	}

	private void send(final String fromUser, final String password, final String toUser, final String body, long delay) {
		worker.schedule(new Runnable() {
			public void run() {
				XMPPConnection c = loggedIn(fromUser, password);
				if (c == null) {
					log("not sent (no XMPP) " + jid(fromUser) + " -> " + jid(toUser) + ": " + body);
					return;
				}
				Message m = new Message(jid(toUser), Message.Type.chat);
				m.setBody(body);
				c.sendPacket(m);
				log("sent " + jid(fromUser) + " -> " + jid(toUser) + ": " + body);
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	/** A logged-in connection for fromUser, registering the account when it does not exist yet. */
	private XMPPConnection loggedIn(String user, String password) {
		synchronized (connections) {
			XMPPConnection c = connections.get(user);
			if (c != null && c.isConnected() && c.isAuthenticated())
				return c;
			connections.remove(user);
			c = open();
			if (c == null)
				return null;
			try {
				try {
					c.login(user, password, "gateway");
				} catch (XMPPException e) {
					c.disconnect();
					c = open();
					if (c == null)
						return null;
					c.getAccountManager().createAccount(user, password);
					log("registered " + jid(user));
					c.login(user, password, "gateway");
				}
				connections.put(user, c);
				return c;
			} catch (Exception e) {
				log("login failed for " + jid(user) + ": " + e.getMessage());
				c.disconnect();
				return null;
			}
		}
	}

	private XMPPConnection open() {
		ConnectionConfiguration config = new ConnectionConfiguration(host, port, domain);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		// No presence: the gateway's sessions never take messages meant for the user's phone.
		config.setSendPresence(false);
		XMPPConnection c = new XMPPConnection(config);
		try {
			c.connect();
			return c;
		} catch (XMPPException e) {
			log("Prosody not reachable at " + host + ":" + port + " (" + e.getMessage() + ")");
			return null;
		}
	}

	/** Waits until the queued XMPP work is done (for a one-shot run), then disconnects. */
	public void shutdown() {
		worker.shutdown();
		try {
			worker.awaitTermination(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		try {
			Thread.sleep(500); // lets Smack's writer thread flush the last stanzas
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (connections) {
			for (XMPPConnection c : connections.values())
				c.disconnect();
			connections.clear();
		}
	}

	static void log(String text) {
		System.out.println("[xmpp] " + text);
	}
}
