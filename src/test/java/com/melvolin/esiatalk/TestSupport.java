package com.melvolin.esiatalk;

import com.melvolin.esiatalk.data.PreferencesManager;
import com.melvolin.esiatalk.data.account.AccountConfig;
import com.melvolin.esiatalk.data.account.AccountSession;
import com.melvolin.esiatalk.server.ApiServer;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the tests share: the REST replacement in-process, a signed-in user, waiting for answers. */
public final class TestSupport {

    private static ApiServer server;

    private TestSupport() {
    }

    /** The REST replacement on a free loopback port, started once per test JVM. */
    public static synchronized ApiServer server() throws Exception {
        if (server == null) {
            server = new ApiServer(0).start();
        }
        return server;
    }

    /** Points the app's server preference at the replacement, as the start launcher does. */
    public static ApiServer pointAppAtServer() throws Exception {
        PreferencesManager.setString(R.string.server, server().getBaseUrl());
        return server();
    }

    /** Posts a JSON body to an endpoint of the replacement, as the app's requests do. */
    public static JSONObject post(String endpoint, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server().getBaseUrl() + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.hasNext() ? s.next() : "{}");
        }
    }

    /** Signs a number up on the replacement (form, PIN, terms, EPR) and returns its session id. */
    public static String signUp(String mdn, String password) throws Exception {
        JSONObject form = post("registration/signup-form", new JSONObject().put("alt_number", mdn).put("password", password)
                .put("fullname", "Test " + mdn).put("email", mdn + "@example.com").put("city_id", "1"));
        String tempId = form.getJSONObject("data").optString("temp_user_id");
        JSONObject id = new JSONObject().put("temp_user_id", tempId).put("mdn", mdn);
        post("registration/verfication-code", new JSONObject(id.toString()).put("regcode", server().pinOf(mdn)));
        post("registration/term-condition", new JSONObject(id.toString()).put("agree", "Y"));
        post("registration/submit-epr", id);
        return post("logon/signin", new JSONObject().put("username", mdn).put("password", password))
                .getJSONObject("data").getString("sessionid");
    }

    /** A user signed up and signed in on this phone, stored as the sign-in screen stores it. */
    public static String signedIn(String mdn, String password) throws Exception {
        pointAppAtServer();
        String session = signUp(mdn, password);
        AccountConfig.saveAccountUsername(mdn);
        AccountConfig.saveAccountPassword(password);
        AccountSession.saveAccountSession(session);
        AccountConfig.saveIsAccountActivated(true);
        AccountConfig.saveIsAccountRegistered(true);
        return session;
    }

    /** Idles the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(BooleanSupplier condition, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
