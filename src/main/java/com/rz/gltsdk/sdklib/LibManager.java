/*
 * Holds the SDK's single shared instance, which owns the managers, REST client, web view, locks
 * and debug list that the other classes reach through it. createLibManagerInstance must run before
 * initialize or any session call, because the static methods dereference instance directly.
 * startSession starts a repeating timer that refreshes the session length, starts authentication
 * if it is not done, records the session and may open the web view. endSession stops the timer,
 * then finalizes and flushes through EventManager.
 */
package com.rz.gltsdk.sdklib;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LibManager {

    /**
     * Set by createLibManagerInstance; every static method assumes it is non-null.
     */
    static LibManager instance;
    AuthAsync m_AuthAsync = null;
    Timer m_Timer;
    TimerTask m_TimerTask;
    RestApi m_RestApi;
    /**
     * Static so that EventManager can open the database through LibManager.m_GameAppContext.
     */
    static Context m_GameAppContext;
    boolean m_IsDevMode = false;
    boolean m_IsInitialized = false;

    Webview m_Webview;

    AuthenticationManager m_AuthenticationManager;
    ReferrerReceiver m_ReferrerReceiver;
    EventManager m_EventManager;

    /**
     * Guards AuthAsync.m_AuthInProgress, which is also claimed in EventManager.sendEvent.
     */
    Object m_AuthSyncLock;
    /**
     * Guards FlushEventsAsync.m_EventFlushInProgress between endSession and the flush task.
     */
    Object m_FlushEventsSyncLock;

    /**
     * Filled by EventManager.startSession and emptied by getDebugEvents.
     */
    ArrayList<String> m_DebugSentEvents;

    private LibManager() {
        Log.d("LibManager", "LibManager create");

        m_ReferrerReceiver = new ReferrerReceiver();
        m_AuthenticationManager = new AuthenticationManager();
        m_EventManager = new EventManager();
        m_RestApi = new RestApi();
        m_Webview =  new Webview();

        m_FlushEventsSyncLock = new Object();
        m_AuthSyncLock = new Object();

        m_DebugSentEvents = new ArrayList<String>();
    }

    void initializeTimerTask() {
        // A new task is built for each session, because a TimerTask that was already scheduled
        // cannot be scheduled again.
        m_TimerTask = new TimerTask() {
            @Override
            public void run() {
                LibManager.instance.m_EventManager.handleEventTimer();
            }
        };
    }

    public static void initialize(Context context, String gameId, String secret, boolean devMode) {
        // Later calls are ignored, even if they pass a different gameId, secret or dev flag.
        if (instance.m_IsInitialized) {
            return;
        }
        instance.m_IsInitialized = true;

        Log.d("LibManager", "Initialize");
        instance.m_IsDevMode = devMode;
        // Set before the managers initialize, since EventManager.initialize opens the database
        // with this context.
        m_GameAppContext = context;
        instance.m_AuthenticationManager.initialize(secret, gameId);
        instance.m_EventManager.initialize();
    }

    public static void startSession() {
        // A new Timer is made per session: first tick after 1 s, then every 5 s, refreshing the
        // session length on the timer thread. A timer left from a session not ended is cancelled.
        if (instance.m_Timer != null) {
            instance.m_Timer.cancel();
        }
        instance.m_Timer = new Timer();
        instance.initializeTimerTask();
        instance.m_Timer.schedule(instance.m_TimerTask, 1000, 5000);

        // Authentication starts only when it is not done and no other run is marked in progress;
        // the flag is claimed under the same lock that sendEvent uses.
        if (!instance.m_AuthenticationManager.isAuthDone()) {
            try {
                synchronized (instance.m_AuthSyncLock) {
                    if (instance.m_AuthAsync != null) {
                        instance.m_AuthAsync = new AuthAsync();
                    }
                    if (!AuthAsync.m_AuthInProgress) {
                        AuthAsync.m_AuthInProgress = true;
                        instance.m_AuthAsync = new AuthAsync();
                        instance.m_AuthAsync.execute();
                    }
                }
            } catch (Exception ex) {

            }
        }
        // Authentication runs asynchronously, so the session is recorded whether or not it has
        // finished.
        instance.m_EventManager.startSession();

        // The web view is created only while player tracking is off.
        if (!instance.m_AuthenticationManager.isPlayerTracked()) {
            instance.m_Webview.createWebview();
        }
    }

    public static void endSession() {
        // Only acts while a timer is running, so a second call, or a call without startSession,
        // does nothing.
        if (instance.m_Timer != null) {
            instance.m_Timer.cancel();
            instance.m_Timer = null;
            instance.m_EventManager.endSession();
        }
    }

    public static void sendEvent(String name) {
        // Custom events are stored under the event name CUSTOM, with the given name as their
        // string value.
        instance.m_EventManager.addEvent("CUSTOM", name);
    }

    public static String getAttribution() {
        return instance.m_AuthenticationManager.getAttribution();
    }

    static String getDebugData() {
        StringBuilder result = new StringBuilder();

        // An exception stops the report and returns the lines built so far.
        try {
            result.append("Authenticated : " + instance.m_AuthenticationManager.isAuthDone());
            result.append("\nNew user sent : " + instance.m_AuthenticationManager.isNewUserDone());
            result.append("\nPlayer tracking is on : " + instance.m_AuthenticationManager.isPlayerTracked());
            result.append("\nFirst session created : " + instance.m_AuthenticationManager.isFirstSessionDone());
            result.append("\nReferrer received : " + instance.m_AuthenticationManager.isReferrerReceived());
            result.append("\nMessages waiting : " + instance.m_EventManager.getEventCountInDb());
            result.append("\nReferrer string : " + instance.m_ReferrerReceiver.getDebugReferrer());
        } catch (Exception ex)
        {
        }

        return result.toString();
    }

    static String getDebugEvents() {
        StringBuilder result = new StringBuilder();

        // Drains the list, so each entry is returned once, one per line.
        while (instance.m_DebugSentEvents.size() > 0) {
            result.append(instance.m_DebugSentEvents.remove(0));
            result.append("\n");
        }

        return result.toString();
    }

    public static void createLibManagerInstance() {
        // Only the first call creates the instance; later calls keep the existing one and its
        // state.
        if (instance == null) {
            instance = new LibManager();
        }
    }
}
