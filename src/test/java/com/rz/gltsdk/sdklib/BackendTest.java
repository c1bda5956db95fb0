package com.rz.gltsdk.sdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import backend.SdkBackend;

/** The jobs that reach the backend: the stand-in in stubs/, or a server of the test's own. */
public class BackendTest extends SdkTestBase {
    private SdkBackend m_Backend;
    private HttpServer m_Own;
    private final List<String> m_TokenQueries = new ArrayList<>();
    private int m_EventPosts;

    @Before
    public void startBackend() throws Exception {
        m_Backend = new SdkBackend(0, GAME_ID, SECRET);
        System.setProperty("gltsdk.url", "http://127.0.0.1:" + m_Backend.getPort() + "/gtoken");
    }

    @After
    public void stopBackend() throws Exception {
        waitForTasks();
        m_Backend.stop();
        if (m_Own != null) {
            m_Own.stop(0);
        }
    }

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
        LinkedList<String> answers = new LinkedList<>(Arrays.asList(eventAnswers));
        m_Own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + m_Own.getAddress().getPort();
        m_Own.createContext("/gtoken", exchange -> {
            m_TokenQueries.add(exchange.getRequestURI().getRawQuery());
            SdkBackend.answer(exchange, 200, tokenAnswer.replace("BASE", base));
        });
        m_Own.createContext("/events", exchange -> {
            exchange.getRequestBody().readAllBytes();
            m_EventPosts++;
            String next = answers.size() > 1 ? answers.removeFirst() : answers.getFirst();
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

        assertTrue(auth().authenticate());
        assertEquals(1, received("NEW_USER").size());
    }

    @Test
    public void endSessionFlushesEveryStoredEvent() throws Exception {
        startGame(SECRET);
        LibManager.startSession();
        LibManager.sendEvent("level_up");
        LibManager.endSession();
        waitForTasks();

        assertEquals(0, storedEvents().size());
        assertTrue(LibManager.getDebugData().contains("Messages waiting : 0"));
        assertEquals(1, received(EventManager.FIRST_SESSION).size());
        JSONObject custom = received(EventManager.CUSTOM).get(0);
        assertEquals("level_up", custom.getString("string_value"));
        assertEquals(GAME_ID, custom.getString("game_id"));
        assertEquals(auth().getPlayerId(), custom.getString("user_id"));
        assertEquals("dev", custom.getString("env"));
    }

    @Test
    public void referrerOfSixFieldsAttributesThePlayer() throws Exception {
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
        assertEquals("src-game", received("NEW_USER").get(0).getString("source"));
    }

    @Test
    public void notFoundDeactivatesAndKeepsEvents() throws Exception {
        startGame("wrong-secret");
        LibManager.startSession();
        LibManager.sendEvent("level_up");
        LibManager.endSession();
        waitForTasks();

        assertFalse(auth().isAuthDone());
        assertTrue(auth().m_ServerConnectionDeactivated);
        assertNull(auth().getBigDataEndpoint());
        assertEquals(2, storedEvents().size());
        assertTrue(m_Backend.getEvents().isEmpty());
    }

    @Test
    public void failedSendKeepsThatEventAndTheRest() throws Exception {
        ownBackend("{\"response\":{\"URI\":\"BASE/events\"}}", "{}", "500");
        startGame(SECRET);
        LibManager.startSession();
        waitForTasks();
        LibManager.sendEvent("level_up");
        LibManager.endSession();
        waitForTasks();

        // NEW_USER, then the session event once and once more after re-authenticating.
        assertEquals(3, m_EventPosts);
        assertEquals(2, m_TokenQueries.size());
        assertEquals(2, storedEvents().size());
    }

    @Test
    public void emptyAnswerReauthenticatesOnceAndRetries() throws Exception {
        ownBackend("{\"response\":{\"URI\":\"BASE/events\"}}", "{}", "", "{}");
        startGame(SECRET);
        LibManager.startSession();
        waitForTasks();
        LibManager.endSession();
        waitForTasks();

        assertEquals(3, m_EventPosts);
        assertEquals(2, m_TokenQueries.size());
        assertEquals(0, storedEvents().size());
    }

    @Test
    public void answerWithoutUriFailsAuthentication() throws Exception {
        ownBackend("{\"response\":{}}", "{}");
        startGame(SECRET);

        assertFalse(auth().authenticate());
        assertFalse(auth().isAuthDone());
        assertNull(auth().getBigDataEndpoint());
    }

    @Test
    public void tokenRequestCarriesUrlEncodedParameters() throws Exception {
        ownBackend("{\"response\":{\"URI\":\"BASE/events\"}}", "{}");
        startGame("k+/= &1");

        assertTrue(auth().authenticate());
        assertEquals("version=v1&gameID=game-1&APIkey=k%2B%2F%3D+%261", m_TokenQueries.get(0));
    }
}
