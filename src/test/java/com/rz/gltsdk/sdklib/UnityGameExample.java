package com.rz.gltsdk.sdklib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unity.vibrator.yudiz.vibrator.UnityVibrator;

/**
 * The start: plays the Unity game's part, making the calls a game's script makes, on Robolectric's
 * Android. Input comes from system properties (-Dgame, -Dsecret, -Dreferrer, -Devents,
 * -Dattribution, -Dms, -Damplitude); -Dgltsdk.url points the SDK at the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        String referrer = System.getProperty("referrer");
        // The referrer is sent before initialize, as in BackendTest.
        if (referrer != null) {
            // As the Play Store does once the game is installed.
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
            shadowOf(Looper.getMainLooper()).idle();
        }

        LibManager.createLibManagerInstance();
        LibManager.initialize(app, System.getProperty("game", "game-1"), System.getProperty("secret", "secret-1"), true);

        LibManager.startSession();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for authentication before any event is sent.
        waitForSdk();

        // A comma-separated list: "a,b" sends two events, and an empty -Devents sends one event
        // with an empty name.
        for (String name : System.getProperty("events", "level_up").split(",")) {
            LibManager.sendEvent(name);
        }
        LibManager.endSession();
        waitForSdk();

        WebView webView = LibManager.instance.m_Webview.m_Webview;
        String attribution = System.getProperty("attribution");
        // With no attribution page there is no view, and -Dattribution is ignored.
        if (attribution != null && webView != null) {
            // As the attribution page's script would.
            ((Webview.WebviewConnect) shadowOf(webView).getJavascriptInterface("WebviewConnect")).setAttribution(attribution);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Attribution : " + LibManager.getAttribution());
        System.out.println(LibManager.getDebugData());
        System.out.println("Debug events :\n" + LibManager.getDebugEvents());
        System.out.println("Attribution page : " + (webView == null ? "none" : shadowOf(webView).getLastLoadedUrl()));

        UnityVibrator.getInstance().SetContext(app);
        System.out.println("Has vibrator : " + UnityVibrator.getInstance().HasVibrator());
        // Defaults are 200 ms at amplitude 128; a value that is not a number makes parseInt throw.
        int ms = Integer.parseInt(System.getProperty("ms", "200"));
        UnityVibrator.getInstance().Vibrate(ms, Integer.parseInt(System.getProperty("amplitude", "128")));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        System.out.println("Device vibrated for : " + shadowOf(vibrator).getMilliseconds() + " ms");
    }

    /** The SDK's authentication and flushes run one after another on AsyncTask's executor. */
    private static void waitForSdk() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The result of await is ignored: after 10 s the run goes on and prints whatever state it
        // has, unlike SdkTestBase, which fails.
        done.await(10, TimeUnit.SECONDS);
    }
}
