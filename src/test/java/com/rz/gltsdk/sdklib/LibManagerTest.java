/*
 * Checks the SDK's local work while the backend can't be reached, so every token request fails and
 * events stay in the table. The tests cover first-install seeding of the authentication
 * preferences, session and custom event rows, the session timer, referrer broadcasts and
 * attribution, the attribution WebView's lifecycle, and the debug text. Each test starts a fresh
 * SDK through SdkTestBase. It idles the main looper wherever broadcast or WebView work is posted
 * there.
 */
package com.rz.gltsdk.sdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

/** The jobs that work without the backend: here it is offline, a closed port on this machine. */
public class LibManagerTest extends SdkTestBase {

    @Before
    public void backendOffline() throws Exception {
        // Binding port 0 finds a free port, and closing the socket at the end of the try leaves
        // that port with no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("gltsdk.url", "http://127.0.0.1:" + socket.getLocalPort() + "/gtoken");
        }
    }

    private void sendReferrer(String referrer) {
        m_App.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Delivery is posted to the main looper, and idling it runs the receiver before the next
        // step.
        idleMainLooper();
    }

    @Test
    public void initializeSeedsAuthenticationOncePerInstall() {
        startGame(SECRET);
        SharedPreferences prefs = m_App.getSharedPreferences("authentication", Context.MODE_PRIVATE);
        String playerId = prefs.getString("_player_id", "");
        // A 24-character player id is generated at the first initialize.
        assertEquals(24, playerId.length());
        assertEquals(SECRET, prefs.getString("_api_key", ""));
        assertEquals(GAME_ID, prefs.getString("_game_id", ""));
        assertEquals("UNKNOWN", LibManager.getAttribution());

        // A later initialize in the same process, passing false, does not clear the dev mode set
        // by the first.
        LibManager.initialize(m_App, "game-2", "secret-2", false);
        assertTrue(LibManager.instance.m_IsDevMode);

        // A later launch keeps what the first seeded.
        LibManager.instance = null;
        LibManager.createLibManagerInstance();
        LibManager.initialize(m_App, "game-2", "secret-2", false);
        // The game id and key passed the second time are ignored, and the stored ones win.
        assertEquals(playerId, auth().getPlayerId());
        assertEquals(GAME_ID, auth().getGameId());
        assertEquals(SECRET, auth().getApiKey());
    }

    @Test
    public void sessionsStoreFirstThenNewSessionAndOpenTheAttributionPage() throws Exception {
        startGame(SECRET);
        LibManager.startSession();
        idleMainLooper();
        LibManager.endSession();
        // Ending and restarting the session adds NEW_SESSION after FIRST_SESSION.
        LibManager.startSession();
        waitForTasks();

        List<Event> events = storedEvents();
        assertEquals(2, events.size());
        assertEquals(EventManager.FIRST_SESSION, events.get(0).getEventName());
        assertEquals(EventManager.NEW_SESSION, events.get(1).getEventName());
        assertFalse(auth().isAuthDone());

        ShadowWebView webView = shadowOf(LibManager.instance.m_Webview.m_Webview);
        assertEquals("https://sdk.example/attribution.html?gameID=" + GAME_ID + "&userID=" + auth().getPlayerId(),
                webView.getLastLoadedUrl());
    }

    @Test
    public void sendEventStoresCustomRowWithTheName() {
        startGame(SECRET);
        LibManager.sendEvent("level_up");

        Event event = storedEvents().get(0);
        assertEquals(EventManager.CUSTOM, event.getEventName());
        assertEquals("level_up", event.getEventStringValue());
    }

    @Test
    public void timerWritesSessionLengthUntilTheSessionEnds() throws Exception {
        startGame(SECRET);
        LibManager.startSession();
        long started = System.currentTimeMillis();
        // Polls for up to 5 s until the first timer tick writes a nonzero length into the
        // FIRST_SESSION row.
        while (storedEvents().get(0).getEventFloatValue() == 0 && System.currentTimeMillis() - started < 5000) {
            Thread.sleep(50);
        }
        double ticked = storedEvents().get(0).getEventFloatValue();
        // The tick should land near 1 s; the upper bound only catches a stalled poll.
        assertTrue("first tick after 1 s: " + ticked, ticked >= 0.9 && ticked < 5);
        Thread.sleep(500);

        LibManager.endSession();
        double length = storedEvents().get(0).getEventFloatValue();
        assertTrue(length > ticked);
        // Enough time passes that a tick would change the value, so an unchanged length shows that
        // ticks stop with the session.
        Thread.sleep(20);
        LibManager.instance.m_EventManager.handleEventTimer();
        assertEquals(length, storedEvents().get(0).getEventFloatValue(), 0.0);
    }

    @Test
    public void referrerBroadcastIsStoredDecoded() {
        startGame(SECRET);
        // %20 is an encoded space, and the stored and reported referrer are both decoded.
        sendReferrer("new%20game_src_android_camp_video_net");

        assertEquals("new game_src_android_camp_video_net",
                m_App.getSharedPreferences("referrer", Context.MODE_PRIVATE).getString("referrer", ""));
        assertTrue(LibManager.getDebugData().contains("Referrer string : new game_src_android_camp_video_net"));
    }

    @Test
    public void attributionIsNokWithoutReferrer() throws Exception {
        startGame(SECRET);
        LibManager.startSession();
        waitForTasks();

        assertEquals("NOK", LibManager.getAttribution());
        assertTrue(auth().isReferrerHandled());
    }

    @Test
    public void attributionIsNokForReferrerWithoutSixFields() throws Exception {
        // Five fields, one short of six, so attribution fails and no source game name is set.
        sendReferrer("src_android_camp_video_net");
        startGame(SECRET);
        LibManager.startSession();
        waitForTasks();

        assertEquals("NOK", LibManager.getAttribution());
        assertFalse(auth().isReferrerReceived());
        assertEquals("", auth().getSourceGameName());
    }

    @Test
    public void pageResultTracksThePlayerUnlessUnknownAndRemovesTheView() {
        startGame(SECRET);
        LibManager.startSession();
        idleMainLooper();
        WebView view = LibManager.instance.m_Webview.m_Webview;
        Webview.WebviewConnect page = (Webview.WebviewConnect) shadowOf(view).getJavascriptInterface("WebviewConnect");

        // UNKNOWN leaves the player untracked, yet the view is destroyed all the same.
        page.setAttribution("UNKNOWN");
        idleMainLooper();
        assertFalse(auth().isPlayerTracked());
        assertTrue(shadowOf(view).wasDestroyCalled());

        page.setAttribution("OK");
        idleMainLooper();
        assertTrue(auth().isPlayerTracked());

        // A tracked player gets no attribution page at the next session.
        LibManager.endSession();
        LibManager.startSession();
        idleMainLooper();
        // The view reference is unchanged, so no new page was opened.
        assertEquals(view, LibManager.instance.m_Webview.m_Webview);
    }

    @Test
    public void pageLoadErrorRemovesTheView() {
        startGame(SECRET);
        LibManager.startSession();
        idleMainLooper();
        WebView view = LibManager.instance.m_Webview.m_Webview;

        // A load error on the page's own URL must destroy the view.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "offline", shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void debugDataReportsStateAndDebugEventsDrain() throws Exception {
        startGame(SECRET);
        LibManager.startSession();
        LibManager.sendEvent("level_up");
        waitForTasks();

        String data = LibManager.getDebugData();
        assertTrue(data, data.contains("Authenticated : false"));
        assertTrue(data, data.contains("First session created : true"));
        assertTrue(data, data.contains("Referrer received : false"));
        // Two rows are waiting, FIRST_SESSION and the custom event, since nothing can be sent
        // offline.
        assertTrue(data, data.contains("Messages waiting : 2"));

        String events = LibManager.getDebugEvents();
        assertTrue(events, events.startsWith("event_name : FIRST_SESSION"));
        // Debug events are read out once: the second call finds none left.
        assertEquals("", LibManager.getDebugEvents());
    }
}
