/*
 * Runs the SDK's network jobs against a local HTTP server and checks both what the server got and
 * what is left in the event table. Each test points the gltsdk.url system property at a /gtoken
 * URL and starts a game through SdkTestBase. It then runs sessions and events and waits on
 * AsyncTask's serial executor before asserting. The server from startBackend accepts only GAME_ID
 * with SECRET and keeps the decoded events. ownBackend and the HTTPS test swap in a server whose
 * answers the test scripts, counting its token queries and event posts.
 */
package com.rz.gltsdk.sdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import backend.SdkBackend;

/** The jobs that reach the backend: the stand-in in stubs/, or a server of the test's own. */
public class BackendTest extends SdkTestBase {
    private SdkBackend m_Backend;
    private HttpServer m_Own;
    private final List<String> m_TokenQueries = new ArrayList<>();
    private int m_EventPosts;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the OS pick a free port, and getPort reads the one bound, so the URL can
        // only be built after construction.
        m_Backend = new SdkBackend(0, GAME_ID, SECRET);
        System.setProperty("gltsdk.url", "http://127.0.0.1:" + m_Backend.getPort() + "/gtoken");
    }

    @After
    public void stopBackend() throws Exception {
        // Jobs still queued would otherwise post to a server that is already stopped.
        waitForTasks();
        m_Backend.stop();
        // Set only by tests that start their own server; stop(0) closes it with no grace delay.
        if (m_Own != null) {
            m_Own.stop(0);
        }
    }

    /**
     * Keeps arrival order; each recorded string must parse as JSON with an event_name key, or
     * getString throws and the test fails.
     */
    private List<JSONObject> received(String eventName) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (String json : m_Backend.getEvents()) {
            JSONObject event = new JSONObject(json);
            if (event.getString("event_name").equals(eventName)) {
                result.add(event);
            }
        }
        return result;
    }

    /** A server of the test's own: the token answer given, then each event answer in turn (the last repeats). */
    private void ownBackend(String tokenAnswer, String... eventAnswers) throws Exception {
        // A LinkedList copy because removeFirst is needed and Arrays.asList gives a fixed-size
        // list.
        LinkedList<String> answers = new LinkedList<>(Arrays.asList(eventAnswers));
        // The loopback address with port 0 listens only on this machine, on a free port.
        m_Own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + m_Own.getAddress().getPort();
        m_Own.createContext("/gtoken", exchange -> {
            m_TokenQueries.add(exchange.getRequestURI().getRawQuery());
            // BASE becomes this server's own address, so the endpoint handed to the SDK points
            // back here; the raw query is kept so tests compare the encoded form.
            SdkBackend.answer(exchange, 200, tokenAnswer.replace("BASE", base));
        });
        m_Own.createContext("/events", exchange -> {
            exchange.getRequestBody().readAllBytes();
            m_EventPosts++;
            // The last answer repeats: with answers {} and 500, the first post gets {} and every
            // later post gets 500.
            String next = answers.size() > 1 ? answers.removeFirst() : answers.getFirst();
            // Only the literal 500 picks that status; any other answer, an empty one included,
            // comes back as 200 with that body.
            SdkBackend.answer(exchange, next.equals("500") ? 500 : 200, next);
        });
        m_Own.start();
        System.setProperty("gltsdk.url", base + "/gtoken");
    }

    @Test
    public void authenticationTakesTheEndpointAndSendsNewUserOnce() throws Exception {
        startGame(SECRET);
        LibManager.startSession();
        waitForTasks();

        assertTrue(auth().isAuthDone());
        assertEquals("http://127.0.0.1:" + m_Backend.getPort() + "/events", auth().getBigDataEndpoint());
        assertEquals(1, received("NEW_USER").size());
        assertEquals(GAME_ID, received("NEW_USER").get(0).getString("game_id"));

        // A second successful login leaves the NEW_USER count at one.
        assertTrue(auth().authenticate());
        assertEquals(1, received("NEW_USER").size());
    }

    @Test
    public void endSessionFlushesEveryStoredEvent() throws Exception {
        startGame(SECRET);
        LibManager.startSession();
        LibManager.sendEvent("level_up");
        // Quotes and backslashes check that the event JSON is escaped on the way out and parses
        // back to the same text.
        LibManager.sendEvent("say \"hi\" \\o/");
        LibManager.endSession();
        waitForTasks();

        // Flushed events leave the table, and the debug counter agrees.
        assertEquals(0, storedEvents().size());
        assertTrue(LibManager.getDebugData().contains("Messages waiting : 0"));
        assertEquals(1, received(EventManager.FIRST_SESSION).size());
        JSONObject custom = received(EventManager.CUSTOM).get(0);
        assertEquals("level_up", custom.getString("string_value"));
        assertEquals(GAME_ID, custom.getString("game_id"));
        assertEquals(auth().getPlayerId(), custom.getString("user_id"));
        assertEquals("dev", custom.getString("env"));
        assertEquals("say \"hi\" \\o/", received(EventManager.CUSTOM).get(1).getString("string_value"));
    }

    @Test
    public void referrerOfSixFieldsAttributesThePlayer() throws Exception {
        // Six underscore-separated fields; the assertions below map the second to source, the
        // third to platform, the fourth to event_label and the fifth to ad type.
        m_App.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "game-9_src-game_android_spring_video_net"));
        idleMainLooper();
        startGame(SECRET);
        LibManager.startSession();
        LibManager.sendEvent("level_up");
        LibManager.endSession();
        waitForTasks();

        assertEquals("OK", LibManager.getAttribution());
        assertTrue(auth().isReferrerReceived());
        JSONObject custom = received(EventManager.CUSTOM).get(0);
        assertEquals("src-game", custom.getString("source"));
        assertEquals("android", custom.getString("source_platform"));
        assertEquals("spring", custom.getString("event_label"));
        assertEquals("video", custom.getString("source_ad_type"));
        // NEW_USER, sent at login before the custom event, already carries the attribution.
        assertEquals("src-game", received("NEW_USER").get(0).getString("source"));
    }

    @Test
    public void notFoundDeactivatesAndKeepsEvents() throws Exception {
        // The default server answers 404 to any key but SECRET.
        startGame("wrong-secret");
        LibManager.startSession();
        LibManager.sendEvent("level_up");
        LibManager.endSession();
        waitForTasks();

        assertFalse(auth().isAuthDone());
        assertTrue(auth().m_ServerConnectionDeactivated);
        assertNull(auth().getBigDataEndpoint());
        // FIRST_SESSION and the custom event both stay stored, none having reached the server.
        assertEquals(2, storedEvents().size());
        assertTrue(m_Backend.getEvents().isEmpty());
    }

    @Test
    public void failedSendKeepsThatEventAndTheRest() throws Exception {
        // Event answers are {} for the first post, then 500 for every post after it.
        ownBackend("{\"response\":{\"URI\":\"BASE/events\"}}", "{}", "500");
        startGame(SECRET);
        LibManager.startSession();
        // Waiting here lets login and NEW_USER take the {} answer before any stored event is sent.
        waitForTasks();
        LibManager.sendEvent("level_up");
        LibManager.endSession();
        waitForTasks();

        // NEW_USER, then the session event once and once more after re-authenticating.
        assertEquals(3, m_EventPosts);
        assertEquals(2, m_TokenQueries.size());
        // Both stored events remain: the one whose post failed and the one queued behind it.
        assertEquals(2, storedEvents().size());
    }

    @Test
    public void emptyAnswerReauthenticatesOnceAndRetries() throws Exception {
        // {} for NEW_USER, then an empty body for the first flush, then {} from then on; answer
        // sends the empty body with no content.
        ownBackend("{\"response\":{\"URI\":\"BASE/events\"}}", "{}", "", "{}");
        startGame(SECRET);
        LibManager.startSession();
        waitForTasks();
        LibManager.endSession();
        waitForTasks();

        // The empty answer costs one extra login and one retry, after which the table is empty.
        assertEquals(3, m_EventPosts);
        assertEquals(2, m_TokenQueries.size());
        assertEquals(0, storedEvents().size());
    }

    @Test
    public void httpsPostCarriesTheStoredCookie() throws Exception {
        // A server of the test's own on HTTPS, with a certificate for 127.0.0.1 that the JDK's
        // keytool makes and that only this test trusts.
        File store = new File(m_App.getCacheDir(), "local.p12");
        // Uses the keytool of the JVM running the tests to write a PKCS12 store with one RSA key
        // pair; the IP SAN is what a hostname check needs for a URL that names 127.0.0.1.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "local", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").start();
        // A nonzero exit means no store was written, so the test stops here instead of failing
        // later on load.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is the trust store, so the server's own certificate is the anchor the
        // client checks against.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Kept in m_Own so stopBackend stops this server as well.
        m_Own = server;
        String base = "https://127.0.0.1:" + server.getAddress().getPort();
        List<String> cookies = new ArrayList<>();
        server.createContext("/gtoken", exchange -> SdkBackend.answer(exchange, 200, "{\"response\":{\"URI\":\"" + base + "/events\"}}"));
        server.createContext("/events", exchange -> {
            exchange.getRequestBody().readAllBytes();
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            SdkBackend.answer(exchange, 200, "{}");
        });
        server.start();
        System.setProperty("gltsdk.url", base + "/gtoken");
        // The cookie is set for this server's origin; the /events handler records the Cookie
        // header of each post.
        CookieManager.getInstance().setCookie(base, "visit=1");
        // The default factory is JVM-wide, so it is swapped for this test's TLS context and
        // restored in finally to keep it from leaking into later tests.
        SSLSocketFactory platformDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            startGame(SECRET);
            // Called directly, so login and NEW_USER finish before finally restores the factory.
            assertTrue(auth().authenticate());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platformDefault);
        }

        assertTrue(auth().isNewUserDone());
        // Exactly one event post was made, and it carried the cookie unchanged.
        assertEquals(Arrays.asList("visit=1"), cookies);
    }

    @Test
    public void answerWithoutUriFailsAuthentication() throws Exception {
        // The answer has a response object but no URI.
        ownBackend("{\"response\":{}}", "{}");
        startGame(SECRET);

        assertFalse(auth().authenticate());
        assertFalse(auth().isAuthDone());
        assertNull(auth().getBigDataEndpoint());
    }

    @Test
    public void tokenRequestCarriesUrlEncodedParameters() throws Exception {
        ownBackend("{\"response\":{\"URI\":\"BASE/events\"}}", "{}");
        // An API key full of characters that form encoding must escape.
        startGame("k+/= &1");

        assertTrue(auth().authenticate());
        // Form encoding as URLEncoder does it: + becomes %2B, / %2F, = %3D, the space +, & %26,
        // while letters and digits stay; the parameter order is fixed too.
        assertEquals("version=v1&gameID=game-1&APIkey=k%2B%2F%3D+%261", m_TokenQueries.get(0));
    }
}
