/*
 * Saves the referrer string from the install-referrer broadcast, URL-decoded, under the key
 * "referrer" in a private preferences file named "referrer", then copies it into the game's
 * context or splits it on underscores. onReceive must run first because it sets the static
 * receiver context; until then storeReferrer returns an empty string and getParsedReferrer returns
 * null.
 */
package com.rz.gltsdk.sdklib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLDecoder;

public class ReferrerReceiver extends BroadcastReceiver
{
    /**
     * Written by every onReceive call and shared by all instances; null until a broadcast has
     * arrived.
     */
    private static Context m_ReceiverContext;

    /**
     * Reads the value through the receiver's context, writes it to the same-named file under the
     * game's context and returns it, or an empty string when nothing is stored.
     */
    public String storeReferrer()
    {
        if (m_ReceiverContext == null)
            return "";

        SharedPreferences prefs = m_ReceiverContext.getSharedPreferences("referrer", Context.MODE_PRIVATE);

        if (prefs == null)
            return "";

        String referrer = prefs.getString("referrer", "");

        Log.d("LibManager", "Referrer received : " + referrer);

        SharedPreferences prefs2 = LibManager.m_GameAppContext.getSharedPreferences("referrer", Context.MODE_PRIVATE);
        prefs2.edit().putString("referrer", referrer).commit();

        return referrer;
    }

    public String getDebugReferrer()
    {
        SharedPreferences prefs = LibManager.m_GameAppContext.getSharedPreferences("referrer", Context.MODE_PRIVATE);

        if (prefs == null)
            return "";

        return prefs.getString("referrer", "");
    }

    public String[] getParsedReferrer()
    {
        if (m_ReceiverContext == null)
            return null;

        SharedPreferences prefs = LibManager.m_GameAppContext.getSharedPreferences("referrer", Context.MODE_PRIVATE);

        if (prefs == null)
            return null;

        String referrer = prefs.getString("referrer", "");

        // With no referrer this returns null rather than a one-element array; "a_b_c" gives {"a",
        // "b", "c"}.
        if (referrer.equals(""))
            return null;

        return referrer.split("_");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        m_ReceiverContext = context;

        if(intent != null) {
            // A null action or malformed percent-encoding throws, is swallowed here, and leaves
            // the stored value unchanged.
            try {
                if(intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                    String referrer = intent.getStringExtra("referrer");
                    if(referrer != null) {
                        referrer = URLDecoder.decode(referrer, "UTF-8");

                        SharedPreferences prefs = m_ReceiverContext.getSharedPreferences("referrer", Context.MODE_PRIVATE);
                        prefs.edit().putString("referrer", referrer).commit();
                    }
                }
            } catch(Exception e) {
            }

        }
    }






}
