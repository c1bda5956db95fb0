/*
 * Runs authenticate() on a background thread, then clears the static in-progress flag while
 * holding LibManager's auth lock.
 */
package com.rz.gltsdk.sdklib;

import android.os.AsyncTask;

public class AuthAsync extends AsyncTask<Void, Void, Void> {
    /**
     * Guarded by LibManager's m_AuthSyncLock when it is cleared here.
     */
    public static boolean m_AuthInProgress = false;
    @Override
    protected Void doInBackground(Void... voids) {

        try {
            LibManager.instance.m_AuthenticationManager.authenticate();

            synchronized (LibManager.instance.m_AuthSyncLock) {
                m_AuthInProgress = false;
            }

            return null;
        } catch (Exception e) {
        }
        return null;
    }
}
