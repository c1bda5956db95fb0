/*
 * Gives each SDK test on Robolectric a fresh start and shared helpers. Before each test it nulls
 * the static singletons and in-progress flags. After each test it cancels the session timer,
 * drains queued tasks, closes the database and clears the URL property. The helpers start a game
 * in dev mode, drain the executor, run the main looper and read the stored rows.
 */
package com.rz.gltsdk.sdklib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each test is a fresh install: the SDK's process-wide state is cleared, as a new process would
 * have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static final String GAME_ID = "game-1";
    static final String SECRET = "secret-1";

    Application m_App;

    @Before
    public void resetSdk() throws Exception {
        m_App = RuntimeEnvironment.getApplication();
        LibManager.instance = null;
        EventDatabase.m_Instance = null;
        AuthAsync.m_AuthInProgress = false;
        FlushEventsAsync.m_EventFlushInProgress = false;
        // Reached by reflection because the field is private; set(null, null) clears a static
        // field.
        Field receiverContext = ReferrerReceiver.class.getDeclaredField("m_ReceiverContext");
        receiverContext.setAccessible(true);
        receiverContext.set(null, null);
    }

    @After
    public void stopSdk() throws Exception {
        // Cancelled first so that no tick writes after the database is closed below.
        if (LibManager.instance != null && LibManager.instance.m_Timer != null) {
            LibManager.instance.m_Timer.cancel();
        }
        waitForTasks();
        if (EventDatabase.m_Instance != null) {
            EventDatabase.m_Instance.close();
        }
        System.clearProperty("gltsdk.url");
    }

    void startGame(String secret) {
        LibManager.createLibManagerInstance();
        // true starts the SDK in dev mode.
        LibManager.initialize(m_App, GAME_ID, secret, true);
    }

    /** AsyncTask runs authentication and flushes one after another: this waits for those queued. */
    static void waitForTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so the latch counts down only
        // after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // If the queue does not drain within 30 s, the test fails instead of hanging.
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Event> storedEvents() {
        return EventDatabase.getDatabase(LibManager.m_GameAppContext).eventDao().getAll();
    }

    static AuthenticationManager auth() {
        return LibManager.instance.m_AuthenticationManager;
    }
}
