/*
 * Loads an attribution page for the current game and player in a WebView with JavaScript enabled,
 * and lets the page report back through a JavaScript bridge. createWebview and the bridge callback
 * both post their work to the main looper, where the WebView is created and used. A result other
 * than "UNKNOWN" marks the player as tracked. The view is destroyed after any result and after a
 * main-page load error.
 */
package com.rz.gltsdk.sdklib;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Webview
{
    /**
     * Null until the runnable posted by createWebview has run; removeWebView dereferences it.
     */
    WebView m_Webview;

    public Webview()
    {

    }

    public void createWebview()
    {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run()
            {
                m_Webview = new WebView(LibManager.m_GameAppContext);

                m_Webview.getSettings().setJavaScriptEnabled(true);

                m_Webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);

                        removeWebView();
                    }
                    // On API 23 and later the system calls this overload, for sub-resources too. It
                    // forwards only the main page's error to the older one, which removes the view.
                    @TargetApi(Build.VERSION_CODES.M)
                    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {

                        if (req.isForMainFrame())
                            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), req.getUrl().toString());
                    }
                });

                String url = "https://sdk.example/attribution.html?gameID=" + LibManager.instance.m_AuthenticationManager.getGameId() + "&userID=" + LibManager.instance.m_AuthenticationManager.getPlayerId();
                m_Webview.loadUrl(url);
                // Page script reaches setAttribution through the name "WebviewConnect".
                m_Webview.addJavascriptInterface(new WebviewConnect(), "WebviewConnect");
            }
        });
    }

    public void removeWebView()
    {
        m_Webview.destroy();
    }


    public class WebviewConnect
    {
        public String m_Result;

        @JavascriptInterface
        public void setAttribution(String attributionResult)
        {
            m_Result = attributionResult;

            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    Log.d("LibManager", "setAttribution called: " + m_Result);

                    if(!m_Result.equals("UNKNOWN"))
                        LibManager.instance.m_AuthenticationManager.setPlayerTracked();

                    removeWebView();
                }
            });
        }
    }
}
